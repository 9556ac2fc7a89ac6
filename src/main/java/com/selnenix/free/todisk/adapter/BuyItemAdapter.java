/*
 * Renders a list of DownloadItem rows with a title, two subtitles, a Glide-loaded thumbnail, an
 * optional checkbox and a download button. What each row shows depends on the int set through
 * setMode. Mode 2 reads completed and incomplete counts from DownloadDatabase to choose the
 * button's text, background, enabled state and tag. Mode 3 shows a star image and a rating count.
 * Each item's downloaded flag holds its checked state: the checkbox listener and check-mode row
 * clicks write it, and getCheckedCount reads it. A button tap passes the item, its position and
 * the button's tag to the BoardCheckListener.
 */
package com.selnenix.free.todisk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.listener.BoardCheckListener;
import com.selnenix.free.todisk.model.DownloadItem;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;

import java.util.ArrayList;

public class BuyItemAdapter extends ArrayAdapter {
	public Context context;
	public ArrayList<DownloadItem> items;
	public int layoutId;
	public String separator;

	/**
	 * Decides whether rows show their checkbox and whether a row tap toggles the item's flag.
	 */
	public boolean checkMode;
	/**
	 * Indexed with downSeq - 1, so an item's downSeq has to be in 1..10 when it is shown in mode
	 * 3.
	 */
	public static final int[] starImages = { R.drawable.r_star01, R.drawable.r_star02, R.drawable.r_star03, R.drawable.r_star04,
			R.drawable.r_star05, R.drawable.r_star06, R.drawable.r_star07, R.drawable.r_star08, R.drawable.r_star09, R.drawable.r_star10 };
	/**
	 * Opened and closed around the two count queries each time a mode 2 row is bound.
	 */
	public DownloadDatabase dbHelper;

	/**
	 * Only 2 and 3 get their own layout logic; any other value leaves the button text empty and
	 * both subtitles as inflated.
	 */
	public int mode;

	/**
	 * Reads the row position from the tag that getView sets, and stores the checked state in the
	 * item's downloaded flag.
	 */
	public CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			int _position = (Integer) button.getTag();
			getEntry(_position).setDownloaded(isChecked);
		}
	};

	public BoardCheckListener itemClickListener;

	/**
	 * Counts items whose downloaded flag is true, so an empty list gives 0.
	 */
	public int getCheckedCount() {
		int count = 0;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			if (items.get(i).downloaded)
				count++;
		}
		return count;
	}

	public DownloadItem getEntry(int position) {
		return items.get(position);
	}

	public void setItemClickListener(BoardCheckListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setCheckMode(boolean check) {
		this.checkMode = check;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Only the items' flags change, with no notifyDataSetChanged, so checkboxes already on screen
	 * update only once the list redraws its rows.
	 */
	public void setAllChecked(boolean check) {
		DownloadItem item;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			item = items.get(i);
			item.setDownloaded(check);
		}
	}

	/**
	 * The same list is passed to ArrayAdapter and kept in items, which getCount and getEntry read.
	 * The separator string goes between the user id and the second value in subtitle1.
	 */
	public BuyItemAdapter(Context context, int textViewResourceId, ArrayList<DownloadItem> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
		layoutId = textViewResourceId;
		separator = context.getResources().getString(R.string.nbsp);
		dbHelper = new DownloadDatabase(context);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final BuyItemViewHolder holder;

		// A new row is inflated and its holder cached in the view tag. A recycled row gets its
		// holder back from that tag.
		if (v == null) {

			v = View.inflate(context, layoutId, null);
			holder = new BuyItemViewHolder();
			holder.rowLayout = (RelativeLayout) v.findViewById(R.id.list_row_id);
			holder.title = (TextView) v.findViewById(R.id.buyitem_title);
			holder.subtitle1 = (TextView) v.findViewById(R.id.buyitem_text1);
			holder.subtitle2 = (TextView) v.findViewById(R.id.buyitem_text2);
			holder.image = (ImageView) v.findViewById(R.id.buyitem_img);
			holder.downButton = (Button) v.findViewById(R.id.buyitem_down);
			holder.checkBox = (CheckBox) v.findViewById(R.id.del_check);
			holder.fileSize = (TextView) v.findViewById(R.id.buyitem_file_size);
			holder.star = (ImageView) v.findViewById(R.id.r_start);

			holder.subtitle1.setSelected(true);
			holder.subtitle2.setSelected(true);
			// This text is set only when a row is inflated. A recycled row keeps its old text
			// unless the mode 2 branch below overwrites it.
			if (mode == 2)
				holder.downButton.setText(context.getResources().getString(R.string.againdown));
			else if (mode == 3)
				holder.downButton.setText(context.getResources().getString(R.string.download));
			else
				holder.downButton.setText("");
			v.setTag(holder);
		} else
			holder = (BuyItemViewHolder) v.getTag();

		DownloadItem boardItem = getEntry(position);

		if (boardItem != null) {
			final DownloadItem item = getEntry(position);
			int downComplete = 0;
			int downStandBy = 0;
			// A recycled row may still be disabled or show the completed background from an
			// earlier item, so the default state is restored first.
			holder.downButton.setEnabled(true);
			holder.downButton.setBackgroundResource(R.drawable.btn_buy_down01);

			holder.title.setText(item.getRealName());
			holder.fileSize.setText(item.getTitleUrl());
			// The tag false means no download is in progress. The click listener reads it back as
			// isDown.
			holder.downButton.setTag(false);
			if (mode == 2) {
				if (dbHelper != null) {
					dbHelper.open();
					// Both counts are scoped to this item's fileIdx and the id stored in
					// Preferences.
					downComplete = dbHelper.countCompleted(item.fileIdx, Preferences.getString("id"));
					downStandBy = dbHelper.countIncomplete(item.fileIdx, Preferences.getString("id"));
					dbHelper.close();

					holder.downButton.setText(context.getResources().getString(R.string.againdown));
					holder.downButton.setTag(false);

					Logger.logTagged("DEBUG00", "[CategoryAdapter] " + item.getRealName() + " - downComplete :" + downComplete
							+ ", downStandBy : " + downStandBy + ", item.getItem_total_cnt() :" + item.getCategory());

					// Example: with standby 2, the button reads downloading and its tag is true.
					// With standby 0, complete 3 and getCategory() 3, the button becomes disabled
					// with the completed background. With standby 0, complete 1 and category 3, it
					// keeps the againdown text set above.
					if (downStandBy > 0) {
						holder.downButton.setText(context.getResources().getString(R.string.downloading));
						holder.downButton.setTag(true);
					} else if (downStandBy == 0 && item.getCategory() == downComplete) {
						holder.downButton.setText(context.getResources().getString(R.string.downcomplete));
						holder.downButton.setBackgroundResource(R.drawable.btn_buy_down02);
						holder.downButton.setEnabled(false);
						holder.downButton.setTag(false);
					} else {
						if (downComplete + downStandBy == 0) {
							holder.downButton.setText(context.getResources().getString(R.string.againdown));
						}
					}
				}
				// Mode 2 rows never show the star image.
				holder.star.setVisibility(View.GONE);
				holder.subtitle1.setText(item.getUserId() + separator + item.size2);
				// 잔여일 표시 하기 
				holder.subtitle2.setText("잔여일 : " + item.getLocalPath());
			} else if (mode == 3) {
				holder.subtitle2.setVisibility(View.VISIBLE);
				holder.subtitle1.setText(item.getUserId() + separator + item.summary);
				// boardIdx serves as the rating count here. When it is zero or below, the star is
				// hidden and a no-rating text is shown.
				if (item.boardIdx > 0) {
					holder.star.setVisibility(View.VISIBLE);
					holder.star.setBackgroundResource(starImages[item.downSeq - 1]);
					holder.subtitle2.setText(item.boardIdx + "개의 평가");
				} else {
					holder.star.setVisibility(View.GONE);
					holder.subtitle2.setText("평가없음");
				}

			}

			// Both tags are set before setChecked. If the shared checkListener fires on a recycled
			// row, it then writes to this row's position.
			holder.checkBox.setTag(position);
			holder.rowLayout.setTag(position);
			holder.checkBox.setVisibility(checkMode ? View.VISIBLE : View.GONE);
			holder.checkBox.setChecked(item.isDownloaded());
			holder.checkBox.setOnCheckedChangeListener(checkListener);
			// A new listener is attached on each bind. It flips the flag and mirrors it to the
			// checkbox, which also runs checkListener with the same value.
			holder.rowLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (checkMode) {
						int _position = (Integer) v.getTag();
						DownloadItem _exItem = items.get(_position);
						Logger.logTagged("DEBUG00", "position : " + _position + ",isChecked : " + !_exItem.isDownloaded()
								+ ", idx : " + _exItem.fileIdx);
						_exItem.setDownloaded(!_exItem.isDownloaded());
						holder.checkBox.setChecked(_exItem.isDownloaded());
						items.set(_position, _exItem);
					}
				}
			});
			// itemClickListener must be set through setItemClickListener before the first tap,
			// since it is called without a null check.
			holder.downButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.logTagged("DEBUG00", "카테고리 목록 클릭 :" + holder.downButton.getTag() + ",_position : " + position);
					// The Boolean tag is turned into a string and parsed back, so it must hold a
					// Boolean, as set above.
					boolean isDown = Boolean.valueOf(holder.downButton.getTag().toString()); // 다운로드
																							// 상태가
																							// 아니면
																							// 다운로드
																							// 가능
					itemClickListener.onBoardCheck(item, position, isDown);
				}
			});
			// The old bitmap is cleared so a recycled row does not show the previous item's
			// thumbnail while Glide loads the one from getEncodeHash.
			holder.image.setImageBitmap(null);
			Glide.with(getContext()).load(item.getEncodeHash()).into(holder.image);
		}
		return v;

	}

	/**
	 * Caches a row's child views so findViewById runs only when a row is inflated.
	 */
	public class BuyItemViewHolder {
		public RelativeLayout rowLayout;
		public TextView title;
		public TextView subtitle1;
		public TextView subtitle2;
		public TextView fileSize;
		public ImageView image;
		public ImageView star;
		public Button downButton;
		public CheckBox checkBox;
	}
}
