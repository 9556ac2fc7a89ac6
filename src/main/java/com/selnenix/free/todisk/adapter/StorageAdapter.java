/*
 * Binds a list of download records to rows that show the name, a size or play-time label, a
 * thumbnail loaded with Glide, and a checkbox that appears only in edit mode. Each record's
 * downloaded flag doubles as that row's check state, so the checkbox listener, the row click and
 * the bulk setters all write to the same field. The "now playing" mark is a Preferences entry
 * keyed by the file index as a string, and holderMap keeps the row holder for each index so a
 * click can hide the previous row's play icon. Outside edit mode, a row click moves that mark and
 * then opens the file with an intent chosen by its extension.
 */
package com.selnenix.free.todisk.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.activity.FileExplorerActivity;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The same list object is handed to ArrayAdapter and kept in items, so edits through items are
 * what the base class sees.
 */
public class StorageAdapter extends ArrayAdapter {
	private ArrayList<DownloadRecord> items;
	private int layoutId;
	private Context context;
	/**
	 * Shared by all rows and overwritten on every non-edit click before it is started.
	 */
	private Intent intent;
	/**
	 * Read each time a row is bound, to show or hide its checkbox, and read again when a row is
	 * clicked. Changing it does not rebind rows, so callers must refresh the list to show or hide
	 * the checkboxes.
	 */
	private boolean editMode;
	// first holder seen for each file index, used to toggle its play icon
	private HashMap<String, ViewHolder>  holderMap;
	
	/**
	 * Caches the child views of one inflated row and is stored as that row's tag, so a recycled
	 * row skips the findViewById lookups.
	 */
	public class ViewHolder {
		public RelativeLayout row;
		public TextView title;
		public TextView playTime;
		public TextView fileSize;
		public ImageView thumbnail;
		public ImageView playIcon;
		public CheckBox checkBox;
	}
	/**
	 * Counts records whose downloaded flag is set, which is the flag the checkboxes write; flags
	 * true, false, true give 2.
	 */
	public int getCheckedCount() {
		int count = 0;
		for (int i = 0, len = items.size(); i < len; i++) {
			if (items.get(i).downloaded) {
				count++;
			}
		}
		return count;
	}
	public DownloadRecord getItemAt(int position) {
		return items.get(position);
	}
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	// returns the stored index of the first item that is marked as playing, or -1
	public int  findPlayingIndex() {
		for (int i = 0, len = items.size(); i < len; i++) {
			 DownloadRecord item = items.get(i);
			// The lookup runs twice and returns the stored value, not the item's index; the click
			// handler stores each index as its own value, so the two match.
			if (Preferences.getIntOrNegative(String.valueOf(item.fileIdx)) != -1) {
				return Preferences.getIntOrNegative(String.valueOf(item.fileIdx));
			}
		}
		return -1;
	}

	/**
	 * Writes the flag on every record, then notifies the list so the visible checkboxes rebind to
	 * the new value.
	 */
	public void setAllChecked(boolean checked) {
		for (int i = 0, len = items.size(); i < len; i++) {
			DownloadRecord record =  items.get(i);
			record.setDownloaded(checked);
			items.set(i, record);
		}

		notifyDataSetChanged();
	}
	public StorageAdapter(Context context, int layoutId,
			ArrayList<DownloadRecord> items) {
		super(context, layoutId, items);
		this.items = items;
		this.layoutId = layoutId;
		this.context = context;
		holderMap = new HashMap<String, ViewHolder>();
	}
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * One listener instance serves every checkbox and finds its record through the position tag
	 * set in getView.
	 */
	public CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			int position = (Integer) buttonView.getTag();
			DownloadRecord record = getItemAt(position);
			record.setDownloaded(isChecked);
			items.set(position, record);
		}
	};

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, layoutId, null);
			holder = new ViewHolder();
			holder.row = (RelativeLayout) convertView
					.findViewById(R.id.storage_list_row_id);
			holder.title = (TextView) convertView
					.findViewById(R.id.storage_item_title);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.del_check);
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.storage_item_img);
			holder.playTime = (TextView) convertView
					.findViewById(R.id.storage_item_play_time);
			holder.fileSize = (TextView) convertView
					.findViewById(R.id.storage_item_file_size);
			holder.playIcon = (ImageView) convertView.findViewById(R.id.play_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The click listener below closes over this holder, so it must be re-registered on each
		// bind, which is done further down.
		final ViewHolder capturedHolder = holder;
		if (getItemAt(position) != null) {
			 DownloadRecord item = getItemAt(position);
			  // The holder that shows this file index now replaces any earlier one.
			  holderMap.put(String.valueOf(item.fileIdx) , holder);
			  // A recycled row may still show the icon from its previous item, so it is hidden
			  // first and shown again only for the playing index.
			  holder.playIcon.setVisibility(View.GONE);
				int fileIdx = Preferences.getIntOrNegative(String.valueOf(item.fileIdx));
				if (fileIdx != -1 && fileIdx == item.fileIdx) {
					Logger.logTagged("DEBUG00", "[StorageAdapter] item.file_idx : " + fileIdx);
					 holder.playIcon.setVisibility(View.VISIBLE);
				}
		
	
			holder.title.setText(item.realName);
			// As in the click handler, the case of the extension does not matter.
			// A name with no dot gives idx -1, so the whole name is compared.
			int idx = item.realName.lastIndexOf(".");
			if (item.realName.substring(idx+1).equalsIgnoreCase("mp4")) {
				holder.playTime.setText(item.encodeHash);
			} else {
				holder.playTime.setText(item.size2);
			}
			
			// Clears the old bitmap so a recycled row does not show the previous item's thumbnail
			// while Glide loads the new one.
			holder.thumbnail.setImageBitmap(null);
			String url = item.getTitleUrl();
			
			Glide.with(getContext()).load(url).into(holder.thumbnail);

			holder.fileSize.setText(item.size2);
			
			// The tag is updated before any setChecked call, so a listener still attached from an
			// earlier bind writes the new record's own value to the new position.
			holder.checkBox.setTag(position);
			holder.row.setTag(position);
			holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
			holder.checkBox.setChecked(item.isDownloaded());
			holder.checkBox.setOnCheckedChangeListener(checkListener);
			holder.checkBox.setChecked((item.downloaded == false) ? false : true);
			holder.row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the record's flag, so true becomes false and false becomes true.
					// Setting the checkbox to match also fires checkListener, which writes the
					// same value again.
					if (editMode) {
						int tagPosition = (Integer) v.getTag();
						DownloadRecord record = (DownloadRecord) items.get(position);
						Logger.logTagged("DEBUG00","position : " + tagPosition + ",isChecked : " + (record.isDownloaded() ? !true : !false) + ", idx : " + record.fileIdx);
						record.setDownloaded((record.isDownloaded() ? !true : !false));
						 capturedHolder.checkBox.setChecked((record.isDownloaded() ? true : false));
						items.set(tagPosition, record);
						
					} else {

						DownloadRecord record = (DownloadRecord) items.get(position);
						
						// If this file is not the playing one, the old entry is removed, its row's
						// icon is hidden, and this index is stored and shown. For example, with 7
						// playing, clicking index 12 removes key "7", hides row 7's icon and
						// stores "12" as 12. Clicking the playing file changes nothing, but it
						// still opens.
						int playing = findPlayingIndex();
						if (playing != record.fileIdx) {
							Preferences.remove(String.valueOf(playing));
							// When nothing is playing, playing is -1 and this lookup is for key
							// "-1".
							if (holderMap.get(String.valueOf(playing)) != null) {
								holderMap.get(String.valueOf(playing)).playIcon.setVisibility(View.GONE);
							}
							Preferences.put(String.valueOf(record.fileIdx), record.fileIdx);
							
							
							capturedHolder.playIcon.setVisibility(View.VISIBLE);
						}

						String filePath = AppCommon.todiskPath + "/"   + record.realName;
						// Takes the text after the last dot. If there is no dot, lastIndexOf gives
						// -1 and the whole path is compared, which matches no branch and so falls
						// through to the video viewer.
						String dotExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
						if (dotExtension.equalsIgnoreCase("zip")) {
					
							Logger.logTagged("DEBUG00","zip 파일 클릭 - " + filePath);
		
							// Zip files open in the app's own explorer screen. NEW_TASK lets the
							// start succeed even when context is not an Activity.
							intent = new Intent(getContext(),FileExplorerActivity.class);
							intent.putExtra("filePath", filePath);
							intent.putExtra("refer", "storage");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
						}  
						else if (dotExtension.equalsIgnoreCase("alz") || dotExtension.equalsIgnoreCase("egg") || dotExtension.equalsIgnoreCase("rar") || dotExtension.equalsIgnoreCase("7Z")) {					
							Logger.logTagged("DEBUG00","ALZ EGG RAR 7Z 파일 클릭 - " + filePath);

							// If one particular archive app is installed, all four formats go
							// straight to a fixed component in it with a zip MIME type. Otherwise
							// a toast is shown and the intent opens that app's store page.
							if (AppCommon.hasLauncherApp("org.joa.zipperplus7")) {
								Logger.logTagged("DEBUG00","지퍼앱 있음 - " + filePath);
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setComponent(new ComponentName("org.joa.zipperplus7", "org.test.flashtest.webbrowser.UnArchiveOpenActivity"));					
								intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/zip");
								Logger.logTagged("DEBUG00","지퍼앱 호출 - " + filePath);
							} else {
								Toast.makeText(getContext(),"지퍼앱을 설치하신 후 이용해 주세요.", Toast.LENGTH_SHORT).show();
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.joa.zipperplus7"));
							}	
						}
						else if (dotExtension.equalsIgnoreCase("pdf")) {							
							Logger.logTagged("DEBUG00","pdf 파일 클릭 - " + filePath);
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/pdf");				
						}
				        else if (dotExtension.equalsIgnoreCase("mp3")){
				        	Logger.logTagged("DEBUG00","mp3 파일 클릭 - " + filePath);
				        	intent = new Intent(Intent.ACTION_VIEW);				        	
				        	intent.setDataAndType(Uri.fromFile(new File(filePath)),"audio/*");				        
				        }
				        else if (dotExtension.equalsIgnoreCase("jpg") || dotExtension.equalsIgnoreCase("jpeg") || dotExtension.equalsIgnoreCase("gif") || dotExtension.equalsIgnoreCase("png") || dotExtension.equalsIgnoreCase("bmp")){
				        	Logger.logTagged("DEBUG00","jpg 파일 클릭 - " + filePath);
				        	intent = new Intent(Intent.ACTION_VIEW);				        	
				        	intent.setDataAndType(Uri.fromFile(new File(filePath)),"image/*");				        
				        }
				        else if (dotExtension.equalsIgnoreCase("txt")){
				        	Logger.logTagged("DEBUG00","txt 파일 클릭 - " + filePath);
				        	intent = new Intent(Intent.ACTION_VIEW);				        	
				        	intent.setDataAndType(Uri.fromFile(new File(filePath)),"text/*");				        
				        }		    	   		    	   		   	    	   		   
				        else if (dotExtension.equalsIgnoreCase("doc") || dotExtension.equalsIgnoreCase("docx")){
				        	Logger.logTagged("DEBUG00","doc 파일 클릭 - " + filePath);
				        	intent = new Intent(Intent.ACTION_VIEW);				        	
				        	intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/msword");				        
				        }
				        else if (dotExtension.equalsIgnoreCase("xls") || dotExtension.equalsIgnoreCase("xlsx")){
				        	Logger.logTagged("DEBUG00","xls 파일 클릭 - " + filePath);
				        	intent = new Intent(Intent.ACTION_VIEW);				        	
				        	intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/vnd.ms-excel");				        
				        }
				        else if (dotExtension.equalsIgnoreCase("ppt") || dotExtension.equalsIgnoreCase("pptx")){
				        	Logger.logTagged("DEBUG00","ppt 파일 클릭 - " + filePath);
				        	intent = new Intent(Intent.ACTION_VIEW);				        	
				        	intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/vnd.ms-powerpoint");				        
				        }
				        else if (dotExtension.equalsIgnoreCase("hwp")){
				        	Logger.logTagged("DEBUG00","hwp 파일 클릭 - " + filePath);
				        	intent = new Intent(Intent.ACTION_VIEW);				        	
				        	intent.setDataAndType(Uri.fromFile(new File(filePath)),"application/haansofthwp");				        
				        }
				        else {
				        	intent = new Intent(Intent.ACTION_VIEW);				        	
				        	intent.setDataAndType(Uri.fromFile(new File(filePath)),"video/*");	
				        }
					
						// If starting the activity fails, for example because no installed app
						// handles the intent, the error is logged and a toast is shown instead of
						// letting it escape the click handler.
						try {							
							context.startActivity(intent);

						} catch (Exception e) {
							Logger.logError("DEBUG00","[StorageAdapter] 해당 앱 없음 : " + e.getMessage());
							Toast.makeText(getContext(), "해당 파일을 이용할 수 없습니다.", Toast.LENGTH_SHORT).show();
						}

					}	
				
				}
			});
		}
		return convertView;
	}
}
