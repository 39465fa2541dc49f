/*
 * Fetches corporate info with an authorized GET on the configured URL. It returns the whole reply
 * envelope as a CorporateInfoResponse, and loadDataFromNetwork just delegates to
 * fetchCorporateInfo.
 */
package melnevex.lib.ookbeeme.service.userapi.corporate;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

public class CorporateInfoLoader extends AuthorRestApi {
   @Override
   public Object loadDataFromNetwork() throws Exception {
      return this.fetchCorporateInfo();
   }

   public CorporateInfoLoader(String url, AuthSession session) {
      super(CorporateInfoResponse.class, url, session);
   }

   public CorporateInfoResponse fetchCorporateInfo() throws Exception {
      return this.getAuthorRest().getForObject(this.getUrl(), CorporateInfoResponse.class, new Object[0]);
   }
}
