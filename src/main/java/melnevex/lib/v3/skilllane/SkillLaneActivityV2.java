/*
 * Opens the course player screen and hosts its player. openCourse makes two chained requests
 * through the shared SpiceManager: first the course for the signed-in user, then the stream data
 * for its first chapter. Only when both return data does it launch this activity, with the
 * outline, the first chapter id, that chapter's first available URL and the course name as extras;
 * any failure or empty reply shows a short toast instead. onCreate reads those extras and finds
 * the chapter whose id matches to get the starting index. It then either reuses the
 * SkillLanePlayerFragment already in the container or creates one, and loads the URL into a newly
 * added fragment or refreshes one that is already added.
 */
package melnevex.lib.v3.skilllane;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

import melnevex.lib.AppResources;
import melnevex.lib.analytic.ObAppCompatActivity;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.SkillLaneChapterStreamingUrlResult;
import melnevex.lib.ookbeeme.service.libraryapi.model.SkillLaneCourseResult;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.skilllane.model.CourseItem;

public class SkillLaneActivityV2 extends ObAppCompatActivity {

    /**
     * These keys are read back in onCreate. EXTRA_COURSE_OUTLINE has the same string value as the
     * outline key in SkillLaneCourseOutline.
     */
    public static final String EXTRA_COURSE_OUTLINE  = "COURSE_OUTLINE_DATA_KEY";
    public static final String EXTRA_ID_VIDEO        = "ID_VIDEO_DATA_KEY";
    public static final String EXTRA_URL_VIDEO       = "URL_VIDEO_DATA_KEY";
    public static final String EXTRA_TITLE_VIDEO     = "TITLE_VIDEO_DATA_KEY";

    /**
     * Opens a course of the library: asks the library service for its outline, then for the first
     * chapter's streams, and starts this screen on that chapter.
     */
    public static void openCourse(final Activity activity, final String courseId) {
        // The user id from the current session is sent with both requests.
        final int userId = UserManager.getInstance().getSession().getUser().getToken().getUserId();
        final SpiceManager spiceManager = AppConfig.getInstance().getRequestManager().getSpiceManager();
        spiceManager.execute(UserManager.getInstance().getApi().getLibraryApi().requestSkillLaneCourse(StorageManager.folderName, courseId, userId),
                new RequestListener<SkillLaneCourseResult>() {
            @Override
            public void onRequestSuccess(SkillLaneCourseResult course) {
                // A null reply or an empty chapter list is treated like a failed request and shows
                // the same toast.
                if (course == null || course.getData() == null || course.getData().getChapters() == null
                        || course.getData().getChapters().isEmpty()) {
                    onRequestFailure(null);
                    return;
                }
                final String title = course.getData().getName();
                // Copied into an ArrayList so the outline can go into the intent as a Serializable
                // extra.
                final ArrayList<CourseItem> outline = new ArrayList<CourseItem>(course.getData().getChapters());
                final CourseItem first = outline.get(0);
                // The chapter id is a string, but the stream request takes it as an int.
                // Integer.parseInt throws NumberFormatException for a non-numeric id.
                spiceManager.execute(UserManager.getInstance().getApi().getLibraryApi().requestSkillLaneStreamingUrl(StorageManager.folderName,
                        first.getVideoId(), Integer.parseInt(first.getId()), userId), new RequestListener<SkillLaneChapterStreamingUrlResult>() {
                    @Override
                    public void onRequestSuccess(SkillLaneChapterStreamingUrlResult streams) {
                        if (streams == null || streams.getData() == null) {
                            onRequestFailure(null);
                            return;
                        }
                        activity.startActivity(new Intent(activity, SkillLaneActivityV2.class)
                                .putExtra(EXTRA_COURSE_OUTLINE, outline)
                                .putExtra(EXTRA_ID_VIDEO, first.getId())
                                .putExtra(EXTRA_URL_VIDEO, streams.getData().getFirstAvailableUrl())
                                .putExtra(EXTRA_TITLE_VIDEO, title));
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        Toast.makeText(activity, "Empty link url", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                Toast.makeText(activity, "Empty link url", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The index used when no chapter matches. It is also the baseline that decides whether
     * setCurrentIndex is called.
     */
    private SkillLanePlayerFragment playerFragment;
    private int                     selectedIndex = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout2.activity_skill_lane_v2);

        // These defaults stay if reading the extras throws, for example when getExtras returns
        // null. A missing outline extra, by contrast, sets courseOutlines to null.
        Intent             intent                  = getIntent();
        String             videoUrl                = "";
        String             videoTitle              = "";
        ArrayList<CourseItem> courseOutlines       = new ArrayList<>();
        int                   indexCurrentPlaying  = selectedIndex;
        try {
            Bundle bundle = intent.getExtras();
            courseOutlines = (ArrayList<CourseItem>) bundle.getSerializable(EXTRA_COURSE_OUTLINE);
            videoUrl = intent.getStringExtra(EXTRA_URL_VIDEO);
            String idVideo = intent.getStringExtra(EXTRA_ID_VIDEO);
            videoTitle = intent.getStringExtra(EXTRA_TITLE_VIDEO);
            // Find the position of the requested video in the course outline
            if (idVideo != null && courseOutlines != null && !courseOutlines.isEmpty()) {
                // Ids are matched ignoring case and the first match wins. With no match, the index
                // stays 0.
                for (int index = 0; index < courseOutlines.size(); index++) {
                    if (courseOutlines.get(index).getId().equalsIgnoreCase(idVideo)) {
                        indexCurrentPlaying = index;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After recreation the fragment manager restores the fragment into the container, so it is
        // reused. The index is applied only to a freshly created fragment.
        playerFragment = (SkillLanePlayerFragment) getSupportFragmentManager().findFragmentById(AppResources.Id.player_container);
        if (playerFragment == null) {
            playerFragment = SkillLanePlayerFragment.newInstance(courseOutlines);
            // setCurrentIndex is skipped when the match is index 0, leaving the fragment's own
            // default.
            if (indexCurrentPlaying != selectedIndex) {
                playerFragment.setCurrentIndex(indexCurrentPlaying);
            }
        }

        playerFragment.setContentTitle(videoTitle);
        // Only a newly added fragment gets the URL from the intent. One that is already added is
        // just refreshed.
        if (!playerFragment.isAdded()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(AppResources.Id.player_container, playerFragment)
                    .commit();

            playerFragment.loadVideo(videoUrl);
        } else {
            playerFragment.refreshContent();
        }
    }

    @Override
    protected void restoreCore() {

    }

    @Override
    protected String getGoogleAnalyticsScreenName() {
        return "reader";
    }
}
