/*
 * Bound service that creates download tasks, stores them by file name in the shared
 * AppCommon.downloads map, starts or rebuilds them, and handles the result when each ends. Clients
 * get the instance through LocalBinder and then set the listeners; onDownloadFileCompleted relies
 * on downloadListener already being set. When a task finishes, the service posts a notice and
 * marks the record done in the database if the file on disk is at least the expected size. It then
 * reloads AppCommon.items from the database and hands the next queued record to downloadListener.
 * While a download runs, the service stays in the foreground with an ongoing notification, which
 * completion, onClear and onDestroy remove.
 */
package com.selnenix.free.todisk.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.mobeta.android.dslv.DragSortListView;
import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.activity.IntroActivity;
import com.selnenix.free.todisk.activity.MainTabActivity;
import com.selnenix.free.todisk.adapter.DownloadAdapter;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.listener.ListCallbacks;
import com.selnenix.free.todisk.listener.ItemActionListener;
import com.selnenix.free.todisk.listener.ItemIndexListener;
import com.selnenix.free.todisk.listener.ItemSelectListener;
import com.selnenix.free.todisk.task.BaseAsyncTask;
import com.selnenix.free.todisk.task.DownloadTask;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.concurrent.Executor;

public class DownLoadService extends Service implements ListCallbacks.ActionListener{
	/**
	 * Null until onCreate, and every use checks for null; it is opened and closed around each
	 * query.
	 */
	private DownloadDatabase dbHelper;
	private final IBinder binder = new LocalBinder();
	public ItemActionListener callback;
	public ItemIndexListener downloadListener;
	public DownloadRecord currentItem;
	/**
	 * Given to each new DownloadTask when not null; tasks created before setDownloadCallback keep
	 * no listener.
	 */
	private ItemSelectListener downloadCallback;

	@Override
	public void onClear() {
		// Passing true also removes the ongoing notification that resumeDownload posted.
		this.stopForeground(true);
		
	}

	/**
	 * Lets a client in the same process take the service object straight from the IBinder that
	 * onBind returns.
	 */
	public class LocalBinder extends Binder {
		public DownLoadService getService() {
			return DownLoadService.this;
		}
	}

	public void setCurrentItem(DownloadRecord selectedItem) {
		currentItem = selectedItem;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		dbHelper = new DownloadDatabase(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		this.stopForeground(true);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Creates a task with no view holder and stores it under the file name, replacing any task
	 * already there; it is not executed here, since resumeDownload does that.
	 */
	public void startDownload(DownloadRecord record, int page, DragSortListView drag_list) {
		Context context = getApplicationContext();
		DownloadTask downtaskItem = new DownloadTask(context, null,this,drag_list, record);
		if (downloadCallback != null) {
			downtaskItem.setItemSelectListener(downloadCallback);
		}
		AppCommon.downloads.put(record.realName, downtaskItem);
	}
	/**
	 * Like startDownload, but the task keeps a view holder for its list row; resumeDownload uses
	 * it to rebuild a task.
	 */
	public void startDownloadTask(DownloadRecord record, DownloadAdapter.DownloadViewHolder holder, DragSortListView drag_list) {
		Context context = getApplicationContext();
		DownloadTask downtaskItem = new DownloadTask(context, holder,this,drag_list, record);
		if (downloadCallback != null) {
			downtaskItem.setItemSelectListener(downloadCallback);
		}
		AppCommon.downloads.put(record.realName, downtaskItem);
	}

	public void setDownloadCallback(ItemSelectListener callback) {
		downloadCallback = callback;
	}

	public void setDownloadListener(ItemIndexListener downloadQueueService) {
		downloadListener = downloadQueueService;
	}

	public void setCallback(ItemActionListener callback) {
		this.callback = callback;
	}

	@Override
	public void onDownloadFileCompleted(Object resultObject, int downSuccess) {
		Logger.logTagged("DEBUG00", "[DownLoadService] onDownloadFileCompleted 파일 다운 완료 downSuccess : " + downSuccess);
		this.stopForeground(true);
		DownloadRecord result = (DownloadRecord) resultObject;
		if(AppCommon.downloads.get(result.realName) != null){
			//확인용 
			Logger.logTagged("DEBUG00", "onDownloadFileCompleted 완료 파일  : "+result.realName+",downSuccess : "+downSuccess);
			if (downSuccess == 0 ) {//다운로드 종료 
				Intent intent = new Intent(this, IntroActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.app_icon)
						.setContentTitle("다운로드 완료").setContentText(result.realName).setAutoCancel(true)
						.setContentIntent(pendingIntent).setAutoCancel(true)
						.setPriority(NotificationCompat.PRIORITY_MAX);
				NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Uses id 1, the same id resumeDownload gives its foreground notification.
				mNotifyMgr.notify(1, mBuilder.build());
				
				File locfile = new File(AppCommon.todiskPath+"/"+result.realName);
				// A file shorter than the expected size is not marked with value 2, though the
				// queue still moves on below.
				if(locfile.length() >= result.size){
					if(dbHelper != null){//db 오픈
						dbHelper.open();
						dbHelper.updateDownComplete(result.fileIdx,2);
						dbHelper.close();
					}
				}
				// findNextIndex runs with the finished fileIdx before reloadDownloadQueue rebuilds
				// the list; a list of one or fewer items, or a result of -1, gives 0.
				int downcurIdx = 0;
				if(AppCommon.items.size() >1){
					downcurIdx = AppCommon.findNextIndex(result.fileIdx);//해당 idx로 index찾기 finding current list indx
					if(downcurIdx == -1){
						downcurIdx = 0;
					}
				}
				AppCommon.downloads.remove(result.realName);		
				reloadDownloadQueue();
				DownloadRecord nextItem ;
				// With an empty queue, caching is turned off and the finished record itself is
				// reported.
				if(AppCommon.items.size() == 0){
					AppCommon.enableCache = false;
					downloadListener.onItemIndex(result,downSuccess);
					return;
				}else if(AppCommon.items.size() == 1){
					nextItem = AppCommon.items.get(0);
				}else if(AppCommon.items.size() >1){
					// An index equal to the new size steps back one, e.g. size 3 and index 3 give
					// 2, the last record.
					if(downcurIdx == AppCommon.items.size()){
						Logger.logTagged("DEBUG00", "[DownLoadService] position == Common.downitemList.size() 같다면");
						downcurIdx = downcurIdx-1;
					}
					Logger.logTagged("DEBUG00", "[DownLoadService] Common.downitemList size :"+AppCommon.items.size()+" , position :"+downcurIdx);
					// An index still at or past the size is looked up again against the reloaded
					// list.
					if(AppCommon.items.size() == downcurIdx || AppCommon.items.size()  < downcurIdx){
						downcurIdx = AppCommon.findNextIndex(result.fileIdx);//다시만..
					}
					try{
						nextItem = AppCommon.items.get(downcurIdx);
					}catch(ArrayIndexOutOfBoundsException e){
						// If the lookup fails with that exception, the record one slot earlier is
						// taken.
						nextItem = AppCommon.items.get(downcurIdx-1);
					}
				}else{
					nextItem = null;
				}
				//다운로드 완료된다음 넘어간다.
				downloadListener.onItemIndex(nextItem,downSuccess);
			}
			else{
				// A restart (1) reports the record itself without reloading the queue, and a
				// delete (2) removes its row first; with a null dbHelper a restart falls through
				// and reports null.
				if(dbHelper !=null){
					dbHelper.open();
					if(downSuccess == 1){//재시작 호출
						Logger.logError("DEBUG00", "[DownLoadService] onDownloadFileCompleted downSuccess 1 재시작 호출");
						downloadListener.onItemIndex(result,downSuccess);
						// Closed here because the return skips the close below.
						dbHelper.close();
						return;
					}
					if(downSuccess == 2){ // 삭제 호출
						dbHelper.deleteByFileIdx(result.fileIdx);
					}
					dbHelper.close();
				}
				reloadDownloadQueue();
				downloadListener.onItemIndex(null,downSuccess);
			}
		}
	}

	/**
	 * Moves the service to the foreground with a notification that opens MainTabActivity, then
	 * runs the task stored under realname. A task that is pending with zero progress is executed
	 * as it is; any other task is stopped, removed and replaced by a fresh one for the same record
	 * and holder, which is then executed. If no task is stored under the name, nothing runs but
	 * the service stays in the foreground.
	 */
	public void resumeDownload(String realname, DragSortListView drag_list) {
		int mNotificationId = 1;
		Intent resultIntent = new Intent(this, MainTabActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.putExtra("DownLoadService", true);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.app_icon)
				.setContentTitle("다운로드중").setContentText(realname).setContentIntent(resultPendingIntent);
		startForeground(mNotificationId, mBuilder.build());
		try{
			// 다시 다운로드같은 경우는 파일리스트가 있다면 다시 재출
			DownloadTask downtask;
			Void[] params;
			if(AppCommon.downloads.get(realname) != null){
				if(AppCommon.downloads.get(realname).getProgress() == 0 && AppCommon.downloads.get(realname).getStatus() == BaseAsyncTask.Status.PENDING){
					downtask = AppCommon.downloads.get(realname);
					downtask.execute(BaseAsyncTask.executor, new Void[0]);
				}else{
					DownloadTask downTaskItem = AppCommon.downloads.get(realname);
					DownloadAdapter.DownloadViewHolder holder = downTaskItem.viewHolder;
					// The old task is flagged stopped and its entry removed before
					// startDownloadTask stores the replacement under the same name.
					AppCommon.downloads.get(realname).setStopped(true);
					AppCommon.downloads.remove(realname);
					startDownloadTask(downTaskItem.record, holder, drag_list);
					if(AppCommon.downloads.get(realname).getProgress() == 0 && AppCommon.downloads.get(realname).getStatus() == BaseAsyncTask.Status.PENDING){
						downtask = AppCommon.downloads.get(realname);
						Executor executor = BaseAsyncTask.executor;
						params = new Void[0];
						downtask.execute(executor, params);						
					}
				}
				drag_list.invalidateViews();
			}
		}catch(Exception e){
			// On any failure, foreground state is dropped and the rebuild-and-execute steps are
			// tried once more, outside the try.
			this.stopForeground(true);
			Logger.logError("DEBUG00", "에러 :"+e.getMessage());
			DownloadTask downTaskItem = AppCommon.downloads.get(realname);
			DownloadAdapter.DownloadViewHolder holder = downTaskItem.viewHolder;
			AppCommon.downloads.get(realname).setStopped(true);
			AppCommon.downloads.remove(realname);
			startDownloadTask(downTaskItem.record, holder, drag_list);
			if(AppCommon.downloads.get(realname).getProgress() == 0 && AppCommon.downloads.get(realname).getStatus() == BaseAsyncTask.Status.PENDING){
				AppCommon.downloads.get(realname).execute(BaseAsyncTask.executor, new Void[0]);
				drag_list.invalidateViews();
			}
		}
	}

	/**
	 * Replaces AppCommon.items with what the database returns for argument 1 and the stored id; if
	 * dbHelper is null the list is left empty.
	 */
	public void reloadDownloadQueue() {
		AppCommon.items.clear();
		if (dbHelper != null) {
			dbHelper.open();
			AppCommon.items.addAll(dbHelper.fetchUserContent(1,
					Preferences.getString("id")));
			dbHelper.close();
		}
	}
}
