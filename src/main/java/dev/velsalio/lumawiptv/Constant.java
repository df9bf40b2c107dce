/*
 * Holds process-wide settings as static fields: the API endpoint and key, home page size, sync
 * timing, tab flags, ad unit ids and the grid or list choice. Most are non-final, so any code can
 * change them at run time and every reader sees the change.
 */
package dev.velsalio.lumawiptv;

import java.io.Serializable;

/**
 * Serializing an instance writes none of these values, because static fields are not part of Java
 * serialization.
 */
public class Constant implements Serializable {
    public static final String API_AUTH_KEY = "YOUR_API_AUTH_KEY";
    public static String API_ENDPOINT = "https://api.example/api.php";

    public final static boolean SYNC_DATA_ON_RESTART = true;
    public static int CHANNELS_IN_EACH_CAT_HOMEPAGE = 20;

    public static String SEARCH_QUERY = "";

    //sync
    public static long LAST_SYNC_RESPONSE = 0;
    public static long MAX_SYNC_DELAY = 60000;

    public static boolean STATIC_HOME_TAB = false;
    public static boolean STATIC_FAV_TAB = false;

    //Ads Data
    public static String ADMOB_BANNER;
    public static String ADMOB_INTERSTITIAL;
    public static String FB_BANNER;
    public static String FB_INTERSTITIAL;
    public static int ADS_PLATFORM;

    public static boolean DEFAULT_GRID = true; //If false, channels show in list else in grid


    //Ads data initialize
    static {
        // This block runs once, when the class is first loaded, so values assigned elsewhere
        // afterwards are not reset.
        ADMOB_BANNER = "YOUR_ADMOB_BANNER_ID";
        ADMOB_INTERSTITIAL = "YOUR_ADMOB_INTERSTITIAL_ID";
        FB_BANNER = "";
        FB_INTERSTITIAL = "";
        ADS_PLATFORM = 0;
    }
}
