/*
 * Wraps the notifications under the JSON key items behind ListContainer, and is Serializable so
 * the whole list can be stored.
 */
package melnevex.lib.ookbeeme.inbox;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

public class NotificationList implements Serializable, ListContainer<Notification2> {

	private static final long serialVersionUID = 4706255596410051791L;

	@JsonProperty("items")
	private List<Notification2> notifications = new ArrayList<Notification2>();

	@Override
	public void setList(List<Notification2> list) {
		notifications = list;
	}

	@Override
	public List<Notification2> getList() {
		return notifications;
	}
	
	
}
