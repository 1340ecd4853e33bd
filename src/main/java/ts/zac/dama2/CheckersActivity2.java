/*
 * Hosts a second checkers screen built around CheckersView2, whose paired restart and undo buttons
 * all go to one click handler. The game is saved on pause under keys prefixed with "2" in the same
 * "Global_prefs" file that CheckersActivity uses, which keeps the two saved games apart, and
 * onResume restores it only when isPrefComplete finds every key. Interstitial ads follow the same
 * load-and-show pattern as the other screen but sit in this class's own static field. Because both
 * screens share the "inter_time" key, the two-minute gap counts ads shown on either screen.
 */
package ts.zac.dama2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class CheckersActivity2 extends Activity implements View.OnClickListener {

    private CheckersView2 checkersView2;

    /**
     * Static so show_winner can reach it; it stays null until onCreate has run.
     */
    private static TextView txtView;
    private SharedPreferences sharedPref; //for storing all preferences among all activities
    /**
     * Kept apart from the field in CheckersActivity; null means no ad is ready.
     */
    private static InterstitialAd mInterstitialAd;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*-------------------------------------------- creating shared pref*/
       sharedPref = this.getSharedPreferences("Global_prefs", Context.MODE_PRIVATE);

        setContentView(R.layout.main2);
        findViewById(R.id.bt_restart1).setOnClickListener(this);
        findViewById(R.id.bt_restart2).setOnClickListener(this);
        findViewById(R.id.bt_undo1).setOnClickListener(this);
        findViewById(R.id.bt_undo2).setOnClickListener(this);
        txtView = findViewById(R.id.testo1);
        checkersView2 = new CheckersView2(this);
        ((LinearLayout) findViewById(R.id.linearLayout3)).addView(checkersView2);
        // Starts loading early so an ad may be ready by the first confirmed restart.
        this.loadInterstitialAd();
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder;
        // Both restart buttons share one path and both undo buttons share another; any other id
        // does nothing.
        switch (view.getId()) {
            case R.id.bt_restart1:
            case R.id.bt_restart2:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.confirm).setPositiveButton(R.string.yes, (dialog, which) -> {
                    // Because "inter_time" defaults to 1, the first restart ever qualifies; the
                    // game restarts whether or not an ad appears.
                    if(CheckersActivity2.this.enoughTimeGone()) {
                        showInterstitialAd(this);//show ad
                        }
                    checkersView2.starteSpiel(1);
                    }).setNegativeButton(R.string.no, null);

                builder.show();
                break;
            case R.id.bt_undo1:
            case R.id.bt_undo2:
                // undo is static, so the view it acts on is passed in explicitly.
                CheckersView2.undo(checkersView2);
                break;

        }
    }

    /**
     * True once 120000 ms have passed since "inter_time"; for example, an ad last shown at 500,000
     * ms allows the next one from 620,000 ms onward.
     */
    private boolean enoughTimeGone(){
        long interTime,currentTime;
        SharedPreferences sharedPref;
        sharedPref = this.getSharedPreferences("Global_prefs", Context.MODE_PRIVATE);
        interTime = sharedPref.getLong("inter_time", 1);
        currentTime = System.currentTimeMillis();
        return currentTime - interTime >= 120000;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("DEBUG", "onResume");
        boolean pref_complete= isPrefComplete();
        Log.d("DEBUG","pref_complete="+pref_complete);

        // Passes 0 to resume a complete saved game and 1 to start afresh.
        checkersView2.starteSpiel(pref_complete ? 0 : 1);
        if(mInterstitialAd==null){
            this.loadInterstitialAd();
        }
    }

    @Override
    public void onPause() {
        // Saves before super.onPause and, unlike CheckersActivity, stores no lock flag. It needs
        // CheckersView2.pedine to hold at least 24 non-null entries.
        SharedPreferences.Editor sp_editor;
        sp_editor = sharedPref.edit();
        Log.d("DEBUG","storing 2userCol = "+CheckersView2.userCol);
        Log.d("DEBUG","storing 2turn = "+CheckersView2.getTurn());
        sp_editor.putInt("2userCol", CheckersView2.userCol);
        sp_editor.putInt("2turn", CheckersView2.getTurn());

        for (int i = 0; i < 24; i++) {
            sp_editor.putInt("2x_" + i,  CheckersView2.pedine[i].x);
            sp_editor.putInt("2y_" + i,  CheckersView2.pedine[i].y);
            sp_editor.putInt("2p_" + i,  CheckersView2.pedine[i].p);
            sp_editor.putInt("2f_" + i,  CheckersView2.pedine[i].c);
        }
        sp_editor.apply();
        super.onPause();
    }



    /**
     * The sentinel 77 marks a missing key, so a stored value of 77 also fails the check and forces
     * a new game.
     */
    private boolean isPrefComplete(){
        for (int i = 0; i < 24; i++) {
            Log.d("DEBUG","2x_"+i+" "+sharedPref.getInt("2x_"+i,77));
            if (sharedPref.getInt("2x_" + i, 77) == 77) return false;
            if (sharedPref.getInt("2y_" + i, 77) == 77) return false;
            if (sharedPref.getInt("2p_" + i, 77) == 77) return false;
            if (sharedPref.getInt("2f_" + i, 77) == 77) return false;

        }
        if (sharedPref.getInt("2turn",77)==77) return false;
        if (sharedPref.getInt("2userCol",77)==77) return false;
        return true;
    }

    /**
     * Only a draw shows text; every other value, a win included, clears the label. Needs onCreate
     * to have set txtView.
     */
    public static void show_winner(String chi_ha_vinto){
        if(chi_ha_vinto.equals("patta"))
            txtView.setText(R.string.patta);
        else
            txtView.setText("");
    }

    /**
     * Unlike CheckersActivity, no load starts here when no ad is ready; the next onResume loads
     * one because the field is still null. A failure to show clears the field without reloading.
     */
    public void showInterstitialAd(Context context){
        Log.d("interz","showinterad");
        if (mInterstitialAd != null) {
            mInterstitialAd.show((Activity)context);
            SharedPreferences.Editor editor;
            editor = this.sharedPref.edit();
            editor.putLong("inter_time", System.currentTimeMillis());
            editor.apply();
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    mInterstitialAd = null;
                    loadInterstitialAd();//load another interstitial

                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    mInterstitialAd = null;
                }
            });
        }
        else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }

    /**
     * The load finishes asynchronously, so the field stays null until its callback runs.
     */
    private void loadInterstitialAd(){
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", ad_request.get_adRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                Log.d("interz","loaded");
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Handle the error
                mInterstitialAd = null;
            }
        });
    }
}
