// Stand-in for the ad SDK's class of the same name: not the SDK and no ad service. A load answers
// on the main looper with a new ad; a shown ad is only logged, and closes at once, as a user
// closing it would.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;
    private static final String LOG_TAG = "AppOpenAd";

    private AppOpenAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAppOpenAdLoaded(new AppOpenAd()));
    }

    public void show(Activity activity, FullScreenContentCallback callback) {
        if (activity == null) {
            Log.i(LOG_TAG, "Failed to show: no activity.");
            callback.onAdFailedToShowFullScreenContent(new AdError());
            return;
        }
        Log.i(LOG_TAG, "Shown over " + activity.getClass().getSimpleName() + ".");
        callback.onAdShowedFullScreenContent();
        Log.i(LOG_TAG, "Dismissed.");
        callback.onAdDismissedFullScreenContent();
    }

    public abstract static class AppOpenAdLoadCallback {
        public abstract void onAppOpenAdLoaded(AppOpenAd ad);

        public abstract void onAppOpenAdFailedToLoad(LoadAdError loadAdError);
    }
}
