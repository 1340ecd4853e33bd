package ts.zac.dama2;

/**
 * The score of the candidate move at step index i.
 */
class Scores {
    public int i;
    public float score;

    public Scores(int i0, float score0) {
        i = i0;
        score = score0;
    }
}
