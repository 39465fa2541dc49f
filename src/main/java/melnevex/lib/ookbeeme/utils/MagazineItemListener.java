/*
 * Declares the actions a magazine list entry can ask its host to carry out: opening, previewing,
 * reading, sampling, listening, subscribing and library changes. It also declares three boolean
 * queries: isSubscribed, isInLibrary and isLoading. Most methods take the MagazineInfo item, and
 * many also take an int content type. What each one does is left entirely to the implementing
 * class.
 */
package melnevex.lib.ookbeeme.utils;

import android.widget.BaseAdapter;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;

public interface MagazineItemListener {

  void onCancel();
  void openContent(int contentType, String code, MagazineInfo item);
  void preview(MagazineInfo info);
  void readNow(MagazineInfo info, int contentType);
  void playSample(MagazineInfo item, BaseAdapter adapter);
  void playAudio(MagazineInfo item, Runnable onStarted);
  void addToLibrary(MagazineInfo item, int contentType);
  boolean isSubscribed(MagazineInfo item);
  void subscribe(MagazineInfo item);
  boolean isInLibrary(MagazineInfo item, int contentType);
  void onShelfAction(ApiServiceManager api_service, String shelfId);
  boolean isLoading();
  void toggleLibrary(MagazineInfo item, int contentType);
  void addMagazine(int contentType, String code, MagazineInfo item);
  void showMagazineDetail(int contentType, String code, MagazineInfo item);
  void openMagazine(int contentType, String code, MagazineInfo item);
  void listenNow(MagazineInfo item, Runnable onStarted);
  void toggleSample(MagazineInfo item, int contentType);
  void toggleSubscription(MagazineInfo item);
  void stopSample();
  void refresh();
  void reset();
  void onItemClick();
  void onMagazineClick();
}
