/*
 * Shows the signed-in user's honey point history as a list in a dialog-styled window. onStart
 * starts the spice manager and requests the records for the current user key and app id. onStop
 * stops the manager and clears the image loader's memory cache. A successful response replaces the
 * item list, binds a fresh adapter that builds one row per record, and hides the progress bar. A
 * failure only toasts the error message.
 */
package melnevex.lib.ookbeeme.activity.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import melnevex.lib.util.DateUtils;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.model.HoneyPointItem;
import melnevex.lib.ookbeeme.service.userapi.model.HoneyPointListResponse;
import melnevex.lib.ookbeeme.service.userapi.model.HoneyPointResponse;
import melnevex.lib.v3.app.AppConfig;

public class HoneyPointInformationActivityDialog extends FragmentActivity {

	/**
	 * Requests go through this manager only between start in onStart and shouldStop in onStop.
	 */
	private CallbackSpiceManager spiceManager = new CallbackSpiceManager(
			JacksonSpringAndroidSpiceService.class);
	private ListView listView;
	/**
	 * Starts empty and is replaced, not filled, by each successful load.
	 */
	private List<HoneyPointItem> items = new ArrayList<HoneyPointItem>();
	private ArrayAdapter<HoneyPointItem> adapter;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_honypoint_detail_dialog);
		// On tablets the window is a square, with both sides taken from the same dimension
		// resource; on other devices it fills the screen.
		if (HomeActivity.isTabletLayout()) {
			getWindow().setLayout((int)getResources().getDimension(R.dimen.fgfdialog_width),
					(int)getResources().getDimension(R.dimen.fgfdialog_width));
		} else {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		initViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
		spiceManager.start(this);
		// Runs on every start, so coming back to the activity fetches and rebinds the whole list
		// again.
		loadHoneyPoints();
	}

	@Override
	protected void onStop() {
		spiceManager.shouldStop();
		// Clears the whole image loader memory cache on each stop, not just images from this
		// screen.
		ImageLoader.getInstance().clearMemoryCache();
		super.onStop();
	}

	private void initViews() {
		TextView t = (TextView) findViewById(R.id.txt_title_dialog);
		t.setText(getResources().getString(R.string.Honey_Point_Detail));
		progressBar = (ProgressBar) findViewById(R.id.progressBarListView);
		listView = (ListView) findViewById(R.id.listView1);
	}

	private void bindList(final List<HoneyPointItem> items) {
		// The adapter gets no backing data and a zero resource id. getCount and getView read the
		// list passed in, so the adapter's own add or clear would not change what is shown.
		this.adapter = new ArrayAdapter<HoneyPointItem>(getApplicationContext(), 0) {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflates a new row on every call; convertView is not reused and no parent is
				// given to the inflater.
				View view = inflater.inflate(R.layout.me_honeypoint_item, null);
				TextView txt_title_item = (TextView) view
						.findViewById(R.id.txt_title_item);
				TextView txt_email = (TextView) view.findViewById(R.id.txt_email);
				TextView txt_point = (TextView) view.findViewById(R.id.txt_point);
				TextView txt_date = (TextView) view.findViewById(R.id.txt_date);
				HoneyPointItem magazine = items.get(position);
				// Title and email are set only when present and non-empty; otherwise the row keeps
				// the layout's own text.
				if (magazine.getTitle() != null && !magazine.getTitle().isEmpty()) {
					txt_title_item.setText(magazine.getTitle());
				}
				if (magazine.getEmail() != null && !magazine.getEmail().isEmpty()) {
					txt_email.setText(magazine.getEmail());
				}
				// Negative points show in red with their own minus sign, and zero or positive show
				// in green with a plus. For example -5 reads "-5", 0 reads "+0" and 15 reads
				// "+15".
				if (magazine.getPoint() < 0) {
					txt_point.setTextColor(Color.RED);
					txt_point.setText("" + magazine.getPoint());
				} else {
					txt_point.setTextColor(Color.GREEN);
					txt_point.setText("+" + magazine.getPoint());
				}
				// The date line and the time line both use GMT+7. These formatters are shared
				// static objects, so setting their zones here also affects every other user. A
				// missing or empty date shows " - ".
				if (magazine.getDate() != null && !magazine.getDate().isEmpty()) {
					// The stored string is parsed with the shared full date-time pattern and then
					// printed on two lines, short date above time.
					Date date = DateUtils.parseDate(
							DateUtils.dateTimeFormat, magazine.getDate());
					DateUtils.shortDateFormat.setTimeZone(TimeZone
							.getTimeZone("GMT+7"));
					DateUtils.timeFormat
							.setTimeZone(TimeZone.getTimeZone("GMT+7"));
					txt_date.setText(DateUtils.shortDateFormat.format(date) + "\n"
							+ DateUtils.timeFormat.format(date));
				} else {
					txt_date.setText(" - ");
				}
				return view;
			}
		};
		listView.setAdapter(adapter);
	}

	private void loadHoneyPoints() {
		// The user key is read through the current session's user and profile, so this chain needs
		// a signed-in user with a profile; any null link throws here.
		SpringAndroidSpiceRequest request = UserManager
				.getInstance()
				.getApi()
				.getHoneyPointService()
				.getHoneyPoints(
						UserManager.getInstance().getSession().getUser()
								.getProfile().getUserKey(), AppConfig.getInstance().getAppId());
		spiceManager.execute(request,
				new ResponseCallback<HoneyPointResponse>() {
					@Override
					public void onFailure(ServiceError error) {
						// Only a toast; the progress bar stays visible and the list keeps whatever
						// it held.
						Toast.makeText(HoneyPointInformationActivityDialog.this.getApplicationContext(), error.getMessage(),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(HoneyPointResponse result) {
						// The payload is cast to the list response type. When the success flag is
						// false nothing changes, and this class never shows the progress bar again
						// after hiding it.
						if (result.isSuccess()) {
							HoneyPointListResponse data = (HoneyPointListResponse) result.getData();
							items = data.getList();
							bindList(items);
							progressBar.setVisibility(View.GONE);
						}
					}
				});
	}

}
