/*
 * Holds one draughts piece: its cell, its kind p (1 pawn, 2 dama) and its colour c (1 or -1). The
 * static helpers work on a 24-slot array in which slots 0–11 are the user's and slots 12–23 the
 * computer's. A captured piece keeps its slot with x and y at -1, and on-board checks test x
 * against -1. Moving and removing edit the Pedine objects in place and return the same array.
 */
package ts.zac.dama2;

import android.util.Log;

public class Pedine {
    public int x;
    public int y;
    public int p;  // pezzo: 1 o 2
    public int c;   // colore: 1 o -1

    public Pedine(int x0, int y0, int p0, int c0) {
        x = x0;
        y = y0;
        p = p0;
        c = c0;
    }

    public enum Stati { HAL, USER };

    /**
     * User pawns fill rows 5–7 and computer pawns rows 0–2, only on cells where x and y share
     * parity; the computer's pieces take the opposite colour.
     */
    public static Pedine[] newArray(int col) {
        Log.d("DEBUGP", "pedine=false");
        return new Pedine[]{
                // user
                new Pedine(1, 5, 1, col), new Pedine(3, 5, 1, col), new Pedine(5, 5, 1, col), new Pedine(7, 5, 1, col),
                new Pedine(0, 6, 1, col), new Pedine(2, 6, 1, col), new Pedine(4, 6, 1, col), new Pedine(6, 6, 1, col),
                new Pedine(1, 7, 1, col), new Pedine(3, 7, 1, col), new Pedine(5, 7, 1, col), new Pedine(7, 7, 1, col),
                // hal
                new Pedine(0, 0, 1, -col), new Pedine(2, 0, 1, -col), new Pedine(4, 0, 1, -col), new Pedine(6, 0, 1, -col),
                new Pedine(1, 1, 1, -col), new Pedine(3, 1, 1, -col), new Pedine(5, 1, 1, -col), new Pedine(7, 1, 1, -col),
                new Pedine(0, 2, 1, -col), new Pedine(2, 2, 1, -col), new Pedine(4, 2, 1, -col), new Pedine(6, 2, 1, -col)
        };
    }

    /**
     * Reads 64 characters row by row, y outer and x inner: u or U is a user pawn or dama, a or A a
     * computer pawn or dama, and anything else an empty cell. Slots that are never reached stay
     * off the board at -1.
     */
    private static Pedine[] m2p(char matstr[], int col) {
        Pedine[] pedine = new Pedine[24];
        int iw = 0, ib = 12, idx = 0;
        for (int ii = 0; ii < 12; ++ii)
            pedine[ii] = new Pedine(-1, -1, 1, col);    // user
        for (int ii = 12; ii < 24; ++ii)
            pedine[ii] = new Pedine(-1, -1, 1, -col);   // hal
        for (int yi = 0; yi <= 7; ++yi)
            for (int xi = 0; xi <= 7; ++xi)
                switch (matstr[idx++]) {
                    case 'u':
                        pedine[iw++] = new Pedine(xi, yi, 1, col);
                        break;
                    case 'U':
                        pedine[iw++] = new Pedine(xi, yi, 2, col);
                        break;
                    case 'a':
                        pedine[ib++] = new Pedine(xi, yi, 1, -col);
                        break;
                    case 'A':
                        pedine[ib++] = new Pedine(xi, yi, 2, -col);
                        break;
                }
        return pedine;
    }

    public static int contaPedine(Pedine[] pedine) {
        int s = 0;
        for (Pedine value : pedine) if (value.x > -1) ++s;
        return s;
    }

    /**
     * Searches only the mover's slots and moves the first piece found on the start cell; if
     * nothing matches, the array is unchanged.
     */
    public static Pedine[] movePiece(Stati turn, int xi, int yi, int xf, int yf, Pedine[] pedine) {
        int iBegin, iEnd;
        if (turn == Stati.USER) {
            iBegin = 0;
            iEnd = 11;
        } else {
            iBegin = 12;
            iEnd = 23;
        }
        for (int ii = iBegin; ii <= iEnd; ++ii)
            if (pedine[ii].x == xi && pedine[ii].y == yi) {
                pedine[ii].x = xf;
                pedine[ii].y = yf;
                break;
            }
        return pedine;
    }

    /**
     * Searches the opponent's slots, the reverse of movePiece, and takes every match off the
     * board.
     */
    public static Pedine[] removePedina(Pedine[] pedine, Stati turn, int xi, int yi) {
        int iBegin, iEnd;
        if (turn == Stati.USER) {
            iBegin = 12;
            iEnd = 23;
        } else {
            iBegin = 0;
            iEnd = 11;
        }
        for (int ii = iBegin; ii <= iEnd; ++ii)
            if (pedine[ii].x == xi && pedine[ii].y == yi) {
                pedine[ii].x = pedine[ii].y = -1;
            }
        return pedine;
    }

    public static void debugPedine(Pedine[] pedine) {
        for (int ii = 0; ii < pedine.length; ++ii)
            if (pedine[ii].x >= 0)
                Log.d("DEBUG4", String.format("%2d, %s,%s, %d, %+2d\n",ii, pedine[ii].x, pedine[ii].y, pedine[ii].p, pedine[ii].c));
    }
}
