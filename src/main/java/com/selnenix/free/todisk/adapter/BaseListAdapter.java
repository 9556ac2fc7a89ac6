package com.selnenix.free.todisk.adapter;

import android.widget.BaseAdapter;

/**
 * Base of the app's plain list adapters (FileExplorerActivity's file list). Subclasses supply
 * getCount, getItem, getItemId and getView.
 */
public abstract class BaseListAdapter extends BaseAdapter {
}
