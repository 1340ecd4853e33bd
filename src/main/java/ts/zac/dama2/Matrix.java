/*
 * Board helpers: range checks for cell indices, the dark-cell parity test, and a row-by-row log
 * dump of a signed board matrix.
 */
package ts.zac.dama2;

import android.util.Log;

class Matrix {
    public static void debug_matrix(int[][] matrix) {
        Log.d("DEBUGX", "  0 1 2 3 4 5 6 7");
        for (int yi = 0; yi < 8; ++yi) {
            StringBuilder st = new StringBuilder("" + yi);
            for (int xi = 0; xi < 8; ++xi)
                st.append(" ").append(m2lit(matrix[xi][yi]));
            Log.d("DEBUGX", st.toString());
        }
    }

    private static char m2lit(int n) {
        // Maps cell values to letters: lower case for a pawn, upper case for a dama, b for
        // negative, w for positive, a dot for empty, and ? for anything else.
        return (n == -2) ? 'B' : (n == -1) ? 'b' : (n == 0) ? '.' : (n == 1) ? 'w' : (n == 2) ? 'W' : '?';
    }


    public static boolean onBoard(int xi, int yi) {
        return Matrix.onBoard(xi) && Matrix.onBoard(yi);
    }

    public static boolean onBoard(int x) {
        return x >= 0 && x <= 7;
    }

    public static boolean onBlackCell(int xf, int yf) {
        // A cell is dark when its column and row share parity, so (3,5) is dark and (3,4) is not.
        return yf % 2 == xf % 2;
    }
}
