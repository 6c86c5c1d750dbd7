package z.playw.lils;

/**
 * The stars earned on one level.
 */
public class RankEntry {
    public int id;
    public int value;

    public RankEntry(int id, int value) {
        this.id = id;
        this.value = value;
    }
}
