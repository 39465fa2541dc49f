/*
 * Wraps a FileFormat as a library entry whose name and id are read from that format's display name
 * and code on each call.
 */
package melnevex.lib.ui;

import melnevex.lib.format.FileFormat;

public class LibraryItem {

	private String name;
	private int id;
	private FileFormat source;

	public String getName() {
		return source.getDisplayName();
	}

	public LibraryItem(FileFormat source) {
		this.name = name;
		this.id = id;
		this.source = source;
	}

	public int getId() {
		return source.getCode();
	}

	public FileFormat getSource() {
		return source;
	}
}
