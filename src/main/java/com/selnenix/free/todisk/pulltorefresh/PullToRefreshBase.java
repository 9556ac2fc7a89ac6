package com.selnenix.free.todisk.pulltorefresh;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout holding a header and a refreshable view. Dragging down while the view is at
 * its top opens the header; releasing past the header height starts a refresh and calls the
 * OnRefreshListener, and onRefreshComplete closes the header again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    // Half the finger distance moves the header.
    private static final float FRICTION = 2.0f;

    private final T refreshableView;
    private final LinearLayout headerLayout;
    private final TextView headerText;
    private final TextView headerSubText;
    private final int headerHeight;
    private final int touchSlop;
    private final SharedPreferences updatedTimes;

    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing = false;
    private boolean dragging = false;
    private float downY;
    private int headerTarget = 0;
    private boolean animating = false;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        updatedTimes = context.getSharedPreferences("pull_to_refresh", Context.MODE_PRIVATE);

        headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(VERTICAL);
        headerLayout.setGravity(Gravity.CENTER);
        headerText = new TextView(context);
        headerText.setText("당겨서 새로고침");
        headerSubText = new TextView(context);
        headerSubText.setTextSize(12);
        headerSubText.setVisibility(View.GONE);
        headerLayout.addView(headerText);
        headerLayout.addView(headerSubText);
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the refreshable view shows its first row at the top, so a pull may start.
     */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        headerText.setText("당겨서 새로고침");
        animateHeaderTo(0);
    }

    /**
     * Takes the key the list keeps its last refresh time under: the time is stored as now and
     * shown under the header text.
     */
    public void setLastUpdatedLabel(CharSequence label) {
        updatedTimes.edit().putLong(label.toString(), System.currentTimeMillis()).apply();
        setUpdatedLabel(label.toString());
    }

    /**
     * Shows the stored last refresh time of the key, or nothing if that key was never refreshed.
     */
    public void setUpdatedLabel(String label) {
        long time = updatedTimes.getLong(label, 0L);
        if (time == 0L) {
            headerSubText.setVisibility(View.GONE);
        } else {
            headerSubText.setText("마지막 업데이트: " + DateFormat.format("yyyy-MM-dd kk:mm", time));
            headerSubText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isReadyForPull() && event.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing || !dragging) {
            return false;
        }
        int height = Math.max(0, (int) ((event.getY() - downY) / FRICTION));
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                setHeaderHeight(height);
                headerText.setText(height >= headerHeight ? "놓아서 새로고침" : "당겨서 새로고침");
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (event.getAction() == MotionEvent.ACTION_UP && height >= headerHeight) {
                    refreshing = true;
                    headerText.setText("새로고침 중...");
                    animateHeaderTo(headerHeight);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                } else {
                    animateHeaderTo(0);
                }
                return true;
        }
        return true;
    }

    private void setHeaderHeight(int height) {
        LayoutParams params = (LayoutParams) headerLayout.getLayoutParams();
        params.height = height;
        headerLayout.setLayoutParams(params);
    }

    /**
     * Moves the header height a quarter of the way (at least 1 pixel) to headerTarget on each
     * animation frame. One runnable serves every call, so a later target replaces an earlier one.
     */
    private void animateHeaderTo(int target) {
        headerTarget = target;
        if (!animating) {
            animating = true;
            AnimationCompat.postOnAnimation(this, headerAnimation);
        }
    }

    private final Runnable headerAnimation = new Runnable() {
        @Override
        public void run() {
            int height = headerLayout.getLayoutParams().height;
            if (height == headerTarget || dragging) {
                animating = false;
                return;
            }
            int step = (headerTarget - height) / 4;
            if (step == 0) {
                step = headerTarget > height ? 1 : -1;
            }
            setHeaderHeight(height + step);
            AnimationCompat.postOnAnimation(PullToRefreshBase.this, this);
        }
    };
}
