/*
 * Container for a BuyPackageFragment identified by a sku and a package id. newInstance puts both
 * into the argument bundle, which the framework keeps when it recreates the fragment, and onCreate
 * reads them back into fields. createContent then builds the purchase fragment from those fields,
 * with the filter from setFilter as its callback. The filter is held only in a field, so after
 * recreation it is null until set again.
 */
package melnevex.lib.ookbeeme.explore.section;

import android.os.Bundle;

import java.util.Observable;

import melnevex.lib.analytic.BaseDialog;
import melnevex.lib.ookbeeme.detail.BuyPackageFragment;
import melnevex.lib.ookbeeme.utils.ContentFilter;
import melnevex.lib.ui.chooser.ContentContainerFragment;

public class SchemeFragment extends ContentContainerFragment {

    private String sku;
    private String packageId;
    private ContentFilter filter;

    public SchemeFragment() {

    }

    public static SchemeFragment newInstance(String sku, String packageId) {
        Bundle args = new Bundle();
        args.putString("schemeSku", sku);
        args.putString("schemePackageId", packageId);
        SchemeFragment fragment = new SchemeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void configure(int icon, boolean newTab) {
        actionBarStyle = new ContentContainerFragment.ActionBarStyle(icon, newTab);
        observers.add(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys must match those written in newInstance; the no-argument constructor alone leaves
        // getArguments null, so instances need newInstance.
        this.sku = getArguments().getString("schemeSku");
        this.packageId = getArguments().getString("schemePackageId");
    }

    public void setFilter(ContentFilter filter) {
        this.filter = filter;
    }

    @Override
    protected BaseDialog createContent() {
        // Depends on onCreate having filled sku and packageId; before that both are null.
        BuyPackageFragment fragment = BuyPackageFragment.newInstance(sku, packageId);
        fragment.setCallback(filter);
        return fragment;
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    public void update(Observable o, Object arg) {

    }
}
