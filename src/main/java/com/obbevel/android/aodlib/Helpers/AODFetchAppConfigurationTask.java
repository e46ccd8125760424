package com.obbevel.android.aodlib.Helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.R;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * fetch root configuration json file from internet
 */
public class AODFetchAppConfigurationTask extends AsyncTask<String, Void, Void> {
    /**
     * params[0] is the config URL. The fetched text is handed on through mRawJsonStr, not through
     * the return value.
     */
    private static final String LOG_TAG = AODFetchAppConfigurationTask.class.getSimpleName();
    public static final String JSON_FILE_NAME = "coreData";
    private String mRawJsonStr = null;
    private boolean mIsFirstTime;
    private boolean mIsOccasionallyUpdatingRootConfig;
    private Context mContext;
    private final boolean DBG = false;

    public AODFetchAppConfigurationTask(Context context, boolean isFirstTime, boolean isOccasionallyUpdatingRootConfig) {
        mContext = context;
        mIsFirstTime = isFirstTime;
        mIsOccasionallyUpdatingRootConfig = isOccasionallyUpdatingRootConfig;
    }

    @Override
    protected Void doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try {
            String BASEURL = params[0];
            URL url = new URL(BASEURL);

            // Create the request to URL, and open the connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(8000);
            // These headers tell the server the OS and whether the R.bool.isTablet resource marks
            // the device as a tablet.
            urlConnection.setRequestProperty("Aod-Os", "android");
            urlConnection.setRequestProperty("Aod-Display", mContext.getResources().getBoolean(R.bool.isTablet) ? "tablet" : "phone");

            urlConnection.connect();

            // Read the input url into a String
            InputStream inputStream = urlConnection.getInputStream();
            StringBuffer buffer = new StringBuffer();
            if (inputStream == null) {
                // Nothing to do.
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                /**
                 * Since it's a json file, adding a newline isn't necessary
                 * (it only makes debugging easier).
                 */
                buffer.append(line + "\n");
            }

            // An empty body leaves mRawJsonStr null, so onPostExecute reports a failed fetch.
            if (buffer.length() == 0) {
                // Stream was empty.  No point in parsing.
                return null;
            }
            mRawJsonStr = buffer.toString();

            /**
             * write raw JSON file to internal storage for local JSON file saving and caching feature
             */
            if (!mIsOccasionallyUpdatingRootConfig) {
                writeJsonToInternalStorageAsync();
            } else {
                long newFileCheckSum = getCRC32CheckSum(mRawJsonStr);
                // the cached copy, read as the fetched one was (a newline after each line)
                InputStreamReader isr = new InputStreamReader(mContext.getApplicationContext().openFileInput(JSON_FILE_NAME));
                BufferedReader bufferedReader = new BufferedReader(isr);

                StringBuilder sb = new StringBuilder();

                String curLine;
                while ((curLine = bufferedReader.readLine()) != null) {
                    sb.append(curLine + "\n");
                }
                bufferedReader.close();

                long oldFileCheckSum = getCRC32CheckSum(sb.toString());

                // if the checksums differ, write the new json to internal storage and ask for a UI restart
                if (oldFileCheckSum != newFileCheckSum) {
                    writeJsonToInternalStorageAsync();
                    // The checksum comparison also decides whether the UI is flagged for a
                    // restart.
                    AODModelService.getInstance(mContext).setNeedRestartUI(true);
                }
            }
        } catch (SocketTimeoutException e) {
            Log.e(LOG_TAG, "Timeout Error", e);

            // If the code didn't successfully get the data, there's no point in attempting to parse it.
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "IO Error ", e);

            // If the code didn't successfully get the data, there's no point in attempting to parse it.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.e(LOG_TAG, "Error closing stream", e);
                }
            }
        }

        // Always null. Callers read the result from mRawJsonStr in onPostExecute.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (mRawJsonStr == null)
            Log.e(LOG_TAG, "fetching json config file failed, could be a server side problem.");
        else {
            // A periodic refresh does not re-parse the config or download fonts. It only updates
            // the cache and the restart flag.
            if (!mIsOccasionallyUpdatingRootConfig) {
                try {
                    JSONObject jsonObject = new JSONObject(mRawJsonStr);
                    AODModelService.getInstance(mContext).downloadWebFonts(jsonObject, mContext, mIsFirstTime);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Json Parsing Error", e);
                }
            }

            // The context is dropped once done, since an AsyncTask runs only once.
            mContext = null;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mContext = null;
    }

    /**
     * deletes the old cached json file and writes the fetched one to internal storage
     */
    private void writeJsonToInternalStorageAsync() {
        // Deleting first means a failed write leaves no cached file rather than the old one.
        if (mContext != null && mContext.getApplicationContext() != null) {
            try {
                mContext.getApplicationContext().deleteFile(JSON_FILE_NAME);
                FileOutputStream outputStream = mContext.getApplicationContext().openFileOutput(JSON_FILE_NAME, Context.MODE_PRIVATE);
                // getBytes uses the platform default charset, UTF-8 on Android.
                outputStream.write(mRawJsonStr.getBytes());
                outputStream.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "error during caching json file to local storage");
                e.printStackTrace();
            }
        }
    }

    //calculate CRC32 for a string
    private long getCRC32CheckSum(String input) {
        // getValue returns the unsigned 32-bit CRC in a long, from 0 to 4294967295.
        byte[] bytes = input.getBytes();
        Checksum checksum = new CRC32();
        checksum.update(bytes, 0, bytes.length);
        return checksum.getValue();
    }
}
