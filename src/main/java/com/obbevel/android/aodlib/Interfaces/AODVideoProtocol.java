package com.obbevel.android.aodlib.Interfaces;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obbevel.android.aodlib.Global.AODModelService;

import org.json.JSONObject;

/**
 * The interface Aod video protocol.
 */
public interface AODVideoProtocol {


    /**
     * On media changed.
     *
     * @param mediaInfo the media info
     * @param videoData the data in AOD video format
     */
    void setVideoUrlViaAODVideoProtocol(AODMediaInfo mediaInfo, JSONObject videoData);

    /**
     * Get format of data received by the media controller
     * @return the format
     */
    String getDataFormat();

    /**
     * Sets full screen.
     *
     * @param flag the flag
     */
    void setFullScreen(boolean flag);

    /**
     * Enable controller.
     */
    void enableController();

    /**
     * Disable controller.
     */
    void disableController();

    /**
     * Clean up instance.
     */
    void cleanUpVideoInstance();

    /**
     *
     * @return {@link AODMediaInfo}
     */
    AODMediaInfo getMediaInfo();

    /**
     * Triggered when CC button clicked.
     */
    void onClosedCaptionButtonClicked();

    /**
     * Set the current video casted
     * @param isCasted current video is casted or not
     * @param isHidden show hidden floating dialog or not
     */
    void setVideoCasted(boolean isCasted, boolean isHidden);

    /**
     * The type Media info.
     */
    class AODMediaInfo{

        private static final String  LOG_TAG = AODMediaInfo.class.getSimpleName();

        private String mVideoUrl;
        private String mContentID;
        private String mContentType;
        private int mDuration;
        private int mCurrentPosition;
        private boolean mIsAutoPlay;
        private String mMediaTitle;
        private String mMediaDescription;
        private boolean mIsLive;

        /**
         * Instantiates a new Media info.
         */
        public AODMediaInfo() {

        }

        /**
         * A class model all media info
         * @param videoUrl the video url
         * @param contentType mp4, wmv...
         * @param contentID the content id
         * @param mediaTitle title
         * @param mediaSubtitle subtitle
         * @param duration duration
         * @param currentPosition current position of the condition occurs while presenting from another activity
         * @param autoPlay autoplay option
         * @param live whether if the video is currently a live stream
         */
        public AODMediaInfo(String videoUrl, String contentID, String contentType, String mediaTitle, String mediaSubtitle, int duration, int currentPosition, boolean autoPlay, boolean live){
            // The subtitle argument is stored as the media description.
            mVideoUrl           = videoUrl;
            mContentID          = contentID;
            mContentType        = contentType;
            mMediaTitle         = mediaTitle;
            mMediaDescription   = mediaSubtitle;
            mDuration           = duration;
            mCurrentPosition    = currentPosition;
            mIsAutoPlay         = autoPlay;
            mIsLive             = live;
        }

        /**
         * Gets video url, with advertising placeholders replaced when ad info is available.
         *
         * @return the video url
         */
        public String getVideoUrl() {

            // The ad info may be null, for example before it has been fetched; the URL is then
            // returned with any placeholders left in place.
            AdvertisingIdClient.Info adInfo = AODModelService.getInstance(null).getAdInfo();

            // A null URL yields an empty string, so callers never get null here.
            if (mVideoUrl == null){
                return "";
            } else if (adInfo == null){
                return mVideoUrl;
            }

            // The substituted URL is written back to the field, so the placeholders are filled on
            // the first call that has ad info and later calls find none left to replace. A later
            // change in the ad info does not alter an already returned URL until setVideoUrl
            // supplies a fresh template.
            mVideoUrl = mVideoUrl.replace(
                    "ADVERTISING_ID",
                    adInfo.isLimitAdTrackingEnabled() ? "00000000-0000-0000-0000-000000000000" : adInfo.getId()
            );

            // This placeholder becomes the literal text "true" or "false".
            mVideoUrl = mVideoUrl.replace("LIMIT_AD_TRACKING", adInfo.isLimitAdTrackingEnabled() ? "true" : "false");

            return mVideoUrl;
        }

        /**
         * Sets video url.
         *
         * @param videoUrl the video url
         */
        public void setVideoUrl(String videoUrl) {
            // Setting a URL that still holds placeholders lets the next getVideoUrl call fill them
            // again.
            this.mVideoUrl = videoUrl;
        }

        public String getContentID() {
            return mContentID;
        }

        public void setContentID(String contentID) {
            mContentID = contentID;
        }

        /**
         * Content type, title and description read as an empty string when unset, while
         * getContentID can return null.
         */
        public String getContentType() {
            return mContentType == null ? "" : mContentType;
        }

        public void setContentType(String contentType) {
            this.mContentType = contentType;
        }

        public int getDuration() {
            return mDuration;
        }

        public void setDuration(int duration) {
            mDuration = duration;
        }

        public int getCurrentPosition() {
            return mCurrentPosition;
        }

        public void setCurrentPosition(int currentPosition) {
            mCurrentPosition = currentPosition;
        }

        public boolean isAutoPlay() {
            return mIsAutoPlay;
        }

        public void setIsAutoPlay(boolean isAutoPlay) {
            mIsAutoPlay = isAutoPlay;
        }

        public String getMediaTitle() {
            return mMediaTitle == null ? "" : mMediaTitle;
        }

        public void setMediaTitle(String mediaTitle) {
            this.mMediaTitle = mediaTitle;
        }

        public String getMediaDescription() {
            return mMediaDescription == null ? "" : mMediaDescription;
        }

        public void setMediaDescription(String mediaDescription) {
            this.mMediaDescription = mediaDescription;
        }

        public boolean getIsLive() {
            return mIsLive;
        }

        public void setIsLive(boolean isLive) {
            this.mIsLive = isLive;
        }

    }

}
