/*
 * Runs the app's bottom bar of six tab buttons. A click is mapped to a MainTab, then openTab asks
 * canOpenTab. Apart from MOBILE and STORAGE, a tab needs a stored id or password, and a login
 * prompt appears when neither exists. switchTab tracks the previous and current tab and swaps the
 * two buttons' backgrounds through TabButton. A real change is reported to the TabSelectListener,
 * while picking MOBILE again reloads its web page. The settings button starts SettingActivity
 * instead of opening a tab.
 */
package com.selnenix.free.todisk.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.activity.SettingActivity;
import com.selnenix.free.todisk.base.BaseFragment;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;

import java.util.ArrayList;

public class MainTabFragment  extends BaseFragment implements View.OnClickListener
{
	/**
	 * Holds one TabButton per MainTab in declaration order, so a list position equals that tab's
	 * index; switchTab looks buttons up by that number.
	 */
	private ArrayList<TabButton> tabButtons;
	private TabSelectListener listener;
	private View rootView;
	private MainTab previousTab;
	private MainTab currentTab;
	private TextView downloadCountText;
	private TextView storageCountText;
	private RelativeLayout storageLayout;
	private RelativeLayout downloadLayout;
	/**
	 * Set after a login prompt is confirmed or when MOBILE is picked again; showLoginDialog
	 * chooses its script by whether this is already set.
	 */
	private WebFragment webFragment =null;

	public void setStorageVisibility(int visible){
		storageLayout.setVisibility(visible);
	}

	public void setDownloadVisibility(int visible){
		downloadLayout.setVisibility(visible);
	}

	public void showLoginDialog(){
		createConfirmDialog("로그인 후 이용해 주세요.", (getResources().getString(R.string.app_name)), false, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Confirming while on STORAGE first moves to MOBILE, which canOpenTab always
				// allows.
				if(getCurrentTab().toString().equals("STORAGE")){
					openTab(MainTab.MOBILE);
				}
				// No script runs until a web tab has created the shared web view.
				if(new WebFragment().getWebView()==null) return;
				// Once webFragment exists, each confirmation runs shsidebar followed by
				// menu_log_ajax('12'); the first confirmation creates it and calls
				// app_js('shsidebar') instead.
				if(webFragment!=null){
					webFragment.getWebView().loadUrl("javascript:shsidebar();menu_log_ajax('12');");
				}else{
					webFragment = new WebFragment();
					webFragment.getWebView().loadUrl("javascript:app_js('shsidebar')");
				}

			}
		}).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		rootView = inflater.inflate(R.layout.fragment_maintab, null);
		storageLayout = (RelativeLayout)rootView.findViewById(R.id.storage_cnt_layout);
		downloadLayout = (RelativeLayout)rootView.findViewById(R.id.download_cnt_layout);
		downloadCountText = (TextView) rootView.findViewById(R.id.download_cnt);
		storageCountText = (TextView) rootView.findViewById(R.id.storage_cnt);
		// Needs tabButtons from onCreate. Each enum value's buttonId must be present in
		// fragment_maintab, and every button, settings included, gets this fragment as its click
		// listener.
		for(MainTab tab : MainTab.values()){
			Button button = (Button) rootView.findViewById(tab.buttonId);
			button.setOnClickListener(this);
			tabButtons.add(new TabButton(tab, button));
		}
		return rootView;
	}

	public void setDownloadCount(String cnt){
		downloadCountText.setText(cnt);
	}

	public void setStorageCount(String cnt){
		storageCountText.setText(cnt);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		tabButtons = new ArrayList<TabButton>();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

	}

	public boolean isAvailable(){
		return checkAvailable();
	}

	private boolean checkAvailable(){
		// True only while resumed and after onCreateView has inflated the layout; callers can
		// check this before touching the count views.
		return isResumed() && rootView != null;
	}

	public void openTab(MainTab tab){
		// When the check fails, the prompt is shown and neither currentTab nor the listener
		// changes.
		if(!canOpenTab(tab)){
			showLoginDialog();
			return;
		}
		boolean switched = switchTab(tab);
		// The listener hears only real changes; picking the current tab again makes switchTab
		// return false.
		if(switched){
			if(listener!=null)
				listener.onTabSelected(tab);
		}else{
			// Picking MOBILE again while a web view exists reloads it at its current URL.
			if(tab.toString().equals("MOBILE") && new WebFragment().getWebView()!=null){
				webFragment = new WebFragment();
				webFragment.getWebView().loadUrl(webFragment.getWebView().getUrl());
			    Logger.logTagged("DEBUG00", "[MainTabFragment] 웹뷰 재요청 :" + webFragment.getWebView().getUrl());
			}
		}
	}

	public boolean canOpenTab(MainTab tab){
		// A saved id or a saved pw alone is enough. With both empty only MOBILE and STORAGE open,
		// e.g. BUY_ITEM with nothing saved returns false.
		if (!TextUtils.isEmpty(Preferences.getString("id")) || !TextUtils.isEmpty(Preferences.getString("pw"))||
				(tab.equals(tab.MOBILE)) || (tab.equals(tab.STORAGE))) {
			return true;
		}else{
			return false;
		}
	}

	public void selectTab(MainTab tab){
		openTab(tab);
	}

	public boolean switchTab(MainTab tab){
		int prevIdx = 0, curIdx = 0;

		// On the first call both tabs are null, so the same-tab check is skipped and nothing is
		// deselected.
		if(previousTab==null && currentTab ==null){
			// first selection: nothing to deselect
		}else{
			if (currentTab.equals(tab))
				return false;
			previousTab = currentTab;
		}
		currentTab = tab;

		// Example: current STORAGE, then BUY_ITEM. previousTab becomes STORAGE, button 0 gets its
		// normal background, button 2 its over background, and true is returned.
		if(previousTab!=null){
			prevIdx = previousTab.index;
			tabButtons.get(prevIdx).showUnselected();
		}
		if(currentTab!=null){
			curIdx = currentTab.index;
			tabButtons.get(curIdx).showSelected();
		}
		return true;
	}

	public MainTab getCurrentTab(){
		return currentTab;
	}

	@Override
	public void onClick(View v){
		MainTab clicked = null;
		Logger.logTagged("DEBUG00", "[MainTabFragment] onClick : "+v.getId());
		switch(v.getId()){
			case R.id.storage_btn:
				clicked = MainTab.STORAGE;
				break;
			case R.id.download_btn:
				clicked = MainTab.DOWNLOAD;
				break;
			case R.id.buy_data_btn:
				clicked = MainTab.BUY_ITEM;
				break;
			case R.id.dis_on_something_btn:
				clicked = MainTab.DIS_ON_SOMETHING;
				break;
			// If SettingActivity is already in the task, the activities above it are cleared and
			// that instance is reused; the click returns before openTab, so this tab never becomes
			// current from here.
			case R.id.setting_btn:{
				Intent intent = new Intent(getContext(), SettingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			return;
			case R.id.mobile_btn:
				clicked = MainTab.MOBILE;
				break;
			default:
				return;
		}
		openTab(clicked);
}

	@Override
	public void onResume(){
		super.onResume();
		// The count badges are hidden only when there are no items and no downloads; otherwise
		// their visibility is left unchanged.
		if(AppCommon.items.size() ==0 && AppCommon.downloadCount == 0){
			hideCounts();
		}
	}

	public void hideCounts(){
		setDownloadVisibility(View.GONE);
		setStorageVisibility(View.GONE);
	}

	public void setListener(TabSelectListener listener){
		this.listener = listener;
	}

	public interface TabSelectListener{

		public void onTabSelected(MainTab tab);

	}

	public class TabButton{

		public MainTab tab;
		public View button;

		public TabButton(MainTab tab, View button){
			this.tab = tab;
			this.button = button;
		}

		@SuppressWarnings("deprecation")
		public void showSelected(){
			// setBackground exists only from API 16 (JELLY_BEAN), so older devices fall back to
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN){
				button.setBackgroundDrawable(getResources().getDrawable(tab.overBackground));
			}else{
				button.setBackground(getResources().getDrawable(tab.overBackground));
			}
		}
		@SuppressWarnings("deprecation")
		public void showUnselected(){
			if(Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN){
				button.setBackgroundDrawable(getResources().getDrawable(tab.normalBackground));
			}else{
				button.setBackground(getResources().getDrawable(tab.normalBackground));
			}
		}
	}

	/**
	 * index must equal declaration position, because tabButtons is filled in values() order and
	 * read by index. overBackground is drawn for the selected state and normalBackground for the
	 * unselected one.
	 */
	public enum MainTab{
		STORAGE(0, R.id.storage_btn, R.drawable.btn_menu01_over, R.drawable.btn_menu01),
		DOWNLOAD(1, R.id.download_btn, R.drawable.btn_menu02_over, R.drawable.btn_menu02),
		BUY_ITEM(2, R.id.buy_data_btn, R.drawable.btn_menu03_over, R.drawable.btn_menu03),
		DIS_ON_SOMETHING(3, R.id.dis_on_something_btn, R.drawable.btn_menu04_over, R.drawable.btn_menu04),
		SETTING(4, R.id.setting_btn, R.drawable.btn_menu05_over, R.drawable.btn_menu05),
		MOBILE(5, R.id.mobile_btn, R.drawable.btn_menu06_over, R.drawable.btn_menu06);


		private int index;
		private int buttonId;
		private int overBackground;
		private int normalBackground;

		private MainTab(int index, int id, int overBackground, int normalBackground){
			this.overBackground = overBackground;
			this.normalBackground = normalBackground;
			this.index = index;
			this.buttonId = id;
		}
	}
}
