/*
 * Shows a book's chapters and its bookmarks in one list inside a dialog, with a segmented tab
 * control choosing which of the two the list holds. Construction runs the base class setup and
 * then initViews, which builds the chapter adapter, wires the edit button and hooks item clicks to
 * the shared listener. The chapter adapter lists spine references or table-of-contents references,
 * chosen once from a stored reading setting. Tab changes swap the list's adapter and reset edit
 * mode. In edit mode, a bookmark click deletes the bookmark; any other click reports the choice
 * and closes the dialog.
 */
package melnevex.lib.ui.chooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

import melnevex.lib.AppResources;
import melnevex.lib.data.BookMarkEpubInfo;
import melnevex.lib.v3.storage.AppPrefs;

public class ChapterChooserDialog extends ChapterDialogBase implements RadioGroup.OnCheckedChangeListener {
    /**
     * Only one of these two adapters is created per dialog, by createAdapter; onCheckedChanged
     * shows whichever is non-null when the chapter tab is picked.
     */
    private ArrayAdapter<SpineReference> spineAdapter;
    private ArrayAdapter<TOCReference> tocAdapter;

    /** The readers' form: the current page, font size and chapter title, with the reading theme's style; opens on the bookmark tab when bookmarkTab. */
    public ChapterChooserDialog(Context context, int currentPage, int fontSize, String chapterTitle, Book book, List<BookMarkEpubInfo> bookmarks, int themeResId, ChapterSelectListener listener, boolean bookmarkTab) {
        // The initial-tab argument is the bookmark tab's id when bookmarkTab is set and 0
        // otherwise; initViews runs only after the base constructor has finished.
        super(context, themeResId, bookmarkTab ? AppResources.Id.bookmarkTab : 0, chapterTitle, book, bookmarks, currentPage, listener, true);
        initViews();
    }

    /**
     * Same as the full reader constructor with bookmarkTab false.
     */
    public ChapterChooserDialog(Context context, int currentPage, int fontSize, String chapterTitle, Book book, List<BookMarkEpubInfo> bookmarks, int themeResId, ChapterSelectListener listener) {
        this(context, currentPage, fontSize, chapterTitle, book, bookmarks, themeResId, listener, false);
    }

    /**
     * Takes no page, title or bookmark arguments and passes its reading-mode flag on to the base
     * class; it then builds the same views.
     */
    public ChapterChooserDialog(final Context context, int theme, Book book, ChapterSelectListener listener, boolean isReadingMode) {
        super(context, theme, book, listener, isReadingMode);
        initViews();
    }

    @Override
    protected void initViews() {
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(AppResources.Layout2.chapterChooserDialog);

        segmentedGroup = (SegmentedGroup) findViewById(AppResources.Id.chapterTabs);
        segmentedGroup.setOnCheckedChangeListener(this);

        editButton = (Button) findViewById(AppResources.Id.bookmarkEditButton);
        // Kept hidden until onCheckedChanged selects the bookmark tab.
        editButton.setVisibility(View.INVISIBLE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flips isInEditMode and the button label together; invalidating the bookmark
                // adapter makes the list request its rows again in the new mode.
                if (isInEditMode) {
                    isInEditMode = false;
                    editButton.setText("Edit");
                } else {
                    editButton.setText("Close");
                    isInEditMode = true;
                }
                getBookmarkAdapter().notifyDataSetInvalidated();
            }
        });


        listView = (ListView) findViewById(AppResources.Id.chapterList);
        // createAdapter fills one of the adapter fields; onAdapterCreated runs after that and
        // before the list gets the adapter.
        ArrayAdapter<?> listAdapter = createAdapter();
        onAdapterCreated();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The checked tab decides what a position means: a bookmark index on the bookmark
                // tab, otherwise an index into the chapter adapter.
                int id2 = segmentedGroup.getCheckedRadioButtonId();
                if (id2 == AppResources.Id.bookmarkTab) {
                    if (isInEditMode) {
                        BookMarkEpubInfo item = getBookmarkAdapter().getItem(position);
                        // Removing through the adapter updates the visible list at once; the
                        // listener is then told which bookmark went.
                        getBookmarkAdapter().remove(item);

                        getListener().onBookmarkDeleted(item);
                        // deleting a bookmark keeps the dialog open
                        return;
                    } else {
                        BookMarkEpubInfo item = getBookmarkAdapter().getItem(position);
                        getListener().onBookmarkSelected(item);
                    }

                } else {
                    // The position is an index into whichever chapter adapter is shown, spine or
                    // table of contents.
                    getListener().onChapterSelected(position, 1);
                }


                // Reached after a bookmark or chapter selection, but not after a delete, which
                // returns early.
                dismiss();
            }
        });
        // Matching the cache hint to the theme background keeps the list's scrolling fade in the
        // reading colours.
        listView.setCacheColorHint(readingTheme.getBackgroundColor());
        TextView subTitleView = (TextView) findViewById(AppResources.Id.bookTitle);
        // onViewsInitialized is called only after the list, the buttons and the title are all set
        // up.
        subTitleView.setText(getBook().getTitle());
        onViewsInitialized();

    }

    /**
     * With the stored KEY_ENABLE_TOC flag true, the list holds the book's spine references;
     * otherwise it holds its top-level table-of-contents references. Resource id 0 is passed
     * because both getView overrides inflate their own rows.
     */
    private ArrayAdapter<?> createAdapter() {
        ArrayAdapter adapter;
        if (AppPrefs.ReadingSettings.getReadingBoolean(getContext(), AppPrefs.ReadingSettings.ReadingKey.KEY_ENABLE_TOC)) {
            spineAdapter = new ArrayAdapter<SpineReference>(getContext(), 0, getBook().getSpine().getSpineReferences()) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewHolder holder;
                    // A null convertView means no row can be reused, so one is inflated and its
                    // TextView cached in a ViewHolder tag; reused rows read the holder back.
                    if (convertView == null) {
                        holder = new ViewHolder();
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(AppResources.Layout2.chapterListItem, null, false);
                        holder.textView = (TextView) convertView.findViewById(AppResources.Id.chapterItemTitle);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    // Colours are set on every bind, so recycled rows always take the current
                    // theme.
                    holder.textView.setTextColor(readingTheme.getColor());
                    holder.textView.setBackgroundColor(readingTheme.getBackgroundColor());

                    // The title comes from the spine entry's resource.
                    holder.textView.setText(getItem(position).getResource().getTitle());
                    return convertView;
                }

            };
            adapter = spineAdapter;
        } else {
            tocAdapter = new ArrayAdapter<TOCReference>(getContext(), 0, getBook().getTableOfContents().getTocReferences()) {


                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewHolder holder;
                    if (convertView == null) {
                        holder = new ViewHolder();
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(AppResources.Layout2.chapterListItem, null, false);
                        holder.textView = (TextView) convertView.findViewById(AppResources.Id.chapterItemTitle);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    holder.textView.setTextColor(readingTheme.getColor());
                    holder.textView.setBackgroundColor(readingTheme.getBackgroundColor());

                    // Only children's books give the resource a title; others show the contents entry's own.
                    String title = getItem(position).getResource().getTitle();
                    // The resource title is preferred; when it is null or empty, the contents
                    // entry's own title is shown.
                    holder.textView.setText(title == null || title.isEmpty() ? getItem(position).getTitle() : title);
                    return convertView;
                }

                @Override
                public int getCount() {
                    int count = super.getCount();
                    // A contents list with fewer than two entries is shown as empty: 1 entry gives
                    // 0, 3 entries give 3.
                    return (count < 2) ? 0 : count;
                }
            };
            adapter = tocAdapter;
        }
        return adapter;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only tab changes from this dialog's segmented group are handled.
        if (group == segmentedGroup) {
            // Every tab switch leaves edit mode, so a bookmark list never reopens in delete mode.
            isInEditMode = false;
            if (getListener() != null) {
                getListener().onTabChanged(checkedId);
            }
            if (checkedId == AppResources.Id.chapterTab) {
                editButton.setVisibility(View.INVISIBLE);
                listView.setAdapter(spineAdapter != null ? spineAdapter : tocAdapter);
                listView.invalidate();
            } else if (checkedId == AppResources.Id.bookmarkTab) {
                editButton.setVisibility(View.VISIBLE);
                // The label is reset to match the edit mode cleared above.
                editButton.setText("Edit");
                listView.setAdapter(getBookmarkAdapter());
                listView.invalidate();
            } else if (checkedId == AppResources.Id.closeTab) {
                editButton.setVisibility(View.GONE);
                // The close tab is a real tab here: choosing it ends the dialog instead of
                // switching lists.
                dismiss();
            }


        }

    }

    /**
     * Holds the single title view of a chapter row so that reused rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView textView;
    }
}
