/*
 * Builds ArticleElement lists from a JSON array of objects with src, x, y, w and h fields. It can
 * later overwrite those positions and sizes from a second array in the same order. It also splits
 * a pipe-separated string into AudioSpot objects built with a scale factor.
 */
package com.ixvavel.gapp.storage;

import com.ixvavel.gapp.model.ArticleElement;
import com.ixvavel.gapp.model.AudioSpot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * Returns null for an empty string or on any JSONException, including a missing field. Each
	 * element keeps its array position as its index, and any element whose src lacks ".___.svg" is
	 * flagged as a plain image.
	 */
	public static ArrayList<ArticleElement> parseItems (String json){
		JSONArray jMedias;
		ArrayList<ArticleElement> AEList = new ArrayList<ArticleElement>();
		if (json.equals("")) {
			return null;
		}
		else{
			try {
				jMedias = new JSONArray(json);
				for (int i=0;i<jMedias.length();i++) {
					JSONObject jMedia = jMedias.getJSONObject(i);
					ArticleElement ae = new ArticleElement();
					ae.setSrc(jMedia.getString("src"));
					ae.setX(jMedia.getInt("x"));
					ae.setY(jMedia.getInt("y"));
					ae.setWidth(jMedia.getInt("w"));
					ae.setHeight(jMedia.getInt("h"));
					ae.setIndex(i);
					if (!ae.getSrc().contains(".___.svg")) {
						ae.setPlainImage(true);
					}
					AEList.add(ae);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return AEList;
	}
	
	/**
	 * Array entries are applied to list items by position, so entry i updates item i. A
	 * JSONException stops the loop, leaving the items already updated as they are.
	 */
	public static void updateItemRegions(ArrayList<ArticleElement> itemList, String json) {
		if (itemList != null && itemList.size() >= 1) {
			try {
				JSONArray aspects = new JSONArray(json);

				JSONObject aspect;
				for (int i = 0; i < aspects.length(); ++i) {
					aspect = aspects.getJSONObject(i);

					itemList.get(i).setX(aspect.getInt("x"));
					itemList.get(i).setY(aspect.getInt("y"));
					itemList.get(i).setWidth(aspect.getInt("w"));
					itemList.get(i).setHeight(aspect.getInt("h"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The limit of -1 keeps trailing empty pieces, so "a||" yields three spots, the last two built
	 * from empty strings.
	 */
	public static AudioSpot[] parseDimensions (String dimensions, float scale) {    		
		String[] audioSpots = dimensions.split("\\|", -1);
		AudioSpot[] audios = new AudioSpot[audioSpots.length];

		for (int i = 0; i < audioSpots.length; ++i) {
			audios[i] = new AudioSpot(audioSpots[i], scale);
		}
		
		return audios;
	}
}
