package com.obsatro.navapp;

import com.obsatro.navapp.internals.VersionConfig;

public class Build {

    /**
     * A NavApp at a lower level than API_LEVEL closes the client with an error.
     */
    public static class Version {

        /**
         * The API level this library speaks; NavApp gives no session to a newer client.
         */
        public static final int API_LEVEL = VersionConfig.API_LEVEL;
    }
}
