/*
 * Finds web fonts referenced anywhere in a configuration JSON, downloads the missing ones into the
 * app's private files and registers each as a Typeface in AODStyleEngine.sFontMap under its font
 * name. downloadWebFonts walks the JSON through parseJsonDataForFonts and
 * downloadWebFontsHelperForJsonArray, recording each new URL in mDownloadedFonts and counting it
 * in mRequestCount. downloadManyUrls then starts one request per URL not yet started. A CSS answer
 * is scanned by parseCSSFontFile for more font URLs, a TrueType answer is saved and registered,
 * and every answer or error lowers the count. When the count reaches zero, allFontsDownloaded can
 * hand the JSON on to AODModelService.onAppConfigFileReady.
 */
package com.obbevel.android.aodlib.Managers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.ByteRequest;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Helpers.AODParsers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AODFontDownloadManager {

    private static final String LOG_TAG = AODFontDownloadManager.class.getSimpleName();

    /**
     * Number of downloads still outstanding: raised when a URL is recorded and lowered once per
     * answer or error.
     */
    private int mRequestCount = 0;
    private JSONObject mJsonData;
    /**
     * Whether reaching zero outstanding downloads should call onAppConfigFileReady.
     */
    private boolean mCallOnAppConfigFileReady;

    /**
     * Held weakly so that a pending download does not keep the activity alive; the ready callback
     * is skipped if the activity is gone.
     */
    private final WeakReference<Context> mActivityContext;
    private final Context mAppContext;
    private final boolean DBG = false  ;



    public AODFontDownloadManager(Context activityContext) {
        mActivityContext = new WeakReference<>(activityContext);
        mAppContext = activityContext.getApplicationContext();
    }


    /**
     * collects the web fonts referenced in the json data and downloads the ones not stored yet
     * @param json
     * @param callbackWhenDone
     * @throws JSONException
     */
    public void downloadWebFonts(JSONObject json, boolean callbackWhenDone) throws JSONException {
        // The counter is reset, but URLs recorded by earlier calls stay in mDownloadedFonts and
        // are neither counted nor downloaded again.
        mJsonData = json;
        mCallOnAppConfigFileReady = callbackWhenDone;
        mRequestCount = 0;

        // parse the json data for fonts
        parseJsonDataForFonts(json);

        // With nothing to fetch, the ready callback runs at once, inside this call.
        if (mRequestCount == 0) {
            allFontsDownloaded();
        }
        else {
            downloadManyUrls();
        }
    }


    /**
     * recursively collects the "font" entries of the json object
     * an entry looks like "Eb Garamond,Serif,https://fonts.googleapis.com/css?family=EB+Garamond"
     * @param jsonObject
     * @throws JSONException
     */
    private void parseJsonDataForFonts(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        if (jsonObject.has("font")) {
            // starts with "Eb Garamond,Serif,https://fonts.googleapis.com/css?family=EB+Garamond"
            String fontByString = jsonObject.getString("font");
            String[] splitRawString;
            try {
                // Any parse failure returns here, which drops this object's font entry and also
                // skips searching its nested values.
                splitRawString = AODParsers.fontParser().parse(fontByString);
            } catch (Exception e) {
                // the "font" value could not be parsed
                return;
            }
            // Only a three-part result is used: the first part as the font name (and file name),
            // the third as the download URL. Results of any other length are ignored.
            if (splitRawString.length == 3) {
                String downloadUrl = splitRawString[2];
                String fontName = splitRawString[0];
                // A font already saved is registered by fontExisted and not fetched again; a URL
                // already recorded is not counted twice.
                if (!fontExisted(fontName) && !mDownloadedFonts.containsKey(downloadUrl)) {
                    mRequestCount++;
                    mDownloadedFonts.put(downloadUrl, new UrlData(fontName));
                }
            }
        }

        // search for font in the json object
        if (jsonObject.names() != null) {
            // Every nested object or array value is searched depth-first; strings and numbers are
            // skipped.
            for (int i = 0; i<jsonObject.names().length(); i++) {
                String key = (String)jsonObject.names().get(i);

                if (jsonObject.get(key) instanceof JSONObject) {
                    JSONObject js = (JSONObject)jsonObject.get(key);
                    parseJsonDataForFonts(js);
                }
                else if (jsonObject.get(key) instanceof JSONArray) {
                    JSONArray jsArray = (JSONArray) jsonObject.get(key);
                    downloadWebFontsHelperForJsonArray(jsArray);
                }
            }
        }
    }

    /**
     * recursively search for "font" entries in this json array
     * @param jsonArray
     * @throws JSONException
     */
    private void downloadWebFontsHelperForJsonArray(JSONArray jsonArray) throws JSONException {
        // Arrays nested inside arrays are followed too, so a font inside [[{"font": ...}]] is
        // still found.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.get(i) instanceof JSONObject) {
                    parseJsonDataForFonts(jsonArray.getJSONObject(i));
                }
                if (jsonArray.get(i) instanceof JSONArray) {
                    downloadWebFontsHelperForJsonArray(jsonArray.getJSONArray(i));
                }
            }
        }
    }



    //==========================================================================================================
    //=======================================  font download related ===========================================
    //==========================================================================================================


    private boolean fontExisted(String fontName) {
        // The font file sits under its bare name in the app files directory, the same path
        // startDownloading writes to. Finding the file also registers the font right away.
        File[] files = new File[1];
        files[0] = new File(mAppContext.getFilesDir() + "/" + fontName);
        if (files[0].exists()) {
            registerFont(fontName, files[0]);
            return true;
        }
        return false;
    }

    /**
     * the real deal of downloading the font
     * @param url
     */
    private void startDownloading(String url, final String title) {

        // Answers are dispatched on the exact Content-Type string. Only the two CSS forms and
        // "font/ttf" are handled; any other type is dropped but still counted down.
        AODFontByteRequest fontRequest = new AODFontByteRequest(url, new Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response, String mimeType) {
                if ("text/css".equals(mimeType) || "text/css; charset=utf-8".equals(mimeType) ) {
                    // css content need to be parsed
                    String css_content = null;
                    css_content = new String(response, Charset.forName("UTF-8"));
                    // Parsing the CSS records its font URLs and raises the count before this
                    // answer lowers it, so the ready callback cannot fire while those downloads
                    // are pending. Example: one CSS URL gives a count of 1; its CSS lists two
                    // fonts, raising it to 3; this answer brings it to 2, and the two font answers
                    // bring it to 0.
                    parseCSSFontFile(css_content);

                } else if ("font/ttf".equals(mimeType)) {
                    try {
                        // everything seems to be ok - just save the font
                        FileOutputStream fileOutputStream= mAppContext.openFileOutput(title, Context.MODE_PRIVATE);
                        fileOutputStream.write(response);
                        fileOutputStream.close();
                        File file = new File(mAppContext.getFilesDir() + "/" + title);
                        registerFont(title, file);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "font io error", e);
                        // A partly written file is removed so that it is not taken for a complete
                        // font next time.
                        mAppContext.deleteFile(title);
                    }
                }
                mRequestCount--;
                if (mRequestCount < 1) {
                    allFontsDownloaded();
                }
            }
        }, new ListenerForError() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "font downloading error", error);
                // Errors count as finished, so one failed font does not hold back the ready
                // callback.
                mRequestCount--;
                if (mRequestCount < 1) {
                    allFontsDownloaded();
                }
            }
        });

        AODModelService model = AODModelService.getInstance(mAppContext);
        model.addNetworkRequestToQueue(fontRequest, mAppContext);
    }


    /**
     * get all the font asset file name from
     *  @font-face {
     font-family: 'Roboto';
     font-style: normal;
     font-weight: 400;
     src: local('Roboto'), local('Roboto-Regular'),
     url(https://fonts.gstatic.com/s/roboto/v15/bMrnmSyK7YY-MEu6aWjPDtXRa8TVwTICgirnJhmVJw4.ttf)
     format('truetype');
     }
     * file name -  https://fonts.gstatic.com/s/roboto/v15/bMrnmSyK7YY-MEu6aWjPDtXRa8TVwTICgirnJhmVJw4.ttf
     */
    private void parseCSSFontFile (String content) {

        // Each match is a local(...) name directly followed by a comma, one whitespace or asterisk
        // character, and then url(...). Group 1 is the local name and group 3 the URL. Example:
        // "local('Roboto-Regular'), url(a.ttf)" gives the name Roboto-Regular once the quotes are
        // removed, and the URL a.ttf.
        String regex = "local\\(([^\\)]+)\\),([\\s*])url\\(([^\\)]+)\\)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(content);

        while (m.find()) {

            String localfontName  = m.group(1).replace("'", "");
            String downloadUrl    = m.group(3);

            // The local name becomes the file name, so the font is registered under that name
            // rather than the family name from the JSON.
            if (!fontExisted(localfontName) && !mDownloadedFonts.containsKey(downloadUrl)) {
                mRequestCount++;
                mDownloadedFonts.put(downloadUrl, new UrlData(localfontName));
            }
        }//while end

        // Starts only the URLs just added; entries already started are marked and skipped.
        downloadManyUrls();
    }


    private void registerFont(String fontName, File file) {
        if (file == null) {
            Log.e(LOG_TAG, "file is missing: " + fontName);
        }
        // The typeface map is static, so registered fonts are shared across the process, and a
        // later file with the same name replaces the entry.
        Typeface font = Typeface.createFromFile(file);
        AODStyleEngine.sFontMap.put(fontName, font);
    }



    /**
     * once all requests are completed
     */
    private void allFontsDownloaded() {
        mRequestCount = 0;
        // The original JSON is passed on only when a callback was requested and the activity still
        // exists.
        if (mCallOnAppConfigFileReady) {
            if (mActivityContext.get() != null) {
                AODModelService model = AODModelService.getInstance(mAppContext);
                model.onAppConfigFileReady(mJsonData, mActivityContext.get());
            }
        }
    }



    //========================================================================================================
    //===============================           inner class for font request              ====================
    //========================================================================================================

    private interface Listener<T>{
        /**
         * A custom listener, so that the Content-Type captured by the request reaches the handler
         * together with the bytes.
         */
        void onResponse (T response, String mime);
    }

    private interface ListenerForError {
        void onErrorResponse (VolleyError error);
    }

    /**
     * Keeps the Content-Type from the raw answer and hands it to the listener along with the body.
     */
    private static class AODFontByteRequest extends ByteRequest {

        private Listener<byte[]> mListener;
        private ListenerForError mListenerForError;

        private String mime;


        public AODFontByteRequest(String url, Listener<byte[]> listener, ListenerForError listenerForError) {
            super(Method.GET, url, null, null);
            mListener         = listener;
            mListenerForError = listenerForError;
        }
        @Override
        protected void deliverResponse(byte[] response) {
            if (mListener != null) {
                mListener.onResponse(response, mime);
            }
            cleanup();
        }

        @Override
        public void deliverError(VolleyError error) {
            if (mListenerForError != null) {
                mListenerForError.onErrorResponse(error);
            }
            cleanup();
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            // Volley parses the network response before delivering it, so mime is already set when
            // deliverResponse reads it.
            mime = response.headers.get("Content-Type");
            return super.parseNetworkResponse(response);
        }


        /**
         * Drops the listeners after one delivery, so the finished request no longer holds the
         * manager's callbacks.
         */
        void cleanup() {
            mime = null;
            mListener = null;
            mListenerForError = null;
        }
    }


    //========================================================================================================
    //=========================================             inner class             ==========================
    //========================================================================================================


    private static class UrlData {
        /**
         * Font name, used both as the file name and as the typeface key.
         */
        String mTitle;
        /**
         * Set once the download has been started, so repeated downloadManyUrls calls never fetch
         * the same URL twice.
         */
        boolean mInHttpQueue;
        UrlData(String t) {
            mTitle       = t;
            mInHttpQueue = false;
        }
    }


    //=================================================================================================================
    //=====================================       single url request management      ==============================
    //=================================================================================================================


    private HashMap<String, UrlData> mDownloadedFonts = new HashMap<String, UrlData>();


    private void downloadManyUrls() {
        // iterate thru the queue to start the download url
        Iterator<String> iter = mDownloadedFonts.keySet().iterator();
        while(iter.hasNext()) {
            String url = iter.next();
            UrlData urlData = mDownloadedFonts.get(url);
            // The entry is marked before its download starts, so later scans treat it as started.
            if (!urlData.mInHttpQueue) {
                urlData.mInHttpQueue = true;
                startDownloading(url, urlData.mTitle);
            }
        }
    }



}
