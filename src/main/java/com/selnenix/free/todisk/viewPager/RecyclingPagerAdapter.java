package com.selnenix.free.todisk.viewPager;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.Queue;

/**
 * An adapter for pager items that reuses item views. Exposes two methods:
 * {@link #createItem(android.view.ViewGroup)} which is responsible for creating the item layout,
 * and {@link #bindItem(ItemHolder, int)} which is responsible for binding the data to the item's views.
 */
public abstract class RecyclingPagerAdapter<VH extends RecyclingPagerAdapter.ItemHolder> {

    private PagerAdapter observer;
    
    public static class ItemHolder {
        protected View view;

        protected ItemHolder(View view) {
            this.view = view;
        }
    }

    // Recycled items available for reuse
    private final Queue<VH> recycleBin = new LinkedList<VH>();

    // Items that are currently active, indexed by their position
    private final SparseArray<VH> activeItems = new SparseArray<VH>();

    protected abstract int getCount();
    
    /**
     * Takes a holder from recycleBin before creating one, then adds its view and binds it. The
     * returned holder is the object later given to destroyItem and isViewFromObject.
     */
    public Object instantiateItem(ViewGroup container, int position) {
        // Try and reuse a recycled item
    	ItemHolder item = this.recycleBin.poll();
        
        // If there wasn't an item to recycle, create a new one
        if (item == null) {
            item = this.createItem(container);
        }

        // Associate the item with the position and add it to the container
        this.activeItems.put(position, (VH) item);
        container.addView(item.view, null);
        this.bindItem((VH) item, position);

       return item;
    }

    public void setObserver(PagerAdapter observer) {
    	this.observer = observer;
    }

    /**
     * object must be a holder from instantiateItem. Its view leaves the container, and the holder
     * is queued for reuse before recycleItem runs.
     */
    public void destroyItem(ViewGroup container, int position, Object object) {
    	ItemHolder item = (ItemHolder) object;
        this.activeItems.remove(position);
        container.removeView(item.view);
        this.recycleBin.offer((VH) item);
        this.recycleItem((VH) item);
    }

    protected abstract void recycleItem(VH item);

    protected abstract void bindItem(VH item, int position);

    /**
     * Compares references, so a view matches only its own holder.
     */
    public boolean isViewFromObject(View view, Object object) {
        return ((ItemHolder) object).view == view;
    }

    protected abstract VH createItem(ViewGroup container);
}
