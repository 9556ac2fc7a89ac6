/*
 * Shows a swipeable row of category pages under a titled tab bar. Each page is a CategoryFragment
 * whose second argument is 3. onCreate builds the adapter and the position-to-page map before
 * onCreateView attaches them to the pager and tab strip. getItem records each page it creates.
 * onPageSelected and onViewClick use that record to end edit mode on the page being left and to
 * start it on the page shown. onDestroyView clears the map and drops it.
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
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;
import com.selnenix.free.todisk.viewpagetab.PagerSlidingTabStrip;

import java.util.HashMap;

public class DisOnSomethingTab  extends BaseFragment implements ViewPager.OnPageChangeListener,ViewClickListener
{
	private ViewPager pager;
	private DisOnSomethingPageAdapter pagerAdapter;
	private PagerSlidingTabStrip tabStrip;
	/**
	 * Filled by the adapter's getItem, keyed by pager position, and read by refreshPage and
	 * onViewClick.
	 */
	private HashMap<Integer, CategoryFragment> pages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Logger.logTagged("DEBUG00", "[DisOnSomethingTab] PageSlidingTabAdapter onCreateView");
		View view = inflater.inflate(R.layout.fragment_pagesliding, null);
		tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		tabStrip.setBackgroundColor(Color.parseColor("#181818"));
		tabStrip.setIndicatorColor(Color.parseColor("#FFF4842D"));
		tabStrip.setTextColor(Color.parseColor("#ffffff"));
		tabStrip.setOnPageChangeListener(this);
		pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		// 4 dp becomes pixels for this screen, e.g. 8 px at density 2.0, so the page gap keeps the
		// same physical size.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		tabStrip.setViewPager(pager);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		pagerAdapter = new DisOnSomethingPageAdapter(getChildFragmentManager());
		pages = new HashMap<>();
	}

	@Override
	public void onPageSelected(int position){
		// mode is the last selected position. A new selection first ends edit mode on that page,
		// e.g. mode 1 and a move to 4 calls exitEditMode on page 1, then sets mode to 4.
		if(mode == position){
			return;
		}else{
			refreshPage(mode);
			mode = position;
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2){
	}

	@Override
	public void onViewClick(View v){
		int currentPage = pager.getCurrentItem();
		switch(v.getId()){
			case R.id.title_left_btn:
				// Only title_left_btn acts: it starts edit mode on the current page, provided
				// getItem has already created it.
				if(pages.get(currentPage) != null){
					pages.get(currentPage).enterEditMode();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0){
	}

	/**
	 * Positions with no stored fragment are ignored.
	 */
	public void refreshPage(int position){
		if(pages.get(position) != null){
			pages.get(position).exitEditMode();
		}
	}

	/**
	 * Fragments created by this adapter stay in the child FragmentManager, and getItem runs only
	 * when no fragment exists yet for a position. pages therefore keeps the first instance made
	 * for each position.
	 */
	public class DisOnSomethingPageAdapter extends FragmentPagerAdapter{

		private final String[] tabTitles = getResources().getStringArray(R.array.slidingtab);

		public DisOnSomethingPageAdapter(FragmentManager fm){
			super(fm);
		}

		@Override
		public int getItemPosition(final Object o){
			// With this adapter, POSITION_NONE makes notifyDataSetChanged detach and reattach the
			// existing fragments; getItem is not called again for them.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position){
			// Positions 0 to 10 each yield one CategoryFragment with a first argument of its own
			// (position 6 uses 52) and a second argument of 3; other positions return null. Each
			// page gets this fragment as click listener and is stored in pages.
			switch(position){
			case 0:
				CategoryFragment all = new CategoryFragment(0,3);
				all.setClickListener(DisOnSomethingTab.this);
				pages.put(position, all);
				return all;
			case 1:
				CategoryFragment movie = new CategoryFragment(2,3);
				movie.setClickListener(DisOnSomethingTab.this);
				pages.put(position, movie);
				return movie;
			case 2: 
				CategoryFragment music = new CategoryFragment(3,3);
				music.setClickListener(DisOnSomethingTab.this);
				pages.put(position, music);
				return music;
			case 3:
				CategoryFragment book = new CategoryFragment(4,3);
				pages.put(position, book);
				book.setClickListener(DisOnSomethingTab.this);
				return book;
			case 4:
				CategoryFragment adult = new CategoryFragment(6,3);
				pages.put(position, adult);
				adult.setClickListener(DisOnSomethingTab.this);
				return adult;
			case 5:
				CategoryFragment etc = new CategoryFragment(5,3);
				pages.put(position, etc);
				etc.setClickListener(DisOnSomethingTab.this);
				return etc;
			case 6:
				CategoryFragment advTrainging = new CategoryFragment(52,3);
				pages.put(position, advTrainging);
				advTrainging.setClickListener(DisOnSomethingTab.this);
				return advTrainging;
			case 7:
				CategoryFragment image = new CategoryFragment(7,3);
				pages.put(position, image);
				image.setClickListener(DisOnSomethingTab.this);
				return image;
			case 8:
				CategoryFragment software = new CategoryFragment(8,3);
				pages.put(position, software);
				software.setClickListener(DisOnSomethingTab.this);
				return software;
			case 9:
				CategoryFragment document = new CategoryFragment(9,3);
				pages.put(position, document);
				document.setClickListener(DisOnSomethingTab.this);
				return document;
			case 10: {
				CategoryFragment promotion = new CategoryFragment(10,3);
				pages.put(position, promotion);
				promotion.setClickListener(DisOnSomethingTab.this);
				return promotion;
				}
			default:
				return null;
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount(){
			// The number of titles in slidingtab sets the page count; getPageTitle reads the same
			// array.
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position){
			return tabTitles[position];
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Until onCreate runs again, pages is null, and the methods that read it must not be
		// reached.
		pages.clear();
		pages = null;
	}

	@Override
	public void onResume(){
		super.onResume();
		// 33: title bar style flags
		configureTitlebar(33, getResources().getString(R.string.buydata_title));
		getTitlebar().setTitleVisibility(View.VISIBLE);
		// Re-registered on each resume, so title bar clicks reach onViewClick.
		setClickListener(this);
		Preferences.getBoolean("event_new_mark");
		Logger.logTagged("DEBUG00", "[DisOnSomethingTab] DisOnSomethingTab onresume");

	}
}
