/*
 * Shows the audio section of the catalog that CatalogHolder currently holds: loadContent asks the
 * parent to request the section's items, and getCatalogKey supplies the section's banner URL. A
 * MainMenu listener is registered in onCreate and removed in onDestroy. Both that listener and
 * onItemsLoaded clear the banner options and redraw through hideBanner.
 */
package melnevex.lib.ookbeeme.detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogAudioInfo;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.ookbeeme.utils.AudioDiscoverAdapter;

public class AudioCatalogFragment extends DiscoverFragment {

    /**
     * Kept in a field so onDestroy can remove the exact instance that onCreate registered.
     */
    private MainMenu.MenuListener menuListener;

    @Override
    protected void onCatalogReady(CatalogInfo catalog) {
    }

    @Override
    protected void loadContent(boolean forceRefresh) {
        CatalogInfo catalog = CatalogHolder.getInstance().getCurrentCatalog();
        if (catalog == null) {
            hideLoading();
            return;
        }

        CatalogAudioInfo catalogAudio = catalog.getCatalogAudio();
        if (catalogAudio == null) {
            hideLoading();
            return;
        }

        requestCatalog( catalog.getName(), catalogAudio.getItemResponseUrl(), getContentType(),  forceRefresh);

    }

    @Override
    protected String getCatalogKey() {
        CatalogInfo catalog = CatalogHolder.getInstance().getCurrentCatalog();
        String resUrl = null;
        if(catalog != null && catalog.getCatalogAudio() != null && !TextUtils.isEmpty(catalog.getCatalogAudio().getBannerResponseUrl())) {
            resUrl = catalog.getCatalogAudio().getBannerResponseUrl();
        }
        return resUrl;
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.AUDIO;
    }

    @Override
    protected View createGroupView() {
        // The adapter is returned as the group view and gets the parent's click listener, options
        // and this tab's content type.
        return  new AudioDiscoverAdapter(getActivity(), groupClickListener, options, getContentType());
    }

    public static AudioCatalogFragment newInstance(boolean etag) {
        AudioCatalogFragment fragment = new AudioCatalogFragment();
        Bundle b = new Bundle();
        b.putBoolean("etag", etag);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read back under the key newInstance wrote; getBoolean yields false when the key is
        // absent.
        boolean etag = getArguments().getBoolean("etag");
        setForceRefresh(etag);
        // The listener added here is removed in onDestroy; each menu change clears the banner
        // options.
        MainMenu.addListener(menuListener = new MainMenu.MenuListener() {
            @Override
            public void onMenuChanged(int viewId) {
                hideBanner();
            }
        });
    }

    @Override
    public void onDestroy() {
        MainMenu.removeListener(menuListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRefreshed() {
        super.onRefreshed();
    }

    @Override
    protected void onItemsLoaded() {
        super.onItemsLoaded();
        // Runs after the parent's handling, so the banner options are cleared once the new items
        // are in place.
        hideBanner();

    }

    private void hideBanner(){
        // options may still be null, in which case nothing is reset or redrawn.
        if(options != null){
            options.reset();
            notifyMagazineAdapter();
        }
    }
}
