/*
 * Fetches the membership list with an authenticated GET. loadDataFromNetwork is run by the request
 * framework and delegates to fetchMembership, which reads getUrl() into a MembershipList through
 * the client from getAuthorRest.
 */
package melnevex.lib.ookbeeme.service.membership;

import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;

public class MembershipRequest extends AuthorRestApi {

    public MembershipRequest(String apiUrl, AuthSession apiSession) {
        super(MembershipList.class, apiUrl, apiSession);
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return this.fetchMembership();
    }

    public MembershipList fetchMembership() throws Exception {
        return getAuthorRest().getForObject(getUrl(), MembershipList.class);
    }
}
