/*
 * Mutable holder for two string values with plain getters and setters; both start as null until
 * set.
 */
package melnevex.lib.ookbeeme.item;

public class PairInfo {
    private String first;
    private String second;

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }
}
