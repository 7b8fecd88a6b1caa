/*
 * Sends a UTF-8 form-urlencoded POST on an AsyncTask worker thread and passes the whole response
 * text to the AsyncResponse delegate on the main thread. On an IOException it logs the error and
 * passes the exception text instead, so processFinish is called whether or not the post succeeds.
 */
package dk.telrinex.smsgateway;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a form body to a url off the main thread: execute(url, body).
 */
public class PostData extends AsyncTask<String, Void, String> {

    public interface AsyncResponse {
        void processFinish(String result);
    }

    private final AsyncResponse delegate;

    public PostData(AsyncResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the output stream finishes the request body before getInputStream reads the
            // reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params[1].getBytes("UTF-8"));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies the reply in 4096-byte chunks until read signals end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.toString("UTF-8");
        } catch (IOException e) {
            Log.e("sms4geeks", "Post failed", e);
            // The caller gets the exception text in place of a body and cannot tell it from a
            // server reply by type.
            return e.toString();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        delegate.processFinish(result);
    }
}
