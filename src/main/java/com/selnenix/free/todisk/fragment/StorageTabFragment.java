/*
 * Shows the stored downloads as a tabbed pager, one StorageCategoryFragment per title in the
 * slidingtab array, each bound to a category number. The pager adapter records every page it
 * creates in fragmentsByPage, keyed by tab position. Title bar left-button clicks reach
 * onViewClick and toggle edit mode on the current page, while a page change stops edit mode on the
 * page selected before, whose position is kept in mode. onCreate must build the adapter and map
 * before onCreateView attaches them, and onDestroyView nulls the map.
 */
package com.selnenix.free.todisk.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.base.BaseFragment;
import com.selnenix.free.todisk.listener.ViewClickListener;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;
import com.selnenix.free.todisk.viewpagetab.PagerSlidingTabStrip;

import java.util.HashMap;

public class StorageTabFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ViewClickListener {
	
    private StorageTabAdapter pagerAdapter;
    /**
     * Maps a tab position to the page last created for it. It is filled in the adapter's getItem,
     * and cleared and set to null in onDestroyView.
     */
    private HashMap<Integer, StorageCategoryFragment> fragmentsByPage;
    private ViewPager         viewPager;
    private PagerSlidingTabStrip tabStrip;

    /**
     * Inner class, so it reads resources through the outer fragment; it is built in onCreate, when
     * that fragment is attached.
     */
    public class StorageTabAdapter extends FragmentPagerAdapter {

		// Tab titles
		private final String[] titles = StorageTabFragment.this.getResources().getStringArray(R.array.slidingtab);

		public StorageTabAdapter(FragmentManager fm) {
			super(fm);
		}
	

		// Always reports the item as changed so pages are recreated.
		@Override
		public int getItemPosition(Object object)
		{
			return POSITION_NONE;
		}
		
		// Creates the category page for the given tab position.
		@Override
		public Fragment getItem(int position) 
		{
			popBackStack();
			
			Logger.logTagged("DEBUG00", "[StorageTabFragment] getItem position: "+ position);
			// Maps tab position to category: 0→0, 1→2, 2→3, 3→4, 4→6, 5→5, 6→52, and 7 to 10 keep
			// their own number; e.g. tab 4 shows category 6.
			switch(position) {
	            case 0: {
	                StorageCategoryFragment allFragment = StorageCategoryFragment.newInstance(0);
	                // Copies the category from the arguments into the field before the page is
	                // attached.
	                allFragment.loadCategory();
	                allFragment.setClickListener(StorageTabFragment.this);
	                // Replaces any page stored earlier for this position, so the map holds the
	                // latest one.
	                StorageTabFragment.this.fragmentsByPage.put(position, allFragment);
	                return allFragment;
	            }
	            case 1: {
	                StorageCategoryFragment streamFragment = StorageCategoryFragment.newInstance(2);
	                streamFragment.loadCategory();
	                streamFragment.setClickListener(StorageTabFragment.this);
	                StorageTabFragment.this.fragmentsByPage.put(position, streamFragment);
	                return streamFragment;
	            }
	            case 2: {
	                StorageCategoryFragment authbuyFragment = StorageCategoryFragment.newInstance(3);
	                authbuyFragment.loadCategory();
	                authbuyFragment.setClickListener(StorageTabFragment.this);
	                StorageTabFragment.this.fragmentsByPage.put(position, authbuyFragment);
	                return authbuyFragment;
	            }
	            case 3: {
	                StorageCategoryFragment freeFragment = StorageCategoryFragment.newInstance(4);
	                freeFragment.loadCategory();
	                StorageTabFragment.this.fragmentsByPage.put(position, freeFragment);
	                freeFragment.setClickListener(StorageTabFragment.this);
	                return freeFragment;
	            }
	            case 4: {
	                StorageCategoryFragment buyFragment = StorageCategoryFragment.newInstance(6);
	                buyFragment.loadCategory();
	                StorageTabFragment.this.fragmentsByPage.put(position, buyFragment);
	                buyFragment.setClickListener(StorageTabFragment.this);
	                return buyFragment;
	            }
	            case 5: {
	                StorageCategoryFragment rentFragment = StorageCategoryFragment.newInstance(5);
	                rentFragment.loadCategory();
	                StorageTabFragment.this.fragmentsByPage.put(position, rentFragment);
	                rentFragment.setClickListener(StorageTabFragment.this);
	                return rentFragment;
	            }
	            case 6: {
	                StorageCategoryFragment vodFragment = StorageCategoryFragment.newInstance(52);
	                vodFragment.loadCategory();
	                StorageTabFragment.this.fragmentsByPage.put(position, vodFragment);
	                vodFragment.setClickListener(StorageTabFragment.this);
	                return vodFragment;
	            }
	            case 7: {
	                StorageCategoryFragment lastFragment = StorageCategoryFragment.newInstance(7);
	                lastFragment.loadCategory();
	                StorageTabFragment.this.fragmentsByPage.put(position, lastFragment);
	                lastFragment.setClickListener(StorageTabFragment.this);
	                return lastFragment;
	            }
	            case 8: {
	                StorageCategoryFragment unknowFragment = StorageCategoryFragment.newInstance(8);
	                unknowFragment.loadCategory();
	                StorageTabFragment.this.fragmentsByPage.put(position, unknowFragment);
	                unknowFragment.setClickListener(StorageTabFragment.this);
	                return unknowFragment;
	            }
				case 9: {
					StorageCategoryFragment trophyFragment = StorageCategoryFragment.newInstance(9);
					trophyFragment.loadCategory();
					StorageTabFragment.this.fragmentsByPage.put(position, trophyFragment);
					trophyFragment.setClickListener(StorageTabFragment.this);
					return trophyFragment;
				}
				case 10: {
					StorageCategoryFragment otherFragment = StorageCategoryFragment.newInstance(10);
					otherFragment.loadCategory();
					StorageTabFragment.this.fragmentsByPage.put(position, otherFragment);
					otherFragment.setClickListener(StorageTabFragment.this);
					return otherFragment;
				}
	        }
	        // Positions above 10 have no page.
	        return null;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
		}
		
		// Number of tabs
		@Override
		public int getCount() {
			// The tab count comes from the titles array, so it must stay within the positions
			// handled in getItem.
			return titles.length;
		}

		// Title of the tab at the given position
		@Override
		public CharSequence getPageTitle(int position) {

			return titles[position];
		}
	}
    
	// Inflates the tab strip and the pager.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logTagged("DEBUG00", "[StorageTabFragment] PageSlidingTabAdapter onCreateView");

		View view = inflater.inflate(R.layout.fragment_pagesliding, null);
		  tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		
	    tabStrip.setBackgroundColor(Color.parseColor("#181818"));
	    tabStrip.setIndicatorColor(Color.parseColor("#FFF4842D"));
	
	    tabStrip.setTextColor(Color.parseColor("#ffffff"));
	  
	    // Page changes are reported through the tab strip, which is bound to the pager below.
	    tabStrip.setOnPageChangeListener(this);
	    
	    viewPager = (ViewPager) view.findViewById(R.id.pager);
		// pagerAdapter was created in onCreate.
		viewPager.setAdapter(pagerAdapter);
		
		// Converts 4 dp to pixels for the current screen, e.g. 8 px at density 2.0.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);

		tabStrip.setViewPager(viewPager);
		
		return view;
	}
	
	// A new page was selected: leave edit mode on the previous one.
	@Override
    public void onPageSelected(int position) {
        // Moving from page 2 to page 3 stops edit mode on page 2 and sets mode to 3; reselecting
        // the same page does nothing.
        if (this.mode == position )	return;
        exitEditModeAt(this.mode);
        this.mode = position ;
    }

	@Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The child fragment manager makes the category pages belong to this fragment.
		pagerAdapter = new StorageTabAdapter(getChildFragmentManager());
	    fragmentsByPage = new HashMap<Integer, StorageCategoryFragment>();
	    
	}

	/**
	 * Hides the storage marker on the main tab fragment and resets the shared download counter.
	 */
	public void resetTabState(){
        activity.mainTabFragment.setStorageVisibility(View.GONE);
        AppCommon.downloadCount = 0;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

    @Override
	public void onDestroyView() {
		super.onDestroyView();
		// After this the map stays null until onCreate runs again.
		fragmentsByPage.clear();
		// After this the map stays null, so onViewClick and exitEditModeAt need onCreate to run
		// again first.
		fragmentsByPage = null;
	}
    
	@Override
	public void onResume() {
		super.onResume();
		configureTitlebar(33,getResources().getString(R.string.storage_title));
		getTitlebar().setTitleVisibility(View.VISIBLE);
		// Registers this fragment so title bar clicks arrive in onViewClick.
		setClickListener(this);
		resetTabState();
		
		Preferences.getBoolean("event_new_mark");
		Logger.logTagged("DEBUG00", "[StorageTabFragment] "+ " StorageTabFragment onresume");
	}

	@Override
	public void onViewClick(View view) {
		int id = view.getId();
		// Edit mode applies to the page currently shown in the pager.
		int currentPosition = viewPager.getCurrentItem() ;
        switch (id) {
            case R.id.title_left_btn: {
                // A position whose page has not been created yet has no map entry and is skipped.
                if (fragmentsByPage.get(currentPosition) != null) {
                    fragmentsByPage.get(currentPosition).toggleEditMode();
                }
                break;
            }
            default:
                break;
        }
    }
	
	/**
	 * Does nothing when no page has been recorded for the position.
	 */
	public void exitEditModeAt(int position) {
		
        if (fragmentsByPage.get(position) != null) {
            fragmentsByPage.get(position).stopEditMode();
        }
    }
}
