/*
 * Holds the shared string keys, region codes, enums and a few settings that EventSender reads when
 * it builds request URLs and query parameters. Region names a server, and EventSender's switch
 * turns each one into the matching lowercase code below. EventType's label becomes a URL path
 * segment, and Scheme2 carries the scheme name the same way. Most members are constants.
 * trackerUrl, MAX_EVENTS and the three message strings are non-final statics, so any code can
 * change them at runtime, and trackerUrl is read again on every request.
 */
package com.dorvarix.analytics;

public class AnalyticsConstants {

    public static final String PARAM_UC = "uc";
    public static final String PARAM_DB = "db";
    public static final String PARAM_DC = "dc";
    public static final String PARAM_DD = "dd";
    public static final String PARAM_DE = "de";
    public static final String PARAM_DF = "df";
    /**
     * If this key is in a request's data map, sendGetRequest overwrites its value with the device
     * id before sending, but only when a device id is available.
     */
    public static final String DEVICE_ID_KEY = "dg";

    public static final String PARAM_DH = "dh";
    public static final String PARAM_DI = "di";
    public static final String PLATFORM_NAME = "Android";
    public static final String PARAM_DJ = "dj";
    public static final String PARAM_DK = "dk";
    public static final String PARAM_UA = "ua";
    public static final String PARAM_DM = "dm";
    public static final String PARAM_DN = "dn";
    public static final String PARAM_DO = "do";
    public static final String PARAM_DP = "dp";
    public static final String PARAM_UB = "ub";
    public static final String PARAM_UF = "uf";
    public static final String PARAM_UG = "ug";
    public static final String PARAM_UE = "ue";
    public static final String PARAM_UZ = "uz";
    public static final String GZIP_ENCODING = "gzip";
    public static final String STATUS_NOK = "NOK";
    public static final String STATUS_OK = "OK";

    public static final String INSTALL_ACTION = "install";
    public static final String CLICK_TO_APP_KEY = "s4m_clicktoapp";
    public static final String REFERRER_ID_KEY = "referrerId";

    public static final String PARAM_EF = "ef";
    public static final String PARAM_EC = "ec";
    public static final String PARAM_ED = "ed";
    public static final String PARAM_EE = "ee";
    public static final String PARAM_EG = "eg";
    public static final String PARAM_EH = "eh";
    public static final String PARAM_EI = "ei";
    public static final String PARAM_EJ = "ej";

    public static final String PARAM_US = "us";
    public static final String PARAM_UH = "uh";
    public static final String PARAM_UI = "ui";
    public static final String PARAM_UJ = "uj";
    public static final String PARAM_UK = "uk";
    public static final String PARAM_UL = "ul";
    public static final String PARAM_UM = "um";
    public static final String PARAM_UN = "un";
    public static final String PARAM_UO = "uo";
    public static final String PARAM_UP = "up";
    public static final String PARAM_UQ = "uq";
    public static final String PARAM_UR = "ur";

    /**
     * Used as both the connect timeout and the socket read timeout, so a stalled request can wait
     * up to 10 seconds in each phase.
     */
    public static final int TIMEOUT_MS = 10000;
    public static final String BUNDLE_ID_KEY = "bundleId";
    public static final String TRACK_ID_KEY = "trackId";
    public static final String EVENT_KEY = "event";
    public static final String DATA_KEY = "data";

    public static final String FIRST_RUN_KEY = "firstrun";
    public static final String FROM_BACKGROUND_KEY = "from_backround_app";
    public static final String LAST_DATE_KEY = "last_date";
    public static final String APP_VERSION_KEY = "app_version";
    public static final String CRM_APP_ID_KEY = "crm_app_id";

    public static final String NEXT_DATE_KEY = "next_date_value";
    public static final String SERVICE_STATUS_KEY = "service_status";


    /**
     * EventSender's switches give each constant its own host prefix; a new constant without a
     * matching case there falls into the default branch.
     */
    public enum Region {
        EU, US, DEV, BR, SG
    };

    public enum RequestKind {
        EVENT_CREATE, USER_UPDATE
    }

    /**
     * Each constant's label equals its name, and toString returns that label, which becomes the
     * path segment in an event URL, e.g. open gives ".../event/open/create".
     */
    public enum EventType {
        install("install"),
        open("open"),
        update("update"),
        purchase("purchase"),
        subscription("subscription"),
        connection("connection"),
        search("search"),
        action("action"),
        browsing("browsing");

        private final String label;

        EventType(String label) {
            this.label = label;
        }

        /**
         * The match is exact and case-sensitive, so "Open" does not match open; a null label
         * returns false instead of throwing.
         */
        public boolean matchesLabel(String label) {
            if (label == null) {
                return false;
            }
            return this.label.equals(label);
        }

        @Override
        public String toString() {
            return this.label;
        }

    }

    /**
     * These codes are joined to a host suffix in EventSender, e.g. "eu" plus
     * "-mapx.tracker.example/2.0/app/" gives the host "eu-mapx.tracker.example".
     */
    public static final String REGION_EU_CODE = "eu";
    public static final String REGION_US_CODE = "us";
    public static final String REGION_BR_CODE = "br";
    public static final String REGION_SG_CODE = "sg";
    public static final String REGION_DEV_CODE = "dev";
    /**
     * A setting: when not null, requests go to this base URL instead of the region hosts, the host
     * name becoming the first path segment ("http://eu-mapx.tracker.example/2.0/app/..." is sent
     * as trackerUrl + "/eu-mapx/2.0/app/...").
     */
    public static volatile String trackerUrl = null;
    /**
     * Not final, so any code can change this limit at runtime.
     */
    public static int MAX_EVENTS = 500;
    public static final String USER_ID_KEY = "uid";

    public static final String PARAM_EA = "ea";
    public static final String PARAM_EB = "eb";
    public static final String PARAM_S = "s";
    public static final String PARAM_U = "u";
    public static final String PARAM_DA = "da";
    public static final String PARAM_UD = "ud";
    /**
     * Holds null, so comparisons with it must use == or a null-safe check rather than equals.
     */
    public static final String UNSET_VALUE = null;
    public static String NO_CONNECTION_MESSAGE = "Connexion not available";

    public static String SESSION_NOT_INIT_MESSAGE = "Session must be intialized use init method";
    public static String INSTALL_ALREADY_LAUNCHED_MESSAGE = "TrackInstall is already launched";

    /**
     * toString gives the lowercase scheme name, and matchesScheme is case-sensitive, so "HTTPS"
     * does not match HTTPS; null returns false.
     */
    public enum Scheme2 {
        HTTP("http"), HTTPS("https");

        private final String scheme;

        Scheme2(String scheme) {
            this.scheme = scheme;
        }

        public boolean matchesScheme(String scheme) {
            if (scheme == null) {
                return false;
            }
            return this.scheme.equals(scheme);
        }

        @Override
        public String toString() {
            return this.scheme;
        }

    }
}
