/*
 * Runs a game of draughts on an 8x8 board between the touch user and a computer side called HAL,
 * and draws it on a custom view. Pieces live in the shared static pedine array, with user pieces
 * at 0–11 and HAL pieces at 12–23. They are mirrored into the signed matrix m, which reset_matrix
 * rebuilds after every change. onTouchEvent checks a finished drag against the simple-move and
 * capture rules, and forces captures through the tree that magnaTree builds and get_best_paths
 * ranks. A legal move locks input and starts AndroidSpielzugTask, which searches HAL's options
 * with the recursive simula, plays the best one, recomputes the user's forced captures and then
 * decides win, loss or draw.
 */
package ts.zac.dama2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

public class CheckersView extends View {
    /**
     * All 24 pieces: indices 0–11 belong to the user and 12–23 to HAL, and every loop over a side
     * relies on that split. A captured piece is recognised by a negative x, which is why liveness
     * is tested with x >= 0 or x > -1.
     */
    public static Pedine[] pedine;
    /**
     * Empty while play goes on. onPostExecute sets it to "user", "hal" or "patta" (draw).
     */
    public static String winner="";
    /**
     * Base search depth for simula, read from preferences with a default of 2. fewPieces and
     * quickStart adjust it per move.
     */
    static int level;
    /**
     * Colour value (+1 or -1) of the user's pieces. reset_matrix makes colour -1 negative, so a
     * matrix cell's sign equals userCol exactly on user pieces. A new game with id != 0 flips it.
     */
    public static int userCol;
    /**
     * Whose move it is. It is persisted elsewhere by ordinal, as getTurn exposes it.
     */
    private static Pedine.Stati turn;
    // la scacchiera
    private static int[][] m;
    /**
     * Position shown under HAL's move lines in the 'l' frame, that is, the board as it was before
     * HAL moved.
     */
    private static Pedine[] prevPedine;
    /**
     * Segments of HAL's latest move, from magna for captures or a single Move for a step. They are
     * drawn in the 'l' and 'h' frames and cleared before each new move.
     */
    private static ArrayList<Move> latestMove;
    /**
     * Board cells the finger has crossed during the current drag, in order. During a capture drag
     * both the jumped cells and the landing cells are recorded.
     */
    private static ArrayList<Coord> touchPath;
    /**
     * Polyline for the red hint. Entries of (-1,-1) split it into separate strokes, because onDraw
     * skips any segment touching a negative point.
     */
    private static ArrayList<Coord> rigaRossa;
    /**
     * The user's capture tree for the current position. When it is non-empty a capture is
     * compulsory, and both the two-cell move path and isCompleteTake depend on it.
     */
    private static ArrayList<Steps> u_steps;
    /**
     * Last six move strings, oldest at index 0. logMove shifts it left by one.
     */
    private static String[] queue;
    /**
     * True while HAL is thinking or once the game has ended. onTouchEvent swallows every touch
     * while it is set.
     */
    private static boolean lock;
    /**
     * Pixel margin around the board, used both for the cell size and for mapping touches and
     * drawings.
     */
    private final int BORDER=4;
    private Paint stricaBianca;
    private Paint stricaNera;
    private Paint stricaRossa;
    private Paint pawnBorder;
    private Paint crownPaint;
    private Paint black;
    private Paint white;
    private int prevXtouch;
    private int cellSize;
    private int cellSizeHalf;
    private SharedPreferences sharedPref;
    /**
     * Frame selector: 's' after start, 'u' right after the user's move, 'l' to show HAL's move
     * lines over the previous position, and 'h' to show the position after HAL's move.
     */
    private char toBeDrawn;
    private int prevYtouch;
    private Random randomGenerator;
    /**
     * Wrong attempts while a capture is due. The red hint appears only from the second error
     * onward, and onPostExecute resets it.
     */
    private int errcnt = 0;
    /**
     * Start of HAL's search, used only to log how long it took. The millisecond clock is cast to
     * int.
     */
    private int timeStart;
    /**
     * Set for a fresh game where HAL opens at level > 2, so the first search uses depth 2 instead
     * of level. onPostExecute clears it.
     */
    private boolean quickStart = false;
    /**
     * Running move number used as the prefix of every logged move.
     */
    private int mvCnt=0;
    /**
     * Consecutive user moves made with a king that captured nothing. Any other user move resets
     * it. Together with aCnt it triggers a draw at 40.
     */
    private int uCnt=0;
    /**
     * Same counter for HAL: it grows on a non-capturing king step and is reset by captures or man
     * moves.
     */
    private int aCnt=0;
    private final boolean debug = false;



    public CheckersView(Context context){
        super(context);
        Log.d("DEBUG","constructor");

    }

    /**
     * Prepares a game. id 0 restores pieces and state from the "Global_prefs" store. Any other id
     * starts a fresh board with the colours swapped against the previous game. The method then
     * builds the matrix and lists, and either starts HAL or precomputes the user's forced
     * captures.
     */
    public void starteSpiel(int id) {
        Context context=getContext();
        sharedPref = context.getSharedPreferences(
                "Global_prefs",
                Context.MODE_PRIVATE);
        randomGenerator = new Random(System.currentTimeMillis());
        // level, lock, turn and userCol come from preferences. Turn is stored as an enum ordinal,
        // so ordinal 0 is the default.
        level = sharedPref.getInt("level", 2);
        lock = sharedPref.getBoolean("lock", false);
        turn= Pedine.Stati.values()[sharedPref.getInt("turn", 0)];
        userCol = sharedPref.getInt("userCol", +1);
        Log.d("DEBUGMODE", "start in mode" + id);

        stricaBianca = Colours.getStricaBianca();
        stricaNera= Colours.getStricaNera();
        stricaRossa= Colours.getStricaRossa();
        black= Colours.getBlack();
        white= Colours.getWhite();
        pawnBorder= Colours.getPawnBorder();
        crownPaint= Colours.getCrownPaint();

        Log.d("DEBUGMODE", "start in mode" + id);

        // Clears the move log, counters and winner banner whatever the mode, so even a resumed
        // game starts with empty history.
        mvCnt = 0;
        queue=new String[6];
        Arrays.fill(queue, "");
        winner="";
        aCnt=0;
        uCnt=0;
        CheckersActivity.show_winner("");

        Log.d("DEBUGLl", "1 lock" + lock);

        if (id == 0) {
            // Restores the saved pieces. turn keeps the value read above.
            init(0);
            Log.d("DEBUGT", "turn1=" + turn);
        } else {
            // Each new game swaps sides: userCol flips and is saved at once, so the next new game
            // swaps back.
            userCol = -userCol;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("userCol", userCol);
            editor.apply();
            init(userCol);
            // The side with colour -1 moves first. If the user now holds -1, HAL is the first
            // mover.
            if (userCol==-1)
                turn= Pedine.Stati.HAL;
            else
                turn= Pedine.Stati.USER;
            Log.d("DEBUGT", "turn2=" + turn);
        }



        m= new int[8][8];
        // The matrix must be rebuilt from pedine before any validation, because every rule check
        // reads m rather than the piece array.
        m = reset_matrix(pedine);

        latestMove=new ArrayList();
        touchPath=new ArrayList();
        rigaRossa=new ArrayList();
        u_steps=new ArrayList();

        // HAL to move: input is locked before the task starts. A new game above level 2 opens with
        // a shallower search via quickStart.
        if (turn == Pedine.Stati.HAL) {
            lock = true;
            if (id == 1 && level > 2)
                quickStart=true;
            macheAndroidZug();
        } else {
            errcnt=0;
            lock = false;
            // User to move: gathers every capture chain of the user's live pieces (direction -1)
            // into u_steps. A non-empty result makes a capture compulsory on this turn.
            for (int i = 0; i <= 11; i++) {
                int x=pedine[i].x;
                int y=pedine[i].y;
                if (x >= 0)
                    magnaTree(pedine, i, x, y,0, u_steps, -1, -1);
            }
        }
        toBeDrawn = 's';
        // Placeholder snapshot of 24 off-board pieces. onDraw copies real positions into these
        // objects, so they must exist before the first draw.
        prevPedine= new Pedine[24];
        for (int i=0; i< 24; i++)
            prevPedine[i] = new Pedine(-1,-1,1,1);

        invalidate();

    }


    /**
     * Marks HAL's turn and hands the search to a background AsyncTask. The caller must already
     * have set lock, because the task does not do so.
     */
    private void macheAndroidZug() {

        Log.d("DEBUGM", "Used Memory:" + CheckersActivity.getUsedMemorySize());
        CheckersActivity.show_winner("");

        turn = Pedine.Stati.HAL;

        new AndroidSpielzugTask().execute();
    }






    /**
     * mode 0 loads each piece's x, y, p and colour from preferences, using 77 as the fallback for
     * a missing key. Any other mode asks Pedine.newArray for a starting layout built around that
     * colour.
     */
    private void init(int mode) {

        if (mode == 0){
            pedine=new Pedine[24];
            int x, y, p, c;
            for (int i = 0; i < 24; i++) {
                x = sharedPref.getInt("x_" + i, 77);
                y = sharedPref.getInt("y_" + i, 77);
                p = sharedPref.getInt("p_" + i, 77);
                c = sharedPref.getInt("f_" + i, 77);
                pedine[i] = new Pedine(x, y, p, c);
            }
        }
        else
            pedine=Pedine.newArray(mode);
    }



    /**
     * Overridden so accessibility services see a click. onTouchEvent calls it on both down and up.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Collects the cells under a drag. On release it interprets two cells as a simple diagonal
     * step, and an odd count of three or more as a capture chain (landing, jumped, landing, ...).
     * Only a legal, complete move changes pedine and starts HAL.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {


        // Consumes the event so a locked board never falls through to the default handling.
        if (lock == true)
            return true;


        boolean ret=false;

        final int action = event.getAction ();
        // Maps pixels to cells. With BORDER 4 and cellSize 100, a touch at x=354 gives (354-4)/100
        // = 3.
        int x = (int) ((event.getX() - BORDER )/ cellSize);
        int y = (int) ((event.getY() - BORDER) / cellSize);
        if (Matrix.onBoard(x, y) && Matrix.onBlackCell(x, y))
            if (prevXtouch!=x && prevYtouch!=y) {
                touchPath.add(new Coord(x, y));
                prevXtouch=x;
                prevYtouch=y;
            }


        // A new drag begins here. The cell possibly added just above is cleared, and both previous
        // coordinates reset to -1 so the next sample is always recorded.
        if (action == MotionEvent.ACTION_DOWN) {
            performClick();
            touchPath.clear();
            prevXtouch=prevYtouch=-1;
            ret=true;
        }
        else if (action==MotionEvent.ACTION_UP) {
            performClick();
            int xa,ya,xo,yo;
            int valid=0;
            if (touchPath.size()>1) {

                // Two cells form a simple step from touchPath[0] to touchPath[1].
                if (touchPath.size()==2) {
                    xa=touchPath.get(0).x;
                    ya=touchPath.get(0).y;
                    xo=touchPath.get(1).x;
                    yo=touchPath.get(1).y;
                    if (isValidMove(m, userCol, xa, ya, xo, yo)){
                        // A legal step is refused while captures exist: the user gets a dialog,
                        // and from the second error the hint line as well.
                        if (u_steps.size()>0) {
                            CheckersActivity.show_dialog();
                            errcnt++;
                            ArrayList<TakePath> u_top = get_best_paths(u_steps, pedine);
                            if (errcnt > 1)
                                drawRedLine(u_steps, u_top);
                        }
                        else {
                            // Counts a king step with no capture toward the draw counter. A man
                            // step resets it.
                            if (Math.abs(m[xa][ya])==2)
                                uCnt++;
                            else
                                uCnt=0;
                            Log.d("DEBUGmv", "uCnt=" + uCnt);

                            logMove((mvCnt++) + ") U: " + outCoo(xa, ya) + "," + outCoo(xo, yo));

                            // Order matters: move first, then promote at the new cell, then
                            // rebuild m so the next validation sees the result.
                            pedine = Pedine.movePiece(Pedine.Stati.USER, xa, ya, xo, yo, pedine); //muovi
                            pedine=dama_if_case(Pedine.Stati.USER, xo, yo,pedine);
                            m=reset_matrix(pedine);
                            valid=1;
                        }
                    }

                }
                else if (touchPath.size() > 2 && touchPath.size() % 2 == 1) {
                    x = (int) ((event.getX() - BORDER )/ cellSize);
                    y = (int) ((event.getY() - BORDER) / cellSize);
                    // The finger must be released on the last recorded landing cell. Otherwise the
                    // drag is passed to the default handler unchanged.
                    if (x != touchPath.get(touchPath.size()-1).x || y != touchPath.get(touchPath.size()-1).y)
                        return super.onTouchEvent( event );

                    // Drops the jumped cells, which sit at odd indices. For a size-5 path, indices
                    // 3 and 1 are removed, leaving the origin and two landing cells.
                    for (int i=(touchPath.size()-2); i>0; i=i-2)
                        touchPath.remove(i);

                    Log.d("DEBUG5","-");
                    for (int i=0; i<touchPath.size(); i++)
                        Log.d("DEBUG5",String.format("%d,%d",touchPath.get(i).x,touchPath.get(i).y));

                    // The geometric and colour check comes first. isCompleteTake then requires the
                    // chain to be one of the top-ranked capture paths.
                    if (isValidMove(m, userCol, touchPath)) {
                        if (isCompleteTake(touchPath, u_steps)) {

                            xa = touchPath.get(0).x;
                            ya = touchPath.get(0).y;

                            // Piece type (1 man, 2 king) taken before the move, since promotion
                            // during the hops would change it.
                            int typ=Math.abs(m[xa][ya]);
                            int piedi_cnt=Pedine.contaPedine(pedine);

                            StringBuilder sb = new StringBuilder((mvCnt++) + ") U: "+ outCoo(xa, ya));
                            for (int icount = 1; icount < touchPath.size(); icount++) {
                                xo = touchPath.get(icount).x;
                                yo = touchPath.get(icount).y;
                                Log.d("DEBUG",String.format("magning %d,%d %d,%d",xa,ya,xo,yo));
                                sb.append(",");
                                sb.append(outCoo(xo, yo));

                                // Each hop removes the jumped piece, moves the mover one landing
                                // cell on, may promote it, and rebuilds m. xa and ya then advance
                                // to the new cell.
                                pedine = magna(Pedine.Stati.USER, xa, ya, xo, yo, pedine);
                                pedine = Pedine.movePiece(Pedine.Stati.USER, xa, ya, xo, yo, pedine); //muovi
                                pedine = dama_if_case(Pedine.Stati.USER, xo, yo,pedine);
                                m = reset_matrix(pedine);

                                xa = xo;
                                ya = yo;
                            }

                            logMove(sb.toString());

                            // The draw counter grows only if the piece count did not drop and the
                            // mover began as a king. Otherwise it resets.
                            if (Pedine.contaPedine(pedine) == piedi_cnt && typ==2)
                                uCnt++;
                            else
                                uCnt=0;
                            Log.d("DEBUGmv", "uCnt=" + uCnt);



                            valid = 1;
                        } else
                            CheckersActivity.show_dialog();
                    }
                }
            }
            // After a legal move the 'u' frame shows the user's result, input is locked, and HAL
            // starts.
            if (valid == 1) {
                    latestMove.clear();
                    toBeDrawn = 'u';
                    invalidate();
                    lock = true;
                    // The position before HAL's move, for the 'l' frame, is kept here, before the
                    // search starts moving the pieces.
                    prevPedine = clonePedine(pedine);
                    macheAndroidZug();
                ret=true;
            }
        }
        if (ret==false)
            return super.onTouchEvent( event );
        else
            return true;
    }

    /**
     * Keeps a sliding window of the newest moves: the oldest entry falls off index 0 and the new
     * string goes in last.
     */
    private void logMove(String moveString) {


        System.arraycopy(queue,1,queue,0,queue.length-1);
        queue[queue.length-1] = moveString;

        Log.d("MOVE",moveString);

    }

    /**
     * Converts a cell to a label with the column as a letter and the row counted from 1, so (2,4)
     * becomes "C5".
     */
    private String outCoo(int x, int y) {
        return Character.toString((char)(x+65)) + (y+1);
    }

    /**
     * Checks that the touched landing cells trace a top-ranked capture chain exactly. It walks
     * backwards from the last touch and from each best leaf along the prev links, then requires
     * the first touch to be the moving piece's own cell. A mismatch counts as an error.
     */
    private boolean isCompleteTake(ArrayList<Coord> touch, ArrayList<Steps> u_steps) {

        boolean valid=false;
        ArrayList<TakePath> u_top=get_best_paths(u_steps,pedine);
        Iterator<TakePath> it=u_top.iterator();

        while (it.hasNext()) {
            int path=it.next().path;
            int j=path;
            valid = true;
            int i=touch.size()-1;
            while (i>0 && j>-1 && valid) {
                if (touch.get(i).x != u_steps.get(j).x || touch.get(i).y  != u_steps.get(j).y)
                    valid=false;
                else {
                    i--;
                    j = u_steps.get(j).prev;
                }
            }
            // The chain's origin is the piece's current position, which the step entries do not
            // hold, so it is compared separately.
            if (touch.get(0).x != pedine[u_steps.get(path).p].x || touch.get(0).y  != pedine[u_steps.get(path).p].y)
                valid=false;

            if (valid)
                return true;
        }

        // No ranked chain matched. From the second miss the hint is drawn starting from the piece
        // the user touched.
        errcnt++;
            if (errcnt>1) {
                drawRedLine(touch.get(0), u_steps, u_top);
            }
        return false;
    }


    /**
     * Builds the hint for the touched piece. Every best chain belonging to that piece is drawn
     * from its end back to the piece. If the touched cell has no such chain, or holds no user
     * piece, one best chain is picked at random.
     */
    private void drawRedLine(Coord u,  ArrayList<Steps> u_steps, ArrayList<TakePath> u_top)
    {
        int p=whois(u.x,u.y);

        rigaRossa.clear();
        boolean flag=false;
        for (TakePath value : u_top) {
            int j = value.path;

            if (u_steps.get(j).p==p) {
                flag = true;
                while (j > -1) {
                    rigaRossa.add(new Coord(u_steps.get(j).x, u_steps.get(j).y));
                    j = u_steps.get(j).prev;
                }
                rigaRossa.add(new Coord(pedine[p].x, pedine[p].y));
            }

            // Added after every ranked path, matching or not, so separate chains never join into
            // one stroke.
            rigaRossa.add(new Coord(-1, -1));
        }
            // No best chain starts at the touched cell, so the hint shows one chosen at random
            // among the top-ranked ones.
            if (!flag ) {
                int r = randomGenerator.nextInt(u_top.size());
                int j = u_top.get(r).path;
                int v=u_steps.get(j).p;

                while (j>-1) {
                    rigaRossa.add(new Coord(u_steps.get(j).x, u_steps.get(j).y));
                    j = u_steps.get(j).prev;
                }
                rigaRossa.add(new Coord(pedine[v].x,pedine[v].y));
            }
        invalidate();
    }
    /**
     * Hint for a simple step tried while a capture is due: one random top-ranked chain, traced
     * from its last step back to the moving piece.
     */
    private void drawRedLine(ArrayList<Steps> u_steps, ArrayList<TakePath> u_top)
    {
        rigaRossa.clear();
        debugSteps(u_steps,pedine);
        int r = randomGenerator.nextInt(u_top.size());
        int j = u_top.get(r).path;
        int p = u_steps.get(j).p;
        int x=pedine[p].x;
        int y=pedine[p].y;
        Log.d("DEBUGH","p="+r);
        Log.d("DEBUGH","j="+j);

        while (j > -1) {
            rigaRossa.add(new Coord(u_steps.get(j).x, u_steps.get(j).y));
            j = u_steps.get(j).prev;
        }
        rigaRossa.add(new Coord(x,y));
        invalidate();
    }


    /**
     * Index of the user piece at (x, y), searching only indices 0–11. Returns -1 if none is there.
     */
    private int  whois(int x, int y) {

        int i=0;
        while(i<12) {
            if (pedine[i].x==x && pedine[i].y==y)
                return i;
            i++;
        }
        return -1;

    }


    /**
     * Validates a capture chain given as origin plus landing cells. The origin must hold one of
     * color's pieces. Each hop must move two columns and two rows, and a man may only go toward
     * lower y. Each jumped cell must hold an opposing piece of no higher rank. m is not updated
     * between hops, so captured pieces stay in place during the check.
     */
    private boolean isValidMove(int[][] mat, int color, ArrayList<Coord> touch) {
        //sto facendo la magnata

        int xa=touch.get(0).x;
        int ya=touch.get(0).y;
        int typ = mat[xa][ya];
        int xo, yo;
        boolean ret=true;

        if (typ * color <= 0) // sono pedine dell'altro giocatore, o la casella e' vuota
            ret=false;

        else {

            // Tracks whether the mover may hop in both vertical directions: it starts true for a
            // king and becomes true after landing on an edge row.
            boolean madonnina=Math.abs(typ)==2;
            int castle=mat[xa][ya];
            int xb=xa;
            int yb=ya;

            for (int i = 1; i < touch.size(); i++) {
                xo = touch.get(i).x;
                yo = touch.get(i).y;

                int xd = (xb+xo)/2;
                int yd = (yb+yo)/2;

                // Rejects any hop that is not a two-by-two diagonal. For a man the row must fall
                // by exactly 2, so (2,5)→(4,3) passes and (2,3)→(4,5) does not.
                if (Math.abs(xo - xb) != 2 || ((!madonnina && yb - yo != 2) || (madonnina && Math.abs(yb - yo) != 2)))
                    return false;
                // The landing cell must be empty, except for the chain's own starting cell, which
                // the mover has vacated.
                if (mat[xo][yo] != 0 && (xo!=xa || yo!=ya))
                    return false;
                // The jumped cell must hold a piece of the opposite sign. An empty cell (sign 0)
                // also fails this test.
                if (Integer.signum(castle) != - Integer.signum(mat[xd][yd]))
                    ret=false;
                // A man (1) cannot capture a king (2), while a king may capture either.
                if (Math.abs(castle)<Math.abs(mat[xd][yd]))
                   ret=false;

                // Reaching row 0 or 7 lets the later hops of this chain move in both vertical
                // directions.
                if (yo==7 || yo==0)
                    madonnina=true;
                xb = xo;
                yb = yo;
            }
        }



        return ret;
    }

    /**
     * Simple one-cell diagonal step. A man (value equal to color) must decrease y by 1, a king
     * (2*color) may move either way, and the target must be empty. An opposing piece always fails
     * both type tests.
     */
    private boolean isValidMove(int[][] mat, int color, int xa, int ya, int xo, int yo) {

        boolean valid=false;
        int typ=mat[xa][ya];
        if (Math.abs(xo-xa)==1) {
            if ((typ == color && ya - yo == 1) || (typ == 2 * color && Math.abs(ya - yo) == 1))
                if(mat[xo][yo] == 0)
                    valid=true;
        }

        return valid;
    }

    /**
     * True when every user piece (0–11) has been captured, that is, each has a negative x.
     */
    private boolean android_won() {

        int i=0;

        while (i<=11)
            if (pedine[i].x>-1)
                return false;
            else
                i++;
        return true;
    }


    /**
     * Draws the board, then, depending on toBeDrawn, HAL's move lines, the previous or current
     * pieces, and any pending hint. Finally it updates the snapshot for the next 'l' frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d("DEBUGDR",""+toBeDrawn);
        DrawBoard.drawBoard(canvas,BORDER,cellSize);

        // HAL's move lines use the stroke of HAL's side: black when the user is colour +1, white
        // otherwise.
        if (toBeDrawn=='l' || toBeDrawn=='h') {
            for (Move mv:latestMove) {

                canvas.drawLine(cell2pixel(mv.x1), cell2pixel(mv.y1), cell2pixel(mv.x2), cell2pixel(mv.y2), userCol == 1 ? stricaNera : stricaBianca);
            }
        }

        // The 'l' frame shows HAL's move lines over the position from before the move. The null
        // checks cover a snapshot that has not been built yet.
        if (toBeDrawn=='l' && prevPedine!=null && prevPedine[0]!=null) {
            for (Pedine pp : prevPedine) {
                float cx = cell2pixel(pp.x);
                float cy = cell2pixel(pp.y);
                canvas.drawCircle(cx, cy, (float) (cellSize * .35) + 2, pawnBorder);
                canvas.drawCircle(cx, cy, (float) (cellSize * .35), pp.c == -1 ? black : white);
                if (Math.abs(pp.p) == 2)
                    canvas.drawCircle(cx, cy, (float) (cellSize * .2), crownPaint);
            }
        }


        // The 'h', 'u' and 's' frames draw the current pieces. A piece whose |p| is 2 gets an
        // inner crown circle.
        if (toBeDrawn=='h' || toBeDrawn=='u' || toBeDrawn=='s') {
            if (pedine != null) {

                for (Pedine pp : pedine ){
                    float cx=cell2pixel(pp.x);
                    float cy=cell2pixel(pp.y);
                    canvas.drawCircle(cx,cy,(float)( cellSize*.35) +2, pawnBorder);
                    canvas.drawCircle(cx, cy, (float)(cellSize*.35),pp.c==-1 ? black : white);
                    if (Math.abs(pp.p)==2)
                        canvas.drawCircle(cx, cy, (float)(cellSize*.2),crownPaint);
                }

            }
        }

        // Joins consecutive hint points into strokes, skipping any segment with a negative end,
        // which is the (-1,-1) separator.
        if (rigaRossa.size() > 0) {
            int x2,y2;
            int x1 = rigaRossa.get(0).x;
            int y1 = rigaRossa.get(0).y;
            int i=1;
            while (i < rigaRossa.size()) {
                x2 = rigaRossa.get(i).x;
                y2 = rigaRossa.get(i).y;
                if (x1 > -1 && x2 > -1)
                    canvas.drawLine(cell2pixel(x1), cell2pixel(y1), cell2pixel(x2), cell2pixel(y2), stricaRossa);
                i++;
                x1 = x2;
                y1 = y2;
            }
            // The hint is cleared once drawn, so it appears for this frame only and any later
            // redraw drops it.
            rigaRossa.clear();
        }

        if (toBeDrawn != 'u')
            // Snapshot of the position just drawn, used by the next 'l' frame. This requires
            // starteSpiel to have run first, since prevPedine and pedine must both hold 24
            // entries. A 'u' frame skips it: onTouchEvent has kept that position, and the search
            // may already be moving the pieces.
            for (int i = 0; i < 24; i++) {
                this.prevPedine[i].x = pedine[i].x;
                this.prevPedine[i].y = pedine[i].y;
                this.prevPedine[i].p = pedine[i].p;
                this.prevPedine[i].c = pedine[i].c;
            }
    }





    /**
     * Pixel centre of a cell index. With cellSize 100, cell 3 gives 50 + 4 + 300 = 354.
     */
    private int cell2pixel(int c) {
        return( cellSizeHalf + BORDER + (c*cellSize));
    }


    /**
     * Picks the largest square cell that fits both dimensions. At 1080x1500, min(1072/8, 1492/8) =
     * min(134, 186) = 134.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        cellSize=Math.min(( w-(BORDER*2))/8, (h - (BORDER*2)) / 8);
        cellSizeHalf=cellSize/2;

    }

    /**
     * True when the user has no legal move at all. It first looks for any capture. If there is
     * none, it looks for an empty diagonal neighbour: forward (y-1) for a man, either way for a
     * king.
     */
    private boolean user_is_blocked() {

        ArrayList<Steps> tmpBem = new ArrayList();
        int i;
        for (i = 0; i <= 11; i++)
            if (pedine[i].x>=0) {
                magnaTree(pedine, i, pedine[i].x, pedine[i].y, 0, tmpBem, -1, -1);
                if (tmpBem.size() > 0)
                    return false;
            }


        // Reached only with no capture available. Any empty adjacent target for any live user
        // piece means the user can still move.
        for (i=0; i<=11; i++){

            int ta=pedine[i].x;
            int tb=pedine[i].y;
            int[] x;
            int[] y;
            if (ta>=0) {
                if (Math.abs(pedine[i].p)==1) {
                    x = new int[]{ta + 1, ta - 1};
                    y = new int[]{tb - 1};
                }
                else {
                    x = new int[]{ta + 1, ta - 1};
                    y = new int[]{tb - 1, tb + 1};
                }


                for (int ya : y) {

                    if (!Matrix.onBoard(ya))
                        continue;
                    for (int xa : x) {
                        if (!Matrix.onBoard(xa))
                            continue;
                        if (m[xa][ya] == 0)
                            return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * Removes the piece on the midpoint of a hop, for example (2,5)→(4,3) removes the piece at
     * (3,4).
     */
    private Pedine[] magna(Pedine.Stati color, int x1, int y1, int x2, int y2, Pedine[] pedineA) { //magna la pedina intermedia
        return(Pedine.removePedina(pedineA,color,(x1+x2)/2, (y1+y2)/2));

    }

    /**
     * Removes every piece jumped along the chain ending at step j, walking the prev links from the
     * leaf back to the root and finally the hop from the origin (xo, yo). With move false it also
     * records each hop in latestMove for drawing.
     */
    private Pedine[] magna(Pedine.Stati color, int xo, int yo, ArrayList<Steps> u_steps, int j, Pedine[] pedineA, boolean move) {
        int p;
        int m=u_steps.get(j).prev;
        Pedine[] pedineB=pedineA;
        // magna prima tutte le stoppe finali
        while(m>-1) {
            int xa = u_steps.get(j).x;
            int ya = u_steps.get(j).y;
            int xb = u_steps.get(m).x;
            int yb = u_steps.get(m).y;
            p = (xa + xb) / 2;
            int q = (ya + yb) / 2;
            if (!move)
                latestMove.add(new Move(xb, yb, xa, ya));
            pedineB=Pedine.removePedina(pedineB, color,p,q);
            j=m;
            m=u_steps.get(j).prev;
        }
        // j is now the root step, whose hop starts at the piece's own cell, which is why that cell
        // arrives as a parameter.
        int xa=u_steps.get(j).x;
        int ya=u_steps.get(j).y;
        p=(xo+xa)/2;
        int q=(yo+ya)/2;
        if (!move)
            latestMove.add(new Move(xo, yo, xa, ya));

        pedineA=Pedine.removePedina(pedineB, color,p,q);



        return pedineA;
    }
    /**
     * Scores the pieces jumped on the chain ending at step j, reading ranks from m before the
     * move. Each inner hop counts |value| once and the first hop from the origin counts twice; the
     * sum is positive for HAL and negative for the user. Example: HAL's chain taking a man first
     * and then a king gives 2 + 2 = 4.
     */
    private float magnaScore(Pedine.Stati c, ArrayList<Steps> u_steps, int j, int[][] m, int xo, int yo) {
        int xa;
        int xd;
        int xb;
        int ya;
        int yb;
        int yd;
        int flag;
        float s=0;
        int m1 = u_steps.get(j).prev;
        // magna prima tutte le stoppe finali
        while(m1>-1) {
            xa=u_steps.get(j).x;
            ya=u_steps.get(j).y;
            xb =u_steps.get(m1).x;
            yb =u_steps.get(m1).y;
            xd=(xa+xb)/2;
            yd=(ya+yb)/2;

            if (c==Pedine.Stati.HAL)
                flag=+1;
            else
                flag=-1;
            s=s+ (Math.abs(m[xd][yd]) * flag);

            j=m1;
            m1=u_steps.get(j).prev;
        }
        xa=u_steps.get(j).x;
        ya=u_steps.get(j).y;
        xd=(xo+xa)/2;
        yd=(yo+ya)/2;

        // The hop from the piece's own cell is the first capture of the chain and gets the double
        // weight.
        if (c==Pedine.Stati.HAL)
            flag=+2;
        else
            flag=-2;
        s=s+ (Math.abs(m[xd][yd]) * flag);

        return s;

    }



    /**
     * Promotes a man that reaches its far row: row 0 for the user's colour and row 7 for the
     * other. Doubling p keeps its sign.
     */
    private Pedine dama_if_case(Pedine pedina) {
        if (Math.abs(pedina.p)==1)
            if ((pedina.c==userCol && pedina.y==0)
                    || (pedina.c!=userCol && pedina.y==7))
                pedina.p=pedina.p*2;

        return pedina;

    }
    /**
     * Same promotion rule, but it locates the piece by cell inside the index range of one side
     * (0–11 user, 12–23 HAL).
     */
    private Pedine[] dama_if_case(Pedine.Stati colore,int x, int y, Pedine[] pedineA) {
        int u=0;
        int f=11;
        if (colore== Pedine.Stati.USER) {
            u= 0;
            f=11;
        }
        else {
            u= 12;
            f=23;
        }

        int i=u;
        while(i<=f){
            if (pedineA[i].x==x && pedineA[i].y==y)
                if ((Math.abs(pedineA[i].p)==1 && pedineA[i].c==userCol && y==0)
                    || (Math.abs(pedineA[i].p)==1 && pedineA[i].c!=userCol && y==7))
                    pedineA[i].p=pedineA[i].p*2;
            i++;

        }

        return pedineA;

    }



    /**
     * Ordinal of the current turn, or 0 before any turn has been set.
     */
    public static int getTurn() {
        int ret=0;

        if (turn!=null)
            ret=turn.ordinal();

        return(ret);
    }

    /**
     * Whether touches are currently ignored.
     */
    public static boolean getLock() {
        return lock;
    }

    /* Trovo i percorsi di magna di una singla pedina
       percorsi potenziali. m=1 android m=-1 user
     */

    private void magnaTree(Pedine[] pedineA, int i, int xa, int ya, int l, ArrayList<Steps> u_steps, int pred, int m){

        //Risalva se' stessa nella lista delle pedine
        Pedine tmp_pedine[] = new Pedine[24];
        // Works on a private copy of the 24 pieces, so the caller's array is never changed. Each
        // call adds to u_steps one Steps entry per capture found from (xa, ya), with level l and
        // parent pred, then recurses from the landing cell on a board where the jumped piece is
        // removed. m > 0 means men move toward higher y (HAL), otherwise toward lower y.
        for (int itmp=0; itmp<=23; itmp++) {
            tmp_pedine[itmp]= new Pedine(pedineA[itmp].x, pedineA[itmp].y, pedineA[itmp].p, pedineA[itmp].c);
        }
        // ridefinisce la matrice
        int[][] tmp_m=reset_matrix(tmp_pedine);

        int xd;
        int yd;
        int ta;
        int tb;
        int x;
        int y;

        Coord[] vec;
        Coord[] wec;
        int w;

        // Men only capture forward in their side's direction, while kings try all four diagonals.
        // vec holds the landing offsets and wec the matching jumped-cell offsets.
        if (Math.abs(tmp_pedine[i].p)==1) {
            if (m>0) {
                vec= new Coord[]{new Coord(-2, 2), new Coord(2, 2)};
                wec = new Coord[]{new Coord(-1, 1), new Coord(1, 1)};
            } else  {
                vec = new Coord[]{new Coord(-2, -2), new Coord(2, -2)};
                wec = new Coord[]{new Coord(-1, -1), new Coord(1, -1)};
            }
        } else  {
            vec = new Coord[]{new Coord(-2, 2), new Coord(2, 2), new Coord(-2, -2), new Coord(2, -2)};
            wec = new Coord[]{new Coord(-1, 1), new Coord(1, 1), new Coord(-1, -1), new Coord(1, -1)};
        }

        for (w=0; w<vec.length; w++) {
            x=vec[w].x;
            y=vec[w].y;
            xd=wec[w].x;
            yd=wec[w].y;
            ta=xa+x;
            tb=ya+y;
            if (Matrix.onBoard(ta,tb))
                if (tmp_m[ta][tb]==0) {// la destinazione e' libera
                    // A capture needs an opposing piece on the jumped cell whose rank does not
                    // exceed the mover's, so a man never takes a king. A cell already emptied by
                    // this chain has sign 0 and fails the test, which keeps the recursion finite.
                    if (Integer.signum(tmp_m[xa][ya]) == -Integer.signum(tmp_m[xa + xd][ya + yd]) &&
                            Math.abs(tmp_m[xa + xd][ya + yd]) <= Math.abs(tmp_m[xa][ya])) { //  c'e' da magnare


                        u_steps.add(new Steps(i, l, ta, tb, pred));
                        // A step that gains a child is no longer a chain end, so only the final
                        // steps of chains keep last set.
                        if(pred>-1)
                            u_steps.get(pred).last=false;

                        // A fresh copy per branch, so sibling directions start from the same
                        // board.
                        Pedine[] tmpPedA = new Pedine[24];
                        for (int itmp=0; itmp<=23; itmp++) {
                            tmpPedA[itmp]= new Pedine(tmp_pedine[itmp].x, tmp_pedine[itmp].y, tmp_pedine[itmp].p, tmp_pedine[itmp].c);
                        }


                        // The capturing side's status is passed to removePedina, matching the way
                        // the user's captures call it.
                        Pedine.Stati c = m == 1 ? Pedine.Stati.HAL : Pedine.Stati.USER;
                        tmpPedA=Pedine.removePedina(tmpPedA, c,tmpPedA[i].x+xd, tmpPedA[i].y+yd);
                        tmpPedA[i].x=tmpPedA[i].x+x;
                        tmpPedA[i].y=tmpPedA[i].y+y;


                        // The new entry's index becomes the parent of any further hop, building
                        // the tree through prev links.
                        magnaTree(tmpPedA, i, ta, tb, l+1, u_steps, u_steps.size()-1, m);
                    }
            }
        }

    }

    /**
     * Signed 8x8 view of the pieces: each live piece contributes p, negated for colour -1, and
     * empty cells stay 0. Pieces with negative x are skipped.
     */
    private int [][] reset_matrix(Pedine[] pedinea) {

        int[][] ret = new int[8][8];
        for (Pedine pedina : pedinea)
            if (pedina.x > -1)
                ret[pedina.x][pedina.y] = pedina.p * (pedina.c == -1 ? -1 : 1);

        return(ret);
    }




    /**
     * Weight for capturing a king at hop number level (0 = first hop). For example hop 0 gives
     * 2^11 = 2048 and hop 3 gives 256, so an earlier king capture outweighs any number of later
     * ones.
     */
    private int primaDama(int level) {
        return( (int) Math.pow(2,11-level)); // da 2048 a 1

    }


    /**
     * Ranks every complete capture chain in u_steps and returns all chains tied for best. For each
     * chain it gathers the number of pieces taken, a score adding 1.2 per king and 1 per man, and
     * a sum of primaDama weights for kings taken. An empty step list returns an empty list.
     */
    private ArrayList<TakePath> get_best_paths(ArrayList<Steps> u_steps, Pedine[] pedinea) {

        int i;
        int depth;
        float s=0;
        int xa;
        int xd;
        int j;
        int pezzi=0;
        int qp;
        int ya;
        int yd;


        Pedine[] tmp_pedine = new Pedine[24];
        for (int itmp=0; itmp<=23; itmp++) {
            tmp_pedine[itmp]= new Pedine(pedinea[itmp].x, pedinea[itmp].y, pedinea[itmp].p, pedinea[itmp].c);
        }


        int[][] tmp_m = reset_matrix(tmp_pedine);

        ArrayList<TakePath> a = new ArrayList();

        for (i = 0; i < u_steps.size(); i++) {
            // Only chain ends are evaluated. Each walk follows prev back to the root, handling one
            // hop per link.
            if (u_steps.get(i).last) {
                int p=u_steps.get(i).p;
                int xz=u_steps.get(i).x;
                int yz=u_steps.get(i).y;
                j=u_steps.get(i).prev;
                depth=0;
                qp=0;
                s=0;
                // The hop from step j to the later cell is hop number l+1, so a king taken there
                // adds primaDama(l+1).
                while(j>-1) {
                    xa = u_steps.get(j).x;
                    ya = u_steps.get(j).y;
                    xd=(xa+xz)/2;
                    yd=(ya+yz)/2;
                    s+=(Math.abs(tmp_m[xd][yd]) > 1) ? 1.2 : 1;
                    depth++;
                    if (Math.abs(tmp_m[xd][yd])>1)
                        qp+= primaDama(u_steps.get(j).l + 1);
                    xz=xa;
                    yz=ya;
                    j=u_steps.get(j).prev;
                }
                // Last the hop from the moving piece's own cell, which is hop 0 and gets the
                // largest king weight, primaDama(0).
                xa = tmp_pedine[p].x;
                ya = tmp_pedine[p].y;
                xd=(xa+xz)/2;
                yd=(ya+yz)/2;
                s+=Math.abs(tmp_m[xd][yd]) > 1 ? 1.2 : 1;
                depth++;
                if (Math.abs(tmp_m[xd][yd])>1)
                    qp+= primaDama(0);
                pezzi=depth;
                a.add(new TakePath(i, pezzi, tmp_pedine[p].p,s,qp));
            }
        }

        boolean go;
        ArrayList<Integer> b = new ArrayList(); //prende gli indici
        int k=0;
        float j_s=0;
        int j_q=0;
        int j_p=0;
        int j_r=0;


        // Finds the best chain by comparing pezzi first, then power, then score, then order, each
        // larger value winning. Starting from zeros, any chain with at least one piece beats the
        // initial state.
        for (i=0; i<a.size(); i++){
            go=false;
            if (a.get(i).pezzi>j_p) { // prendo quello con piu pezzi
                go=true;
            }
            else
                if (a.get(i).pezzi==j_p)
                    if (a.get(i).power>j_q) {
                        go=true;
                    }
                    else if (a.get(i).power==j_q)
                        if (a.get(i).score>j_s)
                            go=true;
                        else if (a.get(i).score==j_s)
                            if (a.get(i).order>j_r)
                                go=true;

            if (go) {
                j_s=a.get(i).score;
                j_q=(int) a.get(i).power;
                j_p=a.get(i).pezzi;
                j_r=a.get(i).order;
            }
        }

        // Every chain equal to the best in all four fields is kept, so ties reach the caller and
        // can be chosen from at random.
        for (int i2 = 0; i2 < a.size(); i2++){
            if (a.get(i2).pezzi==j_p)
                if ( a.get(i2).power==j_q)
                    if (a.get(i2).score==j_s)
                        if (a.get(i2).order==j_r) {
                            // ritorno il path con piu' pezzi
                            b.add(i2);
                        }

        }

            ArrayList<TakePath> ap = new ArrayList();
            for (k=0; k<b.size(); k++)
                ap.add(a.get(b.get(k)));

        return ap;

    }


    /**
     * Swaps HAL and USER for the opponent's reply in simula.
     */
    private Pedine.Stati invertStatus(Pedine.Stati stato) {
        return (stato== Pedine.Stati.HAL) ? Pedine.Stati.USER: Pedine.Stati.HAL;
    }

    /**
     * Logs each step with its piece's current cell, level, landing cell, parent and last flag.
     */
    private void debugSteps(ArrayList<Steps> u_steps, Pedine[] pedinea) {
        Log.d("DEBUGH", "uu");
        for (int j = 0; j < u_steps.size(); j++)
            Log.d("DEBUGH", String.format("%d %2d(%d,%d) %d, %d,%d, %d,%s\n",
                    j,
                    u_steps.get(j).p,pedinea[u_steps.get(j).p].x,pedinea[u_steps.get(j).p].y,
                    u_steps.get(j).l,
                    u_steps.get(j).x,
                    u_steps.get(j).y,
                    u_steps.get(j).prev,
                    u_steps.get(j).last));
    }

    /**
     * Deep copy: new Pedine objects for all 24 entries, so simulated moves leave the source array
     * untouched.
     */
    private Pedine[] clonePedine(Pedine[] pedinea) {
        Pedine[] ret = new Pedine[24];
        for (int i=0; i<24; i++)
            ret[i]= new Pedine(pedinea[i].x,pedinea[i].y,pedinea[i].p,pedinea[i].c);
        return ret;
    }

    /**
     * Logs only when show is true.
     */
    private void log(boolean show, String tag, String msg) {
        if (show)
            Log.d(tag, msg);
    }

    /**
     * HAL's turn, run off the UI thread. doInBackground chooses and plays a move and then
     * refreshes the user's forced captures. onPostExecute, on the UI thread, shows the move and
     * decides the game state.
     */
    private class AndroidSpielzugTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean b=false;

            int a2, a3;

            starter:
            {

                Log.d("DEBUG", "--- Entering BackGround");
                // Restart is disabled until onPostExecute, so a new game cannot start while pedine
                // is being changed here.
                timeStart = (int) System.currentTimeMillis();
                CheckersActivity.enableRestart=false;

               /*
                  Se android puo' magnare, tieni solo i percorsi che magnano di piu'
                */
                CheckersView.u_steps = new ArrayList<>();
                // HAL's own capture tree. CheckersView.u_steps above is emptied now and refilled
                // with the user's captures after HAL has moved.
                ArrayList<Steps> u_steps = new ArrayList<>();


                // Piece balance from HAL's side ('>', '=', '<'), which sets how capture scores
                // grow with depth in simula.
                char dist = confronta(pedine);

                // HAL's men capture toward higher y, hence direction +1.
                for (int k = 12; k <= 23; k++)
                    if (pedine[k].x >= 0) {
                        a2 = pedine[k].x;
                        a3 = pedine[k].y;
                        magnaTree(pedine, k, a2, a3, 0, u_steps, -1, +1);
                    }

                debug_steps(u_steps);

                ArrayList<TakePath> a_top=get_best_paths(u_steps,pedine);

                // Keeps only steps lying on a top-ranked chain, so HAL must make one of the best
                // captures.
                ArrayList<Steps> magnaSteps = onlyBestPaths(u_steps, a_top);

                debug_steps(magnaSteps);

                ArrayList<Integer> v=new ArrayList<Integer>();
                ArrayList<Integer> p;

                ArrayList<Scores> scores=new ArrayList<>();
                float ss;
                int x, y;

                // Any remaining step means HAL has a compulsory capture. Otherwise its simple
                // steps are listed in the same list.
                boolean magna = (magnaSteps.size() > 0);
                boolean noButi = true;
                if (magna)
                    noButi = false;
                else {
                    // mosse semplici delle pedine di android
                    for (int k = 12; k <= 23; k++) {
                        x = pedine[k].x;
                        y = pedine[k].y;
                        if (x < 0)
                            continue;
                        // Men step one row toward higher y, kings either way. The row guards keep
                        // targets on the board.
                        p = new ArrayList(); // la pedine
                        if (Math.abs(pedine[k].p) == 1) {
                            if (y < 7)
                                p.add(+1);
                        } else {
                            if (y < 7)
                                p.add(1);
                            if (y > 0)
                                p.add(-1);
                        }

                        for (int w : p) {
                            int yd = y + w;

                            v.clear();
                            // Column guards against leaving the board at either edge.
                            if (x < 7)
                                v.add(1);
                            if (x > 0)
                                v.add(-1);

                            for (int d : v) {
                                int xd = x + d;

                                // Each empty target becomes a one-step candidate with piece k and
                                // destination (xd, yd).
                                if (m[xd][yd] == 0) {
                                    magnaSteps.add(new Steps(k, xd, yd));
                                    noButi = false;
                                }
                            }
                        }
                    }
                }
                // No capture and no step: HAL cannot move, and b remains false, which
                // onPostExecute reads as the user's win.
                if (noButi && !magna) {
                    Log.d("DEBUG", "user won");
                    // user_wins
                } else {

                    // Each chain end (or simple step) is scored by a full look-ahead on a copy of
                    // the position.
                    for (int z = 0; z < magnaSteps.size(); z++)
                        if (magnaSteps.get(z).last) {

                            Pedine [] pedineList = clonePedine(pedine);
                            int depth;

                            depth = level;

                            // The opening shortcut replaces the level before the few-pieces bonus
                            // is added.
                            if (quickStart)
                                depth = 2;

                            // One extra ply once four or fewer pieces remain on the board.
                            depth = depth + fewPieces(level);



                            // Scores are from HAL's point of view: higher is better for HAL.
                            ss = simula(magnaSteps, z, pedineList, m, depth, Pedine.Stati.HAL, magna, 1, dist);

                            scores.add(new Scores(z, ss));

                            Log.d("DEBUGS", String.format("i=%d, score=%f\n", z, ss));

                        }
                    // Index into magnaSteps of a candidate with the top score, chosen at random
                    // among ties.
                    int win = getRandomMaxScore(scores);

                    // procedi con la mossa

                    latestMove.clear();
                    // Captured pieces are removed first, while the mover still stands at its
                    // origin. magna needs that cell for the first hop and records the drawn
                    // segments.
                    if (magna) {
                        loggaMagna(pedine[magnaSteps.get(win).p].x, pedine[magnaSteps.get(win).p].y, magnaSteps,win);
                        pedine = magna(Pedine.Stati.HAL, pedine[magnaSteps.get(win).p].x, pedine[magnaSteps.get(win).p].y, magnaSteps, win, pedine,false);
                        aCnt=0;
                    }
                    else {
                        logMove((mvCnt++) + ") A: " + outCoo(pedine[magnaSteps.get(win).p].x, pedine[magnaSteps.get(win).p].y) + "," +
                                outCoo(magnaSteps.get(win).x, magnaSteps.get(win).y));

                        // A non-capturing step by a king (p equal to 2) counts toward the draw
                        // rule. Any other move resets the count.
                        if (pedine[magnaSteps.get(win).p].p==2)
                            aCnt++;
                        else
                            aCnt=0;

                        latestMove.add(new Move(pedine[magnaSteps.get(win).p].x, pedine[magnaSteps.get(win).p].y, magnaSteps.get(win).x, magnaSteps.get(win).y));

                    }

                    // Jumps straight from the origin to the chosen entry's cell, which for a
                    // capture is the chain's final landing cell. Promotion and the matrix rebuild
                    // follow.
                    pedine = Pedine.movePiece(Pedine.Stati.HAL, pedine[magnaSteps.get(win).p].x, pedine[magnaSteps.get(win).p].y, magnaSteps.get(win).x, magnaSteps.get(win).y, pedine); //muovi
                    pedine[magnaSteps.get(win).p] = dama_if_case(pedine[magnaSteps.get(win).p]);
                    m = reset_matrix(pedine);
                    turn = Pedine.Stati.USER;




                }
                // Stores this process id in preferences under "pid2".
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("pid2", android.os.Process.myPid());
                editor.apply();

                // Only after HAL has moved, this precomputes the user's captures (direction -1)
                // for validating the next touch.
                if (magnaSteps.size() > 0)
                    for (int k = 0; k <= 11; k++) {
                        a2 = pedine[k].x;
                        a3 = pedine[k].y;
                        if (a2 >= 0)
                            magnaTree(pedine, k, a2, a3, 0, CheckersView.u_steps, -1, -1);
                    }

                // True when HAL had at least one candidate move and played it.
                b=(magnaSteps.size() > 0);
            }
            return b;
        }


        /**
         * Logs a capture as origin followed by each landing cell. The chain is collected from leaf
         * to root plus the origin and then reversed, for example "7) A: C3,E5,C7".
         */
        private void loggaMagna(int xo, int yo, ArrayList<Steps> u_steps, int j) {
            int i;
            int xa;
            int ya;

            ArrayList<String> coo=new ArrayList();
            int m1 = u_steps.get(j).prev;
            while(m1>-1) {
                xa=u_steps.get(j).x;
                ya=u_steps.get(j).y;
                coo.add(outCoo(xa,ya));
                j=m1;
                m1=u_steps.get(j).prev;

            }
            xa=u_steps.get(j).x;
            ya=u_steps.get(j).y;
            coo.add(outCoo(xa,ya));
            coo.add(outCoo(xo,yo));

            // The walk above produced the cells from the end backwards, so reversing gives playing
            // order.
            Collections.reverse(coo);

            StringBuilder sb=new StringBuilder((mvCnt++) + ") A: ");
            for (i=0; i<coo.size(); i++) {
                sb.append(coo.get(i));
                if (i<coo.size()-1)
                    sb.append(",");
            }
            logMove(sb.toString());

        }

        /**
         * Returns 1 when four or fewer pieces are on the board, counting both sides, otherwise 0.
         */
        private int fewPieces(int level) {
            int i;
            int ret=0;
            int z=0;
            for (i=0; i<24; i++)
                if (pedine[i].x>-1)
                    z++;
            if (z<=4)
                ret=1;
            return(ret);
        }


        /**
         * Compares live HAL pieces with live user pieces: '>' when HAL has more, '<' when fewer,
         * '=' when equal.
         */
        private char confronta(Pedine[] pedinea) {
            char dist;
            int diff=0;
            int i=0;
            while (i<=11) {
                if (pedinea[i].x > -1)
                    diff--;
                i++;
            }

            while (i<=23) {
                if (pedinea[i].x > -1)
                    diff++;
                i++;
            }

            if (diff==0)
                dist='=';
            else if (diff>0)
                dist='>';
            else
                dist = '<';

            return( dist);
        }


        /**
         * Finds the highest score (starting from -9000), removes every entry below it from the
         * given list, and returns the candidate index of a random survivor.
         */
        private int getRandomMaxScore(ArrayList<Scores> scores) {
            Scores bestV;
            float x=-9000;

            for (int z=0; z<scores.size(); z++)
                if(scores.get(z).score > x)
                    x=scores.get(z).score;

            Iterator<Scores> iterator = scores.iterator();
            while (iterator.hasNext())
                if(iterator.next().score!=x)
                    iterator.remove();

            int r=randomGenerator.nextInt(scores.size());


            bestV=scores.get(r);
            return (bestV.i);

        }


        /**
         * Logs piece, level, cell, parent and last flag of each step.
         */
        private void debug_steps(ArrayList<Steps> u_steps) {

            int j;
            for (j = 0; j < u_steps.size(); j++)
                Log.d("DEBUGsteps", String.format("%d %d (%d,%d), %d,%s\n",
                        u_steps.get(j).p,
                        u_steps.get(j).l,
                        u_steps.get(j).x,
                        u_steps.get(j).y,
                        u_steps.get(j).prev,
                        u_steps.get(j).last));


        }


        /**
         * Plays candidate j for color on a copy and scores the result from HAL's side. It then
         * looks at every reply of the other side to depth around, recursing with the side swapped.
         * The score adds captured material times multi, a few position terms, the worst reply for
         * the mover, and a king-placement term at the leaves.
         */
        private float simula(ArrayList<Steps> magnaSteps, int j, Pedine[] pedineA, int[][] m, int around, Pedine.Stati color, boolean magna, float multi, char eval) {
            float s = 0;
            int i;
            ArrayList<Integer> p;



            // The position terms use bj's current row before the move. A HAL man reaching row 7
            // gains 0.6, and a user man reaching row 0 costs 0.6. A man leaving its own back row
            // (row 0 for HAL, row 7 for the user) while preventKings holds scores against that
            // side by 0.7. The terms form an else chain, so at most one applies.
            int bj=magnaSteps.get(j).p;


            // difesa delle case buie
            if (color==Pedine.Stati.HAL && magnaSteps.get(j).y==7 && Math.abs(pedineA[bj].p)==1)
                s = s + 0.6F;
            else
                // buso le case buie
            if (color==Pedine.Stati.HAL && pedineA[bj].y==0 && Math.abs(pedineA[bj].p)==1 && preventKings(pedineA,color))
                    s = s - 0.7F;
            else
           // attacco delle case buie
            if (color== Pedine.Stati.USER && magnaSteps.get(j).y==0 && Math.abs(pedineA[bj].p)==1)
                s = s - 0.6F;
               else
                    // buso le case buie
                    if (color==Pedine.Stati.USER && pedineA[bj].y==7 && Math.abs(pedineA[bj].p)==1 && preventKings(pedineA,color))
                        s = s + 0.7F;



            // Material is scored on the board before the captures, and the jumped pieces are
            // removed afterwards, both for the same chain j.
            if (magna) {

                s += multi * magnaScore(color, magnaSteps, j, m, pedineA[bj].x, pedineA[bj].y);
                pedineA = magna(color, pedineA[bj].x, pedineA[bj].y, magnaSteps, j, pedineA,true);
            }
            // Moves the piece to the step's cell, promotes it if needed, and rebuilds the local
            // matrix that the replies below read.
            pedineA = Pedine.movePiece(color, pedineA[bj].x, pedineA[bj].y, magnaSteps.get(j).x, magnaSteps.get(j).y, pedineA); //muovi
            pedineA[bj] = dama_if_case(pedineA[bj]);
            m = reset_matrix(pedineA);



// cerca le mangiate successive
            ArrayList<Float> scores=new ArrayList<>();
            int ostacoli=0;
            int u;
            int f;
            int segno;

            // Range and forward direction of the side that replies: the user (0–11, men toward -y)
            // after HAL, HAL (12–23, +y) after the user.
            if (color==Pedine.Stati.HAL) {
                u=0;
                f=11;
                segno=-1;
            }
            else {
                u=12;
                f=23;
                segno=+1;
            }

            ArrayList<Steps> u_steps =new ArrayList<>();

            i=u;
            //cerca se si puo magnare dopo aver fatto <la mossa j>
            loop1:
            {
                // Counts each replying piece that has a capture, and when depth remains it scores
                // every top-ranked chain of that piece. multi moves by multimangiascore at each
                // ply: with '>' it is 1, 1.02, 1.04, and so on.
                while (i <= f) {
                    int xi = pedineA[i].x;
                    int yi = pedineA[i].y;
                    if (xi >= 0) {
                        u_steps.clear();
                        magnaTree(pedineA, i, xi, yi, 0, u_steps, -1, segno);
                        ArrayList<TakePath> a_top = get_best_paths(u_steps, pedineA);
                        if (a_top.size() > 0) {
                            ostacoli = ostacoli + 1;
                            if (around > 0) {
                                for (int k = 0; k < a_top.size(); k++) {
                                    Pedine tmp[] = clonePedine(pedineA);
                                    scores.add(simula(u_steps, a_top.get(k).path, tmp, m, around - 1, invertStatus(color), true, multi + multimangiascore(eval), eval));
                                }
                            }
                        }
                    }
                    i++;
                }
            }
            // se non si poteva magnare, fai le spostate i=0
            if (ostacoli ==0) {
                // Only when no reply captures does it list the simple steps: one row forward for
                // men, both rows for kings, and both columns.
                i=u;
                l2:
                while (i <= f) {
                    if (pedineA[i].x >= 0) {
                        int xi = pedineA[i].x;
                        int yi = pedineA[i].y;

                        p = new ArrayList<Integer>(); // la i pedine
                        if (Math.abs(pedineA[i].p) == 1) {
                            if (color==Pedine.Stati.HAL) yi--;
                            else yi++;
                            p.add(yi);
                        } else {
                            p.add(yi + 1);
                            p.add(yi - 1);
                        }

                        for (int iadd : p) {
                            if (!Matrix.onBoard(iadd))
                                continue;
                            int[] tmp = {xi + 1, xi - 1};
                            for (int iadd1 : tmp) {
                                if (!Matrix.onBoard(iadd1))
                                    continue;

                                // Each empty target is a legal reply. It is counted, and when
                                // depth remains it is scored through a one-entry step list.
                                if (m[iadd1][iadd] == 0) {
                                    ostacoli++;
                                    if (around > 0) {

                                        u_steps.clear();
                                        u_steps.add(new Steps(i, iadd1, iadd));
                                        scores.add(simula(u_steps, 0,
                                                (clonePedine(pedineA)), m, around - 1,
                                                invertStatus(color), false, multi + multimangiascore(eval), eval));
                                    }

                                }
                            }
                        }
                    }
                    i++;
                }
            }


            // No reply at all means the side that just moved has blocked or captured everything:
            // +999 if that side was HAL, -999 if it was the user.
            if (ostacoli ==0)
                s += (color== Pedine.Stati.HAL ? 999 :-999);
            else if (scores.size()>0) {
                float x;
                // Minimax: after the user's move HAL replies and takes the maximum, and after
                // HAL's move the user replies and takes the minimum. At depth 0 no reply scores
                // exist, so this part adds nothing.
                if (color == Pedine.Stati.USER)
                    x = Collections.max(scores);
                else
                    x = Collections.min(scores);
                s = s + x;
            }
            // At the deepest ply the king-placement term is added.
            if (around==0){
                s+=count_kings_on_centre(userCol,pedineA);
            }


            return s;
        }

        /**
         * Adds 0.05 for each HAL king in the central 4x4 and each user king on the outer edge, and
         * subtracts 0.05 for the reverse cases. Cells in the ring between centre and edge, and
         * pieces that are not kings, count nothing.
         */
        private double count_kings_on_centre(int userCol, Pedine[] pedinea) {
            double s=0;
                for (Pedine p : pedinea) {
                    int x=p.x;
                    int y=p.y;

                    // Outside the central block spanning columns and rows 2 to 5.
                    if (x<2 || 5<x || y<2 || y>5) {
                        if (x==0 || x==7 || y==0 || y==7) {
                            if (p.p == 2) {
                                if (p.c == userCol)
                                    s = s + .05;
                                else
                                    s = s - .05;
                            }

                        }
                    }
                    else {
                        if (p.p==2) {
                            if (p.c != userCol)
                                s=s+.05;
                            else
                                s=s-.05;
                        }
                    }
                }

            return s;
        }

        /**
         * True early in the game: the mover still has at least 8 pieces and the opponent at least
         * 7. It gates the back-row penalty in simula.
         */
        private boolean preventKings(Pedine[] pedinea, Pedine.Stati color) {
            boolean ret=false;
            int u;
            int f;
            int v;
            int w;
            int i;
            int my=0;
            int yt=0;
            if (color==Pedine.Stati.HAL) {
                u=0;
                f=11;
                v=12;
                w=23;

            }
            else {
                u=12;
                f=23;
                v=0;
                w=11;

            }
            i=u;
            while (i<=f) {
                if (pedinea[i].x>-1)
                    my++;
                i++;
            }

            i=v;
            while (i<=w) {
                if (pedinea[i].x>-1)
                    yt++;
                i++;
            }
            if (my>=8 && yt>=7)
                ret=true;

        return ret;
        }

        /**
         * Keeps only steps that lie on one of the chains in a_top, keeps them in order, and
         * renumbers prev to the new positions. The Steps objects are shared with the input, so the
         * input's prev links are rewritten too.
         */
        private ArrayList<Steps> onlyBestPaths(ArrayList<Steps> u_steps, ArrayList<TakePath> a_top) {
            int j;
            ArrayList<Boolean> r= new ArrayList<>(Collections.nCopies(u_steps.size(),false));
            for (int i=0; i<a_top.size(); i++) {
                j = a_top.get(i).path;
                while (j>-1) {
                    r.set(j,true);
                    j=u_steps.get(j).prev;
                }
            }

            ArrayList<Integer> v = new ArrayList<>();
            ArrayList<Steps> u_steps2 =new ArrayList<>();
            for (int i=0; i<u_steps.size(); i++)
                if (r.get(i)) {
                    u_steps2.add(u_steps.get(i));
                    v.add(i);
                }
            // v maps new positions to old indices, so indexOf converts an old parent index to a
            // new one. For example, keeping old 2, 5 and 7 turns a prev of 5 into 1.
            for (int i=0; i<u_steps2.size(); i++)
                if (u_steps2.get(i).prev>-1)
                    u_steps2.get(i).prev=v.indexOf(u_steps2.get(i).prev);


            return u_steps2;
        }

        /**
         * Per-ply change of the capture multiplier: +0.02 when HAL is ahead, -0.02 when behind, 0
         * when level or for any other code.
         */
        private float multimangiascore(char eval) {
            switch (eval) {
                case '=':
                    return 0;
                case '>':
                    return .02f;
                case '<':
                    return -0.02f;

            }
            return(0);
        }



        /**
         * Shows HAL's move over the previous position at once. drawjob later switches to the new
         * position. It then sets the winner, or unlocks input for the user.
         */
        @Override
        protected void onPostExecute(Boolean halMoved) {
            super.onPostExecute(halMoved);

            toBeDrawn='l';
            invalidate();

            String s1=String.valueOf(latestMove.size());
            String s2;
            if (latestMove.size()>0)
                s2 = String.valueOf(Math.abs(latestMove.get(0).x1 - latestMove.get(0).x2));
            else
                s2 = String.valueOf(0);
            // Passes the number of move segments and the column distance of the first one to
            // drawjob, which derives the delay from them.
            new drawjob().execute(s1,s2);

            Log.d("DEBUGTIME",""+((int)System.currentTimeMillis()-timeStart));
            quickStart=false;
            CheckersActivity.enableRestart=true;

            // If HAL made no move the user wins. Otherwise HAL wins once the user has no pieces or
            // no legal move, and the game is a draw once both king-move counters reach 40. Any
            // other outcome unlocks the board.
            if (!halMoved) {
                winner="user";
                lock=true;
            }
            else {
                if (android_won()) {
                    winner = "hal";
                    lock = true;
                } else if (user_is_blocked()) {
                    winner="hal";
                    lock=true;
                } else if (aCnt>=40 && uCnt>=40) {
                    winner="patta";
                    lock=true;
                } else
                    lock=false;



            }

            CheckersActivity.show_winner(winner);
            errcnt=0;

        }

    }





    /**
     * Waits long enough for HAL's move lines to be seen, then switches the view to the position
     * after the move.
     */
    private class drawjob extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... string) {
            int i=Integer.parseInt(string[0]);
            int j=Integer.parseInt(string[1]);
            int k;
            // A single one-column segment (a simple step), or no segment at all, waits 100 ms.
            // Otherwise the wait is 650 ms per segment, so a two-hop capture waits 1300 ms.
            if (i==1 && j==1 || i==0)
                k=100;
            else
                k=i*650;
            Log.d("DEBUGDR",""+i+","+j+","+k);


            try {
                Thread.sleep(k);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }


        /**
         * Runs on the UI thread after the wait and shows the position after HAL's move.
         */
        @Override
        protected void onPostExecute(Void result) {
            toBeDrawn='h';
            invalidate();
        }

    }




}
