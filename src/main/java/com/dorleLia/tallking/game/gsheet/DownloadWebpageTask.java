package com.dorleLia.tallking.game.gsheet;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one URL in the background and hands the callback a JSONObject. That is either the object
 * embedded in a google.visualization.Query.setResponse(...) wrapper, or a plain JSON array placed
 * under "rows".
 */
public class DownloadWebpageTask extends AsyncTask<String, Void, String> {
    AsyncResult callback;

    public DownloadWebpageTask(AsyncResult callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... urls) {

        // urls comes from the execute() call: urls[0] is the url.
        try {
            // Only the first URL is used.
            return downloadUrl(urls[0]);
        } catch (IOException e) {
            // This text fails JSON parsing in onPostExecute, so the callback is not called.
            return "Unable to download the requested page.";
        }
    }
    // onPostExecute hands the parsed results of the AsyncTask to the callback.
    @Override
    protected void onPostExecute(String strJSON) {
        // The marker must appear after position 0 to count.
        boolean isDirty = strJSON.indexOf("google.visualization.Query.setResponse") > 0;
        String body = strJSON;
        if(isDirty) {
            // Drops the outer object and keeps its first nested one. For example,
            // setResponse({"v":1,"table":{"rows":[]}}); yields {"rows":[]}.
            int start = strJSON.indexOf("{", strJSON.indexOf("{") + 1);
            int end = strJSON.lastIndexOf("}");
            body = strJSON.substring(start, end);
        }
        Log.e("!!j", "1 - " + strJSON);

        try {
            JSONObject json;
            if(isDirty) {
                json = new JSONObject(body);
                callback.onResult(json);
            }
            else {
                json = new JSONObject();
                // Wrapped so callers receive an object in both cases.
                json.put("rows", new JSONArray(body));
                callback.onResult(json);
            }

        }
        catch (JSONException ex) {
            Log.e("!!j", "2 - " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        catch (Exception ex) {
            Log.e("!!j", "5a - " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    // Given a URL, establishes an HttpUrlConnection and retrieves
    // the web page content as a InputStream, which it returns as
    // a string.
    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Waits up to 15 s to connect and 10 s per read.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Starts the query
            conn.connect();
            // An HTTP error status makes getInputStream throw IOException, which doInBackground
            // turns into the error text.
            conn.getResponseCode();
            is = conn.getInputStream();

            // Convert the InputStream into a string
            return convertStreamToString(is);

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Decodes with the platform default charset. Line endings become "\n", with a trailing one
     * always added. A read error returns whatever was read so far.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder all = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                all.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return all.toString();
    }
}
