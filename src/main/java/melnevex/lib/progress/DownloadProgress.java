/*
 * Turns a current and maximum amount into a ratio and a formatted percent string, recalculating on
 * every setter call. The ratio is held at 0.99 when current reaches or passes max, so it never
 * shows 100%. A max of 0 gives a ratio of 0.
 */
package melnevex.lib.progress;

import java.text.DecimalFormat;

import AppLog.Logger;

public class DownloadProgress {
    /**
     * "#.0%" multiplies by 100 and keeps one decimal, e.g. 0.25 becomes "25.0%" and the cap 0.99
     * becomes "99.0%".
     */
    private static final DecimalFormat percentFormat = new DecimalFormat("#.0%");

    private double current;
    private double max;
    private double ratio = 0.0;
    private String percentText = "0%";

    public String getPercentText() {
        return percentText;   
    }    

    public double getPercent() {
        // Ranges up to 99.0 because of the cap in updateProgress.
        return ratio * 100.0;
    }

    // caps the ratio below 1 until the download is done
    private void updateProgress() {
        double p;
        if (current > max) {
            p = 0.99;
        } else {
            // This local ratio shadows the field; the field is only assigned at the end. For
            // example, current 50 and max 200 give 0.25.
            double ratio = max == 0 ? 0.0 : current / max;

            if (ratio >= 1) {
                p = 0.99;
            } else {
                p = ratio;
            }
        }

        Logger.log("Trace.progress", "c= " + current + " max = " + max + " " + p);
        percentText = percentFormat.format(p);
        ratio = p;
    }

    /**
     * Each setter recalculates at once, so setting current before max briefly gives a ratio
     * computed against the old max (0 if max is still unset).
     */
    public void setCurrent(double current) {
        this.current = current;
        updateProgress();
    }

    public void setMax(double max) {
        this.max = max;
        updateProgress();
    }
}
