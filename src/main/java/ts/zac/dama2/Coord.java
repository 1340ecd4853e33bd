package ts.zac.dama2;

/**
 * A board cell (x,y), or a direction vector in magnaTree. (-1,-1) separates paths in rigaRossa.
 */
class Coord {
    public int x;
    public int y;

    public Coord(int x0, int y0) {
        x = x0;
        y = y0;
    }
}
