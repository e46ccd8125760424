/*
 * The work runs in three AsyncTask steps. onPreExecute shows the progress toast on the main
 * thread. doInBackground builds the whole body in memory and posts it. onPostExecute turns the
 * Boolean result into the success or fail toast. Fields go out in the HashMap's iteration order,
 * which need not be the order they were put in.
 */
package com.obbevel.android.aodlib.Helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form fields as multipart/form-data to the url given to execute (params[0]). The user sees
 * the progress text when the upload starts, then the success text for a 2xx answer or the fail
 * text for any other answer or a network error. A field without a value is sent empty. The
 * context may be the application context, so the texts are shown as toasts.
 */
public class AODUploadingMultiPartFormTask extends AsyncTask<String, Void, Boolean> {
    private static final String LOG_TAG = AODUploadingMultiPartFormTask.class.getSimpleName();
    /**
     * Fixed once when the class loads, from the current time in hex, so every upload in the
     * process uses the same boundary.
     */
    private static final String BOUNDARY = "AODFormBoundary" + Long.toHexString(System.currentTimeMillis());

    private Context mContext;
    private HashMap<String, String> mFields;
    private String mProgressText;
    private String mSuccessText;
    private String mFailText;

    public AODUploadingMultiPartFormTask(Context context, HashMap<String, String> fields,
                                         String progressText, String successText, String failText) {
        mContext = context;
        mFields = fields;
        mProgressText = progressText;
        mSuccessText = successText;
        mFailText = failText;
    }

    @Override
    protected void onPreExecute() {
        Toast.makeText(mContext, mProgressText, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        StringBuilder body = new StringBuilder();
        // Each field becomes one part: a boundary line, its Content-Disposition header, a blank
        // line, then the value. Example: the field name=Ann gives "--" plus the boundary, the
        // header naming "name", an empty line and "Ann", each line ending in CRLF.
        for (Map.Entry<String, String> field : mFields.entrySet()) {
            body.append("--").append(BOUNDARY).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n")
                .append(field.getValue() == null ? "" : field.getValue()).append("\r\n");
        }
        // The closing boundary ends in two extra dashes; an empty field map yields only this line.
        body.append("--").append(BOUNDARY).append("--\r\n");

        HttpURLConnection connection = null;
        try {
            // The body is encoded before connecting so its exact byte length is known for
            // fixed-length streaming, which also sets Content-Length.
            byte[] content = body.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            connection.setFixedLengthStreamingMode(content.length);
            OutputStream out = connection.getOutputStream();
            out.write(content);
            out.close();
            // getResponseCode waits for the answer; any status outside 200–299, such as 404 or
            // 500, counts as a failure.
            int status = connection.getResponseCode();
            return status >= 200 && status < 300;
        } catch (IOException e) {
            // A malformed url is also an IOException and ends here with the same false result.
            Log.e(LOG_TAG, "uploading the form failed: " + params[0], e);
            return false;
        } finally {
            // The connection is released whether the post succeeded or failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean isSent) {
        // Runs on the main thread, as Toast needs. doInBackground only ever returns true or false,
        // so unboxing never meets null.
        Toast.makeText(mContext, isSent ? mSuccessText : mFailText, Toast.LENGTH_SHORT).show();
    }
}
