/*
 * Points the library's bookmarks screen at the same per-book, per-user files that GArticleActivity
 * and GlaneActivity use, so every screen works with one bookmark list and one recent file. Each
 * path depends on GlaneActivity.mBookCode having been set by a lane launch.
 */
package melnevex.lib.ixvavel.activity;

import com.ixvavel.gapp.ui.BookmarksActivity;

import java.io.File;

import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.v3.storage.BookFileUtils;

public class GBookmarkActivity extends BookmarksActivity {

    @Override
    protected String getUserBookmarkPath() {
        File rootDir = BookFileUtils.getFormatDir(FileFormat.IXVAVEL, GlaneActivity.mBookCode, UserManager.getInstance().getSession().getUser().getUserId());
        return new File(rootDir, "gbookmarks.json").getPath();
    }

    @Override
    protected String getUserRecentPath() {
        File rootDir = BookFileUtils.getFormatDir(FileFormat.IXVAVEL, GlaneActivity.mBookCode, UserManager.getInstance().getSession().getUser().getUserId());
        return new File(rootDir, "grecent.txt").getPath();
    }
}
