/*
 * Loads a ChapterInfo with a GET through the custom-header template. The constructor takes only a
 * cache key, and the URL is read from getUrl() when loading runs.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.v3.data.ChapterInfo;

public class ChapterInfoRequest extends EtagSpiceRequest {


    @Override
    public Object loadDataFromNetwork() throws Exception {
        return getChapterInfo();
    }

    public ChapterInfoRequest(String cacheDataKey) {
        super(cacheDataKey, ChapterInfo.class);
    }

    public ChapterInfo getChapterInfo() throws Exception {
        return getCustomHeaderRest().getForObject(getUrl(), ChapterInfo.class);
    }

}
