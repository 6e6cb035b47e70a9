/*
 * Callback that receives a View and an int position.
 */
package com.draronex.appcore.recyclerview;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
