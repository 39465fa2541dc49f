/*
 * Keeps bookmarks and reading progress as JSON files written through FileManager, with Gson
 * converting between file text and maps. Bookmarks are grouped in a map from a book's ISBN to its
 * list. toggleBookmark adds a bookmark that is missing from its book's list or removes one that is
 * present, then rewrites the whole map to the given file. queryBookmarks reads from the DataStore
 * database instead of the files. A progress map is seeded with one initial entry whenever its file
 * is missing or empty.
 */
package com.ixvavel.gapp.storage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvavel.gapp.database.DataStore;
import com.ixvavel.gapp.database.FileManager;
import com.ixvavel.gapp.model.Bookmark;
import com.ixvavel.gapp.model.Progress;
import com.ixvavel.gapp.m.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BookmarkStore {

	private static final String TAG = Logger.makeLogTag(BookmarkStore.class);

	/**
	 * Returns the map that was written, which is a new ConcurrentHashMap when allBookmarks is
	 * null. Matching and removal both go through Bookmark.equals, so a bookmark counts as present
	 * whenever equals says so, not only when it is the same object.
	 */
	public static Map<String, List<Bookmark>> toggleBookmark(Map<String, List<Bookmark>> allBookmarks, Bookmark bookmark, String fileName) {	
		if (allBookmarks == null) {
			allBookmarks = new ConcurrentHashMap<String, List<Bookmark>>();
			List<Bookmark> saved = new ArrayList<Bookmark>();
			saved.add(bookmark);
			allBookmarks.put(bookmark.getIsbn(), saved);
			writeBookmarks(allBookmarks, fileName);
		} else {
			List<Bookmark> saved = allBookmarks.get(bookmark.getIsbn());
			if (saved == null) {
				saved = new ArrayList<Bookmark>();
			}
			
			// compare content for aim bookmark
			Bookmark savedToRemove = null;
			boolean found = false;
			for (Bookmark b : saved) {
				if (b.equals(bookmark)) {
					savedToRemove = b;
					found = true;
					break;
				}
			}
			
			if (found) {
				Logger.log(TAG, "found bookmark: " + savedToRemove.getId());
				if (allBookmarks.containsKey(bookmark.getIsbn())) {
					allBookmarks.get(bookmark.getIsbn()).remove(bookmark);
				}
			} else {
				Logger.log(TAG, "not found bookmark, save it");
				if (allBookmarks.containsKey(bookmark.getIsbn())) {
					allBookmarks.get(bookmark.getIsbn()).add(bookmark);
				} else {
					List<Bookmark> added = new ArrayList<Bookmark>();
					added.add(bookmark);
					allBookmarks.put(bookmark.getIsbn(), added);
				}
			}
			
			writeBookmarks(allBookmarks, fileName);
		}

		return allBookmarks;
	}

	public static List<Bookmark> queryBookmarks(String isbn, String sectionId) {
		DataStore store = DataStore.getInstance();
		List<Bookmark> bookmarks = store.listBookmarks(isbn, sectionId);
		
		return bookmarks;
	}	
	
	/**
	 * Returns null when FileManager yields no content, so callers must handle a missing file.
	 * Otherwise the map Gson builds replaces the ConcurrentHashMap created above.
	 */
	public static Map<String, List<Bookmark>> readBookmarks(String fileName) {
		Map<String, List<Bookmark>> retrieve = new ConcurrentHashMap<String, List<Bookmark>>();
		String content = FileManager.readFile(fileName);

		if (content == null) {
			return null;
		}

		Gson gson = new Gson();
		retrieve = gson.fromJson(content, new TypeToken<Map<String, List<Bookmark>>>() {}.getType());

		return retrieve;
	}

	public static void writeBookmarks(Map<String, List<Bookmark>> bookmarks, String fileName) {
		Gson gson = new Gson();
		String json = gson.toJson(bookmarks);
		FileManager.writeString(fileName, json);
	}

	/**
	 * Unlike readBookmarks, this never returns null. A missing file, or text that Gson turns into
	 * null such as an empty string, yields a new map holding one Progress(0, "init_element") under
	 * a fixed key.
	 */
	public static Map<String, Progress> readProgress(String fileName) {
		Map<String, Progress> retrieve = new ConcurrentHashMap<String, Progress>();
		String content = FileManager.readFile(fileName);
		if (content == null) {
			retrieve = new ConcurrentHashMap<String, Progress>();
			retrieve.put("887e9de8-80ee-4839-b2cd-881b55b20045", new Progress(0, "init_element"));
		} else {

			Gson gson = new Gson();
			retrieve = gson.fromJson(content, new TypeToken<Map<String, Progress>>() {}.getType());
			if (retrieve == null) {
				retrieve = new ConcurrentHashMap<String, Progress>();
				retrieve.put("887e9de8-80ee-4839-b2cd-881b55b20045", new Progress(0, "init_element"));
			}
		}

		return retrieve;
	}

	public static void writeProgress(Map<String, Progress> progresses, String fileName) {
		Gson gson = new Gson();
		String json = gson.toJson(progresses);

		FileManager.writeString(fileName, json);
	}

}
