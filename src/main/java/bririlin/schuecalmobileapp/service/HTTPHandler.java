/*
 * Keeps one shared handler for the app. It owns the Volley request queue and its disk cache, the
 * in-memory bitmap cache, the gateway base URL and the current Context. Every request class in
 * this package calls getInstance() in its constructor to get signed auth headers. So
 * getInstance(Context) must run first, and init must run before any image caching touches
 * imageCache. Requests go out through execute, which cancels them instead of queuing them in
 * offline mode. The image and file-info helpers block the calling thread on a RequestFuture. Cache
 * clearing spans the disk cache, the SQLite URL cache and the memory cache.
 */
package bririlin.schuecalmobileapp.service;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.RequestFuture;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import bririlin.schuecalmobileapp.DownloadHTTPTreeActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.utils.HttpCacheDBHelper;

import bririlin.schuecalmobileapp.utils.SysUtils;
import bririlin.schuecalmobileapp.utils.UIUtils;

public class HTTPHandler {


    private static HTTPHandler instance;

    /**
     * The instance is created on the first call. A non-null context replaces the stored one, and
     * the base URL is re-read on every call, so a changed gateway setting applies from the next
     * call onward.
     */
    public static HTTPHandler getInstance(Context context){
        if(instance==null){
            instance = new HTTPHandler(context);
        }
        if(context!=null){
            instance.context = context;
        }
        // Every URL built by prepareApiEndpointUri, and the relative url header in requestHeaders,
        // depend on this value.
        instance.API_BASE_URL = SysUtils.getGatewayInstance(context);
        return instance;
    }

    private RequestQueue queue;
    public BitmapLruCache imageCache;
    /**
     * The field is static because newRequestQueue, a static method, assigns it; the image cache
     * helpers read it directly.
     */
    public static DiskBasedCache diskBasedCache;
    private ImageLoader imageLoader;
    private String API_BASE_URL;
    private Context context;


    /**
     * This returns null until getInstance(Context) has run once, and every request constructor
     * here dereferences it.
     */
    public static HTTPHandler getInstance() {
        return instance;
    }

    private static final String DEFAULT_CACHE_DIR = "bririlin-images";
    /**
     * 25 * 1024 * 1024 = 26,214,400 bytes is the most the Volley disk cache may hold before it
     * evicts entries.
     */
    private static final int DEFAULT_DISK_USAGE_BYTES = 25 * 1024 * 1024;

    public HTTPHandler(Context context) {
        queue = newRequestQueue(context);
        // This standard Java networking property lets HttpURLConnection reuse connections between
        // requests.
        System.setProperty("http.keepAlive", "true");
        this.context = context;
    }

    /**
     * imageCache stays null until this runs, so the image methods depend on init having been
     * called.
     */
    public void init() {
        imageCache = new BitmapLruCache();

    }

    /**
     * Creates a Volley RequestQueue with preconfigured disk cache args
     * then starts and returns it.
     */
    private static RequestQueue newRequestQueue(final Context context) {
        File cacheLocation;

        File cacheDir = context.getExternalCacheDir();

        // getExternalCacheDir returns null when external storage is not available, so the cache
        // then falls back to the app's internal cache directory.
        if (cacheDir == null) {
            cacheLocation = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
        } else {
            cacheLocation = new File(cacheDir, DEFAULT_CACHE_DIR);
        }
        cacheLocation.mkdirs();

        HurlStack stack = new HurlStack();

        BasicNetwork network = new BasicNetwork(stack);
        diskBasedCache = new DiskBasedCache(cacheLocation, DEFAULT_DISK_USAGE_BYTES);
        // The single network dispatcher thread means queued requests hit the network one at a
        // time, in queue order.
        RequestQueue queue = new RequestQueue(diskBasedCache, network, 1);

        // The dispatcher threads must be started, or added requests would never be processed.
        queue.start();

        return queue;
    }

    /**
     * All three layers are cleared, including the HttpCacheDBHelper table that offline mode reads
     * from. The parameter is ignored in favour of the stored context.
     */
    public void clearCache(Context context){
        diskBasedCache.clear();
        new HttpCacheDBHelper(this.context).clearCacheItems();
        imageCache.clear();
    }

    /**
     * Unlike clearCache, this keeps the HttpCacheDBHelper table, so the stored JSON and files stay
     * available offline.
     */
    public void clearImageCache(Context context){
        diskBasedCache.clear();
        imageCache.clear();
    }

    public String prepareApiEndpointUri(String path) {
        // For example, the path "/mobileapi/files/abc" becomes API_BASE_URL +
        // "/7070/mobileapi/files/abc".
        return API_BASE_URL + "/7070" + path;
    }

    public Context getContext() {
        return context;
    }

    public Bitmap getIcon(BaseItem item) {
        // A size of 150 is at most 200, so getImage always checks the caches before downloading an
        // icon.
        return getImage(item, 150);
    }

    /**
     * Both caches are keyed by the full image URL, including "?size=", so the same item at sizes
     * 150 and 800 gives two separate entries.
     */
    public Bitmap getImageFromCache(String imageUrl){
        SysUtils.logDebug("search for image: " + imageUrl);
        // search image in memcache
        Bitmap bitmap = imageCache.get(imageUrl);
        if (bitmap != null) {
            SysUtils.logDebug("found image in memcache: " + imageUrl);
            return bitmap;
        } else {
            // search image in diskcache
            Cache.Entry entry = HTTPHandler.diskBasedCache.get(imageUrl);
            if (entry != null) {
                if (entry.data != null) {
                    SysUtils.logDebug("found image in diskcache: " + imageUrl);
                    // A disk hit is decoded but not copied into the memory cache, so each later
                    // lookup of that URL decodes it again.
                    bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
                    return bitmap;
                }
            }
        }
        return null;
    }

    public void putImageToCache(byte[] data, String imageUrl){
        // decode the bitmap
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // put image to memcache
        imageCache.put(imageUrl, bitmap);
        // put image to diskcache
        Cache.Entry entry = new Cache.Entry();
        entry.data = data;
        HTTPHandler.diskBasedCache.put(imageUrl, entry);

    }

    /**
     * Returns a bitmap for the item at the requested size. It tries the caches, then makes a
     * blocking download, and on timeout falls back to the type's default icon. Because it waits on
     * a future, it must not run on the thread that delivers Volley results.
     */
    public Bitmap getImage(BaseItem item, int size) {

        // document sets have no image
        if(item.id==null || item.id.length()==0 || item.type==BaseItem.TYPE_DOCUMENT_SET){
            return null;
        }
        SysUtils.logDebug("loading image: " + item.id);
        String imageUrl = getImageUrlForItem(item, size);

        // Online, sizes above 200 always download fresh; smaller sizes, and every size offline,
        // try the caches first. For example, size 150 online uses the cache, size 800 online
        // downloads, and size 800 offline uses the cache.
        if(size>200 && !SysUtils.isOfflineMode(getContext())){
            // normal download images are not in cache
        }else{
            Bitmap cachedImage = getImageFromCache(imageUrl);
            if(cachedImage!=null){
                return cachedImage;
            }
        }

        // image was not in cache, we get it from server
        RequestFuture<byte[]> future = RequestFuture.newFuture();
        // The future is both the success and the error listener, so get() either returns the bytes
        // or throws ExecutionException carrying the Volley error.
        GetIconRequest getIconRequest = new GetIconRequest(getContext(), imageUrl, future, future);

        // In offline mode execute cancels instead of queuing, so the zero-second wait below
        // succeeds only if the future was already completed before this call.
        getInstance().execute(getIconRequest);
        try {
            byte[] data;
            if(SysUtils.isOfflineMode(context)){
                data = future.get(0, TimeUnit.SECONDS);
            }else{
                data = future.get(10, TimeUnit.SECONDS);
            }
            // The downloaded bytes are cached, so the next small-size or offline call for this URL
            // is served without a request.
            putImageToCache(data, imageUrl);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            SysUtils.logDebug("downloaded image: " + imageUrl);

            return bitmap;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
            // return default icon
            return SysUtils.getDefaultIcon(context, item.type);
        } catch(NullPointerException e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the endpoint from the item type, or from its href for other types. For example, a
     * folder with id "a b" and size 150 gives prepareApiEndpointUri("/mobileapi/folders/") +
     * "a%20b?size=150".
     */
    public String getImageUrlForItem(BaseItem item, int size){

        String url;
        String encodedId = getInstance().urlEncode(item.id);
        url = encodedId + "?size=" + size;

        if(item.type==BaseItem.TYPE_FOLDER){
            url = getInstance().prepareApiEndpointUri("/mobileapi/folders/") + url;
        }else if(item.type==BaseItem.TYPE_PROJECT){
            url = getInstance().prepareApiEndpointUri("/mobileapi/projects/") + url;
        }else if(item.type==BaseItem.TYPE_FILE){
            url = getInstance().prepareApiEndpointUri("/mobileapi/files/") + url;
        }else if(item.type==BaseItem.TYPE_DOCUMENT_SET){
            url = getInstance().prepareApiEndpointUri("/mobileapi/documentsetfiles/") + url;
        }else if(item.type==BaseItem.TYPE_ITEM){
            url = getInstance().prepareApiEndpointUri("/mobileapi/items/") + url;
        }else if(item.type==BaseItem.TYPE_FIELD){
            url = getInstance().prepareApiEndpointUri("/mobileapi/openings/") + url;
        }else if(item.type==BaseItem.TYPE_ARTICLE){
            url = getInstance().prepareApiEndpointUri("/mobileapi/articles/") + url;
        }else{
            // other types have no image endpoint of their own: their href gives the image url
            url = getInstance().prepareApiEndpointUri(getInstance().urlEncode(item.href).replace("%2F", "/")) + "?size=" + size;
        }

        SysUtils.logDebug(url);

        return url;
    }

    /**
     * @param file
     *
     * @return map with "subheader" and "encoding"
     */
    public HashMap<String, String> getFileInfo(bririlin.schuecalmobileapp.model.File file){
        String encodedId = getInstance().urlEncode(file.id);

        RequestFuture<JSONObject> futureMeta = RequestFuture.newFuture();
        String urlMeta = getInstance().prepareApiEndpointUri("/mobileapi/files/") + encodedId;
        SysUtils.logDebug("requesting file meta data: " + urlMeta);
        GetItemMetaDataRequest getMetaDataRequest = new GetItemMetaDataRequest(false, getContext(), urlMeta, futureMeta, futureMeta);

        String subheader = null;
        String encoding = null;

        getInstance().execute(getMetaDataRequest);
        JSONObject responseData = null;
        try {

            // Offline, execute has not queued the request, so waiting would only delay the
            // TimeoutException.
            if(SysUtils.isOfflineMode(context)) {
                responseData = futureMeta.get(0, TimeUnit.SECONDS);
            }else{
                responseData = futureMeta.get(30, TimeUnit.SECONDS);
            }

            SysUtils.logDebug("received file meta data: " + urlMeta);
            SysUtils.logDebug(responseData);

            if(responseData!=null) {
                subheader = JSONUtils.getInstance(getContext()).parseFileSubHeaderFromMetaData(responseData);
                encoding = JSONUtils.getInstance(getContext()).parseFileEncodingFromMetaData(responseData);

            }
            HashMap<String, String> fileInfo = new HashMap<>();
            fileInfo.put("subheader", subheader);
            fileInfo.put("encoding", encoding);
            return fileInfo;

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * The filter returns true for every request, so all queued and in-flight requests are matched.
     * It also cancels and logs each one itself.
     */
    public void cancelAllPendingRequests(){
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                SysUtils.logDebug("CANCELING request: " + request.getUrl());
                request.cancel();
                return true;
            }
        });
    }

    /**
     * In offline mode the request is cancelled and never queued, so the listeners hear only what
     * the request's constructor already delivered from the cache. Online, the request is logged
     * with its method, URL and Accept header before being added.
     */
    public void execute(Request request){
        if(SysUtils.isOfflineMode(context)){
            Log.i("SchüCal", "Not executing " + request.getClass().getSimpleName() + " in offline mode");
            request.cancel();
            // the progress dialog belongs to the screens; icons and file infos come from worker threads
            if (Looper.myLooper() == Looper.getMainLooper()) {
                UIUtils.dismissProgressDialog();
            }
            return;
        }
        Log.i("SchüCal", request.getClass().getSimpleName() + ": " + getHttpMethodString(request.getMethod()) + " " + request.getUrl() + " {Accept:" + getAcceptHeaderValue(request) + "}");
        queue.add(request);

    }

    private String getAcceptHeaderValue(Request request){
        String acceptHeaderValue = "";
        try {
            Map<String, String> header = request.getHeaders();
            // The Accept value is read only for the log line; an AuthFailureError leaves it empty.
            acceptHeaderValue = header.get("Accept").toString();
        } catch (AuthFailureError authFailureError) {
            authFailureError.printStackTrace();
        }
        return acceptHeaderValue;
    }


    /**
     * @param urlString
     * @return escaped url
     */
    public String urlEncode(String urlString) {
        String encodedUrl;
        try {
            encodedUrl = URLEncoder.encode(urlString, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            encodedUrl = urlString.replace(" ", "%20");
        }
        return encodedUrl;
    }


    /**
     * Asks for confirmation before an offline download. A type of 0 maps to the label "Projekt"
     * and any other value to "Position". On the positive button the id and label are handed to
     * DownloadHTTPTreeActivity; any other button just closes the dialog.
     */
    public void cacheForOfflineUsage(int type, final String id, String name) {
        SysUtils.logDebug("Load to cache: " + id);
        final String extractedType;
        if(type==0) {
            extractedType = "Projekt";
        }else{
            extractedType = "Position";
        }
        String message = " \"" + name + "\" " + getContext().getResources().getString(R.string.question_download);
        // The dialog is shown on the context last passed to getInstance(Context).
        UIUtils.showYesNoDialog(context, message, getContext().getResources().getString(R.string.time_warning), getContext().getResources().getString(R.string.action_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // download files and images for offline use
                    followHTTPTree(id, extractedType);
                } else {
                    dialog.dismiss();
                }
            }
        });

    }

    private void followHTTPTree(String id, String type) {
        // The extras "id" and "type" carry the item id and the label chosen in
        // cacheForOfflineUsage.
        Intent intent = new Intent(context, DownloadHTTPTreeActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Maps Volley's integer method constants to names for logging; any other value, such as the
     * deprecated GET-or-POST constant, logs as UNKNOWN.
     */
    private String getHttpMethodString(int method) {
        switch (method) {
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.HEAD:
                return "HEAD";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.TRACE:
                return "TRACE";
            case Request.Method.OPTIONS:
                return "OPTIONS";
            case Request.Method.PATCH:
                return "PATCH";
            default:
                return "UNKNOWN";
        }
    }

    public Map<String, String> getAuthHeader(String url) {
        return getAuthHeaderFreemium(url);
    }

    public Map<String, String> getAuthHeaderFreemium(String url) {

        // When the premium option is not supported at all, the premium credential set is always
        // used; otherwise the user's premium status decides.
        if (!SysUtils.isSupportPremiumVersion(context)) {
            return requestHeaders(url, true);
        } else {
            return requestHeaders(url, SysUtils.isPremiumVersion(context));
        }

    }

    /**
     * This always signs with the free credential set, whatever the premium status is.
     */
    public Map<String, String> getAuthHeaderForFreeVersion(String url) {

        return requestHeaders(url, false);
    }

    /**
     * Builds the signed authentication headers for a request.
     *
     * @param url
     * @param isPremium
     * @return
     */
    private Map<String, String> requestHeaders(String url, Boolean isPremium) {

        Map<String, String> header = new HashMap<String, String>();

        String gatewayUsername = SysUtils.getGatewayUser(context);
        String gatewayPassword = SysUtils.getGatewayPassword(context);

        header.put("SchueCalUsername", gatewayUsername);
        header.put("SchueCalPassword", gatewayPassword);

        header.put("Accept", "application/json");
        // The base URL is stripped, so API_BASE_URL + "/7070/mobileapi/files/abc" is sent as
        // "/7070/mobileapi/files/abc". This is the same string that goes into the signed payload.
        header.put("url", url.replace(API_BASE_URL,""));

        SysUtils.logDebug("URL!!!: " + url.replace(API_BASE_URL, ""));

        String dateString = HTTPHandler.getISO8601StringForDate(new Date());

        header.put("dat", dateString); // dat is the created date String is used in the hash calculation

        String payload;

        if (isPremium) {
            header.put("pub", "YOUR_PREMIUM_PUBLIC_TOKEN"); // pub is the public token

            String salt = "YOUR_PREMIUM_SECRET";

            // The payload has the form "<secret>||<dat>||<url>". The dat and url headers therefore
            // carry exactly the strings that were hashed, and changing either after signing would
            // make sig stale.
            payload = salt + "||" + dateString + "||" + header.get("url");

        } else {
            header.put("pub", "YOUR_FREE_PUBLIC_TOKEN"); // pub is the public token

            String salt = "YOUR_FREE_SECRET";

            payload = salt + "||" + dateString + "||" + header.get("url");

        }

        // sig is the SHA-256 of the UTF-8 payload, written as 64 lowercase hex characters.
        String hash = generateSHA256(payload);


        header.put("sig", hash); // sig is the sha256 hash of the payload
        SysUtils.log("header...");
        SysUtils.log("pub: " + header.get("pub"));
        SysUtils.log("dat: " + header.get("dat"));
        SysUtils.log("url: " + header.get("url"));
        SysUtils.log("sig: " + header.get("sig"));

        return header;
    }

    private String generateSHA256(String payload) {
        try {

            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            byte[] hash = digest.digest(payload.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff stops sign extension, so the byte -1 becomes "ff" rather than
                // "ffffffff". One-digit values get a leading zero, so 0x0a becomes "0a".
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();

        } catch (Exception ex) {
            // A missing algorithm or charset is rethrown unchecked, so a header is never built
            // without a signature.
            throw new RuntimeException(ex);
        }
    }

    private static String getISO8601StringForDate(Date date) {
        // The result has the shape yyyy-MM-ddTHH:mm:ss.SSS+0100, with milliseconds and a numeric
        // zone offset.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.GERMAN);

        // The fixed GMT+1 zone makes the timestamp independent of the device's zone and daylight
        // saving time.
        df.setTimeZone(TimeZone.getTimeZone("GMT+1"));

        return df.format(date);
    }













}
