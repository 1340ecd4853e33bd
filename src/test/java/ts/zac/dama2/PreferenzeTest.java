/*
 * Checks the level screen opened from the game's settings item. The stored level is preselected,
 * saving stores the spinner position plus one, and the paused game picks up the new level when it
 * resumes. Back leaves the stored level alone.
 */
package ts.zac.dama2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ts.zac.dama2.Board.prefs;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The level screen, opened from the one-player game's settings item. */
@RunWith(RobolectricTestRunner.class)
public class PreferenzeTest {
    @Test
    public void chosenLevelIsStoredAndPlayedBackIsLeftAlone() throws Exception {
        // Level 4 sits at spinner position 3, shown as "4".
        prefs().edit().putInt("level", 4).commit();
        ActivityController<CheckersActivity> game = Board.launch(CheckersActivity.class);
        Board.waitHal();
        shadowOf(game.get()).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        game.pause();

        // Built from the intent the settings item started, so it opens as the menu would open it.
        Preferenze preferenze = Robolectric.buildActivity(Preferenze.class, intent).setup().get();
        Spinner spinner = preferenze.findViewById(R.id.spinner_level);
        assertEquals("4", spinner.getSelectedItem());
        // Position 2 is level 3.
        spinner.setSelection(2);
        preferenze.findViewById(R.id.bt_save).performClick();
        assertTrue(preferenze.isFinishing());
        assertEquals(3, prefs().getInt("level", 0));

        // On resume the game reads the level again, into both the menu title and
        // CheckersView.level.
        game.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Level(3)", shadowOf(game.get()).getOptionsMenu().findItem(R.id.settings).getTitle().toString());
        assertEquals(3, CheckersView.level);

        // Picking level 1 and then pressing Back keeps the stored 3.
        preferenze = Robolectric.buildActivity(Preferenze.class, intent).setup().get();
        ((Spinner) preferenze.findViewById(R.id.spinner_level)).setSelection(0);
        preferenze.onBackPressed();
        assertTrue(preferenze.isFinishing());
        assertEquals(3, prefs().getInt("level", 0));
    }
}
