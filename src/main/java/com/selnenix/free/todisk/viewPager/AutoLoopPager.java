package com.selnenix.free.todisk.viewPager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A looping pager over a RecyclingPagerAdapter. The inner ViewPager holds LOOPS copies of the
 * pages and starts in the middle, so paging past the last page lands on index 0 and back from
 * index 0 on the last page. Every index given out (getCurrentItem, the page listener) is the real
 * 0-based page index.
 */
public class AutoLoopPager extends FrameLayout {

    private static final int LOOPS = 1000;

    private final ViewPager viewPager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecyclingPagerAdapter<?> adapter;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private float aspectRatio = 0f;
    private int autoDuration = 3000;

    private final Runnable autoNext = new Runnable() {
        @Override
        public void run() {
            moveToNext(getCurrentItem());
            handler.postDelayed(this, autoDuration);
        }
    };

    public AutoLoopPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(realIndex(position), positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(realIndex(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    /**
     * Height over width. The measured height is width * ratio, but never more than the parent
     * offers.
     */
    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        requestLayout();
    }

    public void setAdapter(RecyclingPagerAdapter<?> recyclingAdapter) {
        adapter = recyclingAdapter;
        LoopAdapter loopAdapter = new LoopAdapter();
        adapter.setObserver(loopAdapter);
        viewPager.setAdapter(loopAdapter);
        viewPager.setCurrentItem(middle(), false);
    }

    public int getCurrentItem() {
        return realIndex(viewPager.getCurrentItem());
    }

    /**
     * Jumps without scrolling to the real index in the middle copy of the pages.
     */
    public void moveTo(int index) {
        viewPager.setCurrentItem(middle() + index, false);
    }

    /**
     * Scrolls to the page before current; before index 0 comes the last page.
     */
    public void moveToPrev(int current) {
        viewPager.setCurrentItem(viewPager.getCurrentItem() - getCurrentItem() + current - 1, true);
    }

    /**
     * Scrolls to the page after current; after the last page comes index 0.
     */
    public void moveToNext(int current) {
        viewPager.setCurrentItem(viewPager.getCurrentItem() - getCurrentItem() + current + 1, true);
    }

    public void setOnPageChangedListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Turning it on (again) restarts the wait, so the next page comes autoDuration from now.
     */
    public void setAutoPlay(boolean enabled) {
        handler.removeCallbacks(autoNext);
        if (enabled) {
            handler.postDelayed(autoNext, autoDuration);
        }
    }

    public void setAutoDuration(Integer duration) {
        autoDuration = duration;
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(autoNext);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0f) {
            int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * aspectRatio);
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int count() {
        return adapter == null ? 0 : adapter.getCount();
    }

    private int middle() {
        return count() * (LOOPS / 2);
    }

    private int realIndex(int position) {
        int count = count();
        return count == 0 ? 0 : position % count;
    }

    /**
     * The support PagerAdapter the RecyclingPagerAdapter is shown through and observed by; it
     * hands the inner ViewPager's positions on as real indices.
     */
    private class LoopAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return count() * LOOPS;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return adapter.instantiateItem(container, realIndex(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            adapter.destroyItem(container, realIndex(position), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }
    }
}
