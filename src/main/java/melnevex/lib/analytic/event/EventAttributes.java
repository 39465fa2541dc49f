/*
 * Builds the string map for an issue or magazine analytics event. A factory sets the customer and
 * title keys, and each later chained call adds a code or a flag and returns the same map.
 */
package melnevex.lib.analytic.event;

import java.util.HashMap;

import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueInfo;

/**
 * The properties of an issue or magazine event, built up with the with- and as- calls.
 */
public class EventAttributes extends HashMap<String, String> {

    /**
     * Customer_Id holds userPath as given. HeadCode, Title and Issue are copied from the issue.
     */
    public static EventAttributes forIssue(MagazineIssueInfo issue, String userPath) {
        EventAttributes attributes = new EventAttributes();
        attributes.put("Customer_Id", userPath);
        attributes.put("HeadCode", issue.getMagazineCode());
        attributes.put("Title", issue.getMagazineName());
        attributes.put("Issue", issue.getIssueName());
        return attributes;
    }

    public static EventAttributes forMagazine(MagazineInfo magazine, String userPath) {
        EventAttributes attributes = new EventAttributes();
        attributes.put("Customer_Id", userPath);
        attributes.put("HeadCode", magazine.getMagazineCode());
        attributes.put("Title", magazine.getTitle());
        return attributes;
    }

    public EventAttributes withIssueCode(String issueCode) {
        put("Code", issueCode);
        return this;
    }

    /**
     * Every with- call writes Code, so in a chain only the last code stays, while the Yes flags
     * set by earlier calls remain.
     */
    public EventAttributes withIssueAdded(String issueCode) {
        put("Code", issueCode);
        put("Added", "Yes");
        return this;
    }

    public EventAttributes withPreviewedIssue(String issueCode) {
        put("Code", issueCode);
        put("Previewed", "Yes");
        return this;
    }

    /**
     * asSubscribed and asUnsubscribed write the same Subscription key, so the later call replaces
     * the earlier one.
     */
    public EventAttributes asSubscribed() {
        put("Subscription", "Yes");
        return this;
    }

    public EventAttributes asUnsubscribed() {
        put("Subscription", "No");
        return this;
    }
}
