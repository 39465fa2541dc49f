/*
 * Converts dp to pixels and formats counts for display, either compactly with a K or M suffix or
 * with the default locale's grouping.
 */
package melnevex.lib.ookbeeme.utils;

import android.content.Context;
import android.util.TypedValue;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DisplayFormats {

  public static int dpToPx(Context context, float dp) {
    // Rounds up, so 3 dp at density 1.5 (4.5 px) becomes 5 px.
    return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
  }

  public static String formatCompactCount(float number) {
    String calculatedNumber;
    // Keeps at most one decimal digit: 1500 gives "1.5K", 2500000 gives "2.5M", and 999 gives
    // "999".
    DecimalFormat formatter = new DecimalFormat("#,###,###,###,###.#");

    if (number < 1000) {
      calculatedNumber = formatter.format(number);
    } else if (number < 1000000) {
      number = number / 1000;
      calculatedNumber = formatter.format(number) + "K";
    } else {
      number = number / 1000000F;
      calculatedNumber = formatter.format(number) + "M";
    }
    return calculatedNumber;
  }

  public static String formatNumber(float number) {
    return NumberFormat.getNumberInstance().format(number);
  }
}
