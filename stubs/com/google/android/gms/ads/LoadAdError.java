// Stand-in for the ad SDK's class of the same name: not the SDK, only what this app calls.
package com.google.android.gms.ads;

/** Why an ad could not be loaded. */
public class LoadAdError extends AdError {
}
