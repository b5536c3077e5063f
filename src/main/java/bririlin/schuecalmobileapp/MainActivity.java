/*
 * Sets up the navigation drawer, whose list is filled by a GetFoldersRequest, and the content
 * frame that holds the fragments; the public helpers give other classes access to the drawer, its
 * list and the floating button. The drawer indicator follows the fragment back stack, the floating
 * button forwards clicks to the ItemFragment in the content frame, and a broadcast receiver
 * redraws the drawer list when offline data changes. HTTPHandler is initialised before the first
 * request, and the receiver is registered in onCreate and unregistered in onDestroy.
 */
package bririlin.schuecalmobileapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mikepenz.iconics.Iconics;

import java.util.ArrayList;

import bririlin.schuecalmobileapp.adapter.MenuAdapter;
import bririlin.schuecalmobileapp.fragments.ItemFragment;
import bririlin.schuecalmobileapp.fragments.SettingsFragment;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.service.GetFoldersRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * Main screen: a drawer with the folders and projects of the server, the content frame that
 * shows the opened project and its details, and a floating button for the laser meter.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Id of the only options menu entry added here; onOptionsItemSelected compares against it.
     */
    private static final int MENU_SETTINGS = 1;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView menuList;
    private FloatingActionButton fab;
    // a finished download or deleted offline data changes the projects' downloaded marks
    private final BroadcastReceiver offlineStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter is set only once the folders have loaded, so a broadcast that arrives
            // earlier does nothing.
            if (menuList.getAdapter() != null) {
                ((BaseAdapter) menuList.getAdapter()).notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Iconics.init(getApplicationContext());
        setContentView(R.layout.activity_main);
        // Initialised before loadMenu sends the first request near the end of onCreate.
        HTTPHandler.getInstance(this).init();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuList = (ListView) findViewById(R.id.menuList);
        // The app name serves as the accessibility description for both opening and closing the
        // drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // a project sits alone on the back stack; deeper screens get the back arrow instead
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // E.g. one entry (a project) keeps the drawer icon; opening settings on top makes
                // two entries, and the back arrow appears.
                setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() <= 1);
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // A click does nothing unless the fragment in the content frame is an
                // ItemFragment.
                if (fragment instanceof ItemFragment) {
                    ((ItemFragment) fragment).measureFieldClicked();
                }
            }
        });
        // The button stays hidden until showFloatingActionButton is called.
        hideFloatingActionButton();
        // The offline label starts from the stored offline mode.
        changeOfflineModeDisplayer(SysUtils.isOfflineMode(this));
        loadMenu();
        // The receiver is registered after loadMenu starts, and its null check on the adapter
        // covers a broadcast that arrives while the folders are still loading.
        registerReceiver(offlineStateChanged, new IntentFilter("SchueCalOfflineStateChanged"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver is not left registered after
        // the activity is gone.
        unregisterReceiver(offlineStateChanged);
        super.onDestroy();
    }

    private void loadMenu() {
        // The spinner is shown on every load, including retries; the error path hides it again.
        findViewById(R.id.menuProgressBar).setVisibility(View.VISIBLE);
        HTTPHandler.getInstance().execute(new GetFoldersRequest(this, new Response.Listener<ArrayList<BaseItem>>() {
            @Override
            public void onResponse(ArrayList<BaseItem> response) {
                // Each successful load sets a new MenuAdapter over the returned list.
                menuList.setAdapter(new MenuAdapter(MainActivity.this, response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                findViewById(R.id.menuProgressBar).setVisibility(View.GONE);
                SysUtils.showNetworkErrorDialog(error, MainActivity.this);
                // After a failure the reload button appears; a click hides it and calls loadMenu
                // again, which sets a fresh listener if that load also fails.
                final View reload = findViewById(R.id.btnReloadMenu);
                reload.setVisibility(View.VISIBLE);
                reload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reload.setVisibility(View.GONE);
                        loadMenu();
                    }
                });
            }
        }));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon once the restored state has been applied.
        drawerToggle.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.action_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first look at the item, ahead of the settings entry.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == MENU_SETTINGS) {
            // The placeholder text is hidden, and settings go onto the back stack, so back returns
            // to the previous content.
            findViewById(R.id.txtNoProjectSelected).setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, SettingsFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Public access to the drawer list for other classes.
     */
    public ListView getMenuList() {
        return menuList;
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    public void hideFloatingActionButton() {
        fab.hide();
    }

    public void showFloatingActionButton() {
        fab.show();
    }

    public void changeOfflineModeDisplayer(boolean isOffline) {
        // Shows the offline label while isOffline is true; otherwise GONE removes it from the
        // layout.
        findViewById(R.id.txtOfflineMode).setVisibility(isOffline ? View.VISIBLE : View.GONE);
    }
}
