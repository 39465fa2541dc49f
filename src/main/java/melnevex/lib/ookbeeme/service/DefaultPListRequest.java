/*
 * A PListRequest that adds nothing of its own; its constructor passes the holder and spice manager
 * straight to the parent.
 */
package melnevex.lib.ookbeeme.service;

import melnevex.lib.loader.PListCache;

public class DefaultPListRequest extends PListRequest {
    public DefaultPListRequest(PListCache issueHolder, com.octo.android.robospice.SpiceManager spiceManager) {
        super(issueHolder, spiceManager);
    }
}
