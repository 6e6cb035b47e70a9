package com.draronex.appcore.recyclerview.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.draronex.appcore.recyclerview.OnItemClickListener;

import java.util.List;

/**
 * RecyclerView adapter over a caller's list. The bind listener names the row layout and fills each
 * row; a listener that also implements OnMoreBindDataListener gives each position its view type.
 * The list is used as is, so the caller changes it and then notifies the adapter.
 */
public class CommonAdapter<T> extends RecyclerView.Adapter<CommonViewHolder> {
    protected List<T> mDatas;
    private OnBindDataListener<T> onBindDataListener;
    private OnMoreBindDataListener<T> onMoreBindDataListener;
    private OnItemClickListener onItemClickListener;

    public CommonAdapter(List<T> datas) {
        this.mDatas = datas;
    }

    public CommonAdapter(List<T> datas, OnBindDataListener<T> onBindDataListener) {
        this(datas);
        setOnBindDataListener(onBindDataListener);
    }

    @SuppressWarnings("unchecked")
    public void setOnBindDataListener(OnBindDataListener<T> onBindDataListener) {
        this.onBindDataListener = onBindDataListener;
        this.onMoreBindDataListener = onBindDataListener instanceof OnMoreBindDataListener
                ? (OnMoreBindDataListener<T>) onBindDataListener : null;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        return onMoreBindDataListener != null ? onMoreBindDataListener.getItemType(position) : 0;
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(onBindDataListener.getLayoutId(viewType), parent, false);
        return new CommonViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CommonViewHolder holder, int position) {
        if (onItemClickListener != null) {
            // The position is read at click time, so it stays right after rows move.
            holder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(v, holder.getAdapterPosition()));
        }
        if (onBindDataListener != null) {
            onBindDataListener.onBindViewHolder(mDatas.get(position), holder, getItemViewType(position), position);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    public interface OnBindDataListener<T> {
        void onBindViewHolder(T model, CommonViewHolder holder, int type, int position);

        int getLayoutId(int type);
    }

    /**
     * Adds a view type per position; getLayoutId then receives that type.
     */
    public interface OnMoreBindDataListener<T> extends OnBindDataListener<T> {
        int getItemType(int position);
    }
}
