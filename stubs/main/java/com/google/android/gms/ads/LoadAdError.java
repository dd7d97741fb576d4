/*
 * Stand-in for the Google Mobile Ads load error (see AdView).
 */
package com.google.android.gms.ads;

public class LoadAdError {
}
