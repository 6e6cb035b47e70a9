package com.draronex.appcore.lvadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * ListView adapter with one row layout over a caller's list; subclasses fill each row in convert.
 * Besides notifyDataSetChanged it can rebind single rows that are on screen, which keeps the
 * other rows (and their charts) as they are.
 */
public abstract class ListViewAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mDatas;
    protected int mLayoutId;

    public ListViewAdapter(Context context, int layoutId, List<T> datas) {
        mContext = context;
        mLayoutId = layoutId;
        mDatas = datas;
    }

    protected abstract void convert(ViewHolder holder, T t, int position);

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mLayoutId);
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }

    /**
     * Rebinds the row at position in place. A row that is off screen is skipped; it is bound when
     * it scrolls into view.
     */
    public void notifyItemChanged(ListView listView, int position) {
        if (listView == null || position < 0 || position >= getCount()) return;
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        if (position < first || position > last) return;
        View row = listView.getChildAt(position - first);
        if (row != null) {
            getView(position, row, listView);
        }
    }

    /**
     * Rebinds itemCount rows from positionStart; rows off screen are skipped.
     */
    public void notifyItemRangeChanged(ListView listView, int positionStart, int itemCount) {
        if (listView == null) return;
        int from = Math.max(positionStart, listView.getFirstVisiblePosition());
        int to = Math.min(positionStart + itemCount - 1, listView.getLastVisiblePosition());
        for (int i = from; i <= to; i++) {
            notifyItemChanged(listView, i);
        }
    }
}
