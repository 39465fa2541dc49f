/*
 * Handles the option menu of a magazine item. getActionListener builds one listener that matches
 * share action ids, logs an analytics event and shares, or else matches the item label against
 * localized strings to toggle subscription, library or sample. Any other label goes to
 * performActionWithWarning, which for mature content may show a content warning dialog before
 * calling buildShareUrl. buildShareUrl also matches the label, this time to read, preview, listen
 * or play and stop a sample through the inherited library. Play and stop go to a SampleListener
 * when one is set.
 */
package melnevex.lib.ookbeeme.custom;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.melnevex.buffet.R;

import java.util.List;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.analytic.AnalyticEvent;
import melnevex.lib.analytic.AnalyticsObservable;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.v3.ui.custom.action.ActionDialog;
import melnevex.lib.v3.ui.custom.action.ActionDialog.OnItemClickListener;
import melnevex.lib.v3.ui.custom.action.ActionItem;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppSettings;

public class MagazineActionHandler extends ContentActions {

	/**
	 * Created on the first getActionListener call and reused afterwards.
	 */
	private OnItemClickListener menuListener;
	private SampleListener sampleListener;

	public MagazineActionHandler(Context context, View rootView, int type,
			MagazineInfo magazine) {
		super(context, rootView, type, magazine);
	}

	@Override
	public OnItemClickListener getActionListener() {
		if (menuListener == null) {
			menuListener = new OnItemClickListener() {

				@Override
				public void onItemClick(ActionDialog popup, int menuId,
						int actionId, List<ActionItem> actions) {

					// The label is looked up by menuId as a position in actions; a null title
					// becomes empty so the equals checks below cannot throw.
					String label = actions.get(menuId).getTitle();
					label = label == null ? "" : label;

					// Share ids 7, 8, 9, 10 and 15 each log a share event naming the channel
					// before sharing; Twitter and email get the code extracted from the link, SMS
					// and Line get the whole magazine.
					if (actionId == 7) {
						((AnalyticsApplication) AppConfig.getInstance()
								.getAppContext()).trackEvent(
								"discover-item-option", "share", "Facebook");
						shareViaFacebook();
					} else if (actionId == 8) {
						((AnalyticsApplication) AppConfig.getInstance()
								.getAppContext()).trackEvent(
								"discover-item-option", "share", "Twitter");
						shareViaTwitter(extractCode(magazine.getLink()));
					} else if (actionId == 9) {
						((AnalyticsApplication) AppConfig.getInstance()
								.getAppContext()).trackEvent(
								"discover-item-option", "share", "Email");
						shareViaEmail(extractCode(magazine.getLink()));
					} else if (actionId == 10) {
						((AnalyticsApplication) AppConfig.getInstance()
								.getAppContext()).trackEvent(
								"discover-item-option", "share", "Message");
						shareViaSms(magazine);
					} else if (actionId == 15) {
						((AnalyticsApplication) AppConfig.getInstance()
								.getAppContext()).trackEvent(
								"discover-item-option", "share", "Line");
						shareViaLine(magazine);
					} else {
						// Other ids are resolved by comparing the label with localized strings, so
						// matching depends on the current locale's text; unmatched labels go to
						// performActionWithWarning.
						if (label
								.equals(context.getResources().getString(
										R.string.Subscribed))) {
							library.toggleSubscription(magazine);
						} else if (label.equals(context.getResources()
								.getString(R.string.added))) {
							library.toggleLibrary(magazine, contentType);
						} else if (label.equals(context.getResources()
								.getString(R.string.try_sample))) {
							library.toggleSample(magazine, contentType);
						} else {
							performActionWithWarning(label);
						}
					}
				}
			};

		}
		return menuListener;
	}

	protected void buildShareUrl(String action) {

		// Analytics label such as "Title | Subtitle".
		String contentName = magazine.getTitle() + " | "
				+ magazine.getSubTitle();

		// A label matching none of these strings does nothing.
		if (action.equals(context.getResources().getString(R.string.Read_Now))) {
			((AnalyticsApplication) AppConfig.getInstance().getAppContext())
					.trackEvent("discover-item-option", "read-now",
							contentName);
			library.readNow(magazine, contentType);
		} else if (action.equals(context.getResources().getString(
				R.string.addto_lib))) {
			library.toggleLibrary(magazine, contentType);
		} else if (action.equals(context.getResources().getString(
				R.string.Subscribe))) {
			library.toggleSubscription(magazine);
		} else if (action.equals(context.getResources().getString(
				R.string.Preview))) {
			((AnalyticsApplication) AppConfig.getInstance().getAppContext())
					.trackEvent("discover-item-option", "preview", contentName);
			library.preview(magazine);
		} else if (action
				.equals(context.getResources().getString(R.string.Listen_now))) {
			((AnalyticsApplication) AppConfig.getInstance().getAppContext())
					.trackEvent("discover-item-option", "listen-now",
							contentName);
			library.listenNow(magazine, (Runnable) null);
		} else if (action.equals(context.getResources().getString(
				R.string.Play_sample))) {
			((AnalyticsApplication) AppConfig.getInstance().getAppContext())
					.trackEvent("discover-item-option", "play-sample",
							contentName);
			// A listener set through setSampleListener takes over sample play and stop; otherwise
			// the library handles them itself.
			if (sampleListener != null) {
				sampleListener.onSampleAction(action, magazine);
			} else {
				library.playSample(magazine, (BaseAdapter) null);
			}
		} else if (action.equals(context.getResources().getString(
				R.string.Stop_sample))) {
			((AnalyticsApplication) AppConfig.getInstance().getAppContext())
					.trackEvent("discover-item-option", "pause-sample",
							contentName);
			if (sampleListener != null) {
				sampleListener.onSampleAction(action, magazine);
			} else {
				library.stopSample();

			}
		}
	}

	protected void performActionWithWarning(final String action) {

		// Without a magazine, shows a short toast and does nothing else.
		if (magazine == null) {
			Toast.makeText(context, "null data", Toast.LENGTH_SHORT).show();
			return;
		}

		if (magazine.isMatureContent()) {
			// The dialog is shown only for mature content when this setting returns true;
			// otherwise the action runs at once.
			if (AppSettings.isContentWarningShown(context)) {

				Resources res = context.getResources();
				DialogHelper.showTwoButtonDialog(context, true,
						res.getString(R.string.content_warning),
						res.getString(R.string.content_warning_detail),
						res.getString(R.string.I_understand),
						res.getString(R.string.don_want_to_see),
						new DialogHelper.OnAnswerListener() {

							@Override
							public void onAnswer(boolean positive) {
								// In this callback the action runs whichever button was pressed; a
								// positive answer also shows the login prompt first.
								if (positive) {
									showLoginPrompt(context);
								}

								buildShareUrl(action);
							}
						}, new DialogHelper.OnConfirmResultListener() {

							@Override
							public void onResult(boolean positive) {
								if (positive) {
									showLoginPrompt(context);
								}
								// This callback turns parental control on and publishes a
								// content-warning analytics event, and does not run the action.
								AppSettings.setParentalControl(context, true);
								AnalyticsObservable.getInstance().publish(
										new AnalyticEvent(
												AnalyticEvent.CONTENT_WARNING_TYPE,
												null));
							}
						});

			} else {
				buildShareUrl(action);
			}
		} else {
			buildShareUrl(action);
		}

	}

	/**
	 * Set before the menu is used so that sample play and stop are routed to the listener.
	 */
	public void setSampleListener(SampleListener sampleListener) {
		this.sampleListener = sampleListener;
	}

	public interface SampleListener {
		void onSampleAction(String actionLabel, MagazineInfo magazine);
	}
}
