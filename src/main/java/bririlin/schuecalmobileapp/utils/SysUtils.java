/*
 * Static helpers shared across the app. Most methods read or write one key in the private
 * SharedPreferences file "SchüCalUserData"; the rest log under one fixed tag, show simple alert
 * dialogs, read content URIs, mark offline-cache availability on list icons, or parse short
 * strings. No instance is ever created, and the only mutable static state is the cached device ID,
 * guarded by synchronization. Every setter writes with commit(), which blocks until the value is
 * on disk. Missing preferences fall back to fixed defaults: "" for strings, false for booleans
 * except the price flag, and 0 for the build number.
 */
package bririlin.schuecalmobileapp.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.model.Action;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.offline.OfflineCache;
import bririlin.schuecalmobileapp.service.HTTPHandler;

public class SysUtils {
    /**
     * Serves both as the name of a separate preferences file and as the key inside it, so the
     * device ID is stored apart from SchüCalUserData.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * In-memory copy of the device ID. It is null until the first getUniqueDeviceID call loads or
     * creates it; after that the call never touches preferences again.
     */
    private static String uniqueID = null;

    /**
     * Formats the installed package's version as the name followed by the code in parentheses,
     * e.g. name 2.1 and code 45 give "2.1(45)". Any failure is logged and yields an empty string
     * instead of throwing.
     */
    public static String getAppVersion(Context context) {
        String appVersion;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName + "(" + pInfo.versionCode + ")";
        } catch (Exception e) {
            appVersion = "";
            SysUtils.logError("Error reading App Version", e);
        }

        return appVersion;
    }

    /**
     * The string loggers silently drop a null message instead of passing it to Log. All of them
     * share one tag, so their output can be filtered together in logcat.
     */
    public static void log(final String output) {
        if (output == null) {
            return;
        }

        Log.v("SchüCal", output);
    }

    public static void logDebug(final String output) {
        if (output == null) {
            return;
        }

        Log.d("SchüCal", output);
    }

    /**
     * Logs at error level with the exception's stack trace, but only when the message is non-null;
     * a null message suppresses the exception as well.
     */
    public static void logError(final String output, Exception ex) {
        if (output == null) {
            return;
        }

        Log.e("SchüCal", output, ex);
    }

    /**
     * JSON overload that logs the object's compact string form at debug level.
     */
    public static void logDebug(final JSONObject output) {
        if (output == null) {
            return;
        }

        Log.d("SchüCal", output.toString());
    }

    /**
     * Returns the stored gateway server, or "" when none has been saved yet.
     */
    public static String getGatewayInstance(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        String server = sharedPreferences.getString("gatewayInstance", "");
        return server;
    }

    /**
     * Reads the same gatewayInstance key as getGatewayInstance, so both return the identical
     * stored value.
     */
    public static String getGatewayInstanceName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        String server = sharedPreferences.getString("gatewayInstance", "");
        return server;
    }

    /**
     * Echoes the new server to standard output before storing it. Because commit() is synchronous,
     * the value is persisted when this returns.
     */
    public static void setGatewayInstance(Context context, String server) {
        System.out.println("setGatewayInstance:" + server);
        SharedPreferences sharedPref = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        sharedPref.edit().putString("gatewayInstance", server).commit();
    }

    public static void setGatewayUser(Context context, String username) {
        System.out.println("setGatewayUser:" + username);
        SharedPreferences sharedPref = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        sharedPref.edit().putString("gatewayUser", username).commit();
    }

    /**
     * Unlike the other two gateway setters, only the method name is printed, never the value.
     */
    public static void setGatewayPassword(Context context, String password) {
        System.out.println("setGatewayPassword");
        SharedPreferences sharedPref = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        sharedPref.edit().putString("gatewayPassword", password).commit();
    }

    /**
     * Returns "" when no user has been stored; getGatewayPassword follows the same rule for the
     * password.
     */
    public static String getGatewayUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        String username = sharedPreferences.getString("gatewayUser", "");
        return username;
    }

    public static String getGatewayPassword(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        String password = sharedPreferences.getString("gatewayPassword", "");
        return password;
    }

    /**
     * Shows a cancelable dialog with the fixed data-error title and message; the OK button only
     * closes it.
     */
    public static void showDataError(Context context, VolleyError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.error_data_message);
        builder.setTitle(R.string.error_data_title);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * String overload that shows the given text unchanged under the server-error title.
     */
    public static void showNetworkErrorDialog(String error, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(error);
        builder.setTitle(R.string.error_server_title);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the message from the most detail available. With a response body it gives the status
     * code plus the raw body, e.g. "<server_error> 404: Not found". Without a body it gives the
     * status code alone, and when error or its networkResponse is null it gives a generic text.
     * The message is logged before the dialog appears.
     */
    public static void showNetworkErrorDialog(VolleyError error, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String message;

        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            // The body bytes are decoded with the platform default charset.
            message = context.getString(R.string.server_error) + " " + error.networkResponse.statusCode + ": " + new String(error.networkResponse.data);
        } else if (error != null && error.networkResponse != null) {
            message = context.getString(R.string.server_error) + ": " + error.networkResponse.statusCode;
        } else {
            message = context.getString(R.string.unknown_server_error);
        }

        builder.setMessage(message);
        SysUtils.logDebug(message);
        builder.setTitle(R.string.error_server_title);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same layout as the String network dialog, but titled as a data error.
     */
    public static void showErrorDialog(String errorText, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(errorText);
        builder.setTitle(R.string.error_data_title);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stored under the key isPrivacyPolicyDidShown. The default is false, so a fresh install
     * reports the policy as not yet shown.
     */
    public static void setPrivacyPolicyShown(Context context, boolean isPrivacyPolicyShown) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isPrivacyPolicyDidShown", isPrivacyPolicyShown).commit();
    }

    public static boolean isPrivacyPolicyShown(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        boolean isPrivacyPolicyShown = sharedPreferences.getBoolean("isPrivacyPolicyDidShown", false);
        return isPrivacyPolicyShown;
    }

    public static void setSecondTimeLaunch(Context context, boolean isSecondTimeLaunch) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isSecondTimeLaunch", isSecondTimeLaunch).commit();
    }

    public static boolean isSecondTimeLaunch(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        boolean isSecondTimeLaunch = sharedPreferences.getBoolean("isSecondTimeLaunch", false);
        return isSecondTimeLaunch;
    }

    public static boolean isSupportPremiumVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        boolean isSupportPremiumVersion = sharedPreferences.getBoolean("isSupportPremiumVersion", false);
        return isSupportPremiumVersion;
    }

    public static void setSupportPremiumVersion(Context context, boolean isSupport) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isSupportPremiumVersion", isSupport).commit();
    }

    public static boolean isPremiumVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        boolean isPremiumVersion = sharedPreferences.getBoolean("isPremiumVersion", false);
        return isPremiumVersion;
    }

    public static void setSchuecalBuildNumber(Context context, int buildNumber) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("buildNumber", buildNumber).commit();
    }

    /**
     * Returns 0 when no build number has been stored.
     */
    public static int getSchuecalBuildNumber(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        int buildNumber = sharedPreferences.getInt("buildNumber", 0);
        return buildNumber;
    }


    public static void setSupportCompany(Context context, String company) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("supportCompany", company).commit();
    }

    public static String getSupportCompany(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        String company = sharedPreferences.getString("supportCompany", "");
        return company;
    }

    public static void setPremiumVersion(Context context, boolean isPremiumVersion) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isPremiumVersion", isPremiumVersion).commit();
    }

    /**
     * Returns the raw stored string, or "" if it was never set; no date parsing happens here.
     */
    public static String lastCheckingLicenseDate(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        String date = sharedPreferences.getString("lastCheckingLicenseDate", "");
        return date;
    }

    public static void setLastCheckingLicenseDate(Context context, String lastCheckingLicenseDate) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("lastCheckingLicenseDate", lastCheckingLicenseDate).commit();
    }

    /**
     * Defaults to false, so a login counts as valid only after setHasValidLogin(true) has been
     * committed.
     */
    public static boolean hasValidLogin(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        boolean hasValidLogin = sharedPreferences.getBoolean("hasValidLogin", false);
        return hasValidLogin;
    }

    public static void setHasValidLogin(Context context, boolean hasValidLogin) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("hasValidLogin", hasValidLogin).commit();
    }

    /**
     * Logs the flag on every call, so frequent UI checks produce frequent debug lines.
     */
    public static boolean isOfflineMode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        boolean isOfflineMode = sharedPreferences.getBoolean("isOfflineMode", false);
        logDebug("OFFLINE MODE? -> " + isOfflineMode);
        return isOfflineMode;
    }

    public static void setOfflineMode(Context context, boolean isOfflineMode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isOfflineMode", isOfflineMode).commit();
    }

    public static void setDisplayItemPrice(Context context, boolean isDisplayPrice) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isDisplayPrice", isDisplayPrice).commit();
    }

    /**
     * The only boolean setting here that defaults to true: prices are shown until explicitly
     * turned off.
     */
    public static boolean isDisplayItemPrice(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchüCalUserData", Context.MODE_PRIVATE);
        boolean isDisplayPrice = sharedPreferences.getBoolean("isDisplayPrice", true);
        return isDisplayPrice;
    }

    //用于存储api的版本号
    public static void setApiVersion(Context context, String apiVersion) {
        // Kept in its own preferences file named ApiVersion rather than SchüCalUserData, so
        // clearing one file leaves the other intact.
        SharedPreferences sharedPreferences = context.getSharedPreferences("ApiVersion", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("apiVersion", apiVersion).commit();
    }

    /**
     * Returns "" until setApiVersion has been called.
     */
    public static String getApiVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ApiVersion", Context.MODE_PRIVATE);
        String apiVersion = sharedPreferences.getString("apiVersion", "");
        return apiVersion;
    }

    /**
     * Generic cancelable dialog with a caller-supplied title and message and a single OK button.
     */
    public static void showDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the entire content into memory in 16 KB chunks, so memory use grows with the file
     * size. A read failure propagates as an IOException; the stream is closed either way.
     */
    public static byte[] getFileContent(Context context, Uri uri) throws IOException {
        try (InputStream fileReader = context.getContentResolver().openInputStream(uri)) {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[16384];
            // read returns the count actually read, which can be less than 16384, and -1 only at
            // end of stream; only that many bytes are copied each round.
            while ((nRead = fileReader.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();

            return buffer.toByteArray();
        }
    }

    /**
     * Returns the stream unread; the caller owns it and must close it.
     */
    public static InputStream getFileInputStream(Context context, Uri uri) throws IOException {
        return context.getContentResolver().openInputStream(uri);


    }

    /**
     * Prefers the provider's display name. When the query gives no row or an empty name, it falls
     * back to the URI's last path segment, e.g. a URI ending in /docs/report.pdf yields
     * report.pdf.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        String displayName = "";

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(sizeIndex)) {
                    // Technically the column stores an int, but cursor.getString()
                    // will do the conversion automatically.
                    cursor.getString(sizeIndex);
                }
            }
        } finally {
            // Closing in finally releases the cursor even if reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        if (displayName == null || displayName.length() == 0) {
            displayName = uri.getLastPathSegment();
        }


        return displayName;
    }

    /**
     * In offline mode the indicator is hidden entirely. Online, the method rebuilds the request
     * URL and shows an available or unavailable icon depending on whether the HTTP cache holds an
     * entry for it.
     */
    public static void checkOfflineAvailability(Context context, ImageView offlineIndicator, BaseItem element, String apiPath) {
        if (SysUtils.isOfflineMode(context)) {
            SysUtils.logDebug("checkOfflineAvailability::offline-mode::true::hide_indicator");
            offlineIndicator.setVisibility(View.GONE);
        } else {
            // The lookup matches only if this string equals the key the response was cached under.
            // Only spaces are percent-encoded, e.g. id "A B" becomes "A%20B".
            String uri = HTTPHandler.getInstance().prepareApiEndpointUri(apiPath) + element.id.replace(" ", "%20");
            SysUtils.logDebug("checkOfflineAvailability::offline-mode::false::checking_cache_for_url::" + uri);
            HttpCacheDBHelper dbHelper = new HttpCacheDBHelper(context);

            if (dbHelper.getCacheItem(uri) != null) {
                SysUtils.logDebug("checkOfflineAvailability::content_available");
                offlineIndicator.setImageResource(R.mipmap.offline_available);
            } else {
                SysUtils.logDebug("checkOfflineAvailability::content_unavailable");
                offlineIndicator.setImageResource(R.mipmap.offline_unavailable);
            }

            offlineIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the indicator by how much of an element is cached: FULL swaps in the completed icon,
     * PARTIAL tints the current drawable yellow, and any other state hides the view. projectType 0
     * is passed to the cache as true; any other value is passed as false.
     */
    public static void checkOfflineAvailabilityProject(int projectType, Context context, ImageView offlineIndicator, String elementId) {
        OfflineCache.CacheState cacheState = new OfflineCache(context).getCacheState(elementId, projectType == 0);
        // Neither FULL nor PARTIAL sets visibility, so a view hidden by an earlier call stays
        // hidden.
        if (cacheState == OfflineCache.CacheState.FULL) {
            offlineIndicator.setImageResource(R.mipmap.download_complete);
        } else if (cacheState == OfflineCache.CacheState.PARTIAL) {
            // mutate() gives this view its own drawable state, so the tint does not spread to
            // other views sharing the same resource. When no drawable is set, nothing is tinted.
            Drawable icon = offlineIndicator.getDrawable();
            if (icon != null) {
                icon.mutate();
                icon.setColorFilter(((context.getResources().getColor(R.color.color_yellow))), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            offlineIndicator.setVisibility(View.GONE);
        }

    }

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when the device has no Bluetooth adapter or Bluetooth is already on. Otherwise
     * it asks the user and opens the system Bluetooth settings only on the positive button.
     */
    public static void checkBluetoothAvailability(final Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
            return;
        }

        UIUtils.showYesNoDialog(context, context.getString(R.string.dialog_info_title), context.getString(R.string.no_bluetooth), context.getString(R.string.action_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same listener serves both buttons, so which tells them apart; the cancel
                // button does nothing.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    context.startActivity(settingsIntent);
                }
            }
        });
    }

    /**
     * Does nothing if the file is missing. Otherwise it shares the file as a PDF through a
     * FileProvider content URI, whose authority string must match a provider declared in the app
     * manifest.
     */
    public static void shareFile(Context context, File file) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        if (file.exists()) {
            Uri pdfUri = FileProvider.getUriForFile(context, "bririlin.schuecalmobileapp.fileprovider", file);
            sendIntent.setType("application/pdf");
            sendIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
            context.startActivity(Intent.createChooser(sendIntent, "PDF teilen..."));
        }
    }

    /**
     * Avoids repeating the maker's name: manufacturer "acme" with model "acme X1" gives "Acme X1",
     * and model "X1" also gives "Acme X1". The prefix check is case-sensitive, so model "ACME X1"
     * gives "Acme ACME X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged; null or empty input
     * gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Returns one random UUID that stays the same until the app data is cleared. On first use the
     * static cache is filled from preferences, or a new UUID is generated and committed when none
     * exists. synchronized stops two threads from generating different IDs at the same time.
     */
    public synchronized static String getUniqueDeviceID(Context context) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);

            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }

        return uniqueID;
    }

    /**
     * Returns true only when the action title exactly equals an entry in the list
     * (case-sensitive); every other title returns false.
     */
    public static boolean preferLocalFileBeforeGenerating(Action action) {
        String[] localFileFirstBeforeGenerating = {"Angebot(Projekt)"};
        if (Arrays.asList(localFileFirstBeforeGenerating).contains(action.title)) {
            return true;
        }
        return false;
    }

    /**
     * Maps an encoding label to a Java charset name, e.g. "ANSI" becomes "Cp1252" and "UTF-16 LE"
     * becomes "UTF-16LE". Matching is exact and case-sensitive, unknown labels return null, and a
     * null label throws NullPointerException.
     */
    public static String encodingWithName(String encoding) {
        if (encoding.equals("ASCII")) {
            return "US-ASCII";
        }

        if (encoding.equals("ANSI")) {
            return "Cp1252";
        }

        if (encoding.equals("UTF8")) {
            return "UTF-8";
        }

        if (encoding.equals("UTF-8")) {
            return "UTF-8";
        }

        if (encoding.equals("UTF-16 LE")) {
            return "UTF-16LE";
        }

        if (encoding.equals("UTF-16 BE")) {
            return "UTF-16BE";
        }

        return null;


    }

    /**
     * Scans backwards and returns everything from the last dot, dot included: "report.v2.pdf"
     * gives ".pdf" and "archive." gives ".". No dot, or an empty name, gives null.
     */
    public static String getSuffixFromFileName(String filename) {
        String suffix = null;
        for (int i = 0; i < filename.length(); i++) {

            if (filename.charAt(filename.length() - i - 1) == '.') {
                suffix = filename.substring(filename.length() - i - 1);
                break;
            }
        }
        return suffix;
    }

    /**
     * Scans backwards and returns the text before the last colon, colon excluded: "a:b:c" gives
     * "a:b" and ":x" gives "". Without a colon it returns null.
     */
    public static String getPartOfStringFromStartToLastColon(String str) {
        String subString = null;
        for (int i = 0; i < str.length(); i++) {

            if (str.charAt(str.length() - i - 1) == ':') {
                subString = str.substring(0, str.length() - i - 1);
                break;
            }
        }
        return subString;
    }

    /**
     * Appends a blank line and the localized status-code label, e.g. message "Failed" with 403
     * gives "Failed\n\n<state_code>: 403".
     */
    public static String formatErrorMessageWithStateCode(Context context, String message, int statusCode) {
        String formattedMessage = message;
        formattedMessage += "\n\n";
        formattedMessage += context.getResources().getString(R.string.state_code) + ": " + statusCode;
        return formattedMessage;
    }

    /**
     * Counts whole 24-hour spans of milliseconds, truncated toward zero. d2 36 hours after d1
     * gives 1; d2 36 hours before d1 gives -1; 12 hours either way gives 0.
     */
    public static int daysBetween(Date d1, Date d2) {
        return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Starts with the empty placeholder and replaces it only for folders and projects, so every
     * other type, known or not, ends up with the empty bitmap. Each call decodes resources anew,
     * at most twice per call.
     */
    public static Bitmap getDefaultIcon(Context context, int type) {

        Bitmap defaultIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.empty);

        if (type == BaseItem.TYPE_FOLDER) {
            defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder);
        } else if (type == BaseItem.TYPE_PROJECT) {
            defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.project_icon);
        } else if (type == BaseItem.TYPE_FILE) {
            defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
        } else if (type == BaseItem.TYPE_DOCUMENT_SET) {
            defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
        } else if (type == BaseItem.TYPE_ITEM) {
            defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
        } else if (type == BaseItem.TYPE_FIELD) {
            defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
        } else if (type == BaseItem.TYPE_ARTICLE) {
            defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
        }
        return defaultIcon;
    }
}
