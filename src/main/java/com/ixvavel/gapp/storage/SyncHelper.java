/*
 * Saves Lane records to DataStore, either unconditionally or only when the first stored lane has a
 * different ISBN, in which case the lane is first stamped with the current time. uploadUsage
 * builds a UsageEntry for a lane and the first stored collection and hands it to ActionSyncer.
 */
package com.ixvavel.gapp.storage;

import com.ixvavel.gapp.database.DataStore;
import com.ixvavel.gapp.model.Collection2;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.sync.action.ActionFactory;
import com.ixvavel.gapp.sync.action.SyncAction;
import com.ixvavel.gapp.sync.action.UsageEntry;

import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

public class SyncHelper {

	public static void storeItem(Lane lane) {
		DataStore.getInstance().saveLane(lane);
	}

	/**
	 * Saves when no lanes are stored, or when the first listed lane has a non-null ISBN that
	 * differs from the given one. A first lane with a null ISBN means nothing is saved.
	 */
	public static void storeIfChanged(Lane lane) {
		List<Lane> items = DataStore.getInstance().listLanes();
		
		if (items == null || items.size() <= 0) {
			saveNewItem(lane);
		}  else {
			Lane saved = items.get(0);
			if (saved.isbn != null && !saved.isbn.equals(lane.isbn)) {
				saveNewItem(lane);
			}
		}
	}

	private static void uploadUsage(Lane lane) {
		List<Collection2> collections = DataStore.getInstance().listCollections();
		// With no collections nothing is enqueued, and only the first collection's id is attached.
		if (collections.size() > 0) {
			Collection2 collection = collections.get(0);
			UsageEntry entry = new UsageEntry();
			ActionFactory.stamp(entry);
			entry.setIsbn(lane.isbn);
			entry.setCollectionId(collection.getId());

			List<SyncAction> actions = Arrays.asList(new SyncAction[]{entry});

			ActionSyncer.enqueue(actions);
		}
	}

	private static void saveNewItem(Lane lane) {
		Assert.assertNotNull(lane);
		
		lane.timestamp = System.currentTimeMillis();
		DataStore.getInstance().saveLane(lane);
	}
}
