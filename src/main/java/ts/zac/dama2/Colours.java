/*
 * Builds the paints for the board view: each getter creates and returns a new Paint, so each
 * caller owns its own copy and may change it. DIFF moves the two line greys toward the middle,
 * giving 191 for the light stroke and 64 for the dark one.
 */
package ts.zac.dama2;

import android.graphics.Color;
import android.graphics.Paint;

class Colours {
    private final static int DIFF = 64;

    public static Paint getStricaBianca() {
        Paint stricaBianca = new Paint();
        stricaBianca.setColor(Color.rgb(255 - DIFF, 255 - DIFF, 255 - DIFF));
        stricaBianca.setStrokeWidth(3.0F);
        return stricaBianca;
    }

    public static Paint getStricaNera() {
        Paint stricaNera = new Paint();
        stricaNera.setColor(Color.rgb(0 + DIFF, 0 + DIFF, 0 + DIFF));
        stricaNera.setStrokeWidth(3.0F);
        return stricaNera;
    }

    public static Paint getStricaRossa() {
        Paint stricaRossa = new Paint();
        stricaRossa.setColor(Color.rgb(255, 0, 0));
        stricaRossa.setStrokeWidth(3.0F);
        return stricaRossa;
    }

    /**
     * Outline style only, so the crown is drawn as a ring over the piece.
     */
    public static Paint getCrownPaint() {
        Paint crownPaint = new Paint();
        crownPaint.setColor(Color.GRAY);
        crownPaint.setStrokeWidth(5.0F);
        crownPaint.setStyle(Paint.Style.STROKE);
        return crownPaint;
    }

    public static Paint getBlack() {
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        black.setAntiAlias(true);
        return black;
    }

    public static Paint getWhite() {
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        white.setAntiAlias(true);
        return white;
    }

    /**
     * Stroke style at the default width, drawn just outside the piece disc.
     */
    public static Paint getPawnBorder() {
        Paint pawnBorder = new Paint();
        pawnBorder.setColor(Color.GRAY);
        pawnBorder.setStyle(Paint.Style.STROKE);
        pawnBorder.setAntiAlias(true);
        return pawnBorder;
    }
}
