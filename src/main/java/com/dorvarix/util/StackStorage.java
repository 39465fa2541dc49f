package com.dorvarix.util;

import android.content.Context;

import com.dorvarix.model.EventStack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the queue of unsent events in the app's private files ("s4m_events.ser", Java
 * serialization), so events raised offline survive until they are sent.
 */
public class StackStorage {

	private static final String FILE_NAME = "s4m_events.ser";

	/**
	 * Returns null when nothing is stored or the file cannot be read.
	 */
	public static synchronized EventStack load(Context context) {
		File file = new File(context.getFilesDir(), FILE_NAME);
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			return (EventStack) in.readObject();
		} catch (Exception e) {
			Logger.error("Cannot read stored events: " + e.toString());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	public static synchronized void save(Context context, EventStack stack) {
		File file = new File(context.getFilesDir(), FILE_NAME);
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(stack);
		} catch (Exception e) {
			Logger.error("Cannot store events: " + e.toString());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
