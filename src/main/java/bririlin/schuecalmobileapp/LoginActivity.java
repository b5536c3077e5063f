/*
 * Checks that the three fields are filled, stores server, user and password through SysUtils, then
 * sends an AuthenticationRequest whose answer decides whether the login is accepted. On success
 * the API version and build number are stored, the login is flagged as valid and MainActivity
 * replaces this screen. An ERROR field, a parsing exception or a network error shows a dialog and
 * leaves the user here.
 */
package bririlin.schuecalmobileapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import bririlin.schuecalmobileapp.model.SchueCalInfo;
import bririlin.schuecalmobileapp.service.AuthenticationRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.service.JSONUtils;
import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * Asks for the server address, user name and password, checks them with the server's info
 * request and opens the main screen.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText txtServer;
    private EditText txtUser;
    private EditText txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login_title);

        txtServer = (EditText) findViewById(R.id.txtServer);
        txtUser = (EditText) findViewById(R.id.txtUser);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        // Server and user are prefilled from the stored settings; the password field starts empty.
        txtServer.setText(SysUtils.getGatewayInstance(this));
        txtUser.setText(SysUtils.getGatewayUser(this));

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private boolean isFilled(EditText field) {
        // Whitespace-only input counts as empty; the field then shows the required-field error and
        // takes the focus.
        if (TextUtils.isEmpty(field.getText().toString().trim())) {
            field.setError(getString(R.string.error_field_required));
            field.requestFocus();
            return false;
        }
        return true;
    }

    private void attemptLogin() {
        // The || chain stops at the first empty field, so only that field gets the error and the
        // focus; e.g. with server and user both empty, only the server is marked.
        if (!isFilled(txtServer) || !isFilled(txtUser) || !isFilled(txtPassword)) {
            return;
        }
        // The values are stored before the request is built, and they stay stored even if the
        // login then fails.
        SysUtils.setGatewayInstance(this, txtServer.getText().toString().trim());
        SysUtils.setGatewayUser(this, txtUser.getText().toString().trim());
        // Unlike server and user, the password is stored untrimmed, so leading or trailing spaces
        // are kept.
        SysUtils.setGatewayPassword(this, txtPassword.getText().toString());

        HTTPHandler.getInstance(this).execute(new AuthenticationRequest(this, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply with an ERROR field rejects the login and returns before anything is
                // flagged as valid.
                if (response.has("ERROR")) {
                    SysUtils.showErrorDialog(response.optString("ERROR"), LoginActivity.this);
                    return;
                }
                // The presence of an "info" key selects API version "1"; any other reply without
                // ERROR is stored as version "2".
                SysUtils.setApiVersion(LoginActivity.this, response.has("info") ? "1" : "2");
                try {
                    SchueCalInfo info = JSONUtils.getInstance(LoginActivity.this).parseSchueCalInfo(response);
                    // A missing build number leaves the previously stored one unchanged.
                    if (info.buildNr != null) {
                        SysUtils.setSchuecalBuildNumber(LoginActivity.this, info.buildNr);
                    }
                } catch (Exception e) {
                    // Any exception while parsing aborts the login, although the API version has
                    // already been stored.
                    SysUtils.showErrorDialog(e.getMessage(), LoginActivity.this);
                    return;
                }
                SysUtils.setSupportPremiumVersion(LoginActivity.this, true);
                SysUtils.setHasValidLogin(LoginActivity.this, true);
                // finish() removes the login screen, so back from the main screen does not return
                // here.
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SysUtils.showNetworkErrorDialog(error, LoginActivity.this);
            }
        }));
    }
}
