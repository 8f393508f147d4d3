package com.dalrovan.HcFragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.dalrovan.HcChatActivity;
import com.dalrovan.HcClient.Dialogs;
import com.dalrovan.HcClient.getFriends;
import com.dalrovan.R;
import com.dalrovan.UI.HC.ListViewChat.ChatList;
import com.dalrovan.UI.HC.ListViewChat.LazyAdapterChatList;
import com.dalrovan.classes.App;
import com.dalrovan.classes.abstracts.AListViewFragment;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends AListViewFragment {


    public static List<ChatList> lObjects = new ArrayList<>();
    public static LazyAdapterChatList lAdapter;

    @Override
    public ListAdapter getListAdapter() {
        if (lAdapter == null) {
            if(getFriends.friends == null)
                getFriends.request(true);

            if(VKSdk.isLoggedIn()) {
                onRefresh();
            }

            lAdapter = new LazyAdapterChatList(getContext(), R.layout.chatlist_listview_item, lObjects);
        }
        return lAdapter;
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
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lAdapter.clear();
                lAdapter.notifyDataSetChanged();
                lObjects.clear();
                Dialogs.offset = 0;
                Dialogs.request(lObjects, lAdapter, HomeFragment.this);
            }
        }, 1000);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {


        final ChatList itemClick = lAdapter.getItem(i);
        itemClick.New = false;
        App.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lAdapter.notifyDataSetChanged();
            }
        });

        Intent intent = new Intent(getActivity(), HcChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("id", itemClick.id + "");
        bundle.putInt("type", itemClick.type);
        bundle.putString("urlImage", itemClick.urlImage);
        bundle.putString("title", itemClick.name);
        intent.putExtra("data", bundle);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        App.hcChatListAdapter = lAdapter;
        App.hcChatList = lObjects;
    }

}
