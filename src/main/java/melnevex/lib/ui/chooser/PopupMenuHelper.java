/*
 * Builds small list popups in code for the readers: theme choice, font family and size, and a
 * brightness slider. Each show method fills a vertical list with rows or a slider, and open hands
 * it to a single PopupWindow dropped below the anchor, closing any popup already showing. Tapping
 * a row runs its action and then closes the popup. Every close, by tap, by touch outside, or by
 * another popup replacing it, calls each listener that is set. The overloaded show methods forward
 * to the named ones; the PDF variant adapts its listener type to the shared theme builder.
 */
package melnevex.lib.ui.chooser;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import melnevex.lib.AppResources;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.reader.MaskCallback;
import melnevex.lib.ui.touch.DismissListener;
import melnevex.lib.ui.touch.FontChangeListener;
import melnevex.lib.ui.touch.MenuDismissListener;
import melnevex.lib.ui.touch.ThemeChangeListener;
import melnevex.lib.ui.touch.ThemeSelectListener;

/**
 * The readers' small popups under a toolbar button: reading theme (normal, sepia, night), font family,
 * and screen brightness (the reader window's own brightness). When the popup closes, the reader is told
 * so it can lift its dimming mask.
 */
public class PopupMenuHelper {
	/**
	 * The row whose value equals currentTheme gets the check mark; any other value marks no row.
	 */
	private static final int THEME_NORMAL = 1, THEME_SEPIA = 2, THEME_NIGHT = 3;

	private final Activity activity;
	/**
	 * These three listeners are independent: onDismiss calls each non-null one in turn, menu
	 * listener first, then mask, then dismiss listener.
	 */
	private MenuDismissListener menuDismissListener;
	private MaskCallback maskCallback;
	private DismissListener dismissListener;
	private PopupWindow window;

	public PopupMenuHelper(Activity activity) {
		this.activity = activity;
	}

	public void setMenuDismissListener(MenuDismissListener listener) {
		this.menuDismissListener = listener;
	}

	/**
	 * This sets the same field as setMenuDismissListener. The overload taking a DismissListener
	 * sets a separate field.
	 */
	public void setDismissListener(MenuDismissListener listener) {
		this.menuDismissListener = listener;
	}

	public void setDismissListener(DismissListener listener) {
		this.dismissListener = listener;
	}

	public void setDismissCallback(MaskCallback callback) {
		this.maskCallback = callback;
	}

	/** The theme popup of the EPUB readers; currentTheme is the stored reading theme (1, 2 or 3). */
	public void showThemeMenu(View anchor, final ThemeChangeListener listener, int currentTheme) {
		LinearLayout list = list();
		row(list, AppResources.StringIds.txt_menu_normal, currentTheme == THEME_NORMAL, new Runnable() {
			public void run() {
				listener.onNormalSelected();
			}
		});
		row(list, AppResources.StringIds.txt_menu_sepia, currentTheme == THEME_SEPIA, new Runnable() {
			public void run() {
				listener.onSepiaSelected();
			}
		});
		row(list, AppResources.StringIds.txt_menu_night, currentTheme == THEME_NIGHT, new Runnable() {
			public void run() {
				listener.onNightSelected();
			}
		});
		open(anchor, list);
	}

	public void show(View anchor, ThemeChangeListener listener, int currentTheme) {
		showThemeMenu(anchor, listener, currentTheme);
	}

	/** The theme popup of the PDF reader. */
	public void show(View anchor, final ThemeSelectListener listener, int currentTheme) {
		// Wraps the PDF listener in a ThemeChangeListener, so both readers use one list builder
		// and share its marking rule.
		showThemeMenu(anchor, new ThemeChangeListener() {
			@Override
			public void onNormalSelected() {
				listener.onNormalSelected();
			}

			@Override
			public void onSepiaSelected() {
				listener.onSepiaSelected();
			}

			@Override
			public void onNightSelected() {
				listener.onNightSelected();
			}
		}, currentTheme);
	}

	/** The font popup: the families, then (in the EPUB reader) the text sizes; the current ones are marked. */
	public void showFontMenu(View anchor, final FontChangeListener listener, int fontSize, String fontFamily) {
		LinearLayout list = list();
		// The family is marked when it matches fontFamily with spaces removed and case ignored, as
		// fontRow shows.
		fontRow(list, "Serif", fontFamily, new Runnable() {
			public void run() {
				listener.onSerifSelected();
			}
		});
		fontRow(list, "Sans serif", fontFamily, new Runnable() {
			public void run() {
				listener.onSansSerifSelected();
			}
		});
		fontRow(list, "Monospace", fontFamily, new Runnable() {
			public void run() {
				listener.onMonospaceSelected();
			}
		});
		fontRow(list, "Angsima", fontFamily, new Runnable() {
			public void run() {
				listener.onAngsimaSelected();
			}
		});
		fontRow(list, "Bromlila", fontFamily, new Runnable() {
			public void run() {
				listener.onBromlilaSelected();
			}
		});
		fontRow(list, "Corada", fontFamily, new Runnable() {
			public void run() {
				listener.onCoradaSelected();
			}
		});
		// the text sizes the EPUB reader offers (QuickAction's sizes); the current one is marked
		if (activity instanceof EPUBActivity) {
			for (final int size : new int[] {QuickAction.FONT_SIZE_14, QuickAction.FONT_SIZE_16, QuickAction.FONT_SIZE_18,
					QuickAction.FONT_SIZE_20, QuickAction.FONT_SIZE_22, QuickAction.FONT_SIZE_24}) {
				// The row is marked when size equals fontSize. A tap calls the activity's
				// changeFontSize directly rather than the FontChangeListener.
				row(list, "Size " + size, size == fontSize, new Runnable() {
					public void run() {
						((EPUBActivity) activity).changeFontSize(size);
					}
				});
			}
		}
		open(anchor, list);
	}

	public void show(View anchor, FontChangeListener listener, int fontSize, String fontFamily) {
		showFontMenu(anchor, listener, fontSize, fontFamily);
	}

	/** A slider for the reader window's brightness (from 5% to full). */
	public void showBrightnessMenu(View anchor) {
		LinearLayout list = list();
		SeekBar bar = new SeekBar(activity);
		bar.setMax(100);
		// A negative screenBrightness means the window sets no brightness of its own, so the
		// slider shows full. Otherwise the 0 to 1 fraction is scaled, so 0.42 becomes 42.
		float current = activity.getWindow().getAttributes().screenBrightness;
		bar.setProgress(current < 0 ? 100 : (int) (current * 100));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				// A progress below 5 is raised to 5, so the window never goes fully dark. For
				// example, progress 2 gives 0.05 and progress 60 gives 0.6.
				lp.screenBrightness = Math.max(5, progress) / 100f;
				activity.getWindow().setAttributes(lp);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// 240 dp converted to pixels; at density 2 the slider is 480 px wide.
		list.addView(bar, new LinearLayout.LayoutParams((int) (240 * density()), ViewGroup.LayoutParams.WRAP_CONTENT));
		open(anchor, list);
	}

	public void show(View anchor) {
		showBrightnessMenu(anchor);
	}

	public void dismiss() {
		// window is null when no popup is showing, because onDismiss clears it. A real dismiss
		// fires the listeners through onDismiss.
		if (window != null) {
			window.dismiss();
		}
	}

	/**
	 * Pixels per dp for this display, used to turn the dp sizes below into pixels.
	 */
	private float density() {
		return activity.getResources().getDisplayMetrics().density;
	}

	private LinearLayout list() {
		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		// 8 dp on every side, for example 16 px at density 2.
		int pad = (int) (8 * density());
		list.setPadding(pad, pad, pad, pad);
		return list;
	}

	private void row(LinearLayout list, int label, boolean current, Runnable action) {
		row(list, activity.getString(label), current, action);
	}

	private void fontRow(LinearLayout list, String family, String current, Runnable action) {
		// Both names are compared with spaces removed and case ignored. For example, "sansserif"
		// marks "Sans serif", while a null current becomes "" and marks nothing.
		row(list, family, family.replace(" ", "").equalsIgnoreCase(current == null ? "" : current.replace(" ", "")), action);
	}

	private void row(LinearLayout list, String label, boolean current, final Runnable action) {
		TextView row = new TextView(activity);
		// The current choice is marked by a check mark placed before its label.
		row.setText(current ? "\u2713 " + label : label);
		row.setTextColor(0xFF212121);
		int pad = (int) (10 * density());
		row.setPadding(pad, pad, pad, pad);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The choice is applied first. Closing afterwards fires the dismiss listeners once
				// the reader has the new setting.
				action.run();
				dismiss();
			}
		});
		list.addView(row);
	}

	private void open(View anchor, View content) {
		// Only one popup is kept. The previous one is closed first, and that close fires its
		// listeners as well.
		dismiss();
		// Focusable is true, so the popup takes input while shown, and a touch outside it closes
		// it.
		window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// An opaque white background sits behind the rows and the slider.
		window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The field is cleared so that a later dismiss call does nothing for a popup that
				// is already closed.
				window = null;
				if (menuDismissListener != null) {
					menuDismissListener.onMenuDismissed();
				}
				if (maskCallback != null) {
					maskCallback.onDismiss();
				}
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
		// The popup drops below the anchor view and lines up with its left edge.
		window.showAsDropDown(anchor);
	}
}
