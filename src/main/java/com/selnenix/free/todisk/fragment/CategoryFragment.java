/*
 * Shows a paged, pull-to-refreshable list of the user's items for one category and menu, and runs
 * purchase, re-purchase and download setup when a row's button is pressed. Pages of 20 rows come
 * from DataListRequest through loadPage. onResume, pull-to-refresh, the scroll listener and the
 * error dialogs all call loadPage, and they share the page, hasNextPage and loadable fields. A row
 * press goes through onBoardCheck into a chain of server requests and dialogs that ends in
 * requestData, which writes the returned records into the local download database, removes stale
 * files on disk and switches to the download tab. An edit mode adds bulk check and delete backed
 * by DeleteRequest.
 */
package com.selnenix.free.todisk.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.adapter.BuyItemAdapter;
import com.selnenix.free.todisk.base.BaseActivity;
import com.selnenix.free.todisk.base.BaseFragment;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.network.BaseRequest.ResponseListener;
import com.selnenix.free.todisk.network.Request;
import com.selnenix.free.todisk.listener.BoardCheckListener;
import com.selnenix.free.todisk.model.DownloadItem;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.pulltorefresh.PullToRefreshBase;
import com.selnenix.free.todisk.pulltorefresh.PullToRefreshListView;
import com.selnenix.free.todisk.request.DataListRequest;
import com.selnenix.free.todisk.request.DeleteRequest;
import com.selnenix.free.todisk.request.DownloadCheckRequest;
import com.selnenix.free.todisk.request.DownloadListRequest;
import com.selnenix.free.todisk.request.PaymentRequest;
import com.selnenix.free.todisk.request.RePayRequest;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Registers itself as the list's scroll and refresh listener and as the adapter's row-button
 * listener, so paging, refresh and row actions all arrive in this class.
 */
public class CategoryFragment extends BaseFragment implements AbsListView.OnScrollListener, BoardCheckListener, PullToRefreshBase.OnRefreshListener {
    private PullToRefreshListView pullToRefreshList;
    /**
     * Local download database; requestData opens it before each batch of records and closes it
     * after.
     */
    private DownloadDatabase fileDb;
    private ListView listView;
    /**
     * Rows shown by the list. loadPage appends server pages to it, and removeSelectedItems and the
     * error dialogs drop rows from it.
     */
    private ArrayList<DownloadItem> items;
    private BuyItemAdapter adapter;
    /**
     * Next page number to request, starting at 1. loadPage advances it only after a full page of
     * 20 arrives, and page 1 means the list is cleared before the results are added.
     */
    private int page = 1;
    private int category;
    /**
     * Selects how the whole screen behaves: 2 and 3 take different row-button paths and titles,
     * and the value is sent with every page request and bulk delete.
     */
    private int menuId;
    /**
     * Set true after a page with rows arrives. It is false while a scroll-triggered load is in
     * flight or after an empty page, so onScrollStateChanged starts at most one load at a time.
     */
    public boolean loadable = false;
    /**
     * Cleared when a page returns fewer than 20 rows or none; while it is false, reaching the end
     * of the list starts no further load.
     */
    public boolean hasNextPage = true;
    /**
     * Total row count last reported by onScroll, compared against the last visible position to
     * detect that the end of the list is on screen.
     */
    public int scrollItemCount;
    /**
     * Label passed to the pull-to-refresh view's updated-label setters. It stays null when the
     * empty constructor is used or when the category has no case in buildCategoryKey.
     */
    private String categoryKey;
    private TextView textView_noexist;
    private ProgressBar progressBar;
    /**
     * True while the check boxes and the edit bar are shown; enterEditMode toggles it and
     * exitEditMode clears it.
     */
    private boolean selectMode = false;
    /**
     * Loading footer, added to the list only during scroll-triggered loads (mode 2).
     */
    private RelativeLayout footerView;
    /**
     * Server-side total from the last successful page, lowered by one for each row removed
     * locally. The no-data text appears only when this total and the list size are both below 1.
     */
    private int totalCount;
    private RelativeLayout editLayout;
    private Button allCheckButton, deleteButton;
    /**
     * State of the select-all button; reset to false each time edit mode is entered.
     */
    private boolean allChecked;
    /**
     * Quality sent to requestData whenever high quality is not chosen; nothing in this class
     * reassigns it.
     */
    private String sdQuality = "sd";
    /**
     * Read from the "telecom_check" preference on each resume, default true. When it is set and
     * AppCommon.isNetworkConnected returns false, every download start first shows an extra
     * confirm dialog.
     */
    private boolean telecomAlert;

    /**
     * The framework recreates fragments through this constructor, so a recreated instance starts
     * with category 0, menuId 0 and a null category key.
     */
    public CategoryFragment() {

    }

    /**
     * menuId must be assigned before buildCategoryKey runs, because the key choice reads it.
     */
    public CategoryFragment(int category, int menuId) {
        Logger.logTagged("DEBUG00", "[CategoryFragment] 호출 [" + category + "] menuId = " + menuId);
        this.category = category;
        this.menuId = menuId;
        buildCategoryKey(category);
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links, so a name such as
     * "../x" cannot reach outside the folder. The separator suffix keeps sibling folders out: with
     * base "/data/todisk", "/data/todisk2/a.mp4" fails the test while "/data/todisk/a.mp4" passes.
     * The base folder itself also fails. Any IOException returns false, so callers skip the
     * deletion.
     */
    private static boolean isInFolder(File file, String folder) {
        try {
            String basePath = new File(folder).getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Applies one span over the first occurrence of string in text. With isBold false the text is
     * set again as spannable, which drops earlier spans, and a fixed foreground color is applied.
     * With isBold true the current view text is reused, so it must already be spannable, as it is
     * after a non-bold call. string must occur in text, because the span starts at its indexOf
     * position. The order used by showNoDataAlert, non-bold then bold, keeps both spans.
     */
    public static void highlightText(TextView view, String text, String string, boolean isBold) {
        if (!isBold) view.setText(text, TextView.BufferType.SPANNABLE);
        Spannable spanText = (Spannable) view.getText();
        int index = text.indexOf(string);
        Object span;
        if (!isBold) span = new ForegroundColorSpan(Color.parseColor("#ff5a00"));
        else span = new StyleSpan(android.graphics.Typeface.BOLD);
        spanText.setSpan(span, index, index + string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Restarts the list from page 1 for pull-to-refresh. It drops any paging footer, empties the
     * adapter and blocks scroll loads until the new first page arrives. Mode 3 matches neither
     * indicator branch in loadPage, so neither the center progress bar nor the footer is shown.
     */
    public void reset() {
        listView.removeFooterView(footerView);
        adapter.clear();

        page = 1;
        loadable = false;

        if (adapter != null) adapter.notifyDataSetChanged();
        loadPage(3);
    }

    /**
     * Acts as a toggle: when selection is already on, it hands off to exitEditMode. Entering shows
     * the edit bar, resets the select-all button and flag, relabels the title bar's left button
     * and switches the adapter to check mode.
     */
    public void enterEditMode() {
        if (!selectMode) {
            allCheckButton.setBackgroundResource(R.drawable.all_check_select);
            allChecked = false;
            selectMode = !selectMode;
            Logger.logTagged("DEBUG00", "[CategoryFragment] category : " + category);
            editLayout.setVisibility(View.VISIBLE);

            titlebar.getLeftButton().setText("완료");
            adapter.setCheckMode(selectMode);
            adapter.notifyDataSetChanged();
        } else exitEditMode();
    }

    /**
     * Leaves select mode.
     */
    public void exitEditMode() {
        // Hides the edit bar, restores the left button label and unchecks every row through
        // setEditMode(false). It does not notify the adapter, so callers refresh the list
        // afterwards, as the delete handler does.
        selectMode = false;
        editLayout.setVisibility(View.GONE);
        titlebar.getLeftButton().setText("편집");
        adapter.setCheckMode(false);
        setEditMode(false);
    }

    /**
     * Joins the file indices of rows whose downloaded flag is set into a comma-separated string;
     * for example, flagged rows 12 and 40 give "12,40". The hasCheck flag puts a comma only
     * between entries. When no row is flagged the result is an empty string. removeSelectedItems
     * uses the same flag to decide which rows to drop.
     */
    public String getSelectedIds() {
        StringBuffer ids = new StringBuffer();
        boolean hasCheck = false;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isDownloaded()) {
                if (hasCheck) ids.append(",");
                ids.append(items.get(i).getFileIdx());
                hasCheck = true;
            }
        }

        return ids.toString();
    }

    /**
     * Drops every row whose downloaded flag is set and lowers totalCount by one per row. It then
     * shows the no-data text if nothing is left locally or on the server. A failure on one row is
     * logged and the loop moves on to the next index. The adapter is not notified here.
     */
    public void removeSelectedItems() {
        // iterate backwards so removal does not shift the remaining indices
        for (int i = items.size() - 1; i >= 0; i--) {
            try {
                if (items.get(i).downloaded) {
                    Logger.logTagged("DEBUG00", "삭제 : " + items.get(i).realName);
                    items.remove(i);
                    totalCount--;
                }
            } catch (Exception e) {
                Logger.logError("DEBUG00", "삭제 오류 : " + e.getMessage());
            }

        }

        textView_noexist.setVisibility((items.size() < 1 && totalCount < 1) ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the list screen and attaches the adapter created in onCreate, which works because
     * onCreate runs before onCreateView. The footer is inflated once here and only added to the
     * list while a scroll load runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, null);
        footerView = (RelativeLayout) inflater.inflate(R.layout.footer, null);
        textView_noexist = (TextView) view.findViewById(R.id.textView_noexist);
        progressBar = (ProgressBar) view.findViewById(R.id.category_progress_center);

        editLayout = (RelativeLayout) view.findViewById(R.id.edit_layout);
        allCheckButton = (Button) view.findViewById(R.id.all_check);
        deleteButton = (Button) view.findViewById(R.id.delete);

        allCheckButton.setOnClickListener(editButtonListener);
        deleteButton.setOnClickListener(editButtonListener);

        pullToRefreshList = (PullToRefreshListView) view.findViewById(R.id.refresh_list);
        pullToRefreshList.setOnRefreshListener(this);
        pullToRefreshList.setOnScrollListener(this);
        listView = pullToRefreshList.getRefreshableView();
        listView.setAdapter(adapter);
        listView.setDivider(null);
        showNoDataAlert(menuId);
        return view;
    }

    /**
     * Chooses the message by type: 2 gets the pay_on text and any other value the dis_on text.
     * Each text receives a colored span over one fixed phrase and a bold span over another, so
     * both phrases must appear in the string resources for highlightText to place its spans.
     */
    public void showNoDataAlert(int type) {
        if (type == 2) {
            textView_noexist.setText(getResources().getString(R.string.pay_on_nodata_alert));
            highlightText(textView_noexist, getResources().getString(R.string.pay_on_nodata_alert), "구매/찜한자료를 다운로드앱을\n 통해 다운로드", false);
            highlightText(textView_noexist, getResources().getString(R.string.pay_on_nodata_alert), "현재 구매자료가 없습니다.", true);
        } else {
            textView_noexist.setText(getResources().getString(R.string.dis_on_nodata_alert));
            highlightText(textView_noexist, getResources().getString(R.string.dis_on_nodata_alert), "구매/찜한자료를 다운로드앱을\n 통해 다운로드", false);
            highlightText(textView_noexist, getResources().getString(R.string.dis_on_nodata_alert), "현재 찜한자료가 없습니다.", true);
        }
    }

    /**
     * Fetches the download records for one file at the given quality and stores them in the local
     * download database. Only a successful response with code "0000" is applied. Records are
     * skipped unless their encode hash is longer than 10 characters and their size is positive.
     * After the loop the database is closed, AppCommon.enableCache is cleared and the activity
     * switches to the download tab. Any other outcome only hides the progress bar.
     */
    public void requestData(final int dataIdx, final String userId, final String quality) {
        Logger.logTagged("DEBUG00", "[CategoryFragment] 화질선택 후 : " + quality);
        progressBar.setVisibility(View.VISIBLE);
        DownloadListRequest list = new DownloadListRequest(dataIdx, userId, quality);
        list.executeIn(new ResponseListener() {
            @Override
            public int onResponse(Request result) {
                progressBar.setVisibility(View.GONE);

                if (result.isSuccess()) {
                    DownloadListRequest downList = (DownloadListRequest) result;
                    if (downList.resultCode.equals("0000")) {
                        int size = result.getItems().size();

                        // The database is opened once for the whole batch and closed after it. The
                        // tab switch also happens only inside this block.
                        if (fileDb != null) {
                            fileDb.open();
                            DownloadRecord item;
                            for (int i = 0; i < size; i++) {
                                item = (DownloadRecord) result.getItems().get(i);

                                if (item.getEncodeHash().length() > 10 && item.getSize() > 0) {
                                    File localFile;
                                    int startIndex = 0;
                                    File zipFolder;

                                    // Three cases, by what the database already holds: an unknown
                                    // file index, a known index with an unknown name, or both
                                    // known. The first two remove leftover files with that name
                                    // and insert the record; the last only rewrites the stored
                                    // owner.
                                    if (!fileDb.hasFileIdx(item.fileIdx)) {
                                        // A file already on disk under this name is removed before
                                        // the record is inserted, and only if its canonical path
                                        // lies inside the download folder.
                                        localFile = new File(AppCommon.todiskPath + "/" + item.realName);

                                        if (localFile.exists() && isInFolder(localFile, String.valueOf(AppCommon.todiskPath))) {
                                            localFile.delete();
                                            Logger.logTagged("DEBUG00", "[CategoryFragment] requestData- 파일 삭제" + item.realName);
                                        }

                                        // The extension is the text after the last dot. For a name
                                        // with no dot, lastIndexOf gives -1 and the whole name is
                                        // compared with "zip". A zip entry may also have a
                                        // same-named folder under zipPath, which is deleted
                                        // recursively.
                                        startIndex = item.realName.lastIndexOf(".");
                                        if (item.realName.substring(startIndex + 1).equals("zip")) {
                                            zipFolder = new File(AppCommon.zipPath + "/" + item.realName);
                                            if (zipFolder.exists() && isInFolder(zipFolder, String.valueOf(AppCommon.zipPath))) {
                                                AppCommon.deleteRecursively(zipFolder);
                                                Logger.logTagged("DEBUG00", "[CategoryFragment] requestData- zip 파일 삭제" + zipFolder);
                                            }
                                        }

                                        fileDb.insertContent(item);
                                        Logger.logError("DEBUG00", "[CategoryFragment] requestData 파일번호 없음 - item 입력" + item.realName + " 화질 : " + item.quality);
                                    } else { // 같은 파일이름 없음
                                        if (!fileDb.hasRealName(item.realName)) {
                                            localFile = new File(AppCommon.todiskPath + "/" + item.realName);

                                            if (localFile.exists() && isInFolder(localFile, String.valueOf(AppCommon.todiskPath))) {
                                                localFile.delete();
                                                Logger.logTagged("DEBUG00", "[CategoryFragment] requestData - 파일 삭제" + item.realName);
                                            }

                                            startIndex = item.realName.lastIndexOf(".");
                                            if (item.realName.substring(startIndex + 1).equals("zip")) {
                                                zipFolder = new File(AppCommon.zipPath + "/" + item.realName);
                                                if (zipFolder.exists() && isInFolder(zipFolder, String.valueOf(AppCommon.zipPath))) {
                                                    AppCommon.deleteRecursively(zipFolder);
                                                    Logger.logTagged("DEBUG00", "[CategoryFragment] requestData - zip 파일 삭제" + zipFolder);
                                                }
                                            }
                                            fileDb.insertContent(item);
                                            Logger.logTagged("DEBUG00", "[CategoryFragment] requestData 같은이름 없음 - item 입력" + item.realName + " 화질 : " + item.quality);
                                        } else { // 같은 이름도 있을 경우
                                            // Both the index and the name are known, so nothing is
                                            // deleted or inserted. The stored user id is changed
                                            // to the current "id" preference when the two differ,
                                            // ignoring case.
                                            if (!fileDb.getUserIdByFileIdx(item.fileIdx).equalsIgnoreCase(Preferences.getString("id"))) {
                                                fileDb.updateUserId(item.fileIdx, Preferences.getString("id"));
                                            }
                                        }
                                    }
                                }
                            }
                            fileDb.close();
                            AppCommon.enableCache = false;
                            ((BaseActivity) getActivity()).mainTabFragment.selectTab(MainTabFragment.MainTab.DOWNLOAD);
                        }
                    }
                }

                return 0;
            }
        }, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the database helper, the row list and the adapter. setMode must follow adapter
        // construction; it uses the menuId set by the constructor so that the adapter's display
        // mode matches the menu.
        fileDb = new DownloadDatabase(getActivity());
        items = new ArrayList<DownloadItem>();
        adapter = new BuyItemAdapter(getActivity(), R.layout.buylist_item, items);
        adapter.setMode(menuId);
        adapter.setItemClickListener(this);
    }

    /**
     * Handles a row button press. The quality comes from item.getRequestFileName(): only the value
     * "hd" opens the quality dialog, and every other value goes straight to sdQuality. Menu 3 asks
     * for confirmation and runs a payment before downloading. Menu 2 first checks the download
     * with the server. Any other menuId does nothing.
     */
    @Override
    public void onBoardCheck(DownloadItem item, final int position, boolean isDownload)
    {
        Logger.logTagged("DEBUG00", "[CategoryFragment] onCategoryDataClickBtn dataIdx :" + item.getFileIdx() + ", isDownloading :" + isDownload);
        Logger.logTagged("DEBUG00", "[CategoryFragment] 화질선택 전 : " + sdQuality);
        final int fileIdx = item.getFileIdx();
        final String quality = item.getRequestFileName();

        if (menuId == 3) {
            createConfirmDialog(items.get(position).playTime + getResources().getString(R.string.point_alert_content), getResources().getString(R.string.dis_on_title), true, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The payment sends the stored id and password with the file index, and the
                    // download starts only after code "0000". Other codes show the server message
                    // in a dialog with no follow-up action. An unsuccessful request shows nothing.
                    PaymentRequest payment = new PaymentRequest(Preferences.getString("id"), Preferences.getString("pw"), fileIdx);
                    payment.execute(new ResponseListener() {
                        public int onResponse(Request result) {
                            if (result.isSuccess()) {
                                PaymentRequest payReq = (PaymentRequest) result;
                                Logger.logTagged("DEBUG00", "[CategoryFragment] result.result : " + payReq.resultCode);

                                if (payReq.resultCode.equals("0000")) {
                                    if (quality.equals("hd")) {
                                        // The first listener given to the quality dialog requests
                                        // "hd" and the second requests sdQuality.
                                        createQualityDialog(getResources().getString(R.string.quality_choice_str), getResources().getString(R.string.quality_choice), true, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // When the telecom preference is on and
                                                // AppCommon.isNetworkConnected returns false, the
                                                // download waits for an extra confirmation, which
                                                // also clears AppCommon.isReady before requestData
                                                // runs. Otherwise requestData runs at once. The same
                                                // check guards every download start in this class.
                                                if(telecomAlert && !AppCommon.isNetworkConnected(getActivity())){
                                                    createConfirmDialog(getResources().getString(R.string.network_alert), getResources().getString(R.string.telecom_alert_title), true, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            AppCommon.isReady = false;
                                                            requestData(fileIdx, Preferences.getStringOr("id", ""), "hd");
                                                        }
                                                    }).show();
                                                } else requestData(fileIdx, Preferences.getStringOr("id", ""), "hd");
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if(telecomAlert && !AppCommon.isNetworkConnected(getActivity())){
                                                    createConfirmDialog(getResources().getString(R.string.network_alert), getResources().getString(R.string.telecom_alert_title), true, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            AppCommon.isReady = false;
                                                            requestData(fileIdx, Preferences.getStringOr("id", ""), sdQuality);
                                                        }
                                                    }).show();
                                                } else requestData(fileIdx, Preferences.getStringOr("id", ""), sdQuality);
                                            }
                                        }).show();
                                    } else {
                                        if (telecomAlert && !AppCommon.isNetworkConnected(getActivity())) {
                                            createConfirmDialog(getResources().getString(R.string.network_alert), getResources().getString(R.string.telecom_alert_title), true, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    AppCommon.isReady = false;
                                                    requestData(fileIdx, Preferences.getStringOr("id", ""), sdQuality);
                                                }
                                            }).show();
                                        } else {
                                            requestData(fileIdx, Preferences.getStringOr("id", ""), sdQuality);
                                        }
                                    }
                                } else {
                                    String errorMsg = payReq.message;
                                    createConfirmDialog(errorMsg, getResources().getString(R.string.dis_on_title), false, null).show();
                                }
                            }
                            return 0;
                        }
                    });
                }
            }).show();
        } else if (menuId == 2) {
            // The progress bar stays up until the check answers. Code "0301" offers to buy again,
            // "0000" goes on to the download, and any other code shows the server message.
            progressBar.setVisibility(View.VISIBLE);
            DownloadCheckRequest downCheck = new DownloadCheckRequest(Preferences.getString("id"), fileIdx);
            downCheck.execute(new ResponseListener() {
                public int onResponse(Request result) {
                    progressBar.setVisibility(View.GONE);
                    if (result.isSuccess()) {
                        DownloadCheckRequest downCheckResult = (DownloadCheckRequest) result;

                        if (downCheckResult.resultCode.equals("0301")) {
                            // Buying again first sends a DeleteRequest for this file with type 2,
                            // whatever the current menuId. The answer goes to onPurchaseResult
                            // with the chosen quality, which then repays and downloads.
                            createConfirmDialog("재다운로드 기간/횟수를 초과하였습니다.\n 다시 구매하시겠습니까?", getResources().getString(R.string.buydata_title), true, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Logger.logTagged("DEBUG00","[CategoryFragment] / " + which);
                                    if (quality.equals("hd")) {
                                        createQualityDialog(getResources().getString(R.string.quality_choice_str), getResources().getString(R.string.quality_choice), true, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                DeleteRequest deleteReq = new DeleteRequest(Preferences.getString("id"), String.valueOf(fileIdx), 2);
                                                deleteReq.execute(new ResponseListener() {
                                                    public int onResponse(Request result) {
                                                        onPurchaseResult(result, fileIdx, "hd");
                                                        return 0;
                                                    }
                                                });
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                DeleteRequest deleteReq = new DeleteRequest(Preferences.getString("id"), String.valueOf(fileIdx), 2);
                                                deleteReq.execute(new ResponseListener() {
                                                    public int onResponse(Request result) {
                                                        onPurchaseResult(result, fileIdx, sdQuality);
                                                        return 0;
                                                    }
                                                });
                                            }
                                        }).show();
                                    } else {
                                        DeleteRequest deleteReq = new DeleteRequest(Preferences.getString("id"), String.valueOf(fileIdx), 2);
                                        deleteReq.execute(new ResponseListener() {
                                            public int onResponse(Request result) {
                                                onPurchaseResult(result, fileIdx, sdQuality);
                                                return 0;
                                            }
                                        });
                                    }
                                }
                            }).show();
                        } else if (downCheckResult.resultCode.equals("0000")) {
                            // Same quality choice as the paid path in menu 3: "hd" offers high or
                            // standard quality, and anything else uses sdQuality.
                            if (quality.equals("hd")) {
                                createQualityDialog(getResources().getString(R.string.quality_choice_str), getResources().getString(R.string.quality_choice), true, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (telecomAlert && !AppCommon.isNetworkConnected(getActivity())) {
                                            createConfirmDialog(getResources().getString(R.string.network_alert), getResources().getString(R.string.telecom_alert_title), true, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    AppCommon.isReady = false;
                                                    requestData(fileIdx, Preferences.getStringOr("id", ""), "hd");
                                                }
                                            }).show();
                                        } else {
                                            requestData(fileIdx, Preferences.getStringOr("id", ""), "hd");
                                        }
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (telecomAlert && !AppCommon.isNetworkConnected(getActivity())) {
                                            createConfirmDialog(getResources().getString(R.string.network_alert), getResources().getString(R.string.telecom_alert_title), true, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    AppCommon.isReady = false;
                                                    requestData(fileIdx, Preferences.getStringOr("id", ""), sdQuality);
                                                }
                                            }).show();
                                        } else {
                                            requestData(fileIdx, Preferences.getStringOr("id", ""), sdQuality);
                                        }
                                    }
                                }).show();
                            } else {
                                if (telecomAlert && !AppCommon.isNetworkConnected(getActivity())) {
                                    createConfirmDialog(getResources().getString(R.string.network_alert), getResources().getString(R.string.telecom_alert_title), true, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppCommon.isReady = false;
                                            requestData(fileIdx, Preferences.getStringOr("id", ""), sdQuality);
                                        }
                                    }).show();
                                } else {
                                    requestData(fileIdx, Preferences.getStringOr("id", ""), sdQuality);
                                }
                            }
                        } else { // 기타 에러 메시지
                            String errorMsg = downCheckResult.message;
                            createConfirmDialog(errorMsg, getResources().getString(R.string.buydata_title), false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Any other code shows the server message, then clears the
                                    // list and reloads it from the first page.
                                    items.clear();
                                    page = 1;
                                    loadPage(1);
                                }
                            }).show();
                        }
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Continues the re-purchase chain after the DeleteRequest answer. result must be a
     * DeleteRequest, since it is cast before the success check. Only a successful "0000" goes on
     * to RePayRequest; any other outcome returns with no dialog and no progress bar. A successful
     * repayment then starts requestData with the quality chosen earlier, behind the same telecom
     * confirmation as the direct paths.
     */
    public void onPurchaseResult(Request result, final int fileIdx, final String quality) {
        DeleteRequest resultReq = (DeleteRequest) result;

        if (result.isSuccess()) {
            if (resultReq.resultCode.equals("0000")) {
                progressBar.setVisibility(View.VISIBLE);
                RePayRequest rePay = new RePayRequest(Preferences.getString("id"), fileIdx);
                rePay.execute(new ResponseListener() {
                    public int onResponse(Request result) {
                        progressBar.setVisibility(View.GONE);
                        RePayRequest rePayResult = (RePayRequest) result;

                        if (result.isSuccess()) {
                            if (rePayResult.resultCode.equals("0000")) {
                                if (telecomAlert && !AppCommon.isNetworkConnected(getActivity())) {
                                    createConfirmDialog(getResources().getString(R.string.network_alert), getResources().getString(R.string.telecom_alert_title), true, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppCommon.isReady = false;
                                            requestData(fileIdx, Preferences.getStringOr("id", ""), quality);
                                        }
                                    }).show();
                                } else {
                                    requestData(fileIdx, Preferences.getStringOr("id", ""), quality);
                                }
                            } // 기타 에러 메시지
                            else {
                            // A refused repayment shows the server message, then clears and reloads
                            // the list.
                            String errorMsg = rePayResult.msg;
                            createConfirmDialog(errorMsg, getResources().getString(R.string.buydata_title), false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    items.clear();
                                    page = 1;
                                    loadPage(1);
                                }
                            }).show();
                            }
                        }
                        return 0;
                    }
                });

            }
        }
    }

    /**
     * Pull-to-refresh reloads from page 1 through reset; the refreshing state is ended when that
     * load answers, in loadPage.
     */
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        reset();
    }

    /**
     * Passing false, as exitEditMode does, unchecks every row; passing true checks them all.
     */
    public void setEditMode(boolean edit) {
        adapter.setAllChecked(edit);
    }

    /**
     * Menu 2 gets the buydata title; every other value, including 3 and 0, gets the dis_on title.
     */
    public String getTitleForMenu(int menuId) {
        return menuId == 2 ? getResources().getString(R.string.buydata_title) : getResources().getString(R.string.dis_on_title);
    }

    // keeps the previous key when the menu is neither 2 (purchased) nor 3 (wish list)
    public void buildCategoryKey(int category) {
        // Maps category and menu to a label key; for example, category 3 gives
        // "buydata_category_drama" with menu 2 and "dis_on_category_drama" with menu 3. Categories
        // without a case, such as 1 or 7, also leave the key unchanged. The key is used only as
        // the pull-to-refresh label in loadPage.
        switch (category) {
            case 0:
                if (menuId == 2) categoryKey = "buydata_category_all";
                else if (menuId == 3) categoryKey = "dis_on_category_all";
                return;
            case 2:
                if (menuId == 2) categoryKey = "buydata_category_movie";
                else if (menuId == 3) categoryKey = "dis_on_category_movie";
                return;
            case 3:
                if (menuId == 2) categoryKey = "buydata_category_drama";
                else if (menuId == 3) categoryKey = "dis_on_category_drama";
                return;
            case 4:
                if (menuId == 2) categoryKey = "buydata_category_video";
                else if (menuId == 3) categoryKey = "dis_on_category_video";
                return;
            case 5:
                if (menuId == 2) categoryKey = "buydata_category_ani";
                else if (menuId == 3) categoryKey = "dis_on_category_ani";
                return;
            case 6:
                if (menuId == 2) categoryKey = "buydata_category_adult";
                else if (menuId == 3) categoryKey = "dis_on_category_adult";
                return;
            case 8:
                if (menuId == 2) categoryKey = "buydata_category_kid";
                else if (menuId == 3) categoryKey = "dis_on_category_kid";
                return;
            case 9:
                if (menuId == 2) categoryKey = "buydata_category_vrm";
                else if (menuId == 3) categoryKey = "dis_on_category_vrm";
                return;
            case 10:
                if (menuId == 2) categoryKey = "buydata_category_etc";
                else if (menuId == 3) categoryKey = "dis_on_category_etc";
                return;
            case 52:
                if (menuId == 2) categoryKey = "buydata_category_edu";
                else if (menuId == 3) categoryKey = "dis_on_category_edu";
                return;
        }
    }

    // mode 1 shows the center progress bar, mode 2 shows the list footer while loading
    public void loadPage(final int mode) {
        // On page 1 the previous rows are dropped before the request, so a reload replaces the
        // list instead of appending to it; later pages add to it.
        if (page == 1 && items.size() > 0) items.clear();

        if (mode == 1) progressBar.setVisibility(View.VISIBLE);
        else if (mode == 2) {
            // The footer is added and the adapter set again, then the list jumps to the last
            // loaded row so the loading footer below it comes into view.
            listView.addFooterView(footerView);
            listView.setAdapter(adapter);
            listView.setSelection(adapter.getCount() - 1);
        }

        // Requests 20 rows for the user's id, this category and menu, and the current page. The
        // size 20 must match the full-page test in the response.
        DataListRequest dataRequest = new DataListRequest(Preferences.getString("id"), 20, category, menuId, page);
        dataRequest.execute(new ResponseListener() {
            public int onResponse(Request result) {
                // Both indicators are undone first, whatever the outcome, so a failed request does
                // not leave the spinner or footer showing.
                if (mode == 1) {
                    progressBar.setVisibility(View.GONE);
                } else if (mode == 2) {
                    listView.removeFooterView(footerView);
                }

                // An active pull-to-refresh is finished and labeled with the category key;
                // otherwise only the updated label is set.
                if (pullToRefreshList.isRefreshing()) {
                    pullToRefreshList.onRefreshComplete();
                    pullToRefreshList.setLastUpdatedLabel(categoryKey);
                } else {
                    pullToRefreshList.setUpdatedLabel(categoryKey);
                }

                if (result.isSuccess()) {
                    DataListRequest requestData = (DataListRequest) result;
                    totalCount = requestData.totalCount;

                    // A full page of 20 moves page forward and keeps paging on; a shorter page
                    // stops paging without advancing. For example, with 45 rows the loads return
                    // 20, 20 and 5, page goes 1, 2, 3, and after the third load hasNextPage is
                    // false. An empty page stops paging and also blocks scroll loads.
                    if (result.getItems().size() > 0) {
                        if (result.getItems().size() < 20) hasNextPage = false;
                        else {
                            page++;
                            hasNextPage = true;
                        }

                        items.addAll(result.getItems());
                        adapter.notifyDataSetChanged();
                        loadable = true;
                    } else {
                        loadable = false;
                        hasNextPage = false;
                    }
                }
                // Runs after every answer, including failures, so an empty first load shows the
                // no-data text.
                textView_noexist.setVisibility((items.size() < 1 && totalCount < 1) ? View.VISIBLE : View.GONE);
                return 0;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        scrollItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // load the next page once scrolling stops at the last item
        if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= scrollItemCount - 1 && scrollItemCount > 0 && hasNextPage) {
            // Reached only when scrolling is idle, the last visible position is at or past the
            // final row, the list is not empty and more pages exist. loadable is cleared before
            // loadPage, so later idle events cannot start a second request for the same page; only
            // a page that brings rows sets it again.
            if (!loadable) return;
            loadable = false;

            loadPage(2);
        }
    }

    /**
     * Handles the two edit-bar buttons. Select-all flips allChecked, swaps the button image and
     * checks or unchecks every row. Delete does nothing unless at least one row is checked. After
     * confirmation it sends the comma-separated ids from getSelectedIds with menuId as the type.
     * On code "0000" it removes the rows locally without reloading, leaves edit mode and refreshes
     * the adapter. Any other result leaves the list and edit mode as they were.
     */
    public View.OnClickListener editButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.all_check:
                    allChecked = !allChecked;

                    allCheckButton.setBackgroundResource(allChecked ? R.drawable.all_check_select_on : R.drawable.all_check_select);
                    adapter.setAllChecked(allChecked);
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.delete:
                    if (adapter.getCheckedCount() > 0) {
                        String message = getResources().getString(R.string.del_msg);
                        createConfirmDialog(message, "삭제", true, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                progressBar.setVisibility(View.VISIBLE);
                                DeleteRequest deleteReq = new DeleteRequest(Preferences.getString("id"), getSelectedIds(), menuId);
                                deleteReq.execute(new ResponseListener() {
                                    public int onResponse(Request result) {
                                        progressBar.setVisibility(View.GONE);
                                        Logger.logTagged("DEBUG00", "[CategoryFragment] 삭제 요청");
                                        if (result.isSuccess()) {
                                            DeleteRequest resultData = (DeleteRequest) result;
                                            Logger.logTagged("DEBUG00", "[CategoryFragment] 삭제 성공 result :" + resultData);
                                            if (resultData.resultCode.equals("0000")) {
                                                Logger.logTagged("DEBUG00", "[CategoryFragment] 삭제 성공");
                                                removeSelectedItems();
                                                exitEditMode();
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                        return 0;
                                    }
                                });
                            }
                        }).show();
                    }
                    break;
            }
        }
    };

    /**
     * Every resume reloads from page 1 with the center progress bar, so returning to the screen
     * refetches the list. Loading needs both a stored "id" and "pw"; without either, the list is
     * emptied and the no-data text is shown. The telecom preference is read here so the download
     * paths see the current setting.
     */
    @Override
    public void onResume() {
        super.onResume();
        progressBar.setVisibility(View.GONE);

        configureTitlebar(33, getTitleForMenu(menuId));
        getTitlebar().setTitleVisibility(View.VISIBLE);
        telecomAlert = Preferences.getBooleanOr("telecom_check", true);

        if (!TextUtils.isEmpty(Preferences.getString("id")) && !TextUtils.isEmpty(Preferences.getString("pw"))) {
            page = 1;
            loadPage(1);
        } else {
            items.clear();
            adapter.notifyDataSetChanged();
            textView_noexist.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }
}
