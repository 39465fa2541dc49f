package melnevex.lib.audio.player;

/**
 * Actions on one row of the chapter list: play it, delete its file, download it.
 */
public interface ChapterSelectListener {
    void onChapterSelected(int index);

    void onChapterDelete(int index);

    void onChapterDownload(int index);
}
