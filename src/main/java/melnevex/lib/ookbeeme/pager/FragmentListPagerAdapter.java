/*
 * Supplies a ViewPager with fragments and page titles held either in two lists or in two arrays,
 * picked by the constructor that ran. The useFragmentList flag set there steers every lookup.
 */
package melnevex.lib.ookbeeme.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class FragmentListPagerAdapter extends FragmentStatePagerAdapter {
	
	private Fragment[] fragments = new Fragment[0];
	private boolean useFragmentList = true;
	private String[] titles;
	
	ArrayList<Fragment> fragmentList;
	ArrayList<String> titleList;
	
	public FragmentListPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragment, ArrayList<String> title) {
		super(fm);
		useFragmentList = true;
		fragmentList = fragment;
		titleList = title;
	}

	public FragmentListPagerAdapter(FragmentManager fm, Fragment[] fragment, String[] titles) {
		super(fm);
		useFragmentList = false;
		this.titles = titles;
		this.fragments = fragment;
	}

	@Override
	public Fragment getItem(int i) {
		return (useFragmentList) ? fragmentList.get(i):fragments[i];
	}

	@Override
	public int getCount() {
		// Page count is taken from the titles, so the fragment list or array needs an entry at
		// each title index or getItem fails.
		return (useFragmentList) ? titleList.size():titles.length;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return (useFragmentList) ? titleList.get(position):titles[position];
	}

}
