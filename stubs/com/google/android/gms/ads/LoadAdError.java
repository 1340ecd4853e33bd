// Stand-in for the ads SDK, which no registry here serves: only the members the activities call, no network.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
