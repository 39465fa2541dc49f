/*
 * Builds its layout in code from two frames of equal height. The top frame holds an
 * ItemListFragment with at most one section, the saved recent position, and the bottom one holds a
 * BookmarkListFragment with the lane's sections and bookmarks. Subclasses supply the storage paths
 * that BookmarkStore reads, and either list passes its choice to returnBookmark.
 */
package com.ixvavel.gapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvavel.gapp.model.Bookmark;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;
import com.ixvavel.gapp.model.Progress;
import com.ixvavel.gapp.model.Section;
import com.ixvavel.gapp.storage.BookmarkStore;
import com.ixvavel.gapp.ui2.BookmarkListFragment;
import com.ixvavel.gapp.ui2.ItemListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The bookmark list of a lane (extras "LaneInfo" and "LaneIndex"): the recently read section on top,
 * then the lane's bookmarks. Choosing one returns it as the extra "bookmark" (RESULT_OK).
 */
public abstract class BookmarksActivity extends ActionBarActivity {

    private Lane lane;
    private LaneIndex laneIndex;

    /**
     * Passed straight to BookmarkStore, so the subclass decides whose bookmark file is read.
     */
    protected abstract String getUserBookmarkPath();

    protected abstract String getUserRecentPath();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lane = (Lane) getIntent().getSerializableExtra("LaneInfo");
        laneIndex = (LaneIndex) getIntent().getSerializableExtra("LaneIndex");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout recentContainer = new FrameLayout(this);
        // Generated ids give the fragment transaction below a target for each container, since
        // there is no layout XML.
        recentContainer.setId(View.generateViewId());
        FrameLayout bookmarkContainer = new FrameLayout(this);
        bookmarkContainer.setId(View.generateViewId());
        root.addView(recentContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(bookmarkContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        if (lane != null) {
            setTitle(lane.title);
        }

        final Progress recent = readRecent();
        ItemListFragment recentList = new ItemListFragment();
        // A valid recent position shows exactly that one section, and otherwise the list is empty.
        // So the listener below, which reads recent, only runs when recent is set.
        recentList.setItems(recent == null ? new ArrayList<Section>() : Arrays.asList(laneIndex.sections.get(recent.getPosition())));
        recentList.setOnItemSelectedListener(new ItemListFragment.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Section section) {
                String location = recent.getBookmark();
                int elementId = 0;
                try {
                    // Takes the text after the first colon, or the whole string if there is none,
                    // and drops every non-digit: "page:id12" gives 12. No digits, or a number too
                    // large for int, throws and leaves 0.
                    elementId = Integer.parseInt(location.substring(location.indexOf(':') + 1).replaceAll("\\D", ""));
                } catch (NumberFormatException e) {
                    // the section start
                }
                returnBookmark(new Bookmark(lane.isbn, section.fileName, elementId));
            }
        });

        BookmarkListFragment bookmarkList = new BookmarkListFragment();
        // With no index the bookmark list gets no sections.
        bookmarkList.setBooks(laneIndex == null ? new ArrayList<Section>() : laneIndex.sections);
        bookmarkList.setBookmarks(readBookmarks());
        bookmarkList.setOnBookmarkClickListener(new BookmarkListFragment.OnBookmarkClickListener() {
            @Override
            public void onBookmarkClick(Bookmark marker) {
                returnBookmark(marker);
            }
        });

        getSupportFragmentManager().beginTransaction()
                .add(recentContainer.getId(), recentList)
                .add(bookmarkContainer.getId(), bookmarkList)
                .commit();
    }

    private List<Bookmark> readBookmarks() {
        Map<String, List<Bookmark>> all = BookmarkStore.readBookmarks(getUserBookmarkPath());
        // A missing store map, no lane, or no entry for this isbn all lead to an empty list.
        List<Bookmark> own = (all == null || lane == null) ? null : all.get(lane.isbn);
        return own == null ? new ArrayList<Bookmark>() : own;
    }

    private Progress readRecent() {
        if (lane == null || laneIndex == null) return null;
        Progress progress = BookmarkStore.readProgress(getUserRecentPath()).get(lane.isbn);
        // A position outside 0..sectionCount-1 counts as no recent position, which keeps the
        // sections.get call in onCreate in range.
        if (progress == null || progress.getPosition() < 0 || progress.getPosition() >= laneIndex.getSectionCount()) {
            return null;
        }
        return progress;
    }

    private void returnBookmark(Bookmark bookmark) {
        Intent data = new Intent();
        data.putExtra("bookmark", bookmark);
        setResult(RESULT_OK, data);
        finish();
    }
}
