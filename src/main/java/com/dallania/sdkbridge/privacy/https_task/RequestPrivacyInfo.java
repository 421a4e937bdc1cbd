/*
 * Fetches a url's body as UTF-8 text on a background thread, with ten-second connect and read
 * timeouts, and turns any failure into an empty string.
 */
package com.dallania.sdkbridge.privacy.https_task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a url in the background and hands its body to onPostExecute, or "" on any failure.
 */
public class RequestPrivacyInfo extends AsyncTask<String, Void, String> {

    /**
     * An AsyncTask can be executed only once, so each request needs a new instance; a second call
     * on the same one throws IllegalStateException.
     */
    public void startRequestPrivacyTask(Context context, String url) {
        execute(url);
    }

    @Override
    protected String doInBackground(String... urls) {
        StringBuilder body = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                // Each line gets a trailing newline, so a non-empty body ends with one even if the
                // response did not.
                body.append(line).append('\n');
            }
            br.close();
        } catch (Exception e) {
            // Any error, including a 404 from getInputStream, gives an empty body,
            // indistinguishable from an empty response.
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
        return body.toString();
    }
}
