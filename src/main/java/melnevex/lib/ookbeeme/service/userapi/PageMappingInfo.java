/*
 * Jackson-mapped pair linking a source page index to a presentation page index. Both are ints, so
 * they read 0 when the reply omits them.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PageMappingInfo
{
    @JsonProperty("sourcePageIndex")
    private int sourcePageIndex;
    @JsonProperty("presentationPageIndex")
    private int presentationPageIndex;

    public int getSourcePageIndex()
    {
        return sourcePageIndex;
    }

    public int getPresentationPageIndex()
    {
        return presentationPageIndex;
    }
}
