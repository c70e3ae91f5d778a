// Stand-in for Google Play Games (a sign-in service, not rebuilt here). The signed-in account is
// this stand-in's own state: empty until a person picks one in the sign-in screen (a test sets it).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games {
    public static final Object API = new Object();

    public static Player account;

    public static void signOut(GoogleApiClient client) {
        account = null;
    }

    public static class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            return client.isConnected() ? account : null;
        }
    }

    public static class GamesOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            /**
             * The flag is ignored; the library uses it to show or hide its connecting popup.
             */
            public Builder setShowConnectingPopup(boolean showConnectingPopup) {
                return this;
            }

            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }
}
