/*
 * A custom title bar that inflates its layout into itself and exposes setters for a left button, a
 * right button and a title text. Each constructor calls init, so the child views exist before any
 * setter runs. Left button clicks pass through onClick, which hands them on to up to two listeners
 * stored by setOnClickListener and setTitleBarButtonClickListener.
 */
package com.selnenix.free.todisk.titlebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.listener.ViewClickListener;

public class ToDiskTitlebar extends RelativeLayout implements View.OnClickListener {
    private Context context;
    private View titleBarView;
    private Button leftButton;
    private Button rightButton;
    private TextView titleText;
    private View.OnClickListener externalClickListener;
    private ViewClickListener clickListener;

    public ToDiskTitlebar(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ToDiskTitlebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ToDiskTitlebar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public void init() {
        // Because this view is passed as the root, the layout is attached here and inflate returns
        // this same view, so titleBarView refers to the whole bar.
        titleBarView = View.inflate(context, R.layout.custom_title_bar, this);
        leftButton = (Button) findViewById(R.id.title_left_btn);
        rightButton = (Button) findViewById(R.id.title_right_btn);
        titleText = (TextView) findViewById(R.id.title_text);
        // Only the left button is wired to onClick, so the stored listeners hear only left button
        // clicks.
        leftButton.setOnClickListener(this);
    }

    public void setTitle(String content) {
        titleText.setText(content);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        externalClickListener = listener;
    }

    public void setLeftText(String text) {
        leftButton.setText(text);
    }

    public void setRightText(String text) {
    }

    public void setRightVisibility(int visibility) {
    }

    public void setLeftVisibility(int visibility) {
        leftButton.setVisibility(visibility);
    }

    public Button getLeftButton() {
        return leftButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    @Override
    public void onClick(View v) {
        // Both listeners may run for one click, the external one first, and each receives the
        // clicked button.
        if (externalClickListener != null) {
            externalClickListener.onClick(v);
        }
        if (clickListener != null) {
            clickListener.onViewClick(v);
        }
    }

    public void setNew_top_mark(int new_top_mark) {

    }

    public void setTitleVisibility(int v) {
        // Since titleBarView is this view, this shows or hides the entire bar, not just the title
        // text.
        titleBarView.setVisibility(v);
    }

    public void setTitleBarButtonClickListener(
            ViewClickListener mainCardViewClickListener) {
        this.clickListener = mainCardViewClickListener;
    }

    public void setRightBackground(int resourceID) {
        rightButton.setBackgroundResource(resourceID);
    }

    public void setLeftBackground(int resourceID) {
        leftButton.setBackgroundResource(resourceID);
    }
}
