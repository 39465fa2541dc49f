package melnevex.lib.ookbeeme.utils;

import android.widget.BaseAdapter;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;

/**
 * Boolean methods are queries the caller uses to decide what to allow. The others report item
 * events to the implementor.
 */
public interface MagazineItemListener {

  void stopSample();
  void openContent(int contentType, String code, MagazineInfo item);
  void preview(MagazineInfo info);
  void readNow(MagazineInfo info, int contentType);
  void playSample(MagazineInfo item, BaseAdapter adapter);
  void playAudio(MagazineInfo item, Runnable onRemoval);
  void toggleLibrary(MagazineInfo item, int contentType);
  boolean isSubscribed(MagazineInfo item);
  void toggleSubscription(MagazineInfo item);
  boolean isInLibrary(MagazineInfo item, int contentType);
  void onShelfAction(ApiServiceManager api_service, String shelfId);
  boolean isLoading();
  void toggleSample(MagazineInfo item, int contentType);

  // The same actions under the names other callers use.
  void openMagazine(int contentType, String code, MagazineInfo item);
  void addMagazine(int contentType, String code, MagazineInfo item);
  void showMagazineDetail(int contentType, String code, MagazineInfo item);
  void listenNow(MagazineInfo item, Runnable onRemoval);
  void addToLibrary(MagazineInfo item, int contentType);
  void subscribe(MagazineInfo item);
  void refresh();
  void reset();
  void onItemClick();
  void onMagazineClick();
}
