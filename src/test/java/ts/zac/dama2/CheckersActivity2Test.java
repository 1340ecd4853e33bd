/*
 * Drives the two-player screen under Robolectric, with real graphics. Each test may first seed a
 * saved game with Board.store, then launches CheckersActivity2 and drags pieces across its board
 * view by (x, y) cell, with row 0 at the top. It then checks CheckersView2.pedine, the turn and
 * the stored preferences. USER pawns move towards row 0 and HAL pawns towards row 7, and each side
 * must move in its own turn.
 */
package ts.zac.dama2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ts.zac.dama2.Board.drag;
import static ts.zac.dama2.Board.prefs;
import static ts.zac.dama2.Board.store;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The two-player board, through CheckersActivity2 as its players meet it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckersActivity2Test {
    private static final String EMPTY = "........";
    /**
     * Ordinals, so they compare directly with the int that CheckersView2.getTurn returns.
     */
    private static final int HAL = Pedine.Stati.HAL.ordinal(), USER = Pedine.Stati.USER.ordinal();
    private CheckersActivity2 activity;
    private View view;

    private ActivityController<CheckersActivity2> start() {
        ActivityController<CheckersActivity2> controller = Board.launch(CheckersActivity2.class);
        activity = controller.get();
        view = Board.board(activity);
        return controller;
    }

    private static char at(int x, int y) {
        return Board.at(CheckersView2.pedine, x, y);
    }

    private static String rows() {
        return Board.rows(CheckersView2.pedine);
    }

    /**
     * Idling the main looper runs the work the click posted, so the board is settled before the
     * test reads it.
     */
    private void click(int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses one button of the newest dialog, which is the confirmation a restart button opens.
     */
    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fresh launch stores -1 under the prefixed key 2userCol and gives HAL the first move.
     */
    @Test
    public void startFlipsTheColourAndTheTopSideMovesFirst() throws Exception {
        start();
        assertEquals(-1, prefs().getInt("2userCol", 0));
        assertEquals(HAL, CheckersView2.getTurn());
        assertEquals(24, Board.pieces(Board.centres(view)));
        Board.shot(activity, "CheckersActivity2");
    }

    @Test
    public void eachSideMovesCapturesAndPromotesInTurn() {
        // USER moves first here: the u at (0,6) can take the a at (1,5) and then the a at (3,3),
        // and the a at (5,1) can then take back on (4,2).
        store("2", 1, Pedine.Stati.USER,
                EMPTY,
                ".u...a..",
                EMPTY,
                "...a....",
                EMPTY,
                ".a......",
                "u.....a.",
                EMPTY);
        start();
        String game = rows();
        // Both drags are refused: the first moves a HAL piece in USER's turn, the second moves a
        // USER pawn backwards.
        drag(view, 3, 3, 2, 2);
        drag(view, 0, 6, 1, 7);
        assertEquals(game, rows());
        assertEquals(USER, CheckersView2.getTurn());

        drag(view, 0, 6, 1, 5, 2, 4, 3, 3, 4, 2);
        assertEquals("..u", "" + at(1, 5) + at(3, 3) + at(4, 2));
        assertEquals(HAL, CheckersView2.getTurn());
        // Moving a USER piece in HAL's turn is ignored, so the turn stays with HAL.
        drag(view, 4, 2, 3, 1);
        assertEquals(HAL, CheckersView2.getTurn());
        drag(view, 5, 1, 4, 2, 3, 3);
        assertEquals(".a", "" + at(4, 2) + at(3, 3));
        assertEquals(USER, CheckersView2.getTurn());

        // Pawns reaching the far row become damas (upper case), and the next two drags show that
        // damas may move backwards.
        drag(view, 1, 1, 2, 0);
        drag(view, 6, 6, 7, 7);
        assertEquals("UA", "" + at(2, 0) + at(7, 7));
        drag(view, 2, 0, 3, 1);
        drag(view, 7, 7, 6, 6);
        assertEquals("UA", "" + at(3, 1) + at(6, 6));
        assertEquals(USER, CheckersView2.getTurn());
    }

    @Test
    public void undoTakesBackTheLastMoveOnce() {
        start();
        String game = rows();
        drag(view, 0, 2, 1, 3);
        assertEquals('a', at(1, 3));
        click(R.id.bt_undo1);
        assertEquals(game, rows());
        assertEquals(HAL, CheckersView2.getTurn());
        // The other undo button, used straight after, finds nothing more to take back.
        click(R.id.bt_undo2);
        assertEquals(game, rows());
        assertEquals(HAL, CheckersView2.getTurn());
    }

    @Test
    public void restartAsksFirstAndShowsAnAdAtMostEveryTwoMinutes() {
        start();
        String fresh = rows();
        drag(view, 0, 2, 1, 3);
        String game = rows();
        click(R.id.bt_restart1);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(game, rows());

        // With inter_time set to now, the confirmed restart leaves it as it was, so no ad is shown
        // within two minutes.
        long shown = System.currentTimeMillis();
        prefs().edit().putLong("inter_time", shown).commit();
        click(R.id.bt_restart2);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(fresh, rows());
        // Each new game swaps the side that moves first: HAL at launch, USER after this restart,
        // HAL after the next.
        assertEquals(USER, CheckersView2.getTurn());
        assertEquals(shown, prefs().getLong("inter_time", 0));

        // Exactly 120000 ms earlier is old enough, so this restart records a new ad time.
        prefs().edit().putLong("inter_time", shown - 120000).commit();
        click(R.id.bt_restart1);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(HAL, CheckersView2.getTurn());
        assertTrue(prefs().getLong("inter_time", 0) >= shown);
    }

    @Test
    public void drawAfterFortyDamaMovesOnEachSide() {
        store("2", 1, Pedine.Stati.USER, "A.......", EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, ".......U");
        start();
        for (int i = 0; i < 40; i++) {
            assertEquals("", Board.text(activity));
            // With i % 2 each dama steps between its corner and the next diagonal cell and back:
            // USER on 7,7 and 6,6, HAL on 0,0 and 1,1, so the draw text appears only after the
            // 40th pair of moves.
            drag(view, 7 - i % 2, 7 - i % 2, 6 + i % 2, 6 + i % 2);
            drag(view, i % 2, i % 2, 1 - i % 2, 1 - i % 2);
        }
        assertEquals(activity.getString(R.string.patta), Board.text(activity));
    }

    @Test
    public void gameIsSavedOnPauseApartFromTheOnePlayerGame() {
        // The unprefixed keys written here keep x_0 at 7 and userCol at 1 after the two-player
        // screen pauses, while its own game is restored on the next launch.
        store("", 1, Pedine.Stati.USER, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, ".......u");
        ActivityController<CheckersActivity2> controller = start();
        drag(view, 0, 2, 1, 3);
        String game = rows();
        controller.pause().stop().destroy();
        assertEquals(7, prefs().getInt("x_0", 0));
        assertEquals(1, prefs().getInt("userCol", 0));

        start();
        assertEquals(game, rows());
        assertEquals(USER, CheckersView2.getTurn());
    }

    @Test
    public void dragFromAnEmptyCellKeepsTheTurn() {
        store("2", 1, Pedine.Stati.USER, "A.......", EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, ".......U");
        start();
        String game = rows();
        // The path starts on an empty cell, so no piece moves and USER keeps the turn.
        drag(view, 2, 6, 3, 5, 4, 4);
        assertEquals(game, rows());
        assertEquals(USER, CheckersView2.getTurn());
    }
}
