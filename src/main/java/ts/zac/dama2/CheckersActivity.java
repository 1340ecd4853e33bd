/*
 * Hosts the single-player checkers screen: a CheckersView sits under a result label and a restart
 * button, and the game is saved to and restored from the shared "Global_prefs" file. The board
 * state lives in static members of CheckersView. On pause or back, storeStatus copies the turn,
 * user colour, lock flag and 24 pieces into preferences, and onResume asks isPrefComplete whether
 * a full set exists before starting the view. At create time check_if_crashed may wipe that saved
 * game. Interstitial ads are loaded into a static field and shown on a confirmed restart only once
 * two minutes have passed since the time stored in "inter_time".
 */
package ts.zac.dama2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class CheckersActivity extends Activity {

    /**
     * Reused by check_if_crashed and storeStatus, and each of them takes a fresh edit() before
     * writing.
     */
    private SharedPreferences.Editor sp_editor;


    private CheckersView checkersView;
    /**
     * Public static switch read by onOptionsItemSelected: while it is false, every menu selection
     * is consumed and nothing happens.
     */
    public static boolean enableRestart=true;

    /**
     * Static so the static show_winner and show_dialog can reach the views; they hold the views of
     * the last created instance and stay null until onCreate has set them.
     */
    private static TextView txtView;
    private static Button button;
    private SharedPreferences sharedPref; //for storing all preferences among all activities
    private static Activity activity;
    /**
     * Shared by every instance of this class; null means no ad is ready, and onResume and the ad
     * callbacks use that to decide when to load again.
     */
    private static InterstitialAd mInterstitialAd;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DEBUGlif","onCreate");
        /*-------------------------------------------- creating shared pref*/
        sharedPref = getSharedPreferences("Global_prefs", Context.MODE_PRIVATE);

        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));


        // Must come after sharedPref is assigned, because it reads and writes through it.
        check_if_crashed();


        // When a launcher tap starts this activity on top of a task that already exists, this copy
        // closes at once so the running game stays in front; returning here also skips setting the
        // static references below.
        if(!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        // lockOrientation reads this static reference, so it must be set before the first
        // onResume, and not by a duplicate that closes above.
        activity = this;


        setContentView(R.layout.main);
        txtView = findViewById(R.id.testo1);
        button = findViewById(R.id.button1);
        addListenerOnButton();
        // The board view is built in code and appended to the layout container rather than
        // inflated.
        checkersView = new CheckersView(this);
        ((LinearLayout) findViewById(R.id.linearLayout3)).addView(checkersView);

        // Starts an asynchronous load so an ad may be ready by the first confirmed restart.
        CheckersActivity.this.loadAd();//calling interstitial ad loader
    }

    /**
     * Wipes the saved game whenever the stored "pid1" and "pid2" differ, then records this process
     * id as "pid1". Absent keys read as 1 and 2, so with neither key stored the values differ and
     * the wipe runs; it only removes keys, so an empty store stays empty.
     */
    private void check_if_crashed() {

        sp_editor = sharedPref.edit();
        if (sharedPref.getInt("pid1", 1) != sharedPref.getInt("pid2", 2)) {
            Log.d("DEBUG", "RESTARTED AFTER CRASH");
            cleanStoredGame(sp_editor);
        }
        // Written after the wipe, so the next launch compares against this process's id.
        sp_editor.putInt("pid1", android.os.Process.myPid());//sostituisce o crea
        sp_editor.apply();
    }

    /**
     * Removes every key storeStatus writes, for all 24 pieces, so isPrefComplete then reports
     * false and onResume starts a new game with starteSpiel(1).
     */
    private void cleanStoredGame(SharedPreferences.Editor sp_editor) {
        sp_editor.remove("turn");
        sp_editor.remove("userCol");
        sp_editor.remove("lock");

        for (int i = 0; i < 24; i++) {
            sp_editor.remove("x_" + i);
            sp_editor.remove("y_" + i);
            sp_editor.remove("p_" + i);
            sp_editor.remove("f_" + i);
        }
        sp_editor.apply();

    }

    private void addListenerOnButton() {
        button = findViewById(R.id.button1);
        // This button is only visible after a result, and it restarts directly, with no
        // confirmation dialog and no ad.
        button.setOnClickListener(v -> checkersView.starteSpiel(1));
    }

    /**
     * The menu is rebuilt from scratch on each call, so the level in the title follows the stored
     * preference; onResume calls invalidateOptionsMenu to trigger this after returning from
     * Preferenze. With no "level" key stored, the title is the level string followed by "(2)".
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.main, menu);

        int livello = getLevelFromPref();
        String nomeAttivita= getString(R.string.level);
        String nuovoNome=nomeAttivita+"("+livello+")";

        MenuItem impostazioni=menu.findItem(R.id.settings);
        impostazioni.setTitle(nuovoNome);

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(!enableRestart){
            // Returning true marks the selection as handled, so nothing else reacts to it.
            return true;
        }
        AlertDialog.Builder builder=null;
        int itemId = item.getItemId();
        if (itemId == R.id.restart) {
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.confirm).setPositiveButton(R.string.yes, (dialog, which) -> {
                // Because "inter_time" defaults to 1, the first restart ever qualifies; later ones
                // need 120000 ms since the last ad. The game restarts whether or not an ad is
                // shown.
                if(CheckersActivity.this.enoughTimeGone()) {
                    showInterstitialAd(CheckersActivity.this);//show ad after 2 minutes since last ad was shown
                }
                checkersView.starteSpiel(1);
            }).setNegativeButton(R.string.no, null);

            builder.show();
        } else if (itemId == R.id.settings) {//do settings
            startActivity(new Intent(this, Preferenze.class));
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("DEBUGlif","onResume");
        boolean pref_complete=isPrefComplete();
        Log.d("DEBUG","pref_complete="+pref_complete);
        // Passes 0 when a complete saved game exists and 1 otherwise; this runs on every resume,
        // including the first one after onCreate.
        checkersView.starteSpiel(pref_complete ? 0 : 1);
        invalidateOptionsMenu();
        // Pins the orientation the user currently sees, so rotating the device no longer changes
        // it.
        lockOrientation();

        // Reads the winner after starteSpiel has run, so the label and button match the board that
        // was just started or restored.
        show_winner(CheckersView.winner);
        if(mInterstitialAd==null){
            loadAd();
        }
    }

    @Override
    public void onPause() {
        // Saved before super.onPause, so the snapshot is queued whenever the activity leaves the
        // foreground.
        storeStatus();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        storeStatus();
        Log.d("DEBUG","lock="+ CheckersView.getLock());
        Log.d("DEBUG","winner="+ CheckersView.winner);

        // While the game is locked and undecided, back is swallowed and the activity stays open;
        // the state has been saved in either case.
        if(!CheckersView.getLock() || !CheckersView.winner.equals(""))//if game is not locked or already decided
            super.onBackPressed();

    }

    /**
     * Writes the full snapshot that isPrefComplete looks for, using the same key names; the piece
     * field c is stored under the "f_" prefix. It needs CheckersView.pedine to hold at least 24
     * non-null entries.
     */
    private void storeStatus(){
        sp_editor = sharedPref.edit();
        sp_editor.putInt("userCol", CheckersView.userCol);
        sp_editor.putInt("turn", CheckersView.getTurn());
        sp_editor.putBoolean("lock", CheckersView.getLock());

        for (int i = 0; i < 24; i++) {
            sp_editor.putInt("x_" + i,  CheckersView.pedine[i].x);
            sp_editor.putInt("y_" + i,  CheckersView.pedine[i].y);
            sp_editor.putInt("p_" + i,  CheckersView.pedine[i].p);
            sp_editor.putInt("f_" + i,  CheckersView.pedine[i].c);
        }

        Log.d("DEBUG","onStoreStatus");
        sp_editor.apply();

    }

    /**
     * Combines the current rotation with the screen's width and height into a fixed orientation,
     * which covers devices whose natural orientation is portrait as well as landscape. For
     * example, at 90 degrees on a phone that is naturally portrait, width exceeds height and
     * LANDSCAPE is chosen; on a device that is naturally landscape, the same rotation gives a
     * taller screen and REVERSE_PORTRAIT.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void lockOrientation() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int height = size.y, width = size.x;

        switch (rotation) {
            case Surface.ROTATION_90:
                if (width > height) {
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (height > width) {
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_270:
                if (width > height) {
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            default:							  //natural
                if (height > width) {
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }
    }

    /**
     * Needs onCreate to have set txtView and button. An empty name hides the button and clears the
     * label; "hal" and "patta" pick their own messages, and any other non-empty name shows the
     * user's win message.
     */
    public static void show_winner(String whoWon){
        if(whoWon.equals("")){
            button.setVisibility(View.INVISIBLE);
            txtView.setText("");
        }else{
            button.setVisibility(View.VISIBLE);
            switch (whoWon) {
                case "hal":
                    txtView.setText(R.string.i_won);
                    break;
                case "patta":
                    txtView.setText(R.string.patta);
                    break;
                default:
                    txtView.setText(R.string.you_won);
                    break;
            }
        }
    }




    /**
     * Records "inter_time" as soon as the ad is asked to show. After a dismissal the reference is
     * cleared and a new ad is loaded, while a failure to show only clears it and leaves the reload
     * to onResume. When no ad is ready, a load starts and nothing is shown this time.
     */
    public void showInterstitialAd(Context context){
        Log.d("interz","showAd");
        if (mInterstitialAd != null) {
            // The cast requires the context passed in to be an Activity.
            mInterstitialAd.show((Activity)context);
            SharedPreferences.Editor editor;
            editor = this.sharedPref.edit();
            editor.putLong("inter_time", System.currentTimeMillis());
            editor.apply();
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    mInterstitialAd = null;
                    loadAd();//load another interstitial

                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    mInterstitialAd = null;
                }
            });
        }
        else {
            Log.d("interz", "The interstitial ad wasn't ready yet.");
            loadAd();
        }
    }



    /**
     * The load finishes asynchronously and its callback stores or clears the static field, so a
     * show attempt made before it completes finds null.
     */
    private void loadAd(){
        Log.d("interz","loading");
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", ad_request.get_adRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                Log.d("interz","loaded");
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.d("interz","failed");
                mInterstitialAd = null;
            }
        });
    }


    public static void show_dialog(){
        txtView.setText(R.string.te_devi_magnar);
    }

    /**
     * Returns the heap in use by the Java runtime, total minus free bytes, or -1 if reading the
     * figures throws; for example, 64 MB total with 20 MB free gives 44 MB.
     */
    public static long getUsedMemorySize() {
        long freeSize;
        long totalSize;
        long usedSize = -1;
        try {
            Runtime info = Runtime.getRuntime();
            freeSize = info.freeMemory();
            totalSize = info.totalMemory();
            usedSize = totalSize - freeSize;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usedSize;
    }

    private int getLevelFromPref(){
        // Defaults to level 2 when nothing is stored.
        return (sharedPref.getInt("level",2));
    }



    /**
     * A key counts as missing when it reads as the sentinel 77, so a stored value of exactly 77 is
     * also treated as missing. The "lock" key is not checked.
     */
    private boolean isPrefComplete(){
        //this routine checks if shared prefs is empty or not
        for (int i = 0; i < 24; i++) {
            if (sharedPref.getInt("x_" + i, 77) == 77) return false;
            if (sharedPref.getInt("y_" + i, 77) == 77) return false;
            if (sharedPref.getInt("p_" + i, 77) == 77) return false;
            if (sharedPref.getInt("f_" + i, 77) == 77) return false;

        }
        if (sharedPref.getInt("turn",77)==77) return false;
        if (sharedPref.getInt("userCol",77)==77) return false;
        return true;
    }

    private boolean enoughTimeGone(){
        long interTime,currentTime;
        SharedPreferences sharedPref = this.getSharedPreferences("Global_prefs", Context.MODE_PRIVATE);
        interTime = sharedPref.getLong("inter_time", 1);
        currentTime = System.currentTimeMillis();
        // For example, an ad last shown at 1,000,000 ms lets the next one through from 1,120,000
        // ms onward.
        return currentTime - interTime >= 120000;//=2 minutes
    }


}
