package com.dalrovan.VkFragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
    protected void onListEnd(int totalItemCount) {
        vkDialogs.loadingMore();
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
}
