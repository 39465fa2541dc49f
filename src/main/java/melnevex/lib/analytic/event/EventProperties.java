package melnevex.lib.analytic.event;

import java.util.HashMap;

/**
 * Named string values sent with one analytics event.
 */
public class EventProperties extends HashMap<String, String> {
}
