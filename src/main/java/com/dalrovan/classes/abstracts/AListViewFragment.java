package com.dalrovan.classes.abstracts;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.blunderer.materialdesignlibrary.fragments.ListViewFragment;
import com.dalrovan.R;

/**
 * The app's base for a list with pull to refresh, in the app's colour, that tells when it is scrolled
 * to its end.
 */
public abstract class AListViewFragment extends ListViewFragment {

    // Where the list stood at the last scroll call: a layout that moves nothing (as after an empty
    // last page) does not count as reaching the end again.
    private int lastFirst = -1, lastTotal = -1;

    /**
     * The list was scrolled to its last row.
     */
    protected void onListEnd(int totalItemCount) {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean moved = firstVisibleItem != lastFirst || totalItemCount != lastTotal;
                lastFirst = firstVisibleItem;
                lastTotal = totalItemCount;
                if (moved && firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0)
                    onListEnd(totalItemCount);
            }
        });
    }

    @Override
    public boolean useCustomContentView() {
        return false;
    }

    @Override
    public int getCustomContentView() {
        return 0;
    }

    @Override
    public boolean pullToRefreshEnabled() {
        return true;
    }

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[]{ R.color.color_primary };
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
        return false;
    }
}
