/*
 * A fragment marked deprecated that shows a list of three fixed strings through StringListAdapter,
 * handing the adapter the listener taken from its host activity. onAttach casts the activity to
 * SkillLaneActivity, so a host of any other type raises ClassCastException. Because onAttach runs
 * before onViewCreated, the listener is already set when the adapter is built.
 */
package melnevex.lib.v3.skilllane;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import melnevex.lib.AppResources;
import melnevex.lib.v3.skilllane.adapter.StringListAdapter;

@Deprecated
public class SkillLaneOutlineFragment extends Fragment {

    private OnVideoSelectedListener   listener;
    private RecyclerView              recyclerView;
    private Button                    actionButton;
    private StringListAdapter adapter;

    public SkillLaneOutlineFragment() {
    }

    public static SkillLaneOutlineFragment newInstance() {
        return new SkillLaneOutlineFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(AppResources.Layout2.fragment_skill_lane_outline, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(AppResources.Id.outline_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        String[] items = {"test1", "test2", "test3"};

        adapter = new StringListAdapter(items, listener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (SkillLaneActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Callback the host receives for a chosen video, given as a Uri.
     */
    public interface OnVideoSelectedListener {
        void onVideoSelected(Uri uri);
    }

}
