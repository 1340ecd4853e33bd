/*
 * Drives the one-player screen under Robolectric, with the computer playing HAL. Each test may
 * seed a saved position and whose turn it is with Board.store, launches CheckersActivity, and
 * calls waitHal after each launch or user move so the computer's reply has finished. Then it reads
 * CheckersView.pedine, the lock flag, the message text and pixels of the board view. Rows are
 * listed top to bottom; 'a' and 'A' are the computer's pawn and dama, 'u' and 'U' the user's.
 */
package ts.zac.dama2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ts.zac.dama2.Board.drag;
import static ts.zac.dama2.Board.prefs;
import static ts.zac.dama2.Board.store;
import static ts.zac.dama2.Board.waitHal;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** One player against the computer, through CheckersActivity as a user meets it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckersActivityTest {
    /**
     * The opening position as rows: computer pawns on rows 0 to 2, user pawns on rows 5 to 7.
     */
    private static final String[] START = {
            "a.a.a.a.", ".a.a.a.a", "a.a.a.a.", "........", "........", ".u.u.u.u", "u.u.u.u.", ".u.u.u.u"};
    private static final String EMPTY = "........";
    private CheckersActivity activity;
    private View view;

    /**
     * Waiting here lets any move the computer makes on launch end before a test starts dragging.
     */
    private void start(ActivityController<CheckersActivity> controller) throws InterruptedException {
        activity = controller.get();
        view = Board.board(activity);
        waitHal();
    }

    private void start() throws InterruptedException {
        start(Board.launch(CheckersActivity.class));
    }

    private static char at(int x, int y) {
        return Board.at(CheckersView.pedine, x, y);
    }

    private String text() {
        return Board.text(activity);
    }

    private boolean buttonShown() {
        return activity.findViewById(R.id.button1).getVisibility() == View.VISIBLE;
    }

    /**
     * With no saved game the computer moves first, and the turn is back with USER once start
     * returns.
     */
    @Test
    public void startShowsTheComputersFirstMove() throws Exception {
        start();
        assertEquals(-1, prefs().getInt("userCol", 0));
        assertEquals(Pedine.Stati.USER.ordinal(), CheckersView.getTurn());
        Pedine[] initial = Pedine.newArray(-1);
        int moved = -1;
        // Every diagonal step changes x, so comparing x alone is enough to find moved pieces; at
        // most one of indices 12 to 23 may differ.
        for (int i = 12; i < 24; i++)
            if (CheckersView.pedine[i].x != initial[i].x) {
                assertEquals(-1, moved);
                moved = i;
            }
        Pedine to = CheckersView.pedine[moved], from = initial[moved];
        int[] shown = Board.centres(view);
        // Polls up to 50 times 50 ms until the destination cell's centre pixel turns white, since
        // the move may be drawn later than the board changes.
        for (int i = 0; i < 50 && shown[to.y * 8 + to.x] != Color.WHITE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shown = Board.centres(view);
        }
        assertEquals(Color.WHITE, shown[to.y * 8 + to.x]);
        assertNotEquals(Color.WHITE, shown[from.y * 8 + from.x]);
        assertEquals(24, Board.pieces(shown));
        Board.shot(activity, "CheckersActivity");
    }

    @Test
    public void simpleMoveByDragAndTheComputersReply() throws Exception {
        store("", 1, Pedine.Stati.USER, START);
        start();
        String before = Board.rows(CheckersView.pedine);
        // Both drags are refused: the first moves a computer piece, the second targets (1,5),
        // which a user pawn already holds.
        drag(view, 2, 2, 3, 3);
        drag(view, 0, 6, 1, 5);
        assertEquals(before, Board.rows(CheckersView.pedine));
        assertFalse(CheckersView.getLock());

        // A legal move sets the lock while the computer answers, and the reply changes the first
        // 24 characters, its rows 0 to 2.
        drag(view, 1, 5, 2, 4);
        assertTrue(CheckersView.getLock());
        waitHal();
        assertEquals('u', at(2, 4));
        assertEquals('.', at(1, 5));
        assertEquals(Pedine.Stati.USER.ordinal(), CheckersView.getTurn());
        String afterReply = Board.rows(CheckersView.pedine);
        assertNotEquals(before.substring(0, 24), afterReply.substring(0, 24));

        // A pawn moving backwards is refused, and the board stays unlocked.
        drag(view, 2, 4, 1, 5);
        assertEquals(afterReply, Board.rows(CheckersView.pedine));
        assertFalse(CheckersView.getLock());
    }

    @Test
    public void captureByDragMustBeABestPath() throws Exception {
        // The u at (0,6) can take (1,5) and then (3,3), two pieces; every one-piece capture is
        // therefore refused with the te_devi_magnar warning.
        store("", 1, Pedine.Stati.USER,
                "........",
                "........",
                "........",
                "...a....",
                "........",
                ".a...a..",
                "u.....u.",
                "........");
        start();
        String warning = activity.getString(R.string.te_devi_magnar);
        drag(view, 6, 6, 5, 5, 4, 4);
        drag(view, 0, 6, 1, 5, 2, 4);
        assertEquals(warning, text());
        assertEquals('a', at(5, 5));
        assertEquals('a', at(1, 5));
        assertFalse(CheckersView.getLock());

        drag(view, 0, 6, 1, 5, 2, 4, 3, 3, 4, 2);
        assertTrue(CheckersView.getLock());
        waitHal();
        assertEquals('.', at(1, 5));
        assertEquals('.', at(3, 3));
        assertEquals('u', at(4, 2));
    }

    @Test
    public void simpleMoveIsRefusedWhileACaptureExists() throws Exception {
        // The u at (1,5) can take the a at (2,4), so simple moves by the other pawn are refused.
        store("", 1, Pedine.Stati.USER,
                "........",
                "........",
                "........",
                "........",
                "..a.....",
                ".u...u..",
                "........",
                "........");
        start();
        drag(view, 5, 5, 4, 4);
        assertEquals(activity.getString(R.string.te_devi_magnar), text());
        assertEquals('u', at(5, 5));
        // After one refused move the centre of (2,4) is still black; only after the second refusal
        // is it drawn red.
        assertEquals(Color.BLACK, Board.centres(view)[4 * 8 + 2]);

        drag(view, 5, 5, 6, 4);
        assertEquals('u', at(5, 5));
        assertFalse(CheckersView.getLock());
        // The red hint runs from the capturing pawn over the piece it must take.
        assertEquals(Color.RED, Board.centres(view)[4 * 8 + 2]);
    }

    @Test
    public void pawnsBecomeDamasThatMoveAndCaptureBackwards() throws Exception {
        // The user's pawn on (1,1) reaches row 0 and becomes a dama; the computer must then take
        // (4,6) with its pawn from (5,5), landing on row 7.
        store("", 1, Pedine.Stati.USER,
                "........",
                ".u.a....",
                "........",
                "........",
                "......a.",
                ".....a..",
                "....u...",
                "........");
        start();
        drag(view, 1, 1, 2, 0);
        waitHal();
        assertEquals('U', at(2, 0));
        // The computer must capture, and its pawn lands on row 7.
        assertEquals('.', at(4, 6));
        assertEquals('A', at(3, 7));

        // The new dama captures downwards over (3,1) and then makes a simple backward move.
        drag(view, 2, 0, 3, 1, 4, 2);
        waitHal();
        assertEquals('.', at(3, 1));
        assertEquals('U', at(4, 2));

        drag(view, 4, 2, 5, 3);
        waitHal();
        assertEquals('U', at(5, 3));
    }

    @Test
    public void computerTakesTheMostPiecesOrAvoidsLosingOne() throws Exception {
        // The computer moves first: the a at (1,1) takes (2,2) and (4,4) to end on (5,5), in
        // preference to the single capture of (5,1) from (6,0).
        store("", 1, Pedine.Stati.HAL,
                "......a.",
                ".a...u..",
                "..u.....",
                "........",
                "....u...",
                "........",
                "........",
                "........");
        start();
        assertEquals('.', at(2, 2));
        assertEquals('.', at(4, 4));
        assertEquals('a', at(5, 5));
        assertEquals('u', at(5, 1));
        activity.finish();

        // Moving to (4,4) would let the u on (5,5) take it and land on the empty (3,3), so the
        // computer plays (2,4).
        store("", 1, Pedine.Stati.HAL,
                "........",
                "........",
                "........",
                "...a....",
                "........",
                ".....u..",
                "........",
                "........");
        start();
        assertEquals('a', at(2, 4));
    }

    @Test
    public void gameEndsLockTheBoardAndShowTheNewGameButton() throws Exception {
        // The computer to move in each: it takes the last user piece; the user pawn on (1,1) is
        // blocked by the pieces around it; the computer pawn on (0,6) is blocked by (1,7).
        String[][] ends = {
                {"........", "........", "..a.....", "...u....", "........", "........", "........", "........"},
                {"a.a.....", ".u......", "a.a.....", "........", "........", "........", "........", "........"},
                {"........", "........", "........", "........", "........", "........", "a.......", ".u......"}};
        int[] messages = {R.string.i_won, R.string.i_won, R.string.you_won};
        for (int i = 0; i < ends.length; i++) {
            store("", 1, Pedine.Stati.HAL, ends[i]);
            start();
            assertEquals(activity.getString(messages[i]), text());
            assertTrue(CheckersView.getLock());
            assertTrue(buttonShown());
            activity.finish();
        }

        // Rows 3 and 4 are full of user pawns, and any jump over row 3 would land on occupied row
        // 4, so the computer's dama cannot capture. The user then moves only its dama, 40 times.
        store("", 1, Pedine.Stati.USER,
                "A.......",
                "........",
                "........",
                ".u.u.u.u",
                "u.u.u.u.",
                "........",
                "........",
                ".......U");
        start();
        for (int i = 0; i < 40; i++) {
            assertEquals("", CheckersView.winner);
            drag(view, 7 - i % 2, 7 - i % 2, 6 + i % 2, 6 + i % 2);
            waitHal();
        }
        assertEquals(activity.getString(R.string.patta), text());
        assertTrue(CheckersView.getLock());
        assertTrue(buttonShown());
    }

    @Test
    public void newGameButtonAfterAnEnd() throws Exception {
        // A finished game, the user having won, so the new-game button is showing.
        store("", 1, Pedine.Stati.HAL, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, "a.......", ".u......");
        start();
        activity.findViewById(R.id.button1).performClick();
        waitHal();
        assertEquals("", text());
        assertFalse(buttonShown());
        // The button starts a fresh game with 24 pieces and userCol -1.
        assertEquals(24, Pedine.contaPedine(CheckersView.pedine));
        assertEquals(-1, CheckersView.userCol);
    }

    private void restart(int answer) throws InterruptedException {
        // Each call opens the restart dialog from the menu, answers it, idles the main looper and
        // waits for the computer.
        shadowOf(activity).clickMenuItem(R.id.restart);
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitHal();
    }

    @Test
    public void menuRestartAsksFirstAndShowsAnAdAtMostEveryTwoMinutes() throws Exception {
        start();
        String game = Board.rows(CheckersView.pedine);
        restart(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(game, Board.rows(CheckersView.pedine));
        // Declining keeps the game, and no ad time is written.
        assertFalse(prefs().contains("inter_time"));

        // The first confirmed restart writes inter_time, since none is stored yet, and the user
        // then moves first from START.
        restart(AlertDialog.BUTTON_POSITIVE);
        assertEquals(String.join("", START), Board.rows(CheckersView.pedine));
        long shown = prefs().getLong("inter_time", 0);
        assertTrue(shown > 0);

        drag(view, 1, 5, 2, 4);
        // Waits up to 5 s (500 × 10 ms) for enableRestart to drop while the computer thinks.
        for (int i = 0; i < 500 && CheckersActivity.enableRestart; i++)
            Thread.sleep(10);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // While the computer thinks, both menu items do nothing: no new dialog appears and no
        // activity starts.
        shadowOf(activity).clickMenuItem(R.id.restart);
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        waitHal();

        // Less than two minutes later, a second restart keeps the stored ad time.
        restart(AlertDialog.BUTTON_POSITIVE);
        assertEquals(shown, prefs().getLong("inter_time", 0));
    }

    @Test
    public void settingsItemShowsTheLevelAndOpensPreferenze() throws Exception {
        start();
        // With no stored level the menu title shows 2.
        assertEquals("Level(2)", shadowOf(activity).getOptionsMenu().findItem(R.id.settings).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(Preferenze.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gameIsSavedOnPauseAndRestoredUnlessTheLastRunCrashed() throws Exception {
        ActivityController<CheckersActivity> controller = Board.launch(CheckersActivity.class);
        start(controller);
        drag(view, 1, 5, 0, 4);
        waitHal();
        String game = Board.rows(CheckersView.pedine);
        // Pausing saves the game, and the next launch restores it.
        controller.pause().stop().destroy();

        start(Board.launch(CheckersActivity.class));
        assertEquals(game, Board.rows(CheckersView.pedine));
        assertEquals(-1, CheckersView.userCol);
        activity.finish();

        // With pid2 set to 1, the saved game is dropped: rows 5 to 7 match START again and all 24
        // pieces are back.
        prefs().edit().putInt("pid2", 1).commit();
        start(Board.launch(CheckersActivity.class));
        assertEquals(-1, CheckersView.userCol);
        assertEquals(String.join("", START).substring(40), Board.rows(CheckersView.pedine).substring(40));
        assertEquals(24, Pedine.contaPedine(CheckersView.pedine));
    }

    @Test
    public void backIsRefusedWhileTheComputerThinks() throws Exception {
        store("", 1, Pedine.Stati.USER, START);
        start();
        drag(view, 1, 5, 2, 4);
        // Back is refused while the lock preference is set; once the computer has replied it
        // finishes the activity, and x_0 is 2 in the preferences.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(prefs().getBoolean("lock", false));
        waitHal();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(2, prefs().getInt("x_0", 0));
    }

    @Test
    public void orientationIsLockedToTheCurrentOne() throws Exception {
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.finish();
        // The requested orientation follows the configuration at launch, landscape after the +land
        // qualifier.
        RuntimeEnvironment.setQualifiers("+land");
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void dragFromAnEmptyCellChangesNothing() throws Exception {
        store("", 1, Pedine.Stati.USER, "a.......", EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, ".......u");
        start();
        String game = Board.rows(CheckersView.pedine);
        // Two drags that start on an empty cell leave no message, no lock and the board unchanged.
        drag(view, 2, 6, 3, 5, 4, 4);
        drag(view, 2, 6, 3, 5, 4, 4);
        assertEquals("", text());
        assertEquals(game, Board.rows(CheckersView.pedine));
        assertFalse(CheckersView.getLock());
    }
}
