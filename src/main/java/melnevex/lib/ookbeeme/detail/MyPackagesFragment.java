/*
 * Shows the session user's packages, or their company's details, in a fragment whose views are
 * inflated once and then kept. onCreateView binds the views, and onStart picks what to show. With
 * no network it shows an offline notice; users who are not corporate get a separate notice;
 * corporate users see either the package lists (MODE_PERSONAL) or the company panel
 * (MODE_CORPORATE). Package lists come from a request run through the ApiServiceManager, which is
 * started in onStart and released in onStop. Results are split into active and inactive lists,
 * each with its own adapter.
 */
package melnevex.lib.ookbeeme.detail;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import melnevex.lib.analytic.AnalyticsFragment;
import melnevex.lib.util.DateUtils;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.dialog.QuickSettingFragment;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.corporate.CorporateInfo;
import melnevex.lib.ookbeeme.service.userapi.packages.PackageItem;
import melnevex.lib.ookbeeme.service.userapi.packages.PackageListResponse;
import melnevex.lib.ookbeeme.utils.ListFilter;
import melnevex.lib.ookbeeme.utils.NetworkErrorHelper;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.StorageUtils;

public class MyPackagesFragment extends AnalyticsFragment
{
    private LinearLayout corpLayout;
    private RelativeLayout personalLayout;
    private RelativeLayout loginLayout;
    private RelativeLayout notLoginLayout;
    private LinearLayout packagesListLayout;
    private ProgressBar progressBar;
    private TextView emptyPackagesText;
    public static final int MODE_PERSONAL = 0;
    public static final int MODE_CORPORATE = 1;
    /**
     * Created once per fragment, started in onStart and released in onStop; loadPackages runs its
     * request through this manager's spice manager.
     */
    private ApiServiceManager presenter;
    private ListView activePackagesList;
    private ListView inactivePackagesList;
    private ListFilter listener;
    /**
     * Chooses the corporate user's view in onStart. It defaults to 0, MODE_PERSONAL, and must be
     * set before onStart to take effect.
     */
    private int mode;
    /**
     * Inflated layout, wrapped in container; both are kept so that later onCreateView calls reuse
     * them.
     */
    private View rootView;
    private FrameLayout container;
    private ImageView companyImage;
    private TextView titleText;
    private TextView offlineText;
    private TextView companyNameText;
    private TextView contactDetailText;
    private TextView phoneText;
    /**
     * Assigned in onStart, which Android runs before onResume and before any onPause, so the pause
     * and resume calls find it set.
     */
    private ImageLoader imageLoader;


    public MyPackagesFragment() {
        super();
        this.presenter = new ApiServiceManager();
    }

    public static MyPackagesFragment newInstance() {
        return new MyPackagesFragment();
    }

    public void setListener(final ListFilter listener) {
        this.listener = listener;
    }


    public void setMode(final int mode) {
        this.mode = mode;
    }

    @Override
    public void onStop() {
        this.presenter.release();
        super.onStop();
    }

    @Override
    public void onPause() {
        this.imageLoader.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.imageLoader.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.getScreenAnalytics().trackEvent("My Packages Viewed");
        this.imageLoader = ImageLoader.getInstance();
        // The manager is started with the activity and bound to the current session before any
        // request in this method.
        this.presenter.start(this.getActivity());
        this.presenter.setServiceHolder(UserManager.getInstance().getSession());
        // Being offline overrides the mode: the dialog and offline text are shown and nothing is
        // requested.
        if (!StorageUtils.isNetworkAvailable(this.getActivity())) {
            NetworkErrorHelper.showNoConnectionDialog(this.getActivity());
            // Offline hides the spinner and both the personal and company panels, leaving the
            // offline text.
            this.progressBar.setVisibility(View.GONE);
            this.personalLayout.setVisibility(View.GONE);
            this.corpLayout.setVisibility(View.GONE);
            this.offlineText.setVisibility(View.VISIBLE);
        }
        else if (UserManager.getInstance().getSession().isCorporateUser()) {
            // For corporate users, MODE_PERSONAL shows the package lists and loads them; any other
            // mode shows the company panel.
            if (this.mode == MODE_PERSONAL) {
                this.personalLayout.setVisibility(View.VISIBLE);
                this.corpLayout.setVisibility(View.GONE);
                this.notLoginLayout.setVisibility(View.GONE);
                this.loginLayout.setVisibility(View.VISIBLE);
                this.loadPackages();
            }
            else {
                this.personalLayout.setVisibility(View.GONE);
                this.corpLayout.setVisibility(View.VISIBLE);
                // The company panel needs no request, so the spinner is hidden at once.
                this.progressBar.setVisibility(View.GONE);
                final CorporateInfo corporateInfo = UserManager.getInstance().getSession().getUser().getCorporateInfo();
                if (corporateInfo != null) {
                    // The logo is loaded only when the URL is non-null and non-empty; otherwise
                    // the layout's image stays.
                    if (corporateInfo.getCompanyLogoUrl() != null && !corporateInfo.getCompanyLogoUrl().isEmpty()) {
                        this.imageLoader.displayImage(corporateInfo.getCompanyLogoUrl(), this.companyImage, AppConfig.getInstance().getImageOptions().build());
                    }
                    this.companyNameText.setText(corporateInfo.getCompanyName());
                    this.contactDetailText.setText(corporateInfo.getUserSupportDetails());
                    this.phoneText.setText(corporateInfo.getUserSupportTelephoneNumber());
                    // A remaining day count of zero or less changes the title; otherwise the
                    // layout's text is kept.
                    if (corporateInfo.getRemainingDayCount() <= 0) {
                        this.titleText.setText((CharSequence)"Expire");
                    }
                }
            }
        }
        else {
            // Users who are not corporate get the not-logged-in layout and no package request.
            this.notLoginLayout.setVisibility(View.VISIBLE);
            this.loginLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the packages with the session token. A failure and an empty result both end with
     * the spinner hidden and the empty-packages text shown.
     */
    private void loadPackages() {
        final com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest requestPackages = UserManager.getInstance().getApi().getUserApi().requestPackages(UserManager.getInstance().getSession().getUser().getToken());
        this.presenter.getSpiceManager().execute(requestPackages, new ResponseCallback<PackageListResponse>() {
            @Override
            public void onFailure(final ServiceError serviceError) {
                MyPackagesFragment.this.progressBar.setVisibility(View.GONE);
                MyPackagesFragment.this.emptyPackagesText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(final PackageListResponse packageListResponse) {
                final List<PackageItem> list = new ArrayList<>();
                // Null and empty lists are skipped, and active packages come before inactive ones
                // in the merged list.
                if (packageListResponse.getData().getActive() != null && !packageListResponse.getData().getActive().isEmpty()) {
                    list.addAll(packageListResponse.getData().getActive());
                }
                if (packageListResponse.getData().getInactive() != null && !packageListResponse.getData().getInactive().isEmpty()) {
                    list.addAll(packageListResponse.getData().getInactive());
                }
                if (!list.isEmpty()) {
                    MyPackagesFragment.this.showPackages(list);
                }
                else {
                    MyPackagesFragment.this.progressBar.setVisibility(View.GONE);
                    MyPackagesFragment.this.emptyPackagesText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Re-splits the packages by each item's isActive flag rather than by the server list they came
     * from, hides a list that ends up empty and gives each list its own adapter. For example, two
     * active and zero inactive items leave the inactive list gone while the wrapper and active
     * list show.
     */
    private void showPackages(final List<PackageItem> list) {
        if (list != null) {
            final ArrayList<PackageItem> activePackages = new ArrayList<>();
            final ArrayList<PackageItem> inactivePackages = new ArrayList<>();
            for (final PackageItem packageItem : list) {
                if (packageItem.isActive()) {
                    activePackages.add(packageItem);
                }
                else {
                    inactivePackages.add(packageItem);
                }
            }
            if (activePackages.size() == 0) {
                this.activePackagesList.setVisibility(View.GONE);
            }
            else {
                this.activePackagesList.setVisibility(View.VISIBLE);
            }
            if (inactivePackages.size() == 0) {
                this.inactivePackagesList.setVisibility(View.GONE);
            }
            else {
                this.inactivePackagesList.setVisibility(View.VISIBLE);
            }
            // An empty input shows the empty-packages text instead of the lists.
            if (list.size() == 0) {
                this.progressBar.setVisibility(View.GONE);
                this.emptyPackagesText.setVisibility(View.VISIBLE);
            }
            else {
                this.packagesListLayout.setVisibility(View.VISIBLE);
                this.activePackagesList.setAdapter(this.createAdapter(activePackages));
                this.inactivePackagesList.setAdapter(this.createAdapter(inactivePackages));
                this.progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // A null saved state is replaced so that the flag below can always be written.
        Bundle savedState = bundle;
        if (savedState == null) {
            savedState = new Bundle();
        }
        // The flag under QuickSettingFragment.retainTag is forced to false on every create, before
        // super.onCreate receives the bundle.
        savedState.putBoolean(QuickSettingFragment.retainTag, false);
        super.onCreate(savedState);
    }

    @Override
    protected void onContentRebuilt() {
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Inflates and binds only on the first call; later calls return the same container,
        // keeping the bound views and their state.
        if (this.container == null) {
            this.rootView = layoutInflater.inflate(R.layout.me_custom_dialog_mypackages, viewGroup, false);
            this.bindViews();
            (this.container = new FrameLayout(this.getActivity())).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            this.container.addView(this.rootView);
        }
        return this.container;
    }

    /**
     * Binds the title, company panel and offline text. bindViews calls it first, and onStart
     * relies on all of these being set.
     */
    private void bindCorpViews() {
        this.titleText = (TextView)this.rootView.findViewById(R.id.txt_title);
        this.corpLayout = (LinearLayout)this.rootView.findViewById(R.id.layout_corp);
        this.companyImage = (ImageView)this.rootView.findViewById(R.id.img_company);
        this.offlineText = (TextView)this.rootView.findViewById(R.id.txt_offline);
        this.companyNameText = (TextView)this.rootView.findViewById(R.id.txt_company_name);
        this.contactDetailText = (TextView)this.rootView.findViewById(R.id.txt_detail_contact);
        this.phoneText = (TextView)this.rootView.findViewById(R.id.txt_phone);
    }

    private void bindViews() {
        this.bindCorpViews();
        this.personalLayout = (RelativeLayout)this.rootView.findViewById(R.id.layout_personal);
        this.loginLayout = (RelativeLayout)this.rootView.findViewById(R.id.layout_login);
        this.notLoginLayout = (RelativeLayout)this.rootView.findViewById(R.id.layout_not_login);
        this.progressBar = (ProgressBar)this.rootView.findViewById(R.id.progressBar1);
        this.emptyPackagesText = (TextView)this.rootView.findViewById(R.id.txt_null_packages);
        this.activePackagesList = (ListView)this.rootView.findViewById(R.id.list_packages_active);
        this.inactivePackagesList = (ListView)this.rootView.findViewById(R.id.list_packages_inactive);
        // A transparent selector hides the touch highlight on both lists.
        this.activePackagesList.setSelector(android.R.color.transparent);
        this.inactivePackagesList.setSelector(android.R.color.transparent);
        this.packagesListLayout = (LinearLayout)this.rootView.findViewById(R.id.layout_list_package);
    }

    @Override
    public void update(final Observable observable, final Object data) {
    }
    
    /**
     * Converts the server date with DateUtils.shortDateTimeFormat. Any exception is printed and
     * yields an empty string, so the row shows no date.
     */
    private String formatDate(final String date) {
        String convertFormat = "";
        try {
            convertFormat = DateUtils.convertFormat(DateUtils.shortDateTimeFormat, date);
        }
        catch (Exception ex) {
            System.out.println(ex.toString());
        }
        return convertFormat;
    }

    /**
     * Builds an adapter that reads straight from the given list. getCount, getItem and getView are
     * overridden, so the ArrayAdapter's own storage stays empty and resource id 0 is never used
     * for inflation.
     */
    private ArrayAdapter<PackageItem> createAdapter(final List<PackageItem> list) {
        final ArrayAdapter arrayAdapter = new ArrayAdapter(this.getActivity(), 0) {
            @Override
            public Object getItem(final int position) {
                return this.getPackage(position);
            }

            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                // Rows are recycled; a new row is inflated only when none is offered.
                if (convertView == null) {
                    convertView = ((LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.me_mypackages_item, null);
                }
                final PackageItem packageItem = this.getPackage(position);
                final TextView planText = (TextView)convertView.findViewById(R.id.txt_title);
                final TextView expiryText = (TextView)convertView.findViewById(R.id.txt_date);
                final TextView quotaText = (TextView)convertView.findViewById(R.id.txt_quota_day);
                final Button button = (Button)convertView.findViewById(R.id.btn_package);
                button.setText(packageItem.getPackageName());
                String planName;
                // A null plan name falls back to "Plan 1".
                if ((planName = packageItem.getPlanName()) == null) {
                    planName = "Plan 1";
                }
                planText.setText(planName);
                if (packageItem.isUnlimited()) {
                    // The text size from before the first switch to unlimited is saved in the tag,
                    // in pixels as getTextSize returns it, so that recycled rows can restore it.
                    if (quotaText.getTag() == null) {
                        quotaText.setTag(quotaText.getTextSize());
                    }
                    // 26 is in scaled pixels, the unit setTextSize(float) uses.
                    quotaText.setTextSize(26.0f);
                    quotaText.setText(Character.toString('\u221e'));
                }
                else {
                    if (quotaText.getTag() != null) {
                        // Restores the saved size in pixels; without this, a recycled row that
                        // showed the infinity sign would keep 26sp for a numeric quota.
                        quotaText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float)quotaText.getTag());
                    }
                    // Concatenation with an empty string turns the quota into a String for
                    // setText.
                    quotaText.setText("" + packageItem.getRemainingQuota());
                }
                expiryText.setTextSize(12.0f);
                expiryText.setText(MyPackagesFragment.this.formatDate(packageItem.getExpireDate()));
                return convertView;
            }

            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public long getItemId(final int position) {
                // The position doubles as the item id.
                return position;
            }

            public PackageItem getPackage(final int position) {
                return list.get(position);
            }
        };
        // Clicks on the active list do nothing; this listener is set again on each call.
        this.activePackagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            }
        });
        return (ArrayAdapter<PackageItem>)arrayAdapter;
    }
}
