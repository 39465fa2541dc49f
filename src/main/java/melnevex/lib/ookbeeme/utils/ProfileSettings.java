/*
 * Declares the callbacks a host receives from profile and content screens. These cover UI events
 * such as refresh, search, sort, tab and content-type changes, plus analytics logging. They also
 * cover requests to navigate to content, shop, shelf, messages or login. DefaultMeListener
 * implements them all as no-ops for listeners that need only a few.
 */
package melnevex.lib.ookbeeme.utils;

import java.util.List;

import melnevex.lib.analytic.LaunchParam;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.ActionCallback;

public interface ProfileSettings {
  void onDismiss();
  void onSectionChanged(ActionCallback close);
  void onRefresh();
  void onContentTypeSelected(ContentType name);
  void onContentTypeFiltered(ContentType contentType, String value);
  void onSortChanged(String name, int position);
  void onItemPlayed(String name, String album, int position);
  void onClear();
  void onSearchSubmitted(String query);
  void onFieldEdited(String name, String newValue);
  void onTabSelected(String name, int position);
  void onContentTypeChanged(ContentType contentType);
  void onTagSelected(String tag);
  void onEnabledChanged(boolean isChecked);
  void onEventLogged(String eventTitle, String launchName, String category, List<LaunchParam> params);

  // Navigation asked for by links (SchemeUrlHandler) and by the Discover screen.
  void onLaunchUrl(String url, String key, String value, List<LaunchParam> params);
  void onSectionSelected(String section, int contentType);
  void openContent(String code, int contentType);
  void openMagazineIssue(String magazineCode, String issueCode, int contentType);
  void openContentList(ContentType contentType, String query);
  void openExplore(ContentType contentType);
  void openShop(ContentType contentType);
  void openShelf();
  void openMyPack();
  void openBuyPack(String productId, String voucher);
  void openMessage(boolean inbox);
  void openRecent(String url);
  void openTop();
  void openSpecial(String interest);
  /**
   * Implementers decide whether and when the passed callback runs; DefaultMeListener never runs
   * it.
   */
  void requestLogin(ActionCallback callback);
}
