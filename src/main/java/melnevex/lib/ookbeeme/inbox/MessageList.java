/*
 * Wraps the messages under the JSON key items behind ListContainer; the list starts empty and
 * setList swaps in the given reference.
 */
package melnevex.lib.ookbeeme.inbox;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

public class MessageList implements ListContainer<Message2> {
	
	@JsonProperty("items")
	private List<Message2> messages = new ArrayList<Message2>();

	@Override
	public void setList(List<Message2> list) {
		messages = list;
	}

	@Override
	public List<Message2> getList() {
		return messages;
	}

	
}
