package ts.zac.dama2;

import com.google.android.gms.ads.AdRequest;

/**
 * The request both activities pass to InterstitialAd.load.
 */
class ad_request {
    public static AdRequest get_adRequest() {
        return new AdRequest.Builder().build();
    }
}
