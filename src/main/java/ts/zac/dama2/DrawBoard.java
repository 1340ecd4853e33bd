/*
 * Paints an 8x8 grid of square cells, starting BORDER pixels in from the top-left corner. Cells
 * whose column plus row is even get the darker brown, which matches Matrix.onBlackCell, the cells
 * pieces stand on; cells with an odd sum get the light colour.
 */
package ts.zac.dama2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

class DrawBoard {
    public static void drawBoard(Canvas canvas, int BORDER, int cellSize) {
        Paint background = new Paint();
        background.setColor(Color.rgb(222, 199, 166));
        Paint cellStyle[] = new Paint[2];
        cellStyle[0] = new Paint();
        cellStyle[0].setColor(Color.rgb(152, 118, 84));
        cellStyle[1] = new Paint();
        cellStyle[1].setColor(Color.rgb(240, 200, 150));

        int x0, y0;

        x0 = BORDER;
        for (int xx = 0; xx < 8; ++xx, x0 += cellSize) {
            y0 = BORDER;
            for (int yy = 0; yy < 8; ++yy, y0 += cellSize)
                canvas.drawRect(x0, y0, x0 + cellSize, y0 + cellSize, cellStyle[(xx + yy) % 2]);
        }
    }
}
