/*
 * A listener for catalog package requests whose success and failure callbacks both do nothing, so
 * results and errors passed to it are dropped.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class CatalogPackageRequestListener implements RequestListener<CatalogPackageCore>{

    @Override
    public void onRequestFailure(SpiceException spiceException) {

    }

    @Override
    public void onRequestSuccess(CatalogPackageCore catalogPackageCore) {

    }
}
