/*
 * Receives scroll changes from an ObservableScrollView, as the source plus l, t, oldl and oldt.
 */
package melnevex.lib.ookbeeme.utils;

import melnevex.lib.ookbeeme.custom.ObservableScrollView;

public interface ScrollListener {
  void onScrollChanged(ObservableScrollView source, int l, int t, int oldl, int oldt);
}
