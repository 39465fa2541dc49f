/*
 * Mutable holder for four independent string values, each with a plain getter and setter; every
 * field starts as null and nothing here checks or changes the values set.
 */
package melnevex.lib.ookbeeme.item;

public class LinkInfo {
    private String first;
    private String second;
    private String third;
    private String fourth;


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

    public String getThird() {
        return third;
    }

    public void setThird(String third) {
        this.third = third;
    }

    public String getFourth() {
        return fourth;
    }

    public void setFourth(String fourth) {
        this.fourth = fourth;
    }
}
