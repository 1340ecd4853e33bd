package ts.zac.dama2;

/**
 * One hop or step from (x1,y1) to (x2,y2), drawn as a line over the board.
 */
class Move {
    public int x1;
    public int y1;
    public int x2;
    public int y2;

    public Move(int x10, int y10, int x20, int y20) {
        x1 = x10;
        y1 = y10;
        x2 = x20;
        y2 = y20;
    }
}
