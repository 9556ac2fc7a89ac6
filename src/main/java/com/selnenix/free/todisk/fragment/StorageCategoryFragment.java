/*
 * Lists the download records of one category and lets the user check and delete them in an edit
 * mode. newInstance stores the category in the arguments and loadCategory copies it into a field.
 * onCreate builds the database helper, the record list and the adapter that wraps that same list;
 * onCreateView binds the views to it, and onResume refills the list from the database. The delete
 * button confirms first, then deletes the database rows using the id list from getSelectedIds,
 * drops the matching list entries and files, and leaves edit mode.
 */
package com.selnenix.free.todisk.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.adapter.StorageAdapter;
import com.selnenix.free.todisk.base.BaseFragment;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;

import java.util.ArrayList;

public class StorageCategoryFragment extends BaseFragment {
	
	/**
	 * Bundle key under which newInstance stores the category and loadCategory reads it.
	 */
	private static final String ARGS_CATEGORY = "category";
	
    public  boolean            loaded   = false;
    public  boolean            enabled  = true;

	private ListView           listView;
	private TextView emptyView;
	private Button allCheckButton;
	private Button deleteButton;

	private ProgressBar progressBar;
	private RelativeLayout editLayout;
    private StorageAdapter     adapter;
    
    private boolean            editMode = false;
    /**
     * Mirrors the all-check button; reset to false each time edit mode is entered and flipped on
     * each press of that button.
     */
    private boolean            allChecked;

	private ArrayList<DownloadRecord>       items;
    private DownloadDatabase storageDb;
    private int category;
    /**
     * Size of the category 0 fetch; with items it decides whether the empty-state text is shown.
     */
    private int totalCount;
    private int mode2 = 1;
	
	/**
	 * Needs the arguments set by newInstance, otherwise getArguments() returns null here.
	 */
	public void loadCategory() {
		category = getArguments().getInt(ARGS_CATEGORY);
		
	}
	
	public static StorageCategoryFragment newInstance(int category) {
		StorageCategoryFragment f = new StorageCategoryFragment();
		
		// A freshly constructed fragment normally has no arguments yet, so a new Bundle is made.
		Bundle args = f.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		
		args.putInt(ARGS_CATEGORY, category);
		f.setArguments(args);
		
		return f;
	}
	
	/**
	 * With ec false the text is set as spannable and the first occurrence of key_string is
	 * coloured orange; with ec true the current text is reused and bolded, so the view must
	 * already hold spannable text. key_string must occur in full_string: for "abcde" and "cd" the
	 * span covers 2 to 4, but a missing key gives indexOf -1 and an invalid span.
	 */
	public static void highlightText(TextView text_view, String full_string, String key_string, boolean ec) {

	    if (ec == false)
	    {
		text_view.setText(full_string, TextView.BufferType.SPANNABLE);
		Spannable span_text = (Spannable) text_view.getText();

		span_text.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5a00")),
				full_string.indexOf(key_string),
				full_string.indexOf(key_string) + key_string.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    else
	    {
		Spannable span_text = (Spannable) text_view.getText();

		span_text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
				full_string.indexOf(key_string),
				full_string.indexOf(key_string) + key_string.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	}

	/**
	 * 편집모드 전환 함수
	 */
	public void toggleEditMode() {
		if (!editMode) {
			
			// Entering edit mode always starts with nothing checked and the unchecked button
			// image.
			allCheckButton.setBackgroundResource(R.drawable.all_check_select);
			allChecked = false;
			// editMode is false in this branch, so the XOR sets it to true.
			editMode ^= true;
			editLayout.setVisibility(View.VISIBLE);
			titlebar.getLeftButton().setText("완료");
				   
			adapter.setEditMode(true);
			// Redraws the rows so they show their edit-mode state.
			adapter.notifyDataSetChanged(); // 화면 갱신
		}	else {
				stopEditMode();
			}
		
		}

	/**
	 * 편집모드 중지 함수
	 */
	public void stopEditMode() {
		// Also reached from the delete flow and from the tab pager when another page is selected.
		editMode = false;
		editLayout.setVisibility(View.GONE);
		
		titlebar.getLeftButton().setText("편집");
   
		adapter.setEditMode(false);
		// Clears every check mark; this method does not call notifyDataSetChanged itself.
		setSelectionEnabled(false);
	}
	
	/**
	 * Refills the list in place so the adapter, which holds the same list, sees the new rows;
	 * needs emptyView from onCreateView.
	 */
	public void reloadItems() {
		
		items.clear();
		
		if (storageDb != null) {
			storageDb.open();
			items.addAll(storageDb.fetchByCategory(category));
			// Counts category 0 regardless of this page's category, so the empty text appears only
			// when both fetches are empty.
			totalCount = storageDb.fetchByCategory( 0 ).size() ;
			storageDb.close();
				   
		
			emptyView.setVisibility(items.size() < 1 && totalCount < 1  ? View.VISIBLE : View.GONE);
			
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 삭제할 다운로드 파일목록 _IDX 구하기
	 * @return 다운로드파일 삭제를 위한 _IDX 쿼리문
	 */
	public String getSelectedIds() {
		// Builds an SQL-style id list from records whose isDownloaded() is true, e.g. file indexes
		// 5 and 9 give "(5,9)".
		int arrlen = 0; 
		final StringBuffer saves = new StringBuffer();

		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isDownloaded()) {
				saves.append(arrlen == 0 ? "(" : ",");
				saves.append(items.get(i).getFileIdx());
				arrlen++;
			}
		}
		
		saves.append(")");
	
		String deleteQuery =  saves.toString();
		
		return deleteQuery;
	} 

	public void removeSelectedItems() {
		
	
		// Walks backwards so removing index i does not shift entries not yet visited.
		for (int i = items.size() - 1; i >= 0; i--) {
			try {
				if (items.get(i).downloaded) {
					
					// The file name is read before the record is removed from the list.
					String saveFileName =  items.get(i).realName;
					
					items.remove(i);
					AppCommon.deleteDownloadFile(saveFileName);
				}
			} catch (Exception e) {
				// A failure on one record is logged and the loop goes on with the rest.
				Logger.logTagged("DEBUG00", "[StorageCategoryFragment] 삭제 오류 : "+ e.getMessage());
			}
		}
	
		// Runs inside the open database session of the delete handler.
		totalCount = storageDb.fetchByCategory( 0 ).size() ;
		emptyView.setVisibility(items.size() < 1 && totalCount < 1  ? View.VISIBLE : View.GONE);
		
	}

	// Inflates the list layout and wires the empty-state text and edit buttons.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied.
        View view = inflater.inflate(R.layout.fragment_list_2, null);
        
        progressBar = (ProgressBar) view.findViewById(R.id.storage_progress_center);
        emptyView = (TextView) view.findViewById(R.id.textView_noexist);   
		emptyView.setText(getResources().getString(R.string.storage_nodata_alert));
		
        // This first call makes the text spannable and colours the phrase; the next call depends
        // on that.
        highlightText(emptyView, getResources().getString(R.string.storage_nodata_alert), "구매/찜한자료를 다운로드앱을"+"\n"+ " 통해 다운로드", false);
        highlightText(emptyView, getResources().getString(R.string.storage_nodata_alert), "이 기기에 보관된 자료가 없습니다.", true);

        editLayout = (RelativeLayout) view.findViewById(R.id.edit_layout);
        

		allCheckButton = (Button) view.findViewById(R.id.all_check);
		// Both buttons share editButtonListener, which tells them apart by view id.
		allCheckButton.setOnClickListener(editButtonListener);
		
		deleteButton = (Button) view.findViewById(R.id.delete);
		deleteButton.setOnClickListener(editButtonListener);
		
		listView = (ListView) view.findViewById(R.id.storage_list); 
		// adapter is created in onCreate.
		listView.setAdapter(adapter);
  
	    listView.setDivider(null);

		return view;
	}

	// Creates the database helper, the item list and its adapter.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // The helper is opened and closed around each use rather than held open.
	    storageDb = new DownloadDatabase(getActivity());
		
        items = new ArrayList<DownloadRecord>();

        // The adapter wraps the same items list that reloadItems and removeSelectedItems change.
        adapter = new StorageAdapter(getActivity(), R.layout.fragment_storage_item, items);
		
	}
	
	public void setSelectionEnabled(boolean val) {
        adapter.setAllChecked(val);
    }
	
    public View.OnClickListener editButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
            switch (id) {
                case R.id.all_check: {
                    // Each press flips the state, swaps the button image and checks or unchecks
                    // all rows.
                    allChecked = !allChecked;
                    allCheckButton.setBackgroundResource((allChecked)?R.drawable.all_check_select_on:R.drawable.all_check_select);
                    adapter.setAllChecked(allChecked);

                    adapter.notifyDataSetChanged();
                    break;
                }
                case R.id.delete: {
                    // The confirmation only appears when at least one row is checked.
                    if (adapter.getCheckedCount() > 0) {
                        createConfirmDialog(getResources().getString(R.string.del_msg), "삭제", true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The spinner is hidden again only when the database delete
                                // succeeds.
                                progressBar.setVisibility(View.VISIBLE);
                                if (storageDb != null) {
                                    storageDb.open();
                                    // Rows are deleted from the database first; if that returns
                                    // false, list entries and files are kept and edit mode stays
                                    // on.
                                    if (storageDb.deleteByFileIdIn(getSelectedIds())) {
                                        removeSelectedItems();
                                        progressBar.setVisibility(View.GONE);
                                        stopEditMode();
                                    }
                                    storageDb.close();
                                }
                            }
                        }).show();
                    } else {
                        // With nothing checked a notice dialog with a no-op button is shown
                        // instead.
                        createConfirmDialog("삭제하실 컨텐츠를 선택해주세요.", "알림", false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        }).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }

    };
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	
		super.onActivityCreated(savedInstanceState);
	}
	
	// Sets up the title bar and reloads the items of this category.
	@Override
	public void onResume() {
		super.onResume();
		
		
		// Uses views from onCreateView and the list and adapter from onCreate, which
		// reloadItems also needs.
		progressBar.setVisibility(View.GONE);
		configureTitlebar(33,getResources().getString(R.string.storage_title));
		getTitlebar().setTitleVisibility(View.VISIBLE);

        // reloadItems also notifies the adapter once the list is refilled.
        if (adapter != null)    adapter.notifyDataSetChanged();
		
		reloadItems();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}


}
