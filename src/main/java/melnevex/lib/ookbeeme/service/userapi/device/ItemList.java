/*
 * Holds the Device entries bound from the JSON items key and exposes them through ListContainer.
 * The list starts empty, but setList can replace it with any list, including null.
 */
package melnevex.lib.ookbeeme.service.userapi.device;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

public class ItemList implements ListContainer<Device> {
   @JsonProperty("items")
   private List<Device> items;

   public ItemList() {
      this.items = new ArrayList();
   }

   @Override
   public void setList(List<Device> items) {
      this.items = items;
   }

   @Override
   public List<Device> getList() {
      return this.items;
   }
}
