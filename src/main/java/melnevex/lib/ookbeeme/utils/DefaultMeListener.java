/*
 * Supplies an empty implementation of every ProfileSettings callback, so a listener can extend it
 * and override only the events it cares about. Each method does nothing, so any event a subclass
 * leaves alone is silently dropped. The class is abstract even though no method is left abstract,
 * so it can only be used through a subclass; an anonymous one is enough.
 */
package melnevex.lib.ookbeeme.utils;

import java.util.List;

import melnevex.lib.analytic.LaunchParam;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.ActionCallback;

public abstract class DefaultMeListener implements ProfileSettings {

  @Override
  public void onRefresh() {
    // EMPTY
  }

  @Override
  public void onClear() {
    // EMPTY
  }

  @Override
  public void onTagSelected(String tag) {
    // EMPTY
  }

  /**
   * The ActionCallback passed here is not invoked by default, so a subclass that leaves this alone
   * gives the caller no completion signal.
   */
  @Override
  public void onSectionChanged(ActionCallback colse) {
    // EMPTY
  }

  @Override
  public void onFieldEdited(String field, String newValue) {
    // EMPTY
  }

  @Override
  public void onTabSelected(String name, int position) {
    // EMPTY
  }

  @Override
  public void onContentTypeChanged(ContentType contentType) {
    // EMPTY
  }

  @Override
  public void onContentTypeSelected(ContentType sectionName) {
    // EMPTY
  }

  @Override
  public void onContentTypeFiltered(ContentType contentType, String value) {
    // EMPTY
  }

  @Override
  public void onSearchSubmitted(String query) {
    // EMPTY
  }

  @Override
  public void onSortChanged(String by, int order) {
    // EMPTY
  }

  @Override
  public void onItemPlayed(String name, String album, int position) {
    // EMPTY
  }

  @Override
  public void onDismiss() {
    // EMPTY
  }

  @Override
  public void onEnabledChanged(boolean enabled) {
    // EMPTY
  }

  /**
   * Analytics events arrive here with their parameter list; the default neither reads nor keeps
   * the list.
   */
  @Override
  public void onEventLogged(String eventTitle, String launchName, String category, List<LaunchParam> params) {
    // EMPTY
  }

  @Override
  public void onLaunchUrl(String url, String key, String value, List<LaunchParam> params) {
    // EMPTY
  }

  @Override
  public void onSectionSelected(String section, int contentType) {
    // EMPTY
  }

  @Override
  public void openContent(String code, int contentType) {
    // EMPTY
  }

  @Override
  public void openMagazineIssue(String magazineCode, String issueCode, int contentType) {
    // EMPTY
  }

  @Override
  public void openContentList(ContentType contentType, String query) {
    // EMPTY
  }

  @Override
  public void openExplore(ContentType contentType) {
    // EMPTY
  }

  @Override
  public void openShop(ContentType contentType) {
    // EMPTY
  }

  @Override
  public void openShelf() {
    // EMPTY
  }

  @Override
  public void openMyPack() {
    // EMPTY
  }

  @Override
  public void openBuyPack(String productId, String voucher) {
    // EMPTY
  }

  @Override
  public void openMessage(boolean inbox) {
    // EMPTY
  }

  @Override
  public void openRecent(String url) {
    // EMPTY
  }

  @Override
  public void openTop() {
    // EMPTY
  }

  @Override
  public void openSpecial(String interest) {
    // EMPTY
  }

  /**
   * The callback is not invoked by default. Code that waits on it to continue after login gets no
   * answer unless a subclass overrides this.
   */
  @Override
  public void requestLogin(ActionCallback callback) {
    // EMPTY
  }
}
