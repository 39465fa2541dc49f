package melnevex.lib.v3.skilllane;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import melnevex.lib.AppResources;
import melnevex.lib.analytic.ObAppCompatActivity;
import melnevex.lib.v3.skilllane.model.CourseItem;

/**
 * Plays a course video picked by id from the serialized course outline passed in the intent
 * extras.
 */
public class SkillLaneActivityV2 extends ObAppCompatActivity {

    public static final String EXTRA_COURSE_OUTLINE  = "COURSE_OUTLINE_DATA_KEY";
    public static final String EXTRA_ID_VIDEO        = "ID_VIDEO_DATA_KEY";
    public static final String EXTRA_URL_VIDEO       = "URL_VIDEO_DATA_KEY";
    public static final String EXTRA_TITLE_VIDEO     = "TITLE_VIDEO_DATA_KEY";

    private SkillLanePlayerFragment playerFragment;
    private int                     selectedIndex = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout2.activity_skill_lane_v2);

        Intent             intent                  = getIntent();
        String             videoUrl                = "";
        String             videoTitle              = "";
        ArrayList<CourseItem> courseOutlines       = new ArrayList<>();
        // Starts at selectedIndex (0), so an id missing from the outline leaves playback on the
        // first item.
        int                   indexCurrentPlaying  = selectedIndex;
        // Any failure while reading the extras is logged, and the defaults are kept.
        // courseOutlines becomes null if its extra is absent.
        try {
            Bundle bundle = intent.getExtras();
            courseOutlines = (ArrayList<CourseItem>) bundle.getSerializable(EXTRA_COURSE_OUTLINE);
            videoUrl = intent.getStringExtra(EXTRA_URL_VIDEO);
            String idVideo = intent.getStringExtra(EXTRA_ID_VIDEO);
            videoTitle = intent.getStringExtra(EXTRA_TITLE_VIDEO);
            // Find the position of the requested video in the course outline
            if (idVideo != null && courseOutlines != null && !courseOutlines.isEmpty()) {
                for (int index = 0; index < courseOutlines.size(); index++) {
                    // Ids are compared ignoring case, and the first match wins.
                    if (courseOutlines.get(index).getId().equalsIgnoreCase(idVideo)) {
                        indexCurrentPlaying = index;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (playerFragment == null) {
            playerFragment = SkillLanePlayerFragment.newInstance(courseOutlines);
            // The index is passed on only when it differs from the default of 0.
            if (indexCurrentPlaying != selectedIndex) {
                playerFragment.setCurrentIndex(indexCurrentPlaying);
            }
        }

        playerFragment.setContentTitle(videoTitle);
        // Only the first attach loads the URL. A fragment that is already added is refreshed
        // instead of reloaded.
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
