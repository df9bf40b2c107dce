/*
 * Wraps interstitial and banner ads so callers never pick an ad SDK themselves. Every public
 * method branches on Constant.ADS_PLATFORM, using the com.facebook.ads SDK when it equals 1 and
 * AdMob for any other value. Interstitials follow a load, check, show order through
 * loadInterstitialAd, isInterstitialLoaded and showInterstitial, and the listener reloads a fresh
 * ad after each close. loadBannerAds builds a banner view, adds it to the caller's FrameLayout and
 * starts its load, with the AdMob path sized from the current display width. The ad objects live
 * in public fields, so the instance that was loaded is the one later checked, shown or listened
 * to.
 */
package dev.velsalio.lumawiptv.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ixidev.gdpr.GDPRChecker;

import dev.velsalio.lumawiptv.Constant;
import dev.velsalio.lumawiptv.activities.HomeActivity;
import dev.velsalio.lumawiptv.activities.ManagePlaylistActivity;
import dev.velsalio.lumawiptv.activities.PlayerActivity;

public class AppAds {
    /**
     * Set only by loadInterstitialAd when ADS_PLATFORM is not 1; the check, show and listener
     * methods dereference it on that path, so loadInterstitialAd must run before them.
     */
    public com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    /**
     * Counterpart used when ADS_PLATFORM is 1; it has the same requirement that loadInterstitialAd
     * has run first.
     */
    public com.facebook.ads.InterstitialAd fbInterstitialAd;
    public AdView adView;
    public FrameLayout adContainerView;
    public com.facebook.ads.AdView fbAdView;
    // InterstitialAds via Admob library

    private void admobInterstitialAd(Context context) {
        // Set Interstitial Ad
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(context);

        // Initialize Interstitial Ad
        mInterstitialAd.setAdUnitId(Constant.ADMOB_INTERSTITIAL);

        // Load Interstitial with Admob AdRequest
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private void fbInterstitialAd(Context context) {
        // Set Interstitial Ad
        fbInterstitialAd = new InterstitialAd(
                context,
                Constant.FB_INTERSTITIAL
        );

        // Load Interstitial with FBAdRequest
        fbInterstitialAd.loadAd();
    }

    // Load Interstitial Ad
    public void loadInterstitialAd(Context context) {

        // Platform 1 selects the com.facebook.ads interstitial, while 0, 2 or any other value
        // falls through to AdMob. Each call builds a new ad object and replaces the one held in
        // the field.
        if (Constant.ADS_PLATFORM != 1) {
            admobInterstitialAd(context);
        } else {
            fbInterstitialAd(context);
        }
    }

    // Check if Interstitial is loaded
    public boolean isInterstitialLoaded() {
        if (Constant.ADS_PLATFORM != 1) {
            return mInterstitialAd.isLoaded();
        } else {
            return fbInterstitialAd.isAdLoaded();
        }
    }

    // Show Interstitial Ad
    public void showInterstitial() {
        if (Constant.ADS_PLATFORM != 1) {
            mInterstitialAd.show();
        } else {
            fbInterstitialAd.show();
        }
    }

    // set Interstitial Listener
    public void setInterstitialListener(Context context, final Runnable onClose) {
        if (Constant.ADS_PLATFORM != 1) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Reloading before running onClose starts fetching the next interstitial while
                    // the caller carries on.
                    loadInterstitialAd(context);
                    onClose.run();
                }
            });
        } else {
            fbInterstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    loadInterstitialAd(context);
                    onClose.run();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // An error is handled like a dismissal, so onClose still runs and the caller's
                    // flow continues even when no ad could be shown.
                    loadInterstitialAd(context);
                    onClose.run();
                }

                // The remaining callbacks are required by the interface but need no action here.
                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }
            });
        }
    }
    
    private void admobAdaptiveBannerAds(Context context, FrameLayout adContainerView) {
        // Kept in the field so the container holding the banner stays reachable after loading.
        this.adContainerView = adContainerView;
        // Create view programmatically.
        adView = new AdView(context);
        adView.setAdUnitId(Constant.ADMOB_BANNER);
        // The view is attached to the container first; its size is set and its request loaded
        // afterwards.
        this.adContainerView.addView(adView);

        // Initiate a generic request to load it with an ad.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Get adSize according to screen size
        AdSize adSize = getAdSize(context);

        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    // Admob Banner Ads
    private static void admobBanner(Context context, FrameLayout adContainerView) {
        // Adview
        final AdView adView = new AdView(context);
        // Uses a fixed smart banner size, unlike the adaptive size that loadBannerAds uses on the
        // AdMob path.
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(Constant.ADMOB_BANNER);
        // When GDPRChecker reports consent only for non-personalized ads, the request carries the
        // "npa" = "1" extra through AdMobAdapter; otherwise a plain request is sent.
        AdRequest.Builder adRequest = new AdRequest.Builder();
        // if user agreed to see non personalized ads
        if (GDPRChecker.getRequest() == GDPRChecker.Request.NON_PERSONALIZED) {
            // Request
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        adView.loadAd(adRequest.build());
        // Add view
        adContainerView.addView(adView);
    }

    // FB Banner Ads
    private void fbBanner(Context context, FrameLayout adContainerView) {
        // Fixed 50-high banner for the Constant.FB_BANNER unit, added to the container before
        // loading.
        fbAdView = new com.facebook.ads.AdView(
                context,
                Constant.FB_BANNER,
                com.facebook.ads.AdSize.BANNER_HEIGHT_50
        );

        // Add view
        adContainerView.addView(fbAdView);

        // Load ad
        fbAdView.loadAd();
    }

    public void loadBannerAds(Context context, FrameLayout adContainerView) {
        // Same platform switch as the interstitial methods: 1 means the com.facebook.ads banner,
        // anything else means the adaptive AdMob banner.
        if (Constant.ADS_PLATFORM != 1) {
            admobAdaptiveBannerAds(context, adContainerView);
        } else {
            fbBanner(context, adContainerView);
        }
    }


    private AdSize getAdSize(Context context) {
        Display display = null;

        // The display comes from whichever of the three listed activities the context is. The
        // context must be one of them, or display is still null when getMetrics is called.
        if (context instanceof HomeActivity) {
            display = ((HomeActivity) context).getWindowManager().getDefaultDisplay();
        } else if (context instanceof PlayerActivity) {
            display = ((PlayerActivity) context).getWindowManager().getDefaultDisplay();
        } else if (context instanceof ManagePlaylistActivity) {
            display = ((ManagePlaylistActivity) context).getWindowManager().getDefaultDisplay();
        }

        // Determine the screen width (less decorations) to use for the ad width.
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Converts the pixel width to density-independent units. For example, a display 1080
        // pixels wide at density 2.75 gives 392.7, which is truncated to 392 for the adaptive size
        // request.
        float adWidth = adWidthPixels / density;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) adWidth);
    }
}
