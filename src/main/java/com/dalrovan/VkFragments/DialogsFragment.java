package com.dalrovan.VkFragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.dalrovan.ChatActivity;
import com.dalrovan.R;
import com.dalrovan.UI.ActionBarNotification;
import com.dalrovan.UI.VK.ListView.ChatList;
import com.dalrovan.UI.VK.ListView.LazyAdapterChatList;
import com.dalrovan.VkClient.vkDialogs;
import com.dalrovan.classes.App;
import com.dalrovan.classes.abstracts.AListViewFragment;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * VK dialogs: pages of vkDialogs, more on scroll to the end, reload on pull; a tap opens the chat.
 */
public class DialogsFragment extends AListViewFragment {

    List<ChatList> lObjects = new ArrayList<>();
    LazyAdapterChatList lAdapter;
    // Where the list stood at the last scroll call: a layout that moves nothing (as after an empty
    // last page) asks for no more.
    int lastFirst = -1, lastTotal = -1;

    @Override
    public ListAdapter getListAdapter() {
        // Made once: the pager makes the view again when the page comes back, and the loaded
        // dialogs stay.
        if (lAdapter == null) {
            lAdapter = new LazyAdapterChatList(getContext(), R.layout.chatlist_listview_item, lObjects);
            // The long poll and the unread counter work on this list.
            App.chatList = lObjects;
            App.chatListAdapter = lAdapter;

            if (VKSdk.isLoggedIn()) {
                vkDialogs.offset = 0;
                vkDialogs.request(lObjects, lAdapter, this);
            }
        }
        return lAdapter;
    }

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
                    vkDialogs.loadingMore();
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
    public void onRefresh() {
        lObjects.clear();
        lAdapter.notifyDataSetChanged();
        vkDialogs.offset = 0;
        vkDialogs.request(lObjects, lAdapter, this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        ChatList itemClick = lAdapter.getItem(i);
        itemClick.New = false;
        lAdapter.notifyDataSetChanged();
        ActionBarNotification.updateHC();

        Intent intent = new Intent(getActivity(), ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("id", itemClick.id);
        bundle.putInt("type", itemClick.type);
        bundle.putString("urlImage", itemClick.urlImage);
        bundle.putString("title", itemClick.nameChat);
        intent.putExtra("data", bundle);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
        return false;
    }
}
