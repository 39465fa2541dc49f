package melnevex.lib.data.ui;

/**
 * What a zoom view was told about the page it shows (ZoomView / Zoom2View hold and hand it back).
 */
public class ViewerInfo {
}
