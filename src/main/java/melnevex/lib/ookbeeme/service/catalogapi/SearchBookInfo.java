/*
 * Rebinds the JSON key "isMatureContent" to a field declared in this subclass. Both accessors are
 * overridden to use that field, so these overrides never read or write any storage MetaBookInfo
 * keeps for the same flag.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookInfo;

public class SearchBookInfo extends MetaBookInfo {
    @JsonProperty("isMatureContent")
    private boolean isMatureContent;

    @Override
    public void setIsMatureContent(boolean isMatureContent) {
        this.isMatureContent = isMatureContent;
    }

    @Override
    public boolean isMatureContent() {
        return isMatureContent;
    }
}
