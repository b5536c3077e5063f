package bririlin.schuecalmobileapp.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file by a plain HTTP GET, without the API's authentication headers. It blocks, so
 * callers run it off the main thread.
 */
public class FileDownloader {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Writes the body of a GET on url into file, replacing its content. Failures are only logged;
     * the file then holds whatever was written before the failure.
     */
    public static void downloadFile(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            InputStream inputStream = connection.getInputStream();
            OutputStream outputStream = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            } finally {
                outputStream.close();
                inputStream.close();
            }
        } catch (IOException e) {
            SysUtils.logDebug("FileDownloader: download of " + url + " failed: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
