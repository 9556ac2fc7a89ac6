package com.selnenix.free.todisk.viewPager;

/**
 * Receives pager events so an indicator can show the selected page and scroll progress.
 */
public interface PageIndicator {

	/**
	 * Enable or Disable indicator animations
	 *
	 * @param state  boolean state
	 */
	public void setAnimated(boolean state);
	
	/**
	 * Sets the selected page without a previous position to animate from.
	 */
	public void setCurrentPosition(int position);
	
	
	/**
	 * Called when a page is selected.
	 * 
	 * @param position  position in the pager
	 * @param previousPosition  previously selected position
	 */
	public void onPageSelected(int position, int previousPosition);
	
	/**
	 * Called while the pager is scrolling.
     * 
	 * @param position  position in the pager
	 * @param positionOffset  offset amount from the origin
	 * @param positionOffsetPixels  offset amount in pixels
	 */
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

	
}
