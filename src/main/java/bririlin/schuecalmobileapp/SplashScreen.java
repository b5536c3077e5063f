/*
 * Shows the splash layout and starts a background task that waits about one second and then opens
 * MainActivity when SysUtils reports a valid login, or LoginActivity otherwise. After opening the
 * next screen the task finishes the splash, and it opens nothing if the splash was already
 * finishing or destroyed by then.
 */
package bririlin.schuecalmobileapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import bririlin.schuecalmobileapp.utils.SysUtils;

public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // wait briefly, then open the next activity
        new LoadViewTask().execute();
    }

    @Override
    public void onBackPressed() {
        // finish() leaves isFinishing() true, so the pending task sees it after its wait and does
        // not open the next activity.
        super.onBackPressed();
        finish();
    }

    private class LoadViewTask extends AsyncTask<Void, Integer, Void>
    {

        @Override
        protected void onPreExecute()
        {
            try {
                ImageView logo = (ImageView) findViewById(R.id.splashScreenLogo);
            }
            catch (Exception e)
            {
                Log.e("SchüCal", "Problem beim Starten des SplashScreen", e);
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try {
                // Object.wait() needs the monitor of the task object, so without this block the
                // call would throw IllegalMonitorStateException. Nothing in this class calls
                // notify, so the wait serves as a delay of up to 1000 ms.
                synchronized (this)
                {
                    try {
                        this.wait(1000);
                    } catch (Exception e) {
                        Log.e("SchüCal", "Problem beim Ausführen der Animation", e);
                    }

                    // Back finishes the splash and a rotation destroys it (the recreated one
                    // waits anew): then this one opens nothing.
                    if (isFinishing() || isDestroyed())
                        return null;

                    Intent intent;
                    // The login check decides the target: a valid login goes straight to the main
                    // screen, otherwise to the login screen.
                    if (SysUtils.hasValidLogin(SplashScreen.this))
                        intent = new Intent(getBaseContext(), MainActivity.class);
                    else
                        intent = new Intent(getBaseContext(), LoginActivity.class);
                    startActivity(intent);

                    // Finishing the splash removes it from the back stack, so Back on the next
                    // screen does not return here.
                    finish();
                }
            }
            catch (Exception ex)
            {
                Log.e("SchüCal", "Problem beim Starten der MainActivity", ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            setContentView(R.layout.activity_main);
        }
    }
}
