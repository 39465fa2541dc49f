/*
 * Lists a course's chapters and returns the one the user picks. The outline and the index of the
 * chapter now playing arrive as intent extras; when the outline is missing or empty, a toast is
 * shown and no list is set up. Tapping a different chapter sets RESULT_OK with its index under
 * EXTRA_INDEX_RESULT before the screen closes.
 */
package melnevex.lib.v3.skilllane;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import java.util.ArrayList;

import melnevex.lib.AppResources;
import melnevex.lib.v3.skilllane.adapter.CourseOutlineAdapter;
import melnevex.lib.v3.skilllane.model.CourseItem;

public class SkillLaneCourseOutline extends AppCompatActivity {

    public static final String EXTRA_COURSE_OUTLINE = "COURSE_OUTLINE_DATA_KEY";
    public static final String EXTRA_PLAYING_POSITION = "COURSE_OUTLINE_PLAYING_POSITION_KEY";
    public static final String EXTRA_RESULT = "COURSE_OUTLINE_RESULT_KEY";
    public static final String EXTRA_INDEX_RESULT = "COURSE_OUTLINE_INDEX_RESULT_KEY";
    private RecyclerView recyclerView;
    private CourseOutlineAdapter adapter;
    private ArrayList<CourseItem> courseItems;

    private int playingPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout2.activity_skill_lane_course_outline);

        // This empty list is replaced below by whatever the extras hold, which may be null.
        if (courseItems == null) {
            courseItems = new ArrayList<>();
        }

        try {
            Bundle bundle = getIntent().getExtras();
            courseItems = (ArrayList<CourseItem>) bundle.getSerializable(EXTRA_COURSE_OUTLINE);
            // -1 when the extra is absent, so every tapped position then differs from it and
            // counts as a new choice.
            playingPosition = getIntent().getIntExtra(EXTRA_PLAYING_POSITION, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (courseItems != null && !courseItems.isEmpty()) {
            bindViews();
            setupAdapter();
        } else {
            Toast.makeText(SkillLaneCourseOutline.this, "Course outline not be found, please try again later", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupAdapter() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CourseOutlineAdapter(this, playingPosition);
        adapter.setOnItemClickListener(new CourseOutlineAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(CourseItem item, int position) {
                // Tapping the chapter already playing finishes with no result set, so the caller
                // receives RESULT_CANCELED.
                if (playingPosition != position) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_INDEX_RESULT, position);
                    setResult(Activity.RESULT_OK, data);
                }
                finish();
            }
        });

        adapter.setItems(courseItems);
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(AppResources.Id.course_outline_list);
    }
}
