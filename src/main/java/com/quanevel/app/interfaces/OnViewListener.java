package com.quanevel.app.interfaces;

import android.view.View;

/**
 * Row click of the RecyclerView adapters, with the row's adapter position.
 */
public interface OnViewListener {
    void viewOnClick(View view, int position);
}
