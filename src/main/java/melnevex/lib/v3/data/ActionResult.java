/*
 * Holds the outcome of an action as a success flag and a message, both fixed at construction
 * because the class has no setters.
 */
package melnevex.lib.v3.data;

public class ActionResult {
    private boolean success;
    private String message;

    public ActionResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
