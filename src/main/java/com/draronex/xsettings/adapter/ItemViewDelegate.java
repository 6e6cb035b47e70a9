/*
 * Contract for one list item type: its layout id, type match and binding.
 */
package com.draronex.xsettings.adapter;

public interface ItemViewDelegate<T>
{

    int getItemViewLayoutId();

    boolean isForViewType(T item, int position);

    void convert(ViewHolder holder, T t, int position);
}
