package ts.zac.dama2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: positions stored as the app stores them, drags, waits and what the board shows. */
class Board {
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Global_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Stores a game under the key prefix ("" or "2"): rows[y].charAt(x) is 'u'/'U' for a user
     * pawn/dama, 'a'/'A' for the computer's, '.' for empty. Equal pids keep it through check_if_crashed.
     */
    static void store(String prefix, int userCol, Pedine.Stati turn, String... rows) {
        SharedPreferences.Editor e = prefs().edit();
        int[] next = {0, 12};
        for (int i = 0; i < 24; i++)
            put(e, prefix, i, -1, -1, 1, i < 12 ? userCol : -userCol);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++) {
                char c = rows[y].charAt(x);
                int side = Character.toLowerCase(c) == 'u' ? 0 : 1;
                if (c != '.')
                    put(e, prefix, next[side]++, x, y, Character.isUpperCase(c) ? 2 : 1, side == 0 ? userCol : -userCol);
            }
        e.putInt(prefix + "turn", turn.ordinal()).putInt(prefix + "userCol", userCol).putBoolean("lock", false);
        e.putInt("pid1", 7).putInt("pid2", 7).commit();
    }

    private static void put(SharedPreferences.Editor e, String prefix, int i, int x, int y, int p, int c) {
        e.putInt(prefix + "x_" + i, x).putInt(prefix + "y_" + i, y).putInt(prefix + "p_" + i, p).putInt(prefix + "f_" + i, c);
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    static View board(Activity a) {
        return ((ViewGroup) a.findViewById(R.id.linearLayout3)).getChildAt(0);
    }

    static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.testo1)).getText().toString();
    }

    static char at(Pedine[] pedine, int x, int y) {
        for (int i = 0; i < 24; i++)
            if (pedine[i].x == x && pedine[i].y == y)
                return (i < 12 ? "uU" : "aA").charAt(pedine[i].p - 1);
        return '.';
    }

    static String rows(Pedine[] pedine) {
        StringBuilder sb = new StringBuilder();
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                sb.append(at(pedine, x, y));
        return sb.toString();
    }

    private static int cellSize(View v) {
        return Math.min((v.getWidth() - 8) / 8, (v.getHeight() - 8) / 8);
    }

    /** A drag through the given cells (x0, y0, x1, y1, ...): DOWN and MOVE on the first, MOVE on each, UP on the last. */
    static void drag(View v, int... cells) {
        int c = cellSize(v), n = cells.length;
        touch(v, MotionEvent.ACTION_DOWN, c, cells[0], cells[1]);
        for (int i = 0; i < n; i += 2)
            touch(v, MotionEvent.ACTION_MOVE, c, cells[i], cells[i + 1]);
        touch(v, MotionEvent.ACTION_UP, c, cells[n - 2], cells[n - 1]);
    }

    private static void touch(View v, int action, int c, int x, int y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, c / 2 + 4 + x * c, c / 2 + 4 + y * c, 0));
    }

    /** Waits, with the main looper running, until the computer has moved or the game has ended. */
    static void waitHal() throws InterruptedException {
        for (int i = 0; i < 6000 && CheckersView.getLock() && CheckersView.winner.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The colour drawn at the centre of each cell, index y * 8 + x. */
    static int[] centres(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int c = cellSize(v);
        int[] colours = new int[64];
        for (int i = 0; i < 64; i++)
            colours[i] = b.getPixel(c / 2 + 4 + (i % 8) * c, c / 2 + 4 + (i / 8) * c);
        return colours;
    }

    /** How many cell centres show a piece. */
    static int pieces(int[] centres) {
        int n = 0;
        for (int colour : centres)
            if (colour == Color.WHITE || colour == Color.BLACK)
                n++;
        return n;
    }

    /** Writes the whole screen to target/NAME.png, for a person to look at. */
    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
