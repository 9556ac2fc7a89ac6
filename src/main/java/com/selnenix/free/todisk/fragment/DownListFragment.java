/*
 * Shows the shared download queue (AppCommon.items) in a drag-sortable list. The user can reorder,
 * select and delete entries, and the fragment answers the download service's callbacks to resume
 * or restart transfers. The service comes from the host BaseActivity, either at once or through a
 * connection callback. Binding registers this fragment on the service and creates the adapter,
 * which is attached in onCreateView or, when the service arrives later, in that callback. Deletion
 * removes database rows before memory, while reordering changes memory and then renumbers each
 * row's sequence in the database from 1. State is shared statically through AppCommon: the item
 * list, the name-keyed task map, and the enableCache, isReady, restartCount and downloadCount
 * values.
 */
package com.selnenix.free.todisk.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.activity.MainTabActivity;
import com.selnenix.free.todisk.adapter.DownloadAdapter;
import com.selnenix.free.todisk.base.BaseActivity;
import com.selnenix.free.todisk.base.BaseFragment;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.task.DownloadTask;
import com.selnenix.free.todisk.listener.ItemActionListener;
import com.selnenix.free.todisk.listener.ItemIndexListener;
import com.selnenix.free.todisk.listener.ItemSelectListener;
import com.selnenix.free.todisk.listener.ViewClickListener;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.service.DownLoadService;
import com.selnenix.free.todisk.service.DownServiceManager;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;
import com.selnenix.free.todisk.util.Storage;

import java.io.File;

/**
 * Implements the list's drag and drop callbacks, plus the item listeners that the service can
 * reach once bindDownloadService registers this fragment. onViewClick receives title bar clicks
 * after onResume registers it through setClickListener.
 */
public class DownListFragment extends BaseFragment implements
        DragSortListView.DragListener,
        DragSortListView.DropListener,
        ItemSelectListener,
        ItemIndexListener,
        ItemActionListener,
        ViewClickListener {

    private TextView noDataText;

    /**
     * Not cleared by exitEditMode, so after edit mode is left while it is true, the next all-check
     * tap sets it to false even though the button image was reset to the unselected state.
     */
    private boolean allChecked;
    /**
     * True while rows show check boxes and drag sorting is off; toggled by the title bar's left
     * button.
     */
    private boolean editMode;
    private Button deleteButton;
    private Button allCheckButton;
    /**
     * Read once in onCreate and defaults to true. When set, onItemAction asks for confirmation
     * before resuming if no network is connected and AppCommon.isReady is true.
     */
    private boolean telecomCheck;
    private RelativeLayout editLayout;
    private ProgressBar progressBar;
    private DragSortListView listView;
    private DownLoadService downLoadService;
    private DownloadDatabase downloadDb;
    /**
     * Null until bindDownloadService runs, so code that uses it must not run before the service is
     * bound; onResume checks for this.
     */
    private DownloadAdapter downloadAdapter;
    /**
     * Created in setupDragSort from onCreateView; entering edit mode turns its sorting off and
     * exitEditMode turns it back on.
     */
    private DragSortController dragSortController;


    /**
     * Styles the first occurrence of subText inside fullText, orange when isBlack is false and
     * bold when it is true. Only the orange path stores the text as a SPANNABLE buffer, so a bold
     * call relies on an earlier orange call having left Spannable text in the view. subText must
     * occur in fullText.
     */
    public static void highlightText(TextView textView, String fullText, String subText, boolean isBlack) {
        if (!isBlack) {
            textView.setText(fullText, TextView.BufferType.SPANNABLE);
        }
        Spannable str = (Spannable) textView.getText();
        int index = fullText.indexOf(subText);

        //BOLD
        if (isBlack) {
            str.setSpan(new StyleSpan(Typeface.BOLD), index, index + subText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            //ORANGE
            str.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5a00")), index, index + subText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Binds at once if the host activity already holds the service; otherwise it registers a
     * callback that binds once the service manager connects. When neither the service nor the
     * manager exists, nothing is bound and the adapter stays null.
     */
    public void connectService() {
        if (((BaseActivity) getActivity()).getDownLoadService() != null) {
            Logger.logTagged("DEBUG00","[DownListFragment] 서비스 널이 아니다");
            bindDownloadService();
        } else if (((BaseActivity) getActivity()).getServiceManager() != null) {
            // 서비스가 널이라면, 연결되면 바인드되도록 콜백을 등록합니다.
            ((BaseActivity) getActivity()).getServiceManager().whenConnected(new DownServiceManager.ConnectionCallback() {
                @Override
                public void run() {
                    Logger.logTagged("DEBUG00","[DownListFragment] 서비스 널이라서 다시 연결 바인드됐다");
                    bindDownloadService();
                    // onCreateView와 onResume이 어댑터 없이 지나갔으므로 여기서 연결
                    listView.setAdapter(downloadAdapter);
                    updateEmptyView();
                }
            });
        }

    }


    /**
     * Requires the host activity's getDownLoadService() to be non-null. Each call creates a new adapter, and
     * onCreateView hands the current one to the list view.
     */
    public void bindDownloadService() {
        downLoadService = ((BaseActivity) getActivity()).getDownLoadService();
        //서비스에 리스너 등록
        downLoadService.setDownloadCallback(this);
        downLoadService.setDownloadListener(this);
        downLoadService.setCallback(this);

        //어댑터 설정
        downloadAdapter = new DownloadAdapter(getContext(), R.layout.fragment_download_item);
        //서비스 등록해주기
        downloadAdapter.setService(downLoadService);
    }


    /**
     * Without a stored login id and password, the shared list is emptied and the empty message
     * shown instead of reloading. Requires downloadAdapter to be set.
     */
    public void updateEmptyView() {
        if (TextUtils.isEmpty(Preferences.getString("id")) ||
                TextUtils.isEmpty(Preferences.getString("pw"))) {
            AppCommon.items.clear();
            downloadAdapter.notifyDataSetChanged();
            noDataText.setVisibility(View.VISIBLE);
            updateTabBadge();
            return;
        }

        downloadAdapter.reload();
        downloadAdapter.notifyDataSetChanged();
        // Any item hides the empty message; zero items shows it.
        noDataText.setVisibility(AppCommon.items.size() >= 1 ? View.GONE : View.VISIBLE);

        updateTabBadge();
    }

    /**
     * The badge shows the shared list size, so 3 items give the text "3" and a visible badge; an
     * empty list hides it. Relies on the inherited activity and its mainTabFragment being set.
     */
    public void updateTabBadge() {
        activity.mainTabFragment.setDownloadCount(String.valueOf(AppCommon.items.size()));
        activity.mainTabFragment.setDownloadVisibility(AppCommon.items.size() == 0 ? View.GONE : View.VISIBLE);
    }


    /**
     * Builds a SQL IN list from the realName of every item whose isDownloaded() is true, for
     * deleteByRealNameIn. The first name is followed by a space and each later one is preceded by
     * a comma. So names a and o'b give ('a' , 'o''b'), one name gives ('a' ), and no match gives
     * ().
     */
    public String buildSelectedIdsQuery() {
        StringBuffer query = new StringBuffer();
        query.append("(");
        int checkedCount = 0;
        for (int i = 0; i < AppCommon.items.size(); i++) {
            if (AppCommon.items.get(i).isDownloaded()) {
                // 작은따옴표는 SQL 문자열 리터럴용으로 이스케이프
                if (checkedCount == 0) {
                    query.append("'").append(String.valueOf(AppCommon.items.get(i).getRealName()).replace("'", "''")).append("' ");
                } else {
                    query.append(", '").append(String.valueOf(AppCommon.items.get(i).getRealName()).replace("'", "''")).append("'");
                }
                checkedCount++;
            }
        }
        query.append(")");
        if (query.toString().indexOf(",)") > 0) {
            return query.toString().replace(",)", ")").toString();
        }
        return query.toString();
    }

    /**
     * Removes every item whose isDownloaded() is true from the task map, from disk and from the
     * shared list. It walks backwards so that removing index i does not shift the items still to
     * be visited. An exception for one item is logged and the loop moves on, so that item may be
     * left partly removed.
     */
    public void deleteSelectedItems() {
        for (int i = AppCommon.items.size() - 1; i >= 0; i--) {
            //선택된 항목 리스트에서 삭제하기
            try {
                if (AppCommon.items.get(i).isDownloaded()) {
                    String startFileName = AppCommon.items.get(i).realName;
                    //캔슬지우기
                    DownloadTask key = AppCommon.downloads.get(startFileName);
                    if (key != null) {
                        // Only a task with state 1 is flagged stopped. Every checked item's map
                        // entry and file are removed regardless of status.
                        if (key.getState() == 1) {
                            key.setStopped(true);
                            AppCommon.enableCache = true;
                        }
                    }
                    //다운로드맵 삭제
                    Logger.logTagged("DEBUG00","[DownListFragment] downLoadTaskMap 삭제 : " + startFileName);
                    AppCommon.downloads.remove(startFileName);
                    //다운로드파일 삭제하기
                    AppCommon.deleteDownloadFile(startFileName);
                    //다운로드리스트 아이템 삭제하기
                    AppCommon.items.remove(i);
                }
            } catch (Exception e) {
                Logger.logTagged("DEBUG00","[DownListFragment] 삭제 오류 : " + e.getMessage());
            }
        }
        updateTabBadge();
        noDataText.setVisibility(AppCommon.items.size() < 1 ? View.VISIBLE : View.GONE);
    }


    /**
     * Writes each item's position in the shared list to the database as its sequence, starting at
     * 1, so [A, B, C] stores 1, 2 and 3. Does nothing when downloadDb has not been created in
     * onCreate.
     */
    public void resortDownloadSeq() {
        Logger.logTagged("DEBUG00","[DownListFragment] downSeqSort Common.downitemList.size : " + AppCommon.items.size());
        int count = AppCommon.items.size();
        if (downloadDb != null) {
            downloadDb.open();
            //순서 1부터 다시 매기기
            for (int i1 = 0; i1 < count; i1++)
                downloadDb.updateDownSeq(AppCommon.items.get(i1), (i1 + 1));
            downloadDb.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view.
        View view = mInflater.inflate(R.layout.fragment_down_list, null);
        noDataText = (TextView) view.findViewById(R.id.textView_noexist);
        noDataText.setText(getResources().getString(R.string.download_nodata_alert));
        // The orange call must run first: it installs the spannable text that the bold call below
        // casts and styles, and the bold span is added beside the orange one.
        highlightText(noDataText, getResources().getString(R.string.download_nodata_alert),
                "구매/찜한자료를 다운로드앱을\n 통해 다운로드", false);
        highlightText(noDataText, getResources().getString(R.string.download_nodata_alert),
                "현재 다운로드 중인 컨텐츠가 없습니다.", true);
        //edit
        editLayout = (RelativeLayout) view.findViewById(R.id.edit_layout);
        allCheckButton = (Button) view.findViewById(R.id.all_check);
        progressBar = (ProgressBar) view.findViewById(R.id.down_progress_center);
        deleteButton = (Button) view.findViewById(R.id.delete);
        //Listener
        allCheckButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);

        listView = (DragSortListView) view.findViewById(R.id.down_list);
        //드래그드랍 리스너등록
        listView.setDragListener(this);
        listView.setDropListener(this);
        // downloadAdapter is still null here when the service was not yet connected; the callback
        // set up in connectService attaches it later.
        listView.setAdapter(downloadAdapter);
        //기본 divider제거
        listView.setDivider(null);
        // Must follow the listView assignment, since setupDragSort configures the field rather
        // than its argument.
        setupDragSort(listView);

        return view;
    }

    @Override
    public void drag(int prePos, int nextPos) {
        //이전 위치와 다를때만
        if (prePos != nextPos) {
            // Any real move of a row cancels running downloads before drop reorders the list.
            AppCommon.cancelDownloads();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        // Created before connectService so it is in place for the service callbacks that follow
        // binding.
        downloadDb = new DownloadDatabase(getContext());
        telecomCheck = Preferences.getBooleanOr("telecom_check", true);
        // 실패하면 한 번 더 시도
        try {
            // A failed first attempt is tried once more; an exception from the second attempt
            // propagates out of onCreate.
            connectService();
        } catch (Exception e) {
            connectService();
        }
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.all_check:
                    // Flips the selection for all rows and swaps the button image to match.
                    allChecked = !allChecked;
                    allCheckButton.setBackgroundResource(allChecked ? R.drawable.all_check_select_on : R.drawable.all_check_select);
                    downloadAdapter.setAllChecked(allChecked);
                    downloadAdapter.notifyDataSetChanged();

                    break;

                case R.id.delete:
                    // Delete asks for confirmation only when at least one row is checked.
                    if (downloadAdapter.getCheckedCount() > 0) {
                        createConfirmDialog(
                                getResources().getString(R.string.del_msg),
                                "삭제",
                                true,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        progressBar.setVisibility(View.VISIBLE);
                                        if (downloadDb != null) {
                                            downloadDb.open();
                                            // Database rows go first. Only if deleteByRealNameIn
                                            // reports success are the in-memory items, files and
                                            // sequence numbers updated and edit mode left.
                                            if (downloadDb.deleteByRealNameIn(buildSelectedIdsQuery())) {
                                                deleteSelectedItems();
                                                resortDownloadSeq();
                                                AppCommon.enableCache = false;
                                                downloadAdapter.reload();
                                                progressBar.setVisibility(View.GONE);
                                                exitEditMode();
                                            }
                                            downloadDb.close();
                                        }
                                    }
                                }
                        ).show();
                    }
                    break;

            }


        }
    };

    /**
     * Clears editMode, and restores sorting and unchecks all rows.
     */
    public void exitEditMode() {
        editMode = false;
        dragSortController.setSortEnabled(true);
        editLayout.setVisibility(View.GONE);
        titlebar.getLeftButton().setText("편집");
        downloadAdapter.setAllChecked(false);
        downloadAdapter.setCheckMode(false);
        downloadAdapter.notifyDataSetChanged();

    }

    @Override
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_btn:
                // Entering edit mode turns sorting off, shows check boxes, cancels running
                // downloads and sets enableCache to true.
                if (!editMode) {
                    allCheckButton.setBackgroundResource(R.drawable.all_check_select);
                    editMode = !editMode;
                    AppCommon.enableCache = true;
                    dragSortController.setSortEnabled(false);
                    editLayout.setVisibility(View.VISIBLE);
                    titlebar.getLeftButton().setText("완료");
                    downloadAdapter.setCheckMode(true);
                    AppCommon.cancelDownloads();
                    downloadAdapter.notifyDataSetChanged();
                } else {
                    // Leaving without deleting clears enableCache before the reload, then
                    // exitEditMode resets the view.
                    AppCommon.enableCache = false;
                    downloadAdapter.reload();
                    exitEditMode();
                }

                break;
        }
    }

    public void setupDragSort(DragSortListView l) {
        // Setup Drag Controller
        dragSortController = new DragSortController(l);
        // Rows can be dragged only by their item image.
        dragSortController.setDragHandleId(R.id.down_item_img);
        // Uses the listView field, not l; the two are the same object when called from
        // onCreateView.
        listView.setFloatViewManager(dragSortController);
        listView.setOnTouchListener(dragSortController);
        listView.setEnabled(true);
        dragSortController.setSortEnabled(true);
    }


    /**
     * Called from onItemIndex after a completion, with AppCommon.downloadCount already raised, to
     * refresh whichever tab shows the result.
     */
    public void handleItemDownloaded(DownloadRecord record) {
        MainTabFragment tabFragment = activity.mainTabFragment;
        // A download finishing on the storage tab rebuilds that tab to refresh it. On any other
        // tab, only the storage badge changes.
        if (tabFragment.getCurrentTab().equals(MainTabFragment.MainTab.STORAGE)) {
            if (tabFragment.isAvailable())
                ((MainTabActivity) activity).onTabSelected(MainTabFragment.MainTab.STORAGE);
        } else {
            tabFragment.setStorageCount(String.valueOf(AppCommon.downloadCount));
            tabFragment.setStorageVisibility(AppCommon.downloadCount == 0 ? View.GONE : View.VISIBLE);
        }

        if (tabFragment.getCurrentTab().equals(MainTabFragment.MainTab.BUY_ITEM)) {
            if (tabFragment.isAvailable()) {
                downloadDb.open();
                // Counts completed and pending downloads for the record's boardIdx under the
                // stored login id. For example, totalCnt 3 with 3 complete and 0 pending
                // re-selects the purchase tab, while 2 complete and 1 pending leaves it as is.
                int downComplete = downloadDb.countCompleted(record.boardIdx, Preferences.getString("id"));
                int downStandBy = downloadDb.countIncomplete(record.boardIdx, Preferences.getString("id"));
                downloadDb.close();

                Logger.logTagged("DEBUG00","[DownListFragment] downStandBy : " + downStandBy + ", item.getTotalCnt() :" + record.getTotalCnt() + ", downComplete :" + downComplete);

                //대기값이 0이고, 현재 아이템의 totalCount값이 아까 구한 완료값 카운트와 같다면
                if (downStandBy == 0 && record.getTotalCnt() == downComplete) {
                    Logger.logTagged("DEBUG00","[DownListFragment] 화면갱신");
                    tabFragment.selectTab(MainTabFragment.MainTab.BUY_ITEM);
                }
            }

        }

    }

    /**
     * A non-null record with downStatus 0 is counted as a completion, and downStatus 1 takes the
     * capped restart path. Any other case ends the chain with enableCache false. When the shared
     * list is empty, only isReady and the empty message change.
     */
    @Override
    public void onItemIndex(DownloadRecord downItem, int downStatus) {

        //다운완료 - 카운팅
        if (downItem != null && downStatus == 0) {
            // Counts the completion, refreshes the tabs and resets the restart budget.
            AppCommon.downloadCount += 1;
            handleItemDownloaded(downItem);
            AppCommon.restartCount = 0;
        }
        updateTabBadge();
        if (AppCommon.items.size() > 0) {
            if (downItem != null && downStatus == 0) {
                Logger.logTagged("DEBUG00","[DownListFragment] Common.downLoadTaskMap 리스트 사이즈 : " + AppCommon.downloads.size() + ", Common.downitemList.size() 사이즈 : " + AppCommon.items.size());
                // With no task for this name, the method returns early and skips the adapter
                // refresh at the end.
                if (AppCommon.downloads.get(downItem.realName) == null) return;
                DownloadTask downTask = AppCommon.downloads.get(downItem.realName);
                //만약 해당 키값이 서비스가 갖고 있는 필드값과 다르다면 업데이트
                if (downTask.record.boardIdx != downItem.boardIdx) {
                    // Brings the task's record in line with the reported record when their
                    // boardIdx values differ.
                    downTask.record = downItem;
                }
                AppCommon.enableCache = true;
                File downFile = new File(AppCommon.todiskPath + "/" + downTask.record.realName);
                //남은 크기 + 여유분 50MB
                boolean hasSpaceToDownload = Storage.hasSpace(AppCommon.storageRoot, downTask.record.size - downFile.length() + 52428800L);
                // Needs the bytes still to fetch plus 52428800 free. A 100,000,000-byte file with
                // 40,000,000 already on disk needs 60,000,000 + 52,428,800 bytes. Short of that, a
                // toast is shown and the method falls through to the adapter refresh.
                if (!hasSpaceToDownload) {
                    Logger.logTagged("DEBUG00","[DownListFragment] 용량부족");
                    if (isAttached()) {
                        Toast.makeText(getContext(), "sd카드 용량이 부족합니다", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Writes updateDownComplete with 1 for the file before onItemAction, which
                    // writes the same value again before resuming.
                    if (downloadDb != null) {
                        downloadDb.open();
                        downloadDb.updateDownComplete(downTask.record.fileIdx, 1);
                        downloadDb.close();
                    }
                    Logger.logTagged("DEBUG00","[DownListFragment] onListChanged startFileName  : " + downItem.realName);
                    onItemAction(downItem);
                    return;
                }

            }
            else if (downStatus == 1) {
                // Restarts are capped by AppCommon.restartCount, which the completion branch resets
                // to 0. Values 0 to 9 pass, so at most 10 restarts happen between two completions.
                if (AppCommon.restartCount < 10) {
                    // Same resume path as a completion, but each pass spends one restart from the
                    // budget; a missing task returns before anything is counted.
                    if (AppCommon.downloads.get(downItem.realName) == null) return;
                    AppCommon.restartCount += 1;
                    Logger.logError("DEBUG00","[DownListFragment] onListChanged startFileName  : " + downItem.realName + " 재시작 횟수 :" + AppCommon.restartCount);

                    DownloadTask downTask = AppCommon.downloads.get(downItem.realName);
                    //만약 해당 키값이 서비스가 갖고 있는 필드값과 다르다면 업데이트
                    if (downTask.record.boardIdx != downItem.boardIdx) {
                        downTask.record = downItem;
                    }
                    AppCommon.enableCache = true;
                    File downFile = new File(AppCommon.todiskPath + "/" + downTask.record.realName);
                    //남은 크기 + 여유분 50MB
                    boolean hasSpaceToDownload = Storage.hasSpace(AppCommon.storageRoot, downTask.record.size - downFile.length() + 52428800L);
                    if (!hasSpaceToDownload) {
                        Logger.logTagged("DEBUG00","[DownListFragment] 용량부족");
                        if (isAttached()) {
                            Toast.makeText(getContext(), "sd카드 용량이 부족합니다", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (downloadDb != null) {
                            downloadDb.open();
                            downloadDb.updateDownComplete(downTask.record.fileIdx, 1);
                            downloadDb.close();
                        }
                        Logger.logTagged("DEBUG00","[DownListFragment] onListChanged onStartDown  : " + downItem.realName);
                        onItemAction(downItem);
                        return;
                    }
                } else {
                    Logger.logTagged("DEBUG00","[DownListFragment] 재시작 10 초과 그냥 종료");
                    AppCommon.enableCache = false;
                }
            } else {
                // Also reached for status 0 without a record, since the branches above need both a
                // record and status 0 or status 1.
                Logger.logTagged("DEBUG00","[DownListFragment] 그냥 종료");
                AppCommon.enableCache = false;
            }
        } else {
            // With the list empty, isReady is set so that the next onItemAction can show the
            // network prompt again.
            AppCommon.isReady = true;
            Logger.logTagged("DEBUG00","[DownListFragment] onListChanged 리스트 사이즈 : " + AppCommon.items.size());
            noDataText.setVisibility(AppCommon.items.size() >= 1 ? View.GONE : View.VISIBLE);
        }
        downloadAdapter.notifyDataSetChanged();
    }

    @Override
    public void drop(int startPos, int endPos) {
        // Moving [A, B, C] from 0 to 2 removes A and inserts it at 2, giving [B, C, A]; the
        // database then stores B=1, C=2, A=3.
        if (startPos != endPos) {
            DownloadRecord item = AppCommon.items.remove(startPos);
            AppCommon.items.add(endPos, item);
            resortDownloadSeq();
            downloadAdapter.reload();
            AppCommon.enableCache = false;
            downloadAdapter.notifyDataSetChanged();
        }
    }

    //새로시작시
    @Override
    public void onItemSelect(DownloadRecord record) {
        //새로시작 기존 태스크 Kill
        if (AppCommon.downloads.get(record.realName) != null) {
            // A running task for the same name is stopped and dropped from the map, and a new one
            // is started on the same view holder.
            AppCommon.downloads.get(record.realName).setStopped(true);
            DownloadAdapter.DownloadViewHolder viewHolder = AppCommon.downloads.get(record.realName).viewHolder;
            AppCommon.downloads.remove(record.realName);
            downLoadService.startDownloadTask(record, viewHolder, listView);
        }

        // With AppCommon.showNotification set, the download resumes through onItemAction;
        // otherwise the record is only handed to the service as its current item.
        if (AppCommon.showNotification) {
            Logger.logTagged("DEBUG00","[DownListFragment] 다운리스트 -네트워크 장애는 아닌데 파일 다시 받기  : " + record.realName);

            onItemAction(record);
        } else {
            Logger.logTagged("DEBUG00","[DownListFragment] 다운리스트 -네트워크 연결실패 : " + record.realName);
            downLoadService.setCurrentItem(record);

        }
    }

    //용량 확인 후 다운로드 재개
    @Override
    public void onItemAction(final DownloadRecord record) {
        // Starts a task for the record if the map holds none for its name. Then, when storage has
        // room, it writes the database flag and resumes the download through the service.
        final String startFileName = record.realName;
        // Position found by fileIdx in the shared list; it indexes AppCommon.items and keeps the
        // view holder's position current.
        int savedIndex = AppCommon.findItemIndex(record.fileIdx);
        File downFile = new File(AppCommon.todiskPath + "/" + startFileName);
        final int index = savedIndex;
        // Without an entry in AppCommon.downloads there is no holder, and the download starts below.
        final DownloadTask entry = AppCommon.downloads.get(record.realName);
        final DownloadAdapter.DownloadViewHolder viewHolder = entry != null ? entry.viewHolder : null;
        if (viewHolder != null) {
            //포지션 바뀌면 업데이트
            if (savedIndex != viewHolder.position) {
                viewHolder.position = savedIndex;
            }
            if (AppCommon.downloads.get(startFileName) == null) {
                downLoadService.startDownloadTask(AppCommon.items.get(savedIndex), viewHolder, listView);
            }

        } else {
            // startDownload receives the position found by findItemIndex, not an index stored on a
            // task.
            int SaveIndex = entry != null ? entry.index : savedIndex;
            if (savedIndex != SaveIndex) {
                SaveIndex = savedIndex;
            }
            if (AppCommon.downloads.get(startFileName) == null) {
                downLoadService.startDownload(AppCommon.items.get(savedIndex), SaveIndex, listView);
            }
        }

        // Same space rule as in onItemIndex: the bytes still to fetch plus 52428800.
        boolean hasSpaceToDownload = Storage.hasSpace(AppCommon.storageRoot, record.size - downFile.length() + 52428800L);
        if (hasSpaceToDownload) {

            // The network prompt applies only when telecomCheck and isReady are both true; the
            // non-short-circuit & gives the same result as && for these two booleans.
            if (telecomCheck & AppCommon.isReady) {
                if (!AppCommon.isNetworkConnected(AppCommon.getActivity())) {
                    if (isAttached()) {
                        // A detached fragment shows no dialog but still returns, so nothing is
                        // resumed.
                        createConfirmDialog(getResources().getString(R.string.network_alert),
                                getResources().getString(R.string.telecom_alert_title), true, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (AppCommon.downloads.get(startFileName) == null) {
                                            downLoadService.startDownloadTask(AppCommon.items.get(index), viewHolder, listView);
                                        }
                                        if (downloadDb != null) {
                                            downloadDb.open();
                                            downloadDb.updateDownComplete(record.fileIdx, 1);
                                            downloadDb.close();
                                        }
                                        // Confirming clears isReady, so later calls skip this
                                        // prompt until onItemIndex finds the list empty and sets
                                        // it again.
                                        AppCommon.isReady = false;
                                        downLoadService.resumeDownload(startFileName, listView);
                                    }
                                }).show();
                    }
                    return;
                }
                if (downloadDb != null) {
                    downloadDb.open();
                    downloadDb.updateDownComplete(record.fileIdx, 1);
                    downloadDb.close();
                }
            } else {
                if (downloadDb != null) {
                    downloadDb.open();
                    downloadDb.updateDownComplete(record.fileIdx, 1);
                    downloadDb.close();
                }
            }
            // Reached on both paths after the database flag has been written.
            downLoadService.resumeDownload(startFileName, listView);

        } else {
            Logger.logTagged("DEBUG00","[DownListFragment] 용량부족2222");
            if (isAttached()) {
                Toast.makeText(getContext(), "sd카드 용량이 부족합니다", Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts with the delete progress bar hidden.
        progressBar.setVisibility(View.GONE);
        //타이틀
        configureTitlebar(33, getResources().getString(R.string.download_title));
        getTitlebar().setTitleVisibility(View.VISIBLE);

        // Routes title bar clicks to onViewClick.
        setClickListener(this);
        Preferences.getBoolean("event_new_mark");
        Logger.logTagged("DEBUG00","[DownListFragment] onResume");
        //업데이트 (서비스 연결 전이면 연결 콜백에서)
        if (downloadAdapter != null) updateEmptyView();
    }


    @Override
    public void onPause() {
        // Leaving the screen ends edit mode; any exception from it is ignored so that the list
        // order is still saved below.
        try {
            exitEditMode();
        } catch (Exception ignored) {
        }
        // Persists the current list order as sequence numbers.
        resortDownloadSeq();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
