package ts.zac.dama2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Spinner;

/**
 * The level screen. The spinner lists the levels 1 to 5 at positions 0 to 4; the button stores the
 * chosen one as "level", which CheckersView reads as its search depth. Back leaves it unchanged.
 */
public class Preferenze extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferenze);
        SharedPreferences sharedPref = getSharedPreferences("Global_prefs", Context.MODE_PRIVATE);

        Spinner spinner = findViewById(R.id.spinner_level);
        spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        // 2 is the level CheckersView plays when none is stored.
        spinner.setSelection(sharedPref.getInt("level", 2) - 1);

        findViewById(R.id.bt_save).setOnClickListener(v -> {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("level", spinner.getSelectedItemPosition() + 1);
            editor.apply();
            finish();
        });
    }
}
