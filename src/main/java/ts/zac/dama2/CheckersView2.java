/*
 * Runs a draughts game on an 8x8 board drawn in a custom view. Touch drags become a path of dark
 * cells, which is checked as a single step or as a chain of captures and then applied to the piece
 * array. All game state is static and shared: the 24-slot piece array holds the position, and
 * reset_matrix rebuilds the signed matrix from it after every change, so validation reads a matrix
 * that matches the pieces. starteSpiel must run before any touch, since it creates the paints, the
 * arrays and the path list. The next valid drag moves whichever side holds the turn; the turn
 * flips after each move, and undo flips it back.
 */
package ts.zac.dama2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import ts.zac.dama2.Pedine.Stati;

public class CheckersView2 extends View {
    private static final int BORDER = 4;
    private Paint stricaNera;
    private Paint white;
    private Paint black;
    private Paint stricaBianca;
    private Paint pawnBorder;
    private Paint crownPaint;
    /**
     * Board indexed [x][y]: 0 is empty, ±1 a pawn, ±2 a dama, with the sign taken from the piece's
     * colour c, so a user piece has the same sign as userCol.
     */
    private static int[][] matrix;
    private static ArrayList<Move> latestMove;
    private static boolean redrawLine;
    /**
     * Colour of the user's pieces, 1 or -1; the computer's pieces carry -userCol.
     */
    public static int userCol;
    private static Stati turn;
    /**
     * Slots 0–11 hold the user's pieces and slots 12–23 the computer's; a captured piece stays in
     * its slot with x and y set to -1.
     */
    public static Pedine[] pedine;
    private static Pedine[] savePedine;
    private static boolean undoSaved;
    /**
     * Dark cells crossed by the current drag, in order; a cell is added only when both its column
     * and its row differ from the last one added.
     */
    private static ArrayList<Coord> touchPath;
    /**
     * When true, every touch is consumed and ignored.
     */
    private static boolean lock;
    /**
     * Side of one cell in pixels, set in onSizeChanged; it is zero until the first layout.
     */
    private int cellSize;
    private int cellSizeHalf;
    /**
     * uCnt and aCnt count consecutive dama moves without a capture, for the user and the computer.
     * When both reach 40 a draw is shown. saveUCnt and saveACnt keep their values from before the
     * move, for undo.
     */
    private static int uCnt = 0;
    private static int aCnt = 0;
    private static int saveUCnt;
    private static int saveACnt;
    private int prevXtouch;
    private int prevYtouch;
    private SharedPreferences sharedPref;

    public CheckersView2(Context context) {
        super(context);
        Log.d("DEBUG", "constructor");
    }

    /**
     * Type 0 restores the saved game; any other value starts a new game with swapped colours (see
     * init). The matrix is built only after init has filled pedine.
     */
    public void starteSpiel(int type) {
        // The preferences must be opened before init, which reads from or writes to them.
        sharedPref = this.getContext().getSharedPreferences("Global_prefs" , Context.MODE_PRIVATE);
        Log.d("DEBUG", "starteSpiel=" + type);
        stricaBianca = Colours.getStricaBianca();
        stricaNera = Colours.getStricaNera();
        black = Colours.getBlack();
        white = Colours.getWhite();
        pawnBorder = Colours.getPawnBorder();
        crownPaint = Colours.getCrownPaint();
        aCnt = uCnt = 0;
        CheckersActivity2.show_winner("");
        pedine = new Pedine[24];
        savePedine = new Pedine[24];

        init(type);

        latestMove = new ArrayList<>();
        touchPath = new ArrayList<>();
        matrix = new int[8][8];
        matrix = reset_matrix(pedine);
        redrawLine = false;

        lock = false;
        Log.d("DEBUG", "col=" + userCol);
        Log.d("DEBUG", "turn=" + turn);
        undoSaved = false;

        invalidate();
    }

    /**
     * Type 0 reads each slot from the keys "2x_i", "2y_i", "2p_i" and "2f_i", and reads the turn
     * as a stored ordinal that defaults to 0 (HAL).
     */
    private void init(int type) {
        if (type == 0) {
            for (int ii = 0; ii < 24; ++ii)
                pedine[ii] = new Pedine(sharedPref.getInt("2x_" + ii, 0), sharedPref.getInt("2y_" + ii, 0), sharedPref.getInt("2p_" + ii, 0), sharedPref.getInt("2f_" + ii, 0));
            turn = Pedine.Stati.values()[sharedPref.getInt("2turn", 0)];
            userCol = sharedPref.getInt("2userCol", 1);
        } else {
            // A new game negates the stored colour and saves it, so colours alternate between
            // games: a stored 1 gives userCol -1, and then the computer moves first.
            userCol = -sharedPref.getInt("2userCol", 1);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("2userCol", userCol);
            editor.apply();

            turn = (userCol == -1) ? Stati.HAL : Stati.USER;
            pedine = Pedine.newArray(userCol);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (lock) return true;
        int xtouch;
        int ytouch;
        boolean moved = false;
        // Pixel to cell: with BORDER 4 and cellSize 100, a touch at x 354 gives 350 / 100, which
        // is column 3.
        xtouch = (int) (((event.getX() - BORDER) / cellSize));
        ytouch = (int) (((event.getY() - BORDER) / cellSize));

        // Only dark cells on the board are recorded, and a cell is skipped unless both coordinates
        // change from the previous one, so moving within a cell or along a row adds nothing.
        if (Matrix.onBoard(xtouch, ytouch) && Matrix.onBlackCell(xtouch, ytouch) && prevXtouch != xtouch && prevYtouch != ytouch) {
            Log.d("DEBUG5", String.format("add %d,%d", xtouch, ytouch));
            touchPath.add(new Coord(xtouch, ytouch));
            prevXtouch = xtouch;
            prevYtouch = ytouch;
        }
        // The down event's cell is discarded and prev is set to -1, so the first move event
        // records the starting cell afresh.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            performClick();
            touchPath.clear();
            prevYtouch = prevXtouch = -1;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            // Two cells mean a plain step; an odd count above two means a capture chain of
            // captured and landing cells in turn. An even count above two falls through without a
            // move.
            if (touchPath.size() > 1) {
                if (touchPath.size() == 2) {
                    int xi = touchPath.get(0).x;
                    int yi = touchPath.get(0).y;
                    int xf = touchPath.get(1).x;
                    int yf = touchPath.get(1).y;
                    if (isValidMove(matrix, userCol, xi, yi, xf, yf, turn)) {
                        saveUCnt = uCnt;
                        saveACnt = aCnt;
                        // The counters use the piece type before the move: a dama step adds one to
                        // the mover's count, and a pawn step resets it to zero.
                        if (Math.abs(matrix[xi][yi]) == 2)
                            if (turn == Stati.HAL)
                                ++aCnt;
                            else
                                ++uCnt;
                        else
                            if (turn == Stati.HAL)
                                aCnt = 0;
                            else
                                uCnt = 0;
                        // The snapshot is taken before any change, so undo restores the position
                        // from before this move.
                        savePedine = copy_pedine(pedine);
                        undoSaved = true;
                        pedine = Pedine.movePiece(turn, xi, yi, xf, yf, pedine);
                        // Promotion is checked after the move, at the landing cell, and then the
                        // matrix is rebuilt from the updated pieces.
                        pedine = dama_if_case(turn, xf, yf, pedine);
                        matrix = reset_matrix(pedine);
                        moved = true;
                    }
                } else
                    if (touchPath.size() > 2 && touchPath.size() % 2 == 1) {
                        int xf = (int) (((event.getX() - BORDER) / cellSize));
                        int yf = (int) (((event.getY() - BORDER) / cellSize));
                        // The finger must lift on the last recorded cell; otherwise the drag is
                        // ignored.
                        if (xf == touchPath.get(touchPath.size() - 1).x && yf == touchPath.get(touchPath.size() - 1).y) {
                            // Drops the captured pieces' cells and keeps the start and landing
                            // cells: for the path (2,5),(3,4),(4,3),(5,2),(6,1), indices 3 and 1
                            // are removed, leaving (2,5),(4,3),(6,1).
                            for (int ii = touchPath.size() - 2; ii > 0; ii -= 2)
                                touchPath.remove(ii);
                            Log.d("DEBUG5", "-");
                            for (int ii = 0; ii < touchPath.size(); ++ii)
                                Log.d("DEBUG5", String.format("%d,%d", touchPath.get(ii).x, touchPath.get(ii).y));
                            if (isValidMove(matrix, userCol, touchPath, turn)) {
                                savePedine = copy_pedine(pedine);
                                undoSaved = true;
                                saveUCnt = uCnt;
                                saveACnt = aCnt;
                                Log.d("DEBUG5", "valid move");
                                int xi = touchPath.get(0).x;
                                int yi = touchPath.get(0).y;
                                // The piece type and the piece count are taken before the hops, so
                                // the counter rule below can tell whether anything was captured.
                                int tipoPedinaPrima = Math.abs(matrix[xi][yi]);
                                int contaPedinePrima = Pedine.contaPedine(pedine);

                                int xi1, yi1;
                                // Each hop removes the jumped piece, moves the mover, may promote
                                // it, and rebuilds the matrix before the next hop reads it.
                                for (int ii = 1; ii < touchPath.size(); ++ii) {
                                    xi1 = touchPath.get(ii).x;
                                    yi1 = touchPath.get(ii).y;
                                    Log.d("DEBUG", String.format("magning %d,%d %d,%d", xi, yi, xi1, yi1));
                                    magna(turn, xi, yi, xi1, yi1);
                                    pedine = Pedine.movePiece(turn, xi, yi, xi1, yi1, pedine);
                                    pedine = dama_if_case(turn, xi1, yi1, pedine);
                                    matrix = reset_matrix(pedine);

                                    xi = xi1;
                                    yi = yi1;
                                }
                                // The mover's counter grows only when a dama moved and the piece
                                // count is unchanged; any capture, or any pawn move, resets it.
                                if (Pedine.contaPedine(pedine) == contaPedinePrima && tipoPedinaPrima == 2)
                                    if (turn == Stati.HAL)
                                        ++aCnt;
                                    else
                                        ++uCnt;
                                else
                                    if (turn == Stati.HAL)
                                        aCnt = 0;
                                    else
                                        uCnt = 0;
                                moved = true;
                            }
                        }
                    }
            }
            // The result text is cleared after every move unless both counters have reached 40,
            // and the turn flips only after a move that succeeded.
            if (moved) {
                Log.d("DEBUGmv", "aCnt,uCnt=" + aCnt + "," + uCnt);
                if (aCnt >= 40 && uCnt >= 40)
                    CheckersActivity2.show_winner("patta");
                else
                    CheckersActivity2.show_winner("");

                invalidate();
                turn = switch_turn(turn);
                return true;
            }
        }
        // Move events and rejected drags go to the default View handling.
        return super.onTouchEvent(event);
    }

    /**
     * Returns true when either side has no piece left on the board, judged by x >= 0 in slots 0–11
     * and in slots 12–23.
     */
    private static boolean gameOver() {
        boolean noUserPiece = true;
        for (int ii = 0; ii <=11; ++ii)
            if (pedine[ii].x >= 0) {
                noUserPiece = false;
                break;
            }
        if (noUserPiece) return true;
        for (int ii = 12; ii <= 23; ++ii)
            if (pedine[ii].x >= 0)
                return false;
        return true;
    }

    /**
     * Copies all 24 slots into new objects, so later moves, which edit Pedine objects in place,
     * leave the undo snapshot unchanged.
     */
    private static Pedine[] copy_pedine(Pedine[] pedine) {
        Pedine[] new_pedine = new Pedine[24];
        for (int ii = 0; ii < 24; ++ii)
            new_pedine[ii] = new Pedine(pedine[ii].x, pedine[ii].y, pedine[ii].p, pedine[ii].c);
        return new_pedine;
    }

    private static Stati switch_turn(Stati turn) {
        return (turn == Stati.HAL) ? Stati.USER : Stati.HAL;
    }

    /**
     * Checks a capture chain of start and landing cells. Each hop must cross two columns and two
     * rows, forward for a pawn (up for the user, down for the computer) and either way for a dama.
     * It must land on an empty cell or back on the start, and jump an opposing piece whose
     * absolute value is not above the mover's, so a pawn cannot take a dama.
     */
    private boolean isValidMove(int[][] matrix, int col, ArrayList<Coord> track, Stati turn) {
        // called when a move requires capturing
        Log.d("DEBUG","checkingValidMove2");
        int xi = track.get(0).x;
        int yi = track.get(0).y;
        // The start cell must hold a piece of the side to move: user pieces share userCol's sign
        // and computer pieces have the opposite sign, so an empty cell fails both tests.
        if ((turn == Stati.USER && matrix[xi][yi] * col <= 0) || (turn == Stati.HAL && matrix[xi][yi] * col >= 0)) {
            Log.d("DEBUG5", "wrong col");
            return false;
        }
        boolean dama = Math.abs(matrix[xi][yi]) == 2;

        int pieceCol = matrix[xi][yi];
        Log.d("DEBUG5", "pieceCol=" + pieceCol);
        for (int ii = 1; ii < track.size(); ++ii) {
            int xf = track.get(ii).x;
            int yf = track.get(ii).y;
            int xCtr = (xi + xf) / 2;
            int yCtr = (yi + yf) / 2;
            // the landing cell must be empty unless it is the starting cell
            if (Math.abs(xf - xi) != 2 || (dama || yi - yf != 2 || turn != Stati.USER) && (dama || yi - yf != -2 || turn != Stati.HAL) && (!dama || Math.abs(yi - yf) != 2) || matrix[xf][yf] != 0 && (xf != track.get(0).x || yf != track.get(0).y) || Math.signum(pieceCol) != -Math.signum(matrix[xCtr][yCtr]) || Math.abs(pieceCol) < Math.abs(matrix[xCtr][yCtr])) return false;
            // Reaching row 0 or row 7 lets the later hops of the same chain move as a dama.
            if (yf == 0 || yf == 7) dama = true;
            xi = xf;
            yi = yf;
        }
        return true;
    }

    /**
     * Checks a one-cell diagonal step onto an empty cell: a user pawn must go up one row (yi - yf
     * == 1), a computer pawn down one row, and a dama of either side one row either way.
     */
    private boolean isValidMove(int[][] matrix, int col, int xi, int yi, int xf, int yf, Stati turn) {
        Log.d("DEBUG","checkingValidMove2: " + col + " " + xi + "," + yi + " " + xf + "," + yf + " " + (turn == Stati.HAL ? "h" : "u"));
        Log.d("DEBUG", "" + matrix[xi][yi] + "m" + matrix[xf][yf]);
        // a single diagonal step onto an empty cell
        if ((Math.abs(xf - xi) == 1) && matrix[xf][yf] == 0) {
            // user's piece
            if (turn == Stati.USER && (matrix[xi][yi] == col && yi - yf == 1 || matrix[xi][yi] == 2 * col && Math.abs(yi - yf) == 1)) {
                Log.d("DEBUG","ok");
                return true;
            }
            // computer's piece
            if (turn != Stati.HAL) return false;
            if ((matrix[xi][yi] != -col || yi - yf != -1) && (matrix[xi][yi] != -col * 2 || Math.abs(yi - yf) != 1)) return false;
            Log.d("DEBUG","ok");
            return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The board is drawn first, then each slot's piece as a grey ring around a filled disc of
        // its colour, with a smaller grey ring added for a dama.
        DrawBoard.drawBoard(canvas, BORDER, cellSize);
        if (pedine != null) {
            for (Pedine p : pedine) {
                float x = cell2pixel(p.x);
                float y = cell2pixel(p.y);
                canvas.drawCircle(x, y, (float) (cellSize * .35) + 2, pawnBorder);
                canvas.drawCircle(x, y, (float) (cellSize * .35), (p.c == -1) ? black : white);
                if (Math.abs(p.p) == 2)
                    canvas.drawCircle(x, y, (float) (cellSize * .20), crownPaint);
            }
        }

        if (redrawLine)
            for (Move tr : latestMove)
                canvas.drawLine(cell2pixel(tr.x1), cell2pixel(tr.y1), cell2pixel(tr.x2), cell2pixel(tr.y2), (userCol == 1) ? stricaNera : stricaBianca);
    }

    /**
     * Centre of a cell in pixels: with cellSize 100, cell 3 gives 50 + 4 + 300 = 354.
     */
    private int cell2pixel(int ii) {
        return cellSizeHalf + BORDER+ ii * cellSize;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Square cells that fit both sides: an 808x1200 view gives min(800/8, 1192/8) = min(100,
        // 149) = 100.
        cellSize = Math.min((w - 2 * BORDER) / 8, (h - 2 * BORDER) / 8);
        cellSizeHalf = cellSize / 2;
    }

    /**
     * Removes the opposing piece on the cell midway between start and landing; for example, a hop
     * from (2,5) to (4,3) removes the piece at (3,4).
     */
    private void magna(Stati turn, int xi, int yi, int xf, int yf) {
        int xmid = (xi + xf) / 2;
        int ymid = (yi + yf) / 2;

        pedine = Pedine.removePedina(pedine, turn, xmid, ymid);
    }

    /**
     * Promotes the mover's pawn standing on the landing cell: a piece of the user's colour on row
     * 0, or any other piece on row 7. Doubling p turns 1 into 2, and pieces already at 2 are
     * skipped.
     */
    private Pedine[] dama_if_case(Stati turn, int xf, int yf, Pedine[] pedine) {
        int iBegin, iEnd;
        if (turn == Stati.USER) {
            iBegin = 0;
            iEnd = 11;
        } else {
            iBegin = 12;
            iEnd = 23;
        }
        for (int ii = iBegin; ii <= iEnd; ++ii)
            if (pedine[ii].x == xf && pedine[ii].y == yf && Math.abs(pedine[ii].p) == 1)
                if (pedine[ii].c == userCol && yf == 0 || pedine[ii].c != userCol && yf == 7)
                    pedine[ii].p = 2 * pedine[ii].p;
        return pedine;
    }

    /**
     * Returns the turn as an ordinal, HAL 0 and USER 1, and 0 before any game has started.
     */
    public static int getTurn() {
        return (turn != null) ? turn.ordinal() : 0;
    }

    /**
     * Builds a fresh matrix; slots with x at -1 (captured) are skipped, so their cells stay 0.
     */
    private static int[][] reset_matrix(Pedine[] pedine) {
        int[][] matrix = new int[8][8];

        for (Pedine value : pedine)
            if (value.x > -1)
                matrix[value.x][value.y] = value.p * ((value.c == -1) ? -1 : 1);
        return matrix;
    }

    /**
     * One-level undo: restores the snapshot and the draw counters and hands the turn back. The flag
     * is cleared, so a second undo does nothing until another move.
     */
    public static void undo(View v) {
        Log.d("DEBUG", "undo");
        if (undoSaved) {
            pedine = copy_pedine(savePedine);
            uCnt = saveUCnt;
            aCnt = saveACnt;
            matrix = reset_matrix(pedine);
            turn = switch_turn(turn);
            undoSaved = false;
        }
        // The view is redrawn even when there is nothing to undo.
        v.invalidate();
    }

}
