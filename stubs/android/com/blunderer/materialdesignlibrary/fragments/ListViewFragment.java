// Stand-in for com.blunderer.materialdesignlibrary.fragments.ListViewFragment, written for this
// project: a ListView (or a custom content view holding one with id @android:id/list) inside a
// SwipeRefreshLayout; only the members the project calls.
package com.blunderer.materialdesignlibrary.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class ListViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;

    public abstract ListAdapter getListAdapter();

    public abstract boolean useCustomContentView();

    public abstract int getCustomContentView();

    public abstract boolean pullToRefreshEnabled();

    public abstract int[] getPullToRefreshColorResources();

    @Override
    public abstract void onRefresh();

    @Override
    public abstract void onItemClick(AdapterView<?> adapterView, View view, int position, long id);

    @Override
    public abstract boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id);

    public View getListViewHeaderView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setEnabled(pullToRefreshEnabled());
        swipeRefreshLayout.setColorSchemeResources(getPullToRefreshColorResources());

        View content;
        if (useCustomContentView()) {
            content = inflater.inflate(getCustomContentView(), swipeRefreshLayout, false);
            listView = (ListView) content.findViewById(android.R.id.list);
        } else {
            listView = new ListView(getActivity());
            listView.setId(android.R.id.list);
            content = listView;
        }
        swipeRefreshLayout.addView(content);

        // The header takes position 0 of the list.
        View header = getListViewHeaderView();
        if (header != null)
            listView.addHeaderView(header);
        listView.setAdapter(getListAdapter());
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        return swipeRefreshLayout;
    }

    public void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(refreshing);
    }

    public ListView getListView() {
        return listView;
    }
}
