/*
 * Shows the download queue from the static list AppCommon.items instead of the ArrayAdapter's own
 * storage, which stays empty. Running or pending DownloadTasks are tracked in AppCommon.downloads,
 * keyed by record realName. For each row, getView works out progress from the file's length under
 * AppCommon.todiskPath. It then either rebinds an existing task to the row's holder or asks
 * DownLoadService to start one. The first time it sees the top task idle with no active download,
 * it passes that record to the service's callback. setService has to be called before any row is
 * drawn, and handleItemAction handles the play and download button taps.
 */
package com.selnenix.free.todisk.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mobeta.android.dslv.DragSortListView;
import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.service.DownLoadService;
import com.selnenix.free.todisk.task.BaseAsyncTask;
import com.selnenix.free.todisk.task.DownloadTask;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;
import com.selnenix.free.todisk.util.Storage;

import java.io.File;

/**
 * 다운로드 어뎁터
 * 
 */
public class DownloadAdapter extends ArrayAdapter<DownloadRecord> {

	/**
	 * Captured from the parent view when a row is first inflated, then passed to the service and
	 * the tasks.
	 */
	private DragSortListView listView;
	private Context context;
	private int layoutId;
	private boolean checkMode;

	/**
	 * Holds the status prefix of the row currently being bound.
	 */
	private String statusText;
	private DownLoadService service;
	private DownloadDatabase dbHelper;

	/**
	 * Writes the checked state into the shared list at the position stored in the checkbox tag.
	 */
	public CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			int _position = (Integer) button.getTag();
			DownloadRecord _exItem = AppCommon.items.get(_position);
			_exItem.setDownloaded(isChecked);
			AppCommon.items.set(_position, _exItem);

		}
	};

	/**
	 * Counts flagged records in the shared list, giving 0 when it is empty.
	 */
	public int getCheckedCount() {
		int count = 0;
		int size = AppCommon.items.size();
		for (int i = 0; i < size; i++) {
			if (AppCommon.items.get(i).downloaded)
				count++;
		}
		return count;
	}

	/**
	 * Synchronized on the adapter, as getView is. The tapped view's tag holds the DownloadRecord
	 * that getView set.
	 */
	public synchronized void handleItemAction(View v, DownloadViewHolder downViewHolder, DragSortListView listView,
			int _position) {
		Logger.logTagged("DEBUG00", "[DownLoadAdapter]  클릭 이벤트");

		DownloadTask downloadTask;
		DownloadRecord downloadItem = (DownloadRecord) v.getTag();

		switch (v.getId()) {
		case R.id.down_item_play: {
			// 재생
			int index = downloadItem.realName.lastIndexOf(".");
			String suffix = downloadItem.realName.substring(index + 1);
			if (suffix.equals("mp4")) {
				// Built the same way as the path getView measures for progress.
				String filePath = AppCommon.todiskPath + "/" + downloadItem.realName;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(filePath)), "video/mp4");
				context.startActivity(intent);
			} else {
				Toast.makeText(getContext(), "다운 완료후 이용 가능 합니다.", Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.down_item_down: {
			Logger.logTagged("DEBUG00", "[DownLoadAdapter]  다운 아이템 클릭");

			// Looks up the task by the record's realName, the same key getView uses.
			downloadTask = AppCommon.downloads.get(downloadItem.realName);
			if (downloadTask != null) {
				// AsyncTask 가 실행중이라면 멈추기
				if (downloadTask.getState() == 1
						&& downloadTask.getStatus() == BaseAsyncTask.Status.RUNNING) {
					// A task in state 1 that is still RUNNING is stopped and removed from the map.
					// Then startDownloadTask is called for the same record with the holder that
					// task was bound to.
					downloadTask.setStopped(true);
					DownloadViewHolder holder = downloadTask.viewHolder;
					// 다운로드 task 삭제
					AppCommon.downloads.remove(downloadTask.record.realName);
					service.startDownloadTask(downloadItem, holder, listView);
					Logger.logTagged("DEBUG00", "[DownLoadAdapter]  AsyncTask.Status.RUNNING"
							+ downloadItem.realName + "삭제");

				} else {

					// For a pending task in state 0, any active download is stopped, removed and
					// restarted through the service. The tapped record then goes to
					// service.callback, and the method returns early.
					if (downloadTask.getState() == 0
							&& downloadTask.getStatus() == BaseAsyncTask.Status.PENDING) {
						Logger.logTagged("DEBUG00", "[DownLoadAdapter]  AsyncTask.Status.PENDING");

						DownloadTask activeTask = AppCommon.getActiveDownload();
						if (activeTask != null) {
							activeTask.setStopped(true);
							// 다운로드 task 삭제
							AppCommon.downloads.remove(activeTask.record.realName);
							service.startDownloadTask(activeTask.record, activeTask.viewHolder, listView);
						}
						service.callback.onItemAction(downloadItem);

						return;
					} else {
						// In any other state the old entry is dropped and the task is started
						// again with the tapped row's holder.
						AppCommon.downloads.remove(downloadItem.realName);
						service.startDownloadTask(downloadItem, downViewHolder, listView);
					}
				}
			} else {
				// With no task for this name, the remove changes nothing, and a task is started
				// for the row.
				AppCommon.downloads.remove(downloadItem.realName);
				service.startDownloadTask(downloadItem, downViewHolder, listView);
				Logger.logTagged("DEBUG00", "[DownLoadAdapter] " + downloadItem.realName + "삭제");
			}

			break;
		}
		}
	}

	public void setService(DownLoadService service) {
		this.service = service;
	}

	/**
	 * Unlike BuyItemAdapter's version, this one notifies the list so visible checkboxes redraw.
	 */
	public void setAllChecked(boolean check) {
		DownloadRecord item;
		int size = AppCommon.items.size();

		for (int i = 0; i < size; i++) {
			item = AppCommon.items.get(i);
			item.setDownloaded(check);
			AppCommon.items.set(i, item);
		}
		notifyDataSetChanged();
	}

	/**
	 * Clears the shared list first, so it stays empty if dbHelper is null. No notify is sent, so
	 * the caller has to refresh the list.
	 */
	public void reload() {
		AppCommon.items.clear();
		if (dbHelper != null) {
			dbHelper.open();
			AppCommon.items.addAll(dbHelper.fetchUserContent(1, Preferences.getString("id")));
			dbHelper.close();
		}
	}

	public void setCheckMode(boolean check) {
		this.checkMode = check;
	}

	/**
	 * No list is passed to super, so all row data comes from AppCommon.items through the overrides
	 * below.
	 */
	public DownloadAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		this.layoutId = textViewResourceId;
		dbHelper = new DownloadDatabase(this.context);
	}

	@Override
	public int getCount() {
		return AppCommon.items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public synchronized View getView(final int position, View convertView, ViewGroup parent) {

		View viewRoot = convertView;
		DownloadViewHolder holder;

		if (convertView == null) {
			// The parent is cast to DragSortListView only when a row is inflated. A recycled row
			// relies on the value captured earlier.
			listView = (DragSortListView) parent;
			holder = new DownloadViewHolder();

			viewRoot = View.inflate(context, layoutId, null);
			holder.rowLayout = (RelativeLayout) viewRoot.findViewById(R.id.down_list_row_id);
			holder.title = (TextView) viewRoot.findViewById(R.id.down_item_title);
			holder.totalSize = (TextView) viewRoot.findViewById(R.id.down_item_total_size);
			holder.totalSize.setSelected(true);
			holder.progressBar = (ProgressBar) viewRoot.findViewById(R.id.down_item_state_progress);
			holder.downButton = (Button) viewRoot.findViewById(R.id.down_item_down);
			holder.playButton = (Button) viewRoot.findViewById(R.id.down_item_play);
			holder.checkBox = (CheckBox) viewRoot.findViewById(R.id.del_check);
			holder.image = (ImageView) viewRoot.findViewById(R.id.down_item_img);
			holder.fileSize = (TextView) viewRoot.findViewById(R.id.down_item_file_size);
			viewRoot.setTag(holder);
		} else {
			holder = (DownloadViewHolder) viewRoot.getTag();
		}

		DownloadRecord downloadRecord = null;
		if (AppCommon.items.get(position) != null) {
			downloadRecord = AppCommon.items.get(position);
			int percent = 0;
			File current = new File(AppCommon.todiskPath + "/" + downloadRecord.realName);
			// Example: 25 bytes on disk for a size of 100 gives 25. With size 0, the float
			// division gives Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or
			// 0. A missing file has length 0.
			percent = (int) ((float) current.length() / downloadRecord.size * 100);
			holder.position = position;
			holder.title.setText(downloadRecord.realName);
			holder.fileSize.setText(downloadRecord.size2);
			statusText = "대기 ";
			holder.playButton.setVisibility(View.INVISIBLE);
			// Any bytes on disk mark the row paused and show the play button. An empty or missing
			// file marks it waiting.
			if (current.length() > 0) {
				statusText = "일시정지 ";
				holder.playButton.setVisibility(View.VISIBLE);
			} else if (current.length() == 0) {
				statusText = "대기 ";
				holder.playButton.setVisibility(View.INVISIBLE);
			}
			String localSize = current.length() > 0 ? Storage.formatUnits(current.length()) : "0K";

			holder.totalSize.setText(statusText + localSize + "/" + downloadRecord.size2 + "(" + percent + "%)");
			// These are idle defaults. A task in state 1 overrides the color, button and progress
			// drawable below.
			holder.totalSize.setTextColor(Color.parseColor("#b1b1b1"));
			holder.progressBar.setProgressDrawable(context.getResources().getDrawable(
					R.drawable.custom_stop_progressbar));
			holder.progressBar.setProgress(percent);
			holder.state = downloadRecord.requestFileName;
			// handleItemAction reads these record tags back to know which record was tapped.
			holder.downButton.setTag(downloadRecord);
			holder.playButton.setTag(downloadRecord);
			holder.rowLayout.setTag(position);
			holder.downButton.setBackgroundResource(R.drawable.btn_down_start);
			// Clears the recycled thumbnail before Glide loads the image from getTitleUrl.
			holder.image.setImageBitmap(null);
			Glide.with(getContext()).load(downloadRecord.getTitleUrl()).into(holder.image);

			// Final copies that the click listeners capture for this bind.
			final DownloadViewHolder finalHolder = holder;
			final int finalPosition = position;
			holder.downButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleItemAction(v, finalHolder, listView, finalPosition);
				}
			});

			holder.playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleItemAction(v, finalHolder, listView, finalPosition);
				}
			});

			// In check mode every touch is consumed and the flag flips only on ACTION_UP, so one
			// tap toggles once. Outside check mode it returns false, so the list's own click and
			// drag handling carries on.
			holder.rowLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (checkMode) {
						if (event.getAction() != MotionEvent.ACTION_UP)
							return true;
						Logger.logTagged("DEBUG00", "리스트 온클릭입니다 , check :" + checkMode);
						int _position = (Integer) v.getTag();
						DownloadRecord _exItem = AppCommon.items.get(_position);
						_exItem.setDownloaded(!_exItem.isDownloaded());
						finalHolder.checkBox.setChecked(_exItem.isDownloaded());
						AppCommon.items.set(_position, _exItem);
						return true;
					} else {
						return false;
					}
				}
			});

			// The tag is set before setChecked, so a listener left on a recycled checkbox writes
			// to this row's position.
			holder.checkBox.setTag(position);
			holder.checkBox.setVisibility(checkMode ? View.VISIBLE : View.GONE);
			holder.checkBox.setChecked(downloadRecord.isDownloaded());
			holder.checkBox.setOnCheckedChangeListener(checkListener);
			// 이미 진행중일 경우 다시 붙이기
			if (AppCommon.downloads.containsKey(downloadRecord.realName)) {
				if (AppCommon.downloads.get(downloadRecord.realName).getState() == 1) {
					holder.playButton.setVisibility(View.VISIBLE);
					holder.totalSize.setTextColor(Color.parseColor("#e75e5e"));
					holder.downButton.setBackgroundResource(R.drawable.bg_pause_btn);
					holder.progressBar.setProgressDrawable(context.getResources().getDrawable(
							R.drawable.custom_progressbar));

				}
				AppCommon.downloads.get(downloadRecord.realName).bindView(context, holder, service, listView);

			} else
				service.startDownloadTask(downloadRecord, holder, listView);

			// 최초 실행될때나 아무것도 download 상태일때 최상위꺼 실행
			if (!AppCommon.enableCache) {
				// While enableCache is false, the top record is passed to the callback only when
				// its task exists in state 0 and nothing is active. Setting the flag keeps this
				// from running again.
				DownloadRecord topRecord = AppCommon.items.get(0);
				DownloadTask activeDown = AppCommon.getActiveDownload();
				if (AppCommon.downloads.get(topRecord.realName) != null
						&& AppCommon.downloads.get(topRecord.realName).getState() == 0
						&& activeDown == null) {
					AppCommon.enableCache = true;
					DownloadViewHolder finalViewHolder = AppCommon.downloads.get(topRecord.realName).viewHolder;
					service.callback.onItemAction(topRecord);
				}
			}
		}
		return viewRoot;
	}

	/**
	 * Besides the views, this holds the row position and the record's requestFileName, filled in
	 * by getView.
	 */
	public class DownloadViewHolder {
		public Button downButton;
		public Button playButton;
		public RelativeLayout rowLayout;
		public CheckBox checkBox;
		public TextView title, totalSize, fileSize;
		public String state;
		public ImageView image;
		public ProgressBar progressBar;
		public int position;
	}
}
