/*
 * Fills a single Bundle with string entries for sharing. All build methods and setters write into
 * the same Bundle and return it. Calls therefore add up: buildLinkParams followed by
 * buildStoryParams leaves both "description" and "url" in it. A null argument skips its key, so a
 * value set earlier stays in place.
 */
package melnevex.lib.v3.ui.share;

import android.os.Bundle;

public class ShareBundleBuilder {
	
	private Bundle bundle = new Bundle();
	
	public Bundle buildLinkParams(String description, String title,
			String previewUrl, String msg, String pictureUrl) {
		if (description != null) {
			setDescription(description);
		}
		if (pictureUrl != null) {
			setPicture(pictureUrl);
		}
		if (title != null) {
			// The title is stored under "caption", not under "name" or "title".
			setCaption(title);
		}
		if (previewUrl != null) {
			setLink(previewUrl);
		}
		if (msg != null) {
			setMessage(msg);
		}
		return bundle;
	}
	
	public Bundle buildLinkParamsWithName(String description, String title,
			String previewUrl, String msg, String pictureUrl,String name) {
		if (description != null) {
			setDescription(description);
		}
		if (pictureUrl != null) {
			setPicture(pictureUrl);
		}
		if (title != null) {
			setCaption(title);
		}
		if (previewUrl != null) {
			setLink(previewUrl);
		}
		if (msg != null) {
			setMessage(msg);
		}
		if (name != null) {
			setName(name);
		}
		return bundle;
	}
	
	public Bundle buildStoryParams(String url, String message, String place, boolean noStory) {
		if (url != null) {
			setUrl(url);
		}
		if (message != null) {
			setMessage(message);
		}
		if (place != null) {
			setPlace(place);
		}
		// Unlike buildStoryParamsWithoutFlag, this method always writes noStory, even when it is
		// false.
		setNoStory(noStory);
		return bundle;
	}
	
	public Bundle buildStoryParamsWithoutFlag(String url, String message, String place) {
		if (url != null) {
			setUrl(url);
		}
		if (message != null) {
			setMessage(message);
		}
		if (place != null) {
			setPlace(place);
		}
		return bundle;
	}
	
	/**
	 * Returns the live Bundle, so later setter calls also change the Bundle returned here.
	 */
	public Bundle getBundle() {
		return bundle;
	}
	
	public void setUrl(String url) {
		bundle.putString("url", url);
	}
	public void setPlace(String place) {
		bundle.putString("place", place);
	}
	public void setNoStory(boolean noStroy) {
		// Stored as the text "true" or "false", not as a boolean.
		bundle.putString("noStory", ""+noStroy);
	}
	public void setDescription(String description) {
		bundle.putString("description", description);
	}
	public void setPicture(String pictureUrl) {
		bundle.putString("picture", pictureUrl);
	}
	public void setCaption(String captionTitle) {
		bundle.putString("caption", captionTitle);
	}
	public void setLink(String url) {
		bundle.putString("link", url);
	}
	public void setMessage(String msg) {
		bundle.putString("message", msg);
	}
	public void setName(String name) {
		bundle.putString("name", name);
	}

}
