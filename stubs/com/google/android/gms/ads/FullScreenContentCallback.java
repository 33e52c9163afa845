// Stand-in for the ad SDK's class of the same name: not the SDK, only what this app calls.
package com.google.android.gms.ads;

/** Told what becomes of a full-screen ad that is asked to show. */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
