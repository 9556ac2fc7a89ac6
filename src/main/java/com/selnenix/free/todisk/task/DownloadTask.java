/*
 * Downloads one record by appending to its file under AppCommon.todiskPath. doInBackground checks
 * the local length, sends a 'D' packet with the stored credentials and resume offset, reads a
 * 4-byte reply code, then streams the rest into the file while publishing each change in percent.
 * The main-thread hooks repaint the bound row through showRow and pass the result code to the
 * service through report, except a too-long file, which goes to the ItemSelectListener. stopped,
 * state and progress are volatile because the worker reads them while the UI thread writes them.
 */
package com.selnenix.free.todisk.task;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.mobeta.android.dslv.DragSortListView;
import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.adapter.DownloadAdapter;
import com.selnenix.free.todisk.listener.ItemSelectListener;
import com.selnenix.free.todisk.listener.ListCallbacks;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.packet.PacketBuffer;
import com.selnenix.free.todisk.service.DownLoadService;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;
import com.selnenix.free.todisk.util.Storage;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Downloads one record into ToDisk/realName from the socket server IntroActivity stored (serverIp,
 * serverPort), resuming from the local file's length. Result codes for the service: 0 finished,
 * 1 retry, 2 delete (the user no longer holds the file), 3 stopped.
 */
public class DownloadTask extends BaseAsyncTask<Void, Integer, Integer> {

	/** Local file longer than the record: deleted, and the ItemSelectListener restarts it. */
	private static final int RESTART = 4;

	public DownloadRecord record;
	public DownloadAdapter.DownloadViewHolder viewHolder;
	/**
	 * Set from AppCommon.findItemIndex at construction, then replaced by the row's position
	 * whenever a holder is bound.
	 */
	public int index;

	private Context context;
	private ListCallbacks.ActionListener listener;
	private ItemSelectListener itemSelectListener;
	private volatile boolean stopped;
	private volatile int state;
	private volatile int progress;

	public DownloadTask(Context context, DownloadAdapter.DownloadViewHolder holder, DownLoadService service,
			DragSortListView list, DownloadRecord record) {
		this.record = record;
		this.index = AppCommon.findItemIndex(record.fileIdx);
		bindView(context, holder, service, list);
	}

	/** 1 while downloading, 0 otherwise. */
	public int getState() {
		return state;
	}

	/** Percent reached by this task; 0 until it has received something. */
	public int getProgress() {
		return progress;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
		if (stopped) {
			// state drops to 0 at once, so getState reads 0 before the worker has actually left
			// its read loop.
			state = 0;
		}
	}

	public void setItemSelectListener(ItemSelectListener listener) {
		itemSelectListener = listener;
	}

	/** Re-attaches this task to a (recycled) row. */
	public void bindView(Context context, DownloadAdapter.DownloadViewHolder holder, DownLoadService service,
			DragSortListView list) {
		this.context = context;
		this.viewHolder = holder;
		this.listener = service;
		if (holder != null) {
			index = holder.position;
		}
		// A recycled row bound to a running task is repainted immediately instead of waiting for
		// the next progress change.
		if (state == 1) {
			showRow(true);
		}
	}

	@Override
	protected void onPreExecute() {
		// Runs on the thread that calls execute, so the row shows "running" before any bytes
		// arrive.
		state = 1;
		showRow(true);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		File file = new File(AppCommon.todiskPath + "/" + record.realName);
		// The resume point is the existing length: 300 bytes of a 1000-byte record asks the server
		// to start at 300; a missing file gives 0.
		long offset = file.length();
		if (offset > record.size) {
			// 받은 파일이 더 크면 지우고 처음부터 다시
			file.delete();
			return RESTART;
		}
		Socket socket = null;
		try {
			// A file already exactly record.size long skips the network and reaches the final
			// check, which returns 0.
			if (offset < record.size) {
				socket = new Socket(Preferences.getString("serverIp"), Preferences.getIntOrNegative("serverPort"));
				// A read that stalls for 30 s throws an IOException and the task returns 1 to be
				// retried.
				socket.setSoTimeout(30000);
				PacketBuffer packet = new PacketBuffer();
				packet.setType('D');
				packet.setUserId(Preferences.getString("id").toCharArray());
				packet.setPassword(Preferences.getString("pw").toCharArray());
				// The device id field holds 8 bytes.
				packet.setDeviceId(AppCommon.getDeviceUuid(context).substring(0, 8).toCharArray());
				packet.setCategory(record.requestFileName.toCharArray());
				// The resume offset travels in the packet's time field.
				packet.setTime(offset);
				socket.getOutputStream().write(packet.encodeBytes());

				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] reply = new byte[4];
				// readFully blocks for exactly 4 bytes; a connection closed earlier throws
				// EOFException, which returns 1.
				in.readFully(reply);
				String code = new String(reply, "US-ASCII");
				Logger.logTagged("DEBUG00", "[DownloadTask] " + record.realName + " 응답 : " + code + " , 시작 : " + offset);
				if (!code.equals("0000")) {
					// "0002" maps to 2 (delete); any other code other than "0000" maps to 1
					// (retry).
					return code.equals("0002") ? 2 : 1;
				}
				// Append mode writes the new bytes after the existing offset instead of
				// overwriting the file.
				FileOutputStream out = new FileOutputStream(file, true);
				try {
					byte[] buf = new byte[8192];
					int len;
					// The stop flags are checked only between reads, so a stop waits for the
					// current read to return or time out.
					while (!stopped && !isCancelled() && (len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
						offset += len;
						// Percent of the whole record, not of this session: 512 bytes of 1024
						// gives 50, and it is published only when it changes.
						int percent = (int) (offset * 100 / record.size);
						if (percent != progress) {
							progress = percent;
							publishProgress(percent);
						}
					}
				} finally {
					// Closed in finally so bytes written before a failure stay in the file for the
					// next resume.
					out.close();
				}
			}
		} catch (IOException e) {
			Logger.logError("DEBUG00", "[DownloadTask] " + record.realName + " 에러 : " + e.getMessage());
			// An error after a stop or cancel is not a retry; it falls through and returns 3.
			if (!stopped && !isCancelled()) {
				return 1;
			}
		} finally {
			try {
				if (socket != null) socket.close();
			} catch (IOException e) {
			}
		}
		if (stopped || isCancelled()) {
			return 3;
		}
		// A stream that ended before the file reached record.size returns 1 so the service tries
		// again.
		return file.length() >= record.size ? 0 : 1;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// The values are unused; showRow recomputes the percent from the file length.
		if (state == 1) {
			showRow(true);
		}
	}

	@Override
	protected void onPostExecute(Integer code) {
		state = 0;
		Logger.logTagged("DEBUG00", "[DownloadTask] " + record.realName + " 종료 code : " + code);
		// A RESTART result skips report, so the service hears nothing from this run.
		if (code == RESTART) {
			if (itemSelectListener != null) {
				itemSelectListener.onItemSelect(record);
			}
			return;
		}
		report(code);
	}

	@Override
	protected void onCancelled() {
		// Reached after cancel or after a runtime exception in doInBackground, both reported as
		// stopped.
		state = 0;
		report(3);
	}

	private void report(int code) {
		// A stopped task that was already replaced or removed only repaints its row and drops the
		// notification when nothing else downloads; the service hears about the registered task only.
		DownloadTask current = AppCommon.downloads.get(record.realName);
		// Only a stopped task that is no longer the one registered under its realName in
		// AppCommon.downloads takes this branch.
		if (code == 3 && current != this) {
			// The row is left alone when its registered replacement is downloading, so the stale
			// task cannot paint "paused" over it.
			if (current == null || current.getState() != 1) {
				showRow(false);
			}
			if (AppCommon.getActiveDownload() == null) {
				listener.onClear();
			}
			return;
		}
		listener.onDownloadFileCompleted(record, code);
	}

	/** Paints the bound row as DownloadAdapter does, unless the row now shows another record. */
	private void showRow(boolean running) {
		// viewHolder.state holds the requestFileName of the row's current record, so a recycled
		// row showing another file is not touched.
		if (viewHolder == null || viewHolder.state == null || !viewHolder.state.equals(record.requestFileName)) {
			return;
		}
		long local = new File(AppCommon.todiskPath + "/" + record.realName).length();
		// Computed in float: 250 bytes of 1000 gives 25.
		int percent = (int) ((float) local / record.size * 100);
		String localSize = local > 0 ? Storage.formatUnits(local) : "0K";
		viewHolder.totalSize.setText((running ? "다운로드중 " : "일시정지 ") + localSize + "/" + record.size2 + "(" + percent + "%)");
		viewHolder.totalSize.setTextColor(Color.parseColor(running ? "#e75e5e" : "#b1b1b1"));
		viewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(
				running ? R.drawable.custom_progressbar : R.drawable.custom_stop_progressbar));
		viewHolder.progressBar.setProgress(percent);
		viewHolder.downButton.setBackgroundResource(running ? R.drawable.bg_pause_btn : R.drawable.btn_down_start);
		// The play button shows once any bytes exist locally, or while running.
		viewHolder.playButton.setVisibility(local > 0 || running ? View.VISIBLE : View.INVISIBLE);
	}
}
