package com.selnenix.free.todisk.viewpagetab;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip of the three tab fragments. The served com.astuetz.PagerSlidingTabStrip does the
 * work (setIndicatorColor, setTextColor, setOnPageChangeListener, setViewPager); this class only
 * keeps the name the layouts and fragments use.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
