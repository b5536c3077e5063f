/*
 * Robolectric tests for the item screen's laser meter, run against a simulated GATT device. Before
 * each test, distoStandIn enables the adapter and registers one device as already connected over
 * GATT. Each screen test then opens the main screen, reaches an item through openItem, and calls
 * connect. connect offers the meter's GATT service and reports a successful connection.
 * notifyDistance then pushes a reading, in metres, through the app's GATT callback. The service's
 * static instance field is nulled before and after every test, so each test starts without the
 * previous test's service object.
 */
package bririlin.schuecalmobileapp.disto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import bririlin.schuecalmobileapp.AppTestBase;
import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.fragments.ItemFragment;
import bririlin.schuecalmobileapp.fragments.ProjectFragment;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * The laser meter on the item screen, with Robolectric's Bluetooth shadows as the DISTO.
 */
public class DistoTest extends AppTestBase {

    private BluetoothManager bluetoothManager;
    /**
     * The simulated meter. Its name appears in the connect toast, and getBluetoothGatts() on its
     * shadow holds the connections the app opened to it.
     */
    private BluetoothDevice disto;

    @Before
    public void distoStandIn() throws Exception {
        // Run here as well as in @After, so the field is null even if an earlier test class left
        // an instance behind.
        resetService();
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(bluetoothManager.getAdapter()).setEnabled(true);
        disto = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(disto).setName("DISTO D2 1234");
        // Registered as already connected over GATT; the tests expect the app's connection to show
        // up in this device's GATT list.
        shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, disto);
    }

    @After
    public void resetService() throws Exception {
        // Reaches the private static field by reflection and sets it to null; the object it held
        // is no longer reachable through it.
        Field instance = DistoBluetoothService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Opening an item connects to the DISTO and starts tracking; a reading fills the focused measure field. */
    @Test
    public void measureFillsFocusedField() throws Exception {
        SysUtils.setPremiumVersion(context, true);
        MainActivity main = openMain();
        ItemFragment item = openItem(main, "Pos. 3 Terrasse", "Hebeschiebetür zum Garten");
        // The first GATT the app opened to the meter, which exists by the time the item screen is
        // shown.
        BluetoothGatt gatt = shadowOf(disto).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic distance = connect(gatt);
        assertEquals("Verbunden mit: DISTO D2 1234", ShadowToast.getTextOfLatestToast());
        // The single ASCII character "t" is the last command written after the connection, the one
        // that starts tracking.
        assertEquals("t", new String(shadowOf(gatt).getLatestWrittenBytes(), "US-ASCII"));

        // Edit from the "more" popup checks the item out and focuses the count field.
        Menu menu = edit(main, item);
        View screen = item.getView();
        final TextView height = (TextView) screen.findViewById(R.id.txtItemHeightEdit);
        try {
            // The count field has focus, so a 1.234 m reading must leave height 2300, width 3200
            // and count 1 as they were.
            notifyDistance(gatt, distance, 1.234f);
            assertEquals("2300 3200 1", height.getText() + " " + ((TextView) screen.findViewById(R.id.txtItemWidthEdit)).getText()
                    + " " + ((TextView) screen.findViewById(R.id.txtItemCountEdit)).getText());

            height.requestFocus();
            // With the height focused, 1.234 m reaches the field as 1234, that is 1.234 × 1000 in
            // millimetres.
            notifyDistance(gatt, distance, 1.234f);
            assertEquals("1234", height.getText().toString());
        } finally {
            // Cancel runs in finally so the item's checkout is reverted even when an assertion
            // fails, and the next test sees the item unchanged.
            item.onOptionsItemSelected(menu.findItem(R.id.action_cancel));
            waitFor("the revert", () -> height.getVisibility() == View.GONE);
        }
    }

    /** A reading the app cannot turn into millimetres is written as it came; leaving the field keeps the screen. */
    @Test
    public void anUnreadableReadingLeavesTheMeasuresUsable() throws Exception {
        SysUtils.setPremiumVersion(context, true);
        MainActivity main = openMain();
        ItemFragment item = openItem(main, "Pos. 2 Küche", "Einflügeliges Fenster über Spüle");
        BluetoothGatt gatt = shadowOf(disto).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic distance = connect(gatt);
        Menu menu = edit(main, item);
        View screen = item.getView();
        final TextView height = (TextView) screen.findViewById(R.id.txtItemHeightEdit);
        TextView width = (TextView) screen.findViewById(R.id.txtItemWidthEdit);
        try {
            height.requestFocus();
            // Float.NaN encodes to four bytes like any float, and the field receives the text
            // "NaN" unchanged.
            notifyDistance(gatt, distance, Float.NaN);
            assertEquals("NaN", height.getText().toString());
            // the height loses its focus and the raw hole is worked out from it
            width.requestFocus();
            // 0.9 m enters the focused width field as 900 mm.
            notifyDistance(gatt, distance, 0.9f);
            screen.findViewById(R.id.txtMeasuresRawHoleWidthEdit).requestFocus();
            // The raw hole width reads 920, 20 more than the 900 mm width, once its field takes
            // the focus.
            assertEquals("920", ((TextView) screen.findViewById(R.id.txtMeasuresRawHoleWidthEdit)).getText().toString());
        } finally {
            item.onOptionsItemSelected(menu.findItem(R.id.action_cancel));
            waitFor("the revert", () -> height.getVisibility() == View.GONE);
        }
    }

    /** The FAB asks for the location permission first, then to switch Bluetooth on. */
    @Test
    public void fabAsksForPermissionThenBluetooth() throws Exception {
        // Bluetooth starts off, so once the permission is granted the FAB has to ask for Bluetooth
        // to be switched on.
        shadowOf(bluetoothManager.getAdapter()).setEnabled(false);
        MainActivity main = openMain();
        openItem(main, "Pos. 3 Terrasse", "Hebeschiebetür zum Garten");
        View fab = main.findViewById(R.id.fab);
        assertTrue(fab.isShown());

        shadowOf((Application) context).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        fab.performClick();
        // With the permission denied, the click asks for coarse location rather than for
        // Bluetooth.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main).getNextStartedActivityForResult(); // the permission dialog
        // Nothing else is started after the permission request, so no Bluetooth request comes
        // while the permission is missing.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        fab.performClick();
        // The second click, now with the permission granted, starts the system request to enable
        // the adapter.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    /** A failed GATT connection reaches the handler as 10, and no command is written without a connection. */
    @Test
    public void connectionFailureAndNoCommandWithoutConnection() {
        // Collects the what of every message the service sends to the handler, in order of
        // arrival.
        final List<Integer> messages = new ArrayList<>();
        DistoBluetoothService service = DistoBluetoothService.getInstance();
        service.setupInitial(context);
        service.setup(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        // No connection has been asked for yet, so the command cannot be sent.
        assertFalse(service.sendCommandBle("t"));
        service.connectToConnectedDevices();
        BluetoothGatt gatt = shadowOf(disto).getBluetoothGatts().get(0);
        // The GATT exists now but no connection change has been reported, so sending still fails.
        assertFalse(service.sendCommandBle("t"));

        // Status 133 with STATE_DISCONNECTED reports a connection that failed.
        shadowOf(disto).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        // Idling the main looper delivers the messages posted to the handler before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.toString(), messages.contains(10));
        assertFalse(service.sendCommandBle("t"));
        // Nothing was written to the GATT at any point in the test.
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
    }

    private MainActivity openMain() {
        // The stored login lets the activity start signed in; setup() takes it through create,
        // start and resume.
        storeLogin();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void notifyDistance(BluetoothGatt gatt, BluetoothGattCharacteristic distance, float meters) {
        // Four bytes holding an IEEE float in little-endian order. For example, 1.234f is the
        // reading of 1.234 m.
        distance.setValue(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(meters).array());
        // Calls the app's callback directly, the way an indication from the meter would arrive.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, distance);
        // Runs the work the callback posted to the main thread, so the fields are filled before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree. Returns the first Toolbar met, or null if the tree has
     * none.
     */
    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The DISTO's GATT service as the stand-in offers it; returns its distance characteristic. */
    private static BluetoothGattCharacteristic offerService(ShadowBluetoothGatt gatt) {
        // A primary service with two characteristics: distance, which indicates readings, and
        // command, which accepts writes.
        BluetoothGattService service = new BluetoothGattService(DISTOtransfer.DISTO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic distance = new BluetoothGattCharacteristic(DISTOtransfer.DISTO_CHARACTERISTIC_DISTANCE,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        // The client configuration descriptor, which the app writes to switch on indications for
        // the distance characteristic.
        distance.addDescriptor(new BluetoothGattDescriptor(DISTOtransfer.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(distance);
        service.addCharacteristic(new BluetoothGattCharacteristic(DISTOtransfer.DISTO_CHARACTERISTIC_COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Service discovery on this GATT finds the service only after this call.
        gatt.addDiscoverableService(service);
        // Allows the app's request for notifications on the distance characteristic to succeed on
        // the shadow.
        gatt.allowCharacteristicNotification(distance);
        return distance;
    }

    /** The DISTO offers its service on the item screen's connection and connects; returns its distance characteristic. */
    private BluetoothGattCharacteristic connect(BluetoothGatt gatt) throws Exception {
        // The service is offered before the connection is reported, so it is already in place for
        // what the app does on connecting.
        BluetoothGattCharacteristic distance = offerService(shadowOf(gatt));
        shadowOf(disto).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Runs the connection handling the callback posted to the main looper, including the toast
        // and the "t" command.
        shadowOf(Looper.getMainLooper()).idle();
        return distance;
    }

    /** Chooses Edit in the item's "more" popup and waits for the edit fields; returns the action bar's menu. */
    private Menu edit(MainActivity main, final ItemFragment item) throws Exception {
        // The action bar menu is found from the decor view, because the toolbar is not reached
        // through the fragment.
        Menu menu = findToolbar(main.getWindow().getDecorView()).getMenu();
        // The "more" item has a custom action view, and clicking that view opens the popup.
        menu.findItem(R.id.action_more).getActionView().performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the Edit item, just as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_edit_item));
        // Edit mode has started once the height edit field becomes visible.
        waitFor("edit mode", () -> item.getView().findViewById(R.id.txtItemHeightEdit).getVisibility() == View.VISIBLE);
        return menu;
    }

    /** Drawer row of the project, then the item's row in the project's list, until its screen shows the description. */
    private ItemFragment openItem(final MainActivity main, String name, final String description) throws Exception {
        // The drawer list, which fills asynchronously, hence the wait for its first row.
        final ListView menu = main.getMenuList();
        waitFor("the drawer rows", () -> menu.getAdapter() != null && menu.getAdapter().getCount() > 0);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The project is always the one named Neubau Krüger; the name parameter only selects
            // the item inside it.
            if ("Neubau Krüger".equals(((BaseItem) menu.getAdapter().getItem(i)).name)) {
                menu.getAdapter().getView(i, null, menu).performClick();
            }
        }
        waitFor("the project's items", () -> {
            // Waits until the content frame shows a ProjectFragment whose item list has rows.
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            ListView items = (ListView) f.getView().findViewById(R.id.listViewItems);
            return f instanceof ProjectFragment && items.getAdapter() != null && items.getAdapter().getCount() > 0;
        });
        ListView items = (ListView) main.findViewById(R.id.listViewItems);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (name.equals(((BaseItem) items.getAdapter().getItem(i)).name)) {
                // Passes the position as the id as well. Every row with a matching name is
                // clicked, since there is no break.
                items.performItemClick(null, i, i);
            }
        }
        waitFor("the item screen", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // The item screen counts as open once its texts include the given description.
            return f instanceof ItemFragment && texts(f.getView()).contains(description);
        });
        return (ItemFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
