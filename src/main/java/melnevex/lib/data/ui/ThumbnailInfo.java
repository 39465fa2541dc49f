package melnevex.lib.data.ui;

import java.io.File;

import melnevex.lib.data.PageInfo;

/**
 * One page's thumbnail in the reader's strip and grid: the page's source index, the thumbnail
 * image file (page_<index>.ob under the thumbnail folder), the page it opens and the name
 * shown under it.
 */
public class ThumbnailInfo {
	private int _sourcePageIndex;
	private String _filePath;
	private PageInfo _pageInfo;
	private String _pageName;

	public ThumbnailInfo(int sourcePageIndex, String filePath, PageInfo pageInfo, String pageName) {
		_sourcePageIndex = sourcePageIndex;
		_filePath = filePath;
		_pageInfo = pageInfo;
		_pageName = pageName;
	}

	public int getSourcePageIndex() {
		return _sourcePageIndex;
	}

	/** The thumbnail image file. */
	public String getFilePath() {
		return _filePath;
	}

	/** Whether the thumbnail image has been written yet. */
	public boolean exists() {
		return _filePath != null && new File(_filePath).exists();
	}

	public PageInfo getPageInfo() {
		return _pageInfo;
	}

	public String getPageName() {
		return _pageName;
	}
}
