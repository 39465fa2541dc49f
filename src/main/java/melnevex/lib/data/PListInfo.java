package melnevex.lib.data;

import android.graphics.Color;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.util.HashMap;
import java.util.Map;

/**
 * An issue's plist: its pages by source page index (with their widgets), the name of the table
 * of contents page, and the page background colour when the issue sets one.
 */
public class PListInfo {

    /** The value a missing text entry reads as. */
    public static final String DEFAULT_STRING = "";

    private final Map<Integer, PageFullInfo> pages = new HashMap<Integer, PageFullInfo>();
    private final Map<String, Integer> indexByName = new HashMap<String, Integer>();
    private final String tableOfContentPageName;
    private final String backgroundColor;

    public PListInfo(Dict root) {
        tableOfContentPageName = PageFullInfo.text(root, "TableOfContentPageName");
        backgroundColor = PageFullInfo.text(root, "BackgroundColor");
        Array list = root.getConfigurationArray("Pages");
        if (list != null) {
            for (PListObject element : list) {
                PageFullInfo page = new PageFullInfo((Dict) element);
                pages.put(page.getSourcePageIndex(), page);
                if (page.getPageName() != null) {
                    indexByName.put(page.getPageName(), page.getSourcePageIndex());
                }
            }
        }
    }

    /** The page with that source index; null when the plist has none. */
    public PageFullInfo getPage(int sourcePageIndex) {
        return pages.get(sourcePageIndex);
    }

    /** The source index of the named page; -99 when no page has that name. */
    public int getSorcePageIndexFromPageName(String pageName) {
        Integer index = pageName == null ? null : indexByName.get(pageName);
        return index == null ? -99 : index;
    }

    public String getTableOfContentPageName() {
        return tableOfContentPageName;
    }

    public boolean isSupportBackgroundColor() {
        return backgroundColor != null && backgroundColor.length() > 0;
    }

    /** The background colour ("#RRGGBB"); white when the plist sets none it can read. */
    public int getBackGroundColor() {
        try {
            return Color.parseColor(backgroundColor);
        } catch (RuntimeException e) {
            return Color.WHITE;
        }
    }
}
