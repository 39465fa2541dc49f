/*
 * Keeps channels and subscriptions in memory in two hash maps keyed by id, so lookups, checks and
 * removals are single map operations. A put replaces any earlier entry with the same id. The
 * list-returning methods build fresh lists, so changing a returned list does not change the maps.
 */
package melnevex.lib.ookbeeme.service.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCache {
    Map<String, Channel> channels = new HashMap<>();
    Map<String, Subscription> items = new HashMap<>();

    DataCache() {

    }

    public Channel getChannel(String channelId) {
        return channels.get(channelId);
    }

    public Subscription getItem(String itemId) {
        return items.get(itemId);
    }

    public boolean hasItem(String iid) {
        return items.containsKey(iid);
    }

    public boolean hasChannel(String cid) {
        return channels.containsKey(cid);
    }

    public void removeItem(String iid) {
        if (items.containsKey(iid)) {
            items.remove(iid);
        }
    }

    List<String> getItemKeys() {
        return new ArrayList<String>(items.keySet());
    }

    /**
     * Scans every subscription, so the cost grows with the cache size. A subscription whose
     * channel id is null throws a NullPointerException here, because equals is called on that id.
     */
    List<String> getItemIdsByGroup(String channel) {
        List<String> keys = new ArrayList<String>();
        for (Subscription onboard : items.values()) {
            if (onboard.getChannelId().equals(channel)) {
                keys.add(onboard.getItemId());
            }
        }
        return keys;
    }

    List<Subscription> getItems() {
        return new ArrayList<Subscription>(items.values());
    }

    void putChannel(Channel chn) {
        channels.put(chn.getId(), chn);
    }

    void putItem(Subscription onby) {
        items.put(onby.getItemId(), onby);
    }
}
