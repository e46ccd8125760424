// Stand-in for the Cast Companion Library's configuration. Its options shape the library's notification,
// lock screen and reconnection, none of which the stand-in manager has, so the builder keeps nothing.
package com.google.android.libraries.cast.companionlibrary.cast;

import java.util.Locale;

public class CastConfiguration {

    private CastConfiguration() {
    }

    public static class Builder {

        public Builder(String applicationId) {
        }

        public Builder enableAutoReconnect() {
            return this;
        }

        public Builder enableCaptionManagement() {
            return this;
        }

        public Builder enableDebug() {
            return this;
        }

        public Builder enableLockScreen() {
            return this;
        }

        public Builder enableNotification() {
            return this;
        }

        public Builder enableWifiReconnection() {
            return this;
        }

        public Builder setCastControllerImmersive(boolean immersive) {
            return this;
        }

        public Builder setLaunchOptions(boolean relaunchIfRunning, Locale locale) {
            return this;
        }

        public Builder setNextPrevVisibilityPolicy(int policy) {
            return this;
        }

        public Builder addNotificationAction(int actionType, boolean showInCompact) {
            return this;
        }

        public Builder setForwardStep(int lengthInSeconds) {
            return this;
        }

        /**
         * Unlike the library's build, which returns a configuration holding the chosen options,
         * this one returns an empty object.
         */
        public CastConfiguration build() {
            return new CastConfiguration();
        }
    }
}
