/*
 * Provides one Android AsyncTask per call to an HTTPS mobile API. Each task makes a single
 * blocking HttpURLConnection request in doInBackground and returns a status code, a parsed
 * JSONObject or a decoded Bitmap. All tasks read the same positional strings: [0] and [1] go out
 * as the SchueCalUsername and SchueCalPassword headers, [2] is the first path segment after the
 * host, and [3] (in every task except the info and all-folders ones) is the segment after
 * folders/, projects/ or items/. The folder JSON tasks turn an unexpected status into an object
 * with errorCode and errorMessage arrays, while the project and item tasks never build that
 * object. Each caught failure is logged and becomes a null result, and every task disconnects its
 * connection in finally.
 */
package bririlin.schuecalmobileapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import bririlin.schuecalmobileapp.service.HTTPHandler;

/**
 * Holds no instance state. Each nested task is static, so it keeps no reference to an enclosing
 * object, and a fresh task object is needed for every request because an AsyncTask can be executed
 * only once.
 */
public class CallService {

    /**
     * Turns a whole response body into one String, decoded with the platform default charset, for
     * the JSON parser and the error objects. If the stream holds no data, Scanner.next() throws
     * NoSuchElementException. No caller catches that by name, so it reaches their catch(Exception)
     * branch and the task returns null. The Scanner is not closed here; the stream stays with the
     * caller's connection, which every task disconnects in finally.
     */
    private static String getResponseText(InputStream inStream) {
        // "\\A" matches only the start of input, so the whole stream is read as one token
        return new Scanner(inStream).useDelimiter("\\A").next();
    }

    /**
     * Builds an application/x-www-form-urlencoded string: each key and value is URL-encoded as
     * UTF-8 and joined by '=', and the pairs are joined by '&'. Example: entries q="a b" and
     * k="x&y" give "q=a+b&k=x%26y", or the two pairs in the other order, since HashMap iteration
     * order is not fixed. An empty map yields an empty string.
     */
    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        // The flag puts a separator before every pair except the first, so the result never starts
        // or ends with '&'.
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            // Encoding both sides keeps a literal '&' or '=' inside a key or value from being read
            // as a separator by the receiver.
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Checks credentials with a GET to <strings[2]>/mobileApi/info and returns only the HTTP
     * status code, leaving its meaning to the caller; null means an exception stopped the request
     * before a status was obtained.
     */
    public static class getAuthentificationInfoFromMobileApi extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                // strings[2] is concatenated into the path as given; this URL does not pass
                // through HTTPHandler.urlEncode, unlike the per-resource tasks further down.
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/info";
                URL url = new URL(urlBuf);
                connection = (HttpURLConnection) url.openConnection();
                // Both timeouts are in milliseconds: 360000 ms is 360 seconds, or six minutes,
                // allowed for connecting and again for each blocking read.
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                // Credentials travel as custom request headers rather than in the URL or a body.
                // They must be set before connect(), because request properties can no longer be
                // changed once the connection is made.
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                // getResponseCode() completes the request and reads the status line. An error
                // status such as 401 or 500 is returned as a number, not thrown, so the caller
                // receives it unchanged.
                int responseCode = connection.getResponseCode();

                return responseCode;
            } catch (MalformedURLException e) {
                Log.e("GetInfo", "URL is invalid", e);
                // null, not a status code, marks a failure that happened before any server answer
                // was read.
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("GetInfo", "data retrieval or connection timed out", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("GetInfo", "could not read response body", e);
                return null;
            } catch(Exception e) {
                Log.e("GetInfo", "CallService problem", e);
                return null;
            } finally {
                // connection stays null if building the URL or opening it failed, so this check
                // avoids a NullPointerException. The finally block runs on every path, including
                // the returns inside try, so each opened connection is disconnected.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Fetches the folder listing from <strings[2]>/mobileApi/folders. No request method is set, so
     * HttpURLConnection uses its default GET.
     */
    public static class getAllFoldersFromMobileApi extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                // This URL goes in without HTTPHandler.urlEncode, so strings[2] is used exactly as
                // passed.
                URL url = new URL("https://mobile-gateway.example/" + strings[2] + "/mobileApi/folders");
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                // Accept asks for JSON. The body is parsed with new JSONObject, so a top-level
                // JSON array or plain text raises JSONException and the task returns null.
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                int responseCode = connection.getResponseCode();

                // Only 200 counts as success. Every other status, including other 2xx codes, takes
                // the error branch.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // For an error status the server's text is read from getErrorStream, because
                    // getInputStream throws for codes of 400 and above.
                    String error = getResponseText(new BufferedInputStream(connection.getErrorStream()));
                    Log.e("AllFolders", error);
                    // Both values are wrapped in one-element arrays. JSONObject.quote escapes the
                    // text so that quotes or newlines in the server message keep the string valid
                    // JSON. Example: status 404 with body Not "here" gives
                    // {"errorCode":["404"],"errorMessage":["Not \"here\""]}. This object can be
                    // told apart from a normal reply by its errorCode key.
                    return new JSONObject("{\"errorCode\":[\"" + responseCode + "\"], \"errorMessage\":[" + JSONObject.quote(error) + "]}");
                }

                InputStream in = new BufferedInputStream(connection.getInputStream());
                // Reads the whole 200 body and parses it. An empty body makes getResponseText
                // throw, so the generic catch returns null; malformed JSON goes to the
                // JSONException branch.
                return new JSONObject(getResponseText(in));
            } catch (MalformedURLException e) {
                Log.e("AllFolders", "URL is invalid", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("AllFolders", "data retrieval or connection timed out", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("AllFolders", "could not read response body", e);
                return null;
            } catch (JSONException e) {
                Log.e("AllFolders", "response body is no valid JSON string", e);
                return null;
            } catch(Exception e) {
                Log.e("AllFolders", "CallService problem", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Fetches one folder from folders/<strings[3]> with a GET. It returns the same shapes as the
     * all-folders task: the parsed body on 200, the errorCode/errorMessage object otherwise, and
     * null on any exception.
     */
    public static class getFoldersShowFolderFromMobileApi extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/folders/" + strings[3];
                // The assembled URL, path and query alike, goes through the HTTPHandler
                // singleton's urlEncode before parsing. Whatever comes back is what gets opened,
                // so it must still be a complete URL; otherwise new URL throws
                // MalformedURLException and the task returns null.
                String encodedUrl = HTTPHandler.getInstance().urlEncode(urlBuf);
                connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                int responseCode = connection.getResponseCode();

                // The same 200-only rule and error object as the listing task apply here, with the
                // log tag Folders.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    String error = getResponseText(new BufferedInputStream(connection.getErrorStream()));
                    Log.e("Folders", error);
                    return new JSONObject("{\"errorCode\":[\"" + responseCode + "\"], \"errorMessage\":[" + JSONObject.quote(error) + "]}");
                }

                InputStream in = new BufferedInputStream(connection.getInputStream());
                return new JSONObject(getResponseText(in));
            } catch (MalformedURLException e) {
                Log.e("Folders", "URL is invalid", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("Folders", "data retrieval or connection timed out", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("Folders", "could not read response body", e);
                return null;
            } catch (JSONException e) {
                Log.e("Folders", "response body is no valid JSON string", e);
                return null;
            } catch(Exception e) {
                Log.e("Folders", "CallService problem", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Downloads a folder image from folders/<strings[3]> with size=150 in the query and Accept
     * image/png, and returns it as a Bitmap.
     */
    public static class getFoldersShowFolderIconFromMobileApi extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                // The size=150 query is appended before urlEncode runs, so it is part of the
                // string that urlEncode processes.
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/folders/" + strings[3] + "?size=150";
                String encodedUrl = HTTPHandler.getInstance().urlEncode(urlBuf);
                connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                connection.setRequestProperty("Accept", "image/png");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                int responseCode = connection.getResponseCode();

                // A non-200 status logs the error body, but execution does not return here; it
                // goes on to the decode below.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    String error = getResponseText(new BufferedInputStream(connection.getErrorStream()));
                    Log.e("Folders", error);
                    String errorJson = "{\"errorCode\":[\"" + responseCode + "\"], \"errorMessage\":[\"" + error + "\"]}";
                }

                // BitmapFactory.decodeStream returns null when the bytes are not a decodable
                // image. For status codes of 400 and above, getInputStream throws IOException
                // before any decoding, so both cases end with a null Bitmap.
                return BitmapFactory.decodeStream(connection.getInputStream());
            } catch (MalformedURLException e) {
                Log.e("Folders", "URL is invalid", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("Folders", "data retrieval or connection timed out", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("Folders", "could not read response body", e);
                return null;
            } catch(Exception e) {
                Log.e("Folders", "CallService problem", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Same GET as the single-folder task but with show=actions in the query. It returns the parsed
     * JSON on 200, the errorCode/errorMessage object on any other status, and null on exceptions.
     */
    public static class getFoldersShowFolderActionsFromMobileApi extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                // The query is built into the string before urlEncode, as in the other folder
                // tasks, so encoding covers it too.
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/folders/" + strings[3] + "?show=actions";
                String encodedUrl = HTTPHandler.getInstance().urlEncode(urlBuf);
                connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                int responseCode = connection.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    String error = getResponseText(new BufferedInputStream(connection.getErrorStream()));
                    Log.e("Folders", error);
                    return new JSONObject("{\"errorCode\":[\"" + responseCode + "\"], \"errorMessage\":[" + JSONObject.quote(error) + "]}");
                }

                InputStream in = new BufferedInputStream(connection.getInputStream());
                return new JSONObject(getResponseText(in));
            } catch (MalformedURLException e) {
                Log.e("Folders", "URL is invalid", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("Folders", "data retrieval or connection timed out", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("Folders", "could not read response body", e);
                return null;
            } catch (JSONException e) {
                Log.e("Folders", "response body is no valid JSON string", e);
                return null;
            } catch(Exception e) {
                Log.e("Folders", "CallService problem", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Sends a PUT with a body to folders/<strings[3]>?show=actions and treats only 201 Created as
     * success, returning the parsed reply body.
     */
    public static class putFoldersCreateFolderByMobileApi extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/folders/" + strings[3] + "?show=actions";
                String encodedUrl = HTTPHandler.getInstance().urlEncode(urlBuf);
                connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                // setDoOutput(true) is required before getOutputStream can be used. It and the PUT
                // method must both be set before connect(), since neither can change once the
                // connection is made.
                connection.setDoOutput(true);
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                // The body is written after connect() but before getResponseCode(), because
                // reading the status completes the request and nothing can be sent after that.
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                // The body is this fixed text, written with the writer's default charset; no
                // Content-Type header is set in this task.
                writer.write("Resource content");
                writer.flush();
                // close() after flush() ends the request body stream so that the server can
                // answer.
                writer.close();

                int responseCode = connection.getResponseCode();

                // Success here is 201 rather than 200. A 200 reply is therefore reported through
                // the error object, with its text taken from getErrorStream.
                if (responseCode != HttpURLConnection.HTTP_CREATED) {
                    String error = getResponseText(new BufferedInputStream(connection.getErrorStream()));
                    Log.e("Folders", error);
                    return new JSONObject("{\"errorCode\":[\"" + responseCode + "\"], \"errorMessage\":[" + JSONObject.quote(error) + "]}");
                }

                InputStream in = new BufferedInputStream(connection.getInputStream());
                return new JSONObject(getResponseText(in));
            } catch (MalformedURLException e) {
                Log.e("Folders", "URL is invalid", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("Folders", "data retrieval or connection timed out", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("Folders", "could not read response body", e);
                return null;
            } catch (JSONException e) {
                Log.e("Folders", "response body is no valid JSON string", e);
                return null;
            } catch(Exception e) {
                Log.e("Folders", "CallService problem", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Sends a POST to folders/<strings[3]>?show=actions and expects 200. On 200 it returns the
     * parsed body; otherwise it returns the errorCode/errorMessage object.
     */
    public static class postFoldersCheckoutFolderByMobileApi extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/folders/" + strings[3] + "?show=actions";
                String encodedUrl = HTTPHandler.getInstance().urlEncode(urlBuf);
                connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                // setDoOutput(true) is set, but getOutputStream is never called, so this task
                // writes no request body bytes.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                int responseCode = connection.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    String error = getResponseText(new BufferedInputStream(connection.getErrorStream()));
                    Log.e("Folders", error);
                    return new JSONObject("{\"errorCode\":[\"" + responseCode + "\"], \"errorMessage\":[" + JSONObject.quote(error) + "]}");
                }

                InputStream in = new BufferedInputStream(connection.getInputStream());
                return new JSONObject(getResponseText(in));
            } catch (MalformedURLException e) {
                Log.e("Folders", "URL is invalid", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("Folders", "data retrieval or connection timed out", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("Folders", "could not read response body", e);
                return null;
            } catch (JSONException e) {
                Log.e("Folders", "response body is no valid JSON string", e);
                return null;
            } catch(Exception e) {
                Log.e("Folders", "CallService problem", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Sends a DELETE to folder strings[3]. On 204 it returns an empty object, for any other status
     * the error object.
     */
    public static class deleteFoldersRemoveFolderByMobileApi extends AsyncTask<String, Void, JSONObject> {

        /**
         * Apart from the DELETE method and the 204 check, the request is built like the other
         * folder tasks, with credentials in headers and the URL passed through urlEncode.
         */
        @Override
        protected JSONObject doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/folders/" + strings[3] + "?show=actions";
                String encodedUrl = HTTPHandler.getInstance().urlEncode(urlBuf);
                connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                connection.setDoOutput(true);
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                int responseCode = connection.getResponseCode();

                // Any status other than 204, even a 200 with a body, returns the error object
                // built from getErrorStream.
                if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                    String error = getResponseText(new BufferedInputStream(connection.getErrorStream()));
                    Log.e("Folders", error);
                    return new JSONObject("{\"errorCode\":[\"" + responseCode + "\"], \"errorMessage\":[" + JSONObject.quote(error) + "]}");
                }

                // 204 has no body to read: the successful delete answers with an empty object
                return new JSONObject();
            } catch (MalformedURLException e) {
                Log.e("Folders", "URL is invalid", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("Folders", "data retrieval or connection timed out", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("Folders", "could not read response body", e);
                return null;
            } catch (JSONException e) {
                Log.e("Folders", "response body is no valid JSON string", e);
                return null;
            } catch(Exception e) {
                Log.e("Folders", "CallService problem", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Fetches one project from projects/<strings[3]> and returns its parsed JSON. It has no status
     * check and never builds the errorCode/errorMessage object.
     */
    public static class getProjectsShowProjectFromMobileApi extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/projects/" + strings[3];
                String encodedUrl = HTTPHandler.getInstance().urlEncode(urlBuf);
                connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                // The status is read and discarded. The call still completes the request and reads
                // the status line before the body is opened.
                connection.getResponseCode();

                // For a status of 400 or above, getInputStream throws IOException, so an error
                // reply yields null rather than an error object; other statuses are parsed as
                // JSON.
                InputStream in = new BufferedInputStream(connection.getInputStream());
                return new JSONObject(getResponseText(in));
            } catch (MalformedURLException e) {
                // Every branch in this task logs the same message under the same tag, so only the
                // attached exception tells the causes apart in the log.
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (JSONException e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch(Exception e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Downloads a project image from projects/<strings[3]> with size=150 and Accept image/png, and
     * decodes it to a Bitmap.
     */
    public static class getProjectsShowProjectIconFromMobileApi extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/projects/" + strings[3] + "?size=150";
                String encodedUrl = HTTPHandler.getInstance().urlEncode(urlBuf);
                connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                connection.setRequestProperty("Accept", "image/png");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                int responseCode = connection.getResponseCode();

                // A non-200 status only produces a debug log line and does not stop the method;
                // the decode below is still attempted.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.d("Sch\u00fcCal", "doInBackground(): connection failed: statusCode: "+responseCode);
                }

                // Returns null either when the bytes cannot be decoded or, through the IOException
                // branch, when getInputStream throws for an error status.
                return BitmapFactory.decodeStream(connection.getInputStream());
            } catch (MalformedURLException e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch(Exception e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Same as the show-project task with show=actions in the query: the status is ignored, the
     * body is parsed, and any exception gives null.
     */
    public static class getProjectsShowProjectActionsFromMobileApi extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/projects/" + strings[3] + "?show=actions";
                String encodedUrl = HTTPHandler.getInstance().urlEncode(urlBuf);
                connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                // The return value is ignored here too; only the exceptions from getInputStream
                // and parsing decide between a JSONObject and null.
                connection.getResponseCode();

                InputStream in = new BufferedInputStream(connection.getInputStream());
                return new JSONObject(getResponseText(in));
            } catch (MalformedURLException e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (JSONException e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch(Exception e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Sends a PUT to projects/<strings[3]>?show=actions with output enabled but no body written,
     * and expects 202 Accepted.
     */
    public static class putProjectsCreateProjectByMobileApi extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/projects/" + strings[3] + "?show=actions";
                String encodedUrl = HTTPHandler.getInstance().urlEncode(urlBuf);
                connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                connection.setDoOutput(true);
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                int responseCode = connection.getResponseCode();

                // A status other than 202 is only logged at debug level. The normal stream is
                // still read and parsed, so a 200 or 201 JSON body is returned the same way as a
                // 202 body.
                if (responseCode != HttpURLConnection.HTTP_ACCEPTED) {
                    Log.d("Sch\u00fcCal", "doInBackground(): connection failed: statusCode: "+responseCode);
                }

                InputStream in = new BufferedInputStream(connection.getInputStream());
                // This task has no JSONException branch; a malformed or empty body is logged and
                // turned into null by catch(Exception).
                return new JSONObject(getResponseText(in));
            } catch (MalformedURLException e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch(Exception e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Enables output but sets no request method and writes no body. Like the other project writes,
     * it expects 202, but that status is logged rather than enforced.
     */
    public static class postProjectsCheckoutProjectByMobileApi extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/projects/" + strings[3] + "?show=actions";
                String encodedUrl = HTTPHandler.getInstance().urlEncode(urlBuf);
                connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                int responseCode = connection.getResponseCode();

                // Whatever the status, the body below is parsed if getInputStream does not throw;
                // a status of 400 or above lands in the IOException branch.
                if (responseCode != HttpURLConnection.HTTP_ACCEPTED) {
                    Log.d("Sch\u00fcCal", "doInBackground(): connection failed: statusCode: "+responseCode);
                }

                InputStream in = new BufferedInputStream(connection.getInputStream());
                return new JSONObject(getResponseText(in));
            } catch (MalformedURLException e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch(Exception e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Sends a DELETE to projects/<strings[3]>?show=actions, expects 202, and parses the reply body
     * as JSON. An empty body makes getResponseText throw, so the task returns null.
     */
    public static class deleteProjectsRemoveProjectByMobileApi extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/projects/" + strings[3] + "?show=actions";
                String encodedUrl = HTTPHandler.getInstance().urlEncode(urlBuf);
                connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                connection.setDoOutput(true);
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                int responseCode = connection.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_ACCEPTED) {
                    // This debug line uses the tag MobileApi, while the other logs in this task
                    // use the SchüCal tag, so a log filter on one tag misses the other.
                    Log.d("MobileApi", "doInBackground(): connection failed: statusCode: "+responseCode);
                }

                InputStream in = new BufferedInputStream(connection.getInputStream());
                return new JSONObject(getResponseText(in));
            } catch (MalformedURLException e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch(Exception e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Fetches one item from items/<strings[3]> and parses its JSON body. Like the project reads,
     * it ignores the status, and any exception gives null.
     */
    public static class getItemsShowItemFromMobileApi extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/items/" + strings[3];
                String encodedUrl = HTTPHandler.getInstance().urlEncode(urlBuf);
                connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                // Reading the status here only completes the request. An error code of 400 or
                // above surfaces when getInputStream throws, not from this call.
                connection.getResponseCode();

                InputStream in = new BufferedInputStream(connection.getInputStream());
                return new JSONObject(getResponseText(in));
            } catch (MalformedURLException e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (JSONException e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch(Exception e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Downloads an item image from items/<strings[3]> with size=1024 rather than the 150 used for
     * folder and project icons, and decodes it to a Bitmap.
     */
    public static class getItemsShowItemIconFromMobileApi extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            HttpURLConnection connection = null;

            try {
                // A larger image means a larger decoded bitmap. If the reply is 1024×1024, the
                // default ARGB_8888 decode needs 1024*1024*4 = 4,194,304 bytes.
                String urlBuf = "https://mobile-gateway.example/" + strings[2] + "/mobileApi/items/" + strings[3] + "?size=1024";
                String encodedUrl = HTTPHandler.getInstance().urlEncode(urlBuf);
                connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
                connection.setConnectTimeout(360000);
                connection.setReadTimeout(360000);
                connection.setRequestProperty("Accept", "image/png");
                connection.setRequestProperty("SchueCalUsername", strings[0]);
                connection.setRequestProperty("SchueCalPassword", strings[1]);
                connection.connect();

                int responseCode = connection.getResponseCode();

                // As with the project icon, a non-200 status is only logged under the MobileApi
                // tag and the decode is still attempted.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.d("MobileApi", "doInBackground(): connection failed: statusCode: " + responseCode);
                }

                // decodeStream reads straight from the connection, without a BufferedInputStream,
                // and returns null for undecodable bytes; the finally block disconnects after this
                // return.
                return BitmapFactory.decodeStream(connection.getInputStream());
            } catch (MalformedURLException e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (SocketTimeoutException e) {
                // data retrieval or connection timed out
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (IOException e) {
                // could not read response body
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } catch (Exception e) {
                Log.e("Sch\u00fcCal", "Problem beim Zugriff auf den Service", e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
