package com.draronex.appcore.lvadapter;

/**
 * Multi-view Support
 */
public interface ItemViewDelegate<T> {
    /**
     * @return Return ViewId of current itemView
     */
    int getItemViewLayoutId();

    /**
     * @param item Display data
     * @param position Current item index position
     */
    boolean isForViewType(T item, int position);

    /**
     * Binds the item data to the view holder.
     */
    void convert(ViewHolder holder, T t, int position);
}
