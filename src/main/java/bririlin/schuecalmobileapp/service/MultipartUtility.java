package bririlin.schuecalmobileapp.service;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * Builds a multipart/form-data PUT on a plain HttpURLConnection and sends it in finish(). It does
 * blocking network I/O, so it must be used off the UI thread. The parts are written in the order
 * the add methods are called: the metadata part first, then the content.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    /**
     * Content type of the content part. "mixed" means the type is taken from the file name.
     */
    private final String fileType;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    /**
     * Opens the connection with the auth headers of the request URL, plus SchueCalToken when a
     * token is given (a checked-out file); a new file is sent without one.
     */
    public MultipartUtility(Context context, String requestURL, String charset, String fileType, String token)
            throws IOException {
        this.charset = charset;
        this.fileType = fileType;

        // a unique boundary for every request
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setConnectTimeout(360000);
        httpConn.setReadTimeout(360000);
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("PUT");

        Map<String, String> headers = HTTPHandler.getInstance().getAuthHeader(requestURL);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpConn.setRequestProperty(header.getKey(), header.getValue());
        }
        if (token != null) {
            httpConn.setRequestProperty("SchueCalToken", token);
        }
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        outputStream = httpConn.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * Adds the "metadata" part as JSON (API version 2).
     */
    public void addMetaDataFormField(String json) {
        addPart("metadata", "application/json; charset=" + charset, json);
    }

    /**
     * Adds the "metadata" part as the XML-like text of the legacy API layout.
     */
    public void addMetaDataFormFieldApiVer1(String xml) {
        addPart("metadata", "application/xml; charset=" + charset, xml);
    }

    /**
     * Adds a plain text form field.
     */
    public void addFormField(String name, String value) {
        addPart(name, "text/plain; charset=" + charset, value);
    }

    private void addPart(String name, String contentType, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(contentType).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Adds a file part whose content is the given text, encoded in the charset of this request.
     */
    public void addTextFilePart(Context context, String fieldName, String fileName, String text)
            throws IOException {
        writeFilePartHeader(fieldName, fileName, contentTypeFor(fileName) + "; charset=" + charset);

        outputStream.write(text.getBytes(charset));
        outputStream.flush();

        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Adds a file part with the bytes behind the uri (a picked document or a photo).
     */
    public void addFilePart(Context context, String fieldName, Uri uri, String fileName)
            throws IOException {
        writeFilePartHeader(fieldName, fileName, contentTypeFor(fileName));

        InputStream inputStream = SysUtils.getFileInputStream(context, uri);
        if (inputStream == null) {
            throw new IOException("Datei kann nicht gelesen werden: " + uri);
        }
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        writer.append(LINE_FEED);
        writer.flush();
    }

    private void writeFilePartHeader(String fieldName, String fileName, String contentType) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(contentType).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * The type given to the constructor, or for "mixed" the type guessed from the file name's
     * extension, falling back to application/octet-stream.
     */
    private String contentTypeFor(String fileName) {
        if (!"mixed".equals(fileType)) {
            return fileType;
        }
        String guessed = URLConnection.guessContentTypeFromName(fileName);
        return guessed != null ? guessed : "application/octet-stream";
    }

    /**
     * Closes the body, sends the request and returns the lines of the answer. Any status outside
     * 2xx throws an IOException with the status and the server's message.
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();

        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();

        try {
            int status = httpConn.getResponseCode();
            if (status >= 200 && status < 300) {
                InputStream in = httpConn.getInputStream();
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.add(line);
                    }
                    reader.close();
                }
            } else {
                StringBuilder message = new StringBuilder();
                InputStream err = httpConn.getErrorStream();
                if (err != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(err, charset));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (message.length() > 0) {
                            message.append('\n');
                        }
                        message.append(line);
                    }
                    reader.close();
                }
                if (message.length() == 0 && httpConn.getResponseMessage() != null) {
                    message.append(httpConn.getResponseMessage());
                }
                SysUtils.logDebug("MultipartUtility::error::" + status + "::" + message);
                throw new IOException("HTTP " + status + ": " + message);
            }
        } finally {
            httpConn.disconnect();
        }

        return response;
    }
}
