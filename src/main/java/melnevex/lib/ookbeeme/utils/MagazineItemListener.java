package melnevex.lib.ookbeeme.utils;

import android.widget.BaseAdapter;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;

/**
 * Boolean methods are queries the caller uses to decide what to allow. The others report item
 * events to the implementor.
 */
public interface MagazineItemListener {

  void onCancel();
  void onMagazineAction(int position, String action, MagazineInfo item);
  void onMagazineOpen(MagazineInfo info);
  void onMagazinePageChanged(MagazineInfo info, int position);
  void onMagazineAdapterBound(MagazineInfo item, BaseAdapter adapter);
  void onMagazineDownloadDone(MagazineInfo item, Runnable onRemoval);
  void onMagazineProgress(MagazineInfo item, int progress);
  boolean isMagazineDownloaded(MagazineInfo item);
  void onMagazineDeleted(MagazineInfo item);
  boolean canDownloadMagazine(MagazineInfo item, int position);
  void onShelfAction(ApiServiceManager api_service, String shelfId);
  boolean isLoading();
  void onMagazineStatusChanged(MagazineInfo item, int stateDisable);
}
