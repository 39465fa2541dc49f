package melnevex.lib.analytic.event;

import java.util.HashMap;

import melnevex.lib.ui.touch.model.IssueInfo;

/**
 * The properties of a reader page event (page entered, exit, shared), built up with the set- calls.
 */
public class PageEvent extends HashMap<String, String> {

    public static PageEvent create(IssueInfo issue, int pageIndex, boolean landscape, String userId) {
        PageEvent event = new PageEvent();
        event.put("Customer_Id", userId);
        event.put("HeadCode", issue.getMagazineCode());
        event.put("Code", issue.getIssueCode());
        event.put("Name", issue.getName());
        event.put("Page Index", String.valueOf(pageIndex));
        event.put("Orientation", landscape ? "Landscape" : "Portrait");
        return event;
    }

    /**
     * The seconds spent on the page.
     */
    public PageEvent setDuration(int seconds) {
        put("Time spent (s)", String.valueOf(seconds));
        return this;
    }

    public PageEvent entered() {
        put("Entered", "Yes");
        return this;
    }

    public PageEvent setShareChannel(String channel) {
        put("Channel", channel);
        return this;
    }
}
