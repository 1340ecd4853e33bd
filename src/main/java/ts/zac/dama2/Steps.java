package ts.zac.dama2;

/**
 * One landing (x,y) of piece p on a capture path, or one simple move. l is the hop depth and prev
 * the index of the parent step, or -1 for the first hop. last stays true until the step gets a
 * child, so it marks the end of a complete path.
 */
class Steps {
    public int p;
    public int l;
    public int x;
    public int y;
    public int prev;
    public boolean last = true;

    public Steps(int p0, int l0, int x0, int y0, int prev0) {
        p = p0;
        l = l0;
        x = x0;
        y = y0;
        prev = prev0;
    }

    public Steps(int p0, int x0, int y0) {
        this(p0, 0, x0, y0, -1);
    }
}
