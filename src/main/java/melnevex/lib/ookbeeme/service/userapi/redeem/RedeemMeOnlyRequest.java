/*
 * Keeps the redeem arguments from construction until loadDataFromNetwork. That method puts them in
 * a body map, POSTs it to the URL through getAuthorRest() and returns the reply as a
 * RedeemMeOnlyCore.
 */
package melnevex.lib.ookbeeme.service.userapi.redeem;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;
import melnevex.lib.ookbeeme.service.userapi.UserApiFactory;

/**
 * Redeems a code for this user only (share offers): POSTs the code with the share type and the
 * post, friend and offer ids.
 */
public class RedeemMeOnlyRequest extends AuthorRestApi<RedeemMeOnlyCore> {
    private String code;
    private UserApiFactory.FacebookShareType shareType;
    private String postId;
    private String friendId;
    private String offerCode;

    public RedeemMeOnlyRequest(String url, AuthSession session, String code, UserApiFactory.FacebookShareType shareType,
                               String postId, String friendId, String offerCode) {
        super(RedeemMeOnlyCore.class, url, session);
        this.code = code;
        this.shareType = shareType;
        this.postId = postId;
        this.friendId = friendId;
        this.offerCode = offerCode;
    }

    @Override
    public RedeemMeOnlyCore loadDataFromNetwork() throws Exception {
        // Every one of the five keys is put in the map, even when its value is null.
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("code", code);
        // The enum is sent by its constant name. A null share type becomes a null value instead of
        // throwing.
        body.put("shareType", shareType == null ? null : shareType.name());
        body.put("postId", postId);
        body.put("friendId", friendId);
        body.put("offerCode", offerCode);
        return getAuthorRest().postForObject(getUrl(), body, RedeemMeOnlyCore.class);
    }
}
