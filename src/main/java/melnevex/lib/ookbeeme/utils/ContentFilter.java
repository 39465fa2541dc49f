/*
 * Declares one no-argument refresh callback for implementing classes to handle.
 */
package melnevex.lib.ookbeeme.utils;

public interface ContentFilter {
  void refresh();
}
