/*
 * Declares one no-argument onFinished callback for implementing classes to handle.
 */
package melnevex.lib.ookbeeme.utils;

public interface ListFilter {
  void onFinished();
}
