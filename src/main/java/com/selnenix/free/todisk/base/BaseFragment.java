/*
 * Base fragment tied to a host BaseActivity, whose titlebar it configures and whose clicks it
 * forwards. configureTitlebar makes this fragment the titlebar's click listener, and onClick
 * passes each click on to the ViewClickListener set through setClickListener, if there is one. It
 * also builds the confirm dialog and the quality-choice dialog.
 */
package com.selnenix.free.todisk.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.listener.ViewClickListener;
import com.selnenix.free.todisk.titlebar.ToDiskTitlebar;

public class BaseFragment extends Fragment implements View.OnClickListener {
	/**
	 * Null until onCreate runs; the dialog builders and onResume read it.
	 */
	protected BaseActivity activity = null;
	protected ToDiskTitlebar titlebar;
	public int mode;

	private ViewClickListener clickListener;
	
    /**
     * The OK button calls listener, and a cancel button that only closes the dialog is added when
     * isCancel is true.
     */
    public AlertDialog createConfirmDialog(String message, String title, boolean isCancel, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setNeutralButton("확인", listener);
        if(isCancel) {
        	builder.setNegativeButton("취소", null);
        }
        return builder.create();
    }
    
    /**
     * listener1 handles the high-quality button; the low-quality button with listener2 is added
     * only when isCancel is true, so with false the dialog offers a single choice.
     */
    public AlertDialog createQualityDialog(String message, String title, boolean isCancel, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setNeutralButton("고화질", listener1);
        if(isCancel) {
        	builder.setNegativeButton("저화질", listener2);
        }
        return builder.create();
    }
	
	public ToDiskTitlebar getTitlebar() {
		return titlebar;
	}
	
    /**
     * titlebar is taken from the activity in onResume, so this must run after that. Only the low 4 bits
     * of mode count; 0x12 gives 2 and hides the left button. Other values leave it unchanged.
     */
    public void configureTitlebar(int mode, String title) {
        Button leftBtn = titlebar.getLeftButton();
        titlebar.getRightButton();
        // 1. 타이틀 설정
        if(!TextUtils.isEmpty(title)) titlebar.setTitle(title);
        // 2. 타이틀바 클릭
        titlebar.setOnClickListener(this);
        // 3. 버튼 설정
        switch(mode & 0x0F) {
        case 1:
        	leftBtn.setVisibility(View.VISIBLE);
        	leftBtn.setBackgroundResource(R.drawable.bg_btn);
        	break;
        case 2:
        	leftBtn.setVisibility(View.GONE);
        	break;
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BaseActivity)getActivity();
	}
	

	public boolean isAttached() {
		return isAdded();
	}

	public void setClickListener(ViewClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * With a null name and POP_BACK_STACK_INCLUSIVE every entry on the back stack is popped,
	 * returning to the state before the first added transaction.
	 */
	protected void popBackStack() {
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void onClick(View view) {
		if(clickListener != null) 
			clickListener.onViewClick(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on each resume, so a titlebar that the activity binds after this fragment was
		// created is still picked up.
		titlebar = activity.getTitlebar();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	

}
