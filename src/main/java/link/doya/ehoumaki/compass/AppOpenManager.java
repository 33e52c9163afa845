/*
 * Keeps at most one loaded app-open ad from the mobile ads SDK and shows it when the app process
 * comes to the foreground. The constructor subscribes to the process lifecycle, so each ON_START
 * calls showAdIfAvailable. That either shows the cached ad over the activity last recorded by the
 * activity callbacks or starts a load. fetchAd stores a loaded ad with its load time,
 * isAdAvailable treats it as usable for four hours, and the show callbacks clear it and load the
 * next one.
 */
package link.doya.ehoumaki.compass;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String LOG_TAG = "AppOpenManager";
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final ActionGame actionGame;
    /**
     * Static, so every instance shares it; set once the ad is on screen and cleared on dismissal.
     */
    private static boolean isShowingAd = false;
    /**
     * Epoch milliseconds when appOpenAd was loaded; it matters only while appOpenAd is non-null.
     */
    private long loadTime = 0;
    private Activity currentActivity;
    public AppOpenManager(ActionGame actionGame) {
        this.actionGame = actionGame;
        // Registers for process-wide lifecycle events; ON_START reaches onStart through
        // AppOpenManager_LifecycleAdapter.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }
    /** Shows the ad if one isn't already showing. */
    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable()) {
            Log.d(LOG_TAG, "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback()  {


                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            // Clearing the flag lets a later foreground start show the ad that
                            // fetchAd now loads.
                            isShowingAd = false;

                            fetchAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // The ad that failed is dropped and the next one starts loading.
                            appOpenAd = null;
                            fetchAd();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Set only after the ad actually appears, so a failed show never
                            // blocks later attempts.
                            isShowingAd = true;
                        }
                    };

            // Presents over currentActivity, the activity most recently started or resumed.
            appOpenAd.show(currentActivity, fullScreenContentCallback);

        } else {
            Log.d(LOG_TAG, "Can not show ad.");

            // A load starts so a later start may have an ad; fetchAd returns at once when a valid
            // ad is already cached.
            fetchAd();
        }
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
        Log.d(LOG_TAG, "onStart");
    }
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        // A numHours of 4 allows 4 * 3,600,000 = 14,400,000 ms; an ad loaded 14,400,001 ms ago
        // counts as unavailable.
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }
    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }
    /** Request an ad. */
    public void fetchAd() {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return;
        }

        // A new callback is made per request; on failure, appOpenAd is left as it was, so the next
        // start tries again.
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                    }
                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                    }
                };
        AdRequest request = getAdRequest();

        // Loads with actionGame as the context and portrait orientation; the result arrives later
        // through loadCallback.
        AppOpenAd.load(actionGame, AD_UNIT_ID, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Remembered so showAdIfAvailable has an activity to present over.
        currentActivity = activity;

    }
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;

    }
    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        currentActivity = null;
    }
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }
    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity,
                                            @NonNull Bundle bundle) {

    }
    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }
}
