/*
 * Holds one search tab: a title plus either a Runnable action with an integer code, or a Fragment.
 * The package-private constructors leave the other fields null or zero.
 */
package melnevex.lib.ookbeeme.dialog;

import android.support.v4.app.Fragment;

public class SearchTab {
    private String title = "";
    private Runnable action;
    private Fragment fragment;
    private int code;

    SearchTab(String title, int code, Runnable runnable) {
        this.title = title;
        this.action = runnable;
        this.code = code;
    }

    SearchTab(String title, Fragment fragment) {
        this.title = title;
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getTitle() {
        return title;
    }

    public int getCode() {
        return code;
    }

    public Runnable getAction() {
        return action;
    }
}
