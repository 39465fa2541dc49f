/*
 * Fetches the device list with an authorized GET on the configured URL and returns the whole
 * ListResponse envelope. loadDataFromNetwork delegates to fetchItemList.
 */
package melnevex.lib.ookbeeme.service.userapi.device;

import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

public class ItemListLoader extends AuthorRestApi {
   @Override
   public Object loadDataFromNetwork() throws Exception {
      return this.fetchItemList();
   }

   public ItemListLoader(String url, AuthSession session) {
      super(ListResponse.class, url, session);
   }

   public ListResponse fetchItemList() throws Exception {
      return this.getAuthorRest().getForObject(this.getUrl(), ListResponse.class, new Object[0]);
   }
}
