package com.dalrovan.HcFragments;

import com.dalrovan.HcChatActivity;
import com.dalrovan.HcClient.Friends;
import com.dalrovan.UI.VK.ListViewFriends.FriendsList;

/**
 * HC friends: the VK friends screen on the friends registered with the HC service; a tap opens the
 * HC chat.
 */
public class FriendsFragment extends com.dalrovan.VkFragments.FriendsFragment {

    @Override
    protected void request() {
        Friends.request(lObjects, lAdapter, this);
    }

    @Override
    protected void getOnline() {
        Friends.getOnline();
    }

    @Override
    protected void search(String q) {
        Friends.search(q);
    }

    @Override
    protected void loadingMore() {
        Friends.loadingMore();
    }

    @Override
    protected int listType() {
        return Friends.type;
    }

    @Override
    protected void openChat(FriendsList friend) {
        openChat(friend, HcChatActivity.class);
    }
}
