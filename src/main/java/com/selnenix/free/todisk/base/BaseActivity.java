/*
 * Base for the app's activities: each instance pushes itself onto a static per-class stack in
 * onCreate and removes itself in onDestroy, so exitApp can finish every registered activity before
 * killing the process. It also supplies a two-press exit whose 1.5 second window is closed by a
 * delayed Handler message, a dialog that opens a link, fragment replacement in main_frame, a
 * shared progress dialog, and lookup of the download service through the application object.
 * onCreate creates the handler, database helper and application reference that these helpers need.
 */
package com.selnenix.free.todisk.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.fragment.MainTabFragment;
import com.selnenix.free.todisk.service.DownLoadService;
import com.selnenix.free.todisk.service.DownServiceManager;
import com.selnenix.free.todisk.titlebar.ToDiskTitlebar;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Preferences;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

public class BaseActivity extends FragmentActivity {
	public ToDiskBaseApplication application;
	public static ProgressDialog progressDialog;
	/**
	 * Shared by every instance; the key is a class name and the value is the stack of that class's
	 * registered instances.
	 */
	public static Hashtable<String, Stack<BaseActivity>> activityStacks = null;
	private DownloadDatabase downloadAdapter;
	private Handler handler;
	private boolean backPressedOnce;
	
	public MainTabFragment mainTabFragment;
	public ToDiskTitlebar titlebar;
	public String linkUrl;

	public BaseActivity() {
		// AppCommon.setActivity receives the activity here, before onCreate has run.
		if(activityStacks == null) {
			activityStacks = new Hashtable<String, Stack<BaseActivity>>();
		}
		AppCommon.setActivity(this);
	}

	private void registerActivity(String activityName) {
		Stack<BaseActivity> activityStack = activityStacks.get(activityName);

		if (activityStack == null) {
			activityStack = new Stack<BaseActivity>();
		}

		activityStack.push(this);

		activityStacks.put(activityName, activityStack);
	}

	private void unregisterActivity(String activityName) {
		Stack<BaseActivity> activityStack = activityStacks.get(activityName);

		if (activityStack == null)
			return;

		// Breaking right after the removal stops the loop from going on over the changed stack; a
		// stack left empty drops its key.
		for(BaseActivity activity : activityStack) {
			if (this.equals(activity)) {
				activityStack.remove(activity);
				if (activityStack.size() == 0) {
					activityStacks.remove(this.getClass().getName());
				}
				break;
			}
		}
	}
	
    public AlertDialog createMessageDialog(String message, String title, String url, boolean isCancel, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml(message));
        builder.setTitle(title);
        // Kept in a field that the button reads at click time; with an empty or null URL the
        // button only closes the dialog.
        linkUrl = url;
        builder.setNeutralButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        		if(!TextUtils.isEmpty(linkUrl)) {
        			 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
        			 startActivity(intent);
        		 }
            }
        });
        if(isCancel) {
        	builder.setNegativeButton("취소", null);
        }
        return builder.create();
    }
    
	/**
	 * Runs when the delayed message from handleBackPress arrives, which closes the exit window;
	 * returning false lets the Handler's own handleMessage run as well.
	 */
	private Handler.Callback handlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			backPressedOnce = false;
			return false;
		}
	};
	
    /**
     * On a first press it replaces any pending reset with one 1500 ms out, shows a toast and arms
     * the flag. A second press inside that window exits, asking first when AppCommon reports an
     * active download; answering no only moves the task to the back.
     */
    public void handleBackPress(Context context) {
    	if (!backPressedOnce) {
			Message message = handler.obtainMessage(0);
        	handler.removeMessages(0);
        	handler.sendMessageDelayed(message, 1500);
			Toast.makeText(context, getResources().getString(R.string.activity_main_onbackpress), Toast.LENGTH_SHORT).show();
			backPressedOnce = true;
			return;
     	}

		if(AppCommon.getActiveDownload() != null) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("프로그램 종료");
    		builder.setMessage("다운로드 중인 컨텐츠가 있습니다. \n프로그램을 종료하시겠습니까?");
    		builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
    			@Override 
    			public void onClick(DialogInterface dialog,int which) {
    				AppCommon.cancelDownloads();
    				refreshDownloadAdapter();
    				exitApp();
    			}
    		});
    		builder.setNegativeButton("아니요", new DialogInterface.OnClickListener() {
    			@Override 
    			public void onClick(DialogInterface dialog,int which) {
    				moveTaskToBack(true);
    			}
    		});
    		builder.show();
    	} else {
			AppCommon.cancelDownloads();
			refreshDownloadAdapter();
			exitApp();
    	}
    }
    
	/**
	 * Replaces main_frame's content; back-stack entries get a null name, which
	 * BaseFragment.popBackStack clears all at once.
	 */
	protected void showFragment(Fragment fragment, String tag, boolean backStackEnable) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.main_frame, fragment, tag);
		if(backStackEnable)
			ft.addToBackStack(null);
		ft.commit();
	}
	
	public void showProgressDialog(String msg) {
		// The static field holds only the latest dialog, which dismissProgressDialog closes from
		// any activity; the dialog is not cancelable, so code must dismiss it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(msg);
		progressDialog.show();
	}
	
	public void loadMainTabFragment(int resId) {
		mainTabFragment = (MainTabFragment)getSupportFragmentManager().findFragmentById(resId);
	}
    
    public void bindTitlebar(int resId){
    titlebar = (ToDiskTitlebar)findViewById(resId);
    }
	
	/**
	 * Finishes every activity in every stack, runs the service manager, marks the app unloaded and
	 * kills the process; it reads application, so onCreate must have run.
	 */
	public void exitApp() {
        Set<String> activitySet = activityStacks.keySet();
        Iterator<String> iterator = activitySet.iterator();
        while(iterator.hasNext()) {
            Stack<BaseActivity> stack = activityStacks.get(iterator.next());
            if(stack == null)
                continue;
            for(BaseActivity activity : stack) {
                activity.finish();
            }
        }
        application.serviceManager.run();
		AppCommon.isLoaded = false;
        android.os.Process.killProcess(android.os.Process.myPid());	
	}
    
	public void dismissProgressDialog() {
		if(progressDialog == null)
			return;
		progressDialog.dismiss();
	}
	
    public ToDiskTitlebar getTitlebar() {
    	return titlebar;
    }
    
    /**
     * Writes each item's 1-based position as its download sequence, so items a, b, c get 1, 2, 3;
     * nothing is written for an empty list or before onCreate creates the helper.
     */
    public void refreshDownloadAdapter() {
    	int size = AppCommon.items.size();
    	if(size > 0 && downloadAdapter != null) {
			downloadAdapter.open();
    		for(int i = 0; i < size; i++) {
    			downloadAdapter.updateDownSeq(AppCommon.items.get(i), i + 1);
    		}
			downloadAdapter.close();
    	}
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerActivity(this.getClass().getName());
        handler = new Handler(handlerCallback);
        downloadAdapter = new DownloadDatabase(this);
        application = (ToDiskBaseApplication) getApplication();
		AppCommon.isLoaded = true;
	}
	
	@Override
	protected void onDestroy() {
		unregisterActivity(this.getClass().getName());
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen is kept on while the "screen_check" preference is true.
		if(Preferences.getBoolean("screen_check")) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Returns the service cached in the application's static field. When none is cached, it
	 * creates the manager if missing, fetches the service and stores it there for later calls.
	 */
	public DownLoadService getDownLoadService() {
		if(application.getDownLoadService() == null) {
			if(application.serviceManager == null) application.serviceManager = DownServiceManager.getInstance(getApplicationContext());
			application.downLoadService = application.serviceManager.getService();
			return application.downLoadService;
		} else {
			return application.getDownLoadService();
		}
	}
	
	public DownServiceManager getServiceManager() {
		return application.serviceManager;
	}	
}
