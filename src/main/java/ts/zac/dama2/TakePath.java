package ts.zac.dama2;

/**
 * A complete capture path ending at step index path: pieces taken, the capturing piece's type
 * (order), its score and the king-capture weight (power).
 */
class TakePath {
    public int path;
    public int pezzi;
    public int order;
    public float score;
    public float power;

    public TakePath(int path0, int pezzi0, int order0, float score0, float power0) {
        path = path0;
        pezzi = pezzi0;
        order = order0;
        score = score0;
        power = power0;
    }
}
