/*
 * Shows a friends list with a header for search and an online filter, and opens a one-to-one chat
 * on a tap. All loading goes through the protected hooks, which here call the static vkFriends
 * methods with this fragment's list and adapter, so a subclass can point them at another source.
 * The adapter is built once and the first page is requested only when signed in. After that, the
 * header's checkbox, search button and text box, the pull to refresh and the scroll to the end
 * choose which hook runs. Row positions are shifted by one for the header.
 */
package com.dalrovan.VkFragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.dalrovan.ChatActivity;
import com.dalrovan.R;
import com.dalrovan.UI.VK.ListViewFriends.FriendsList;
import com.dalrovan.UI.VK.ListViewFriends.LazyAdapterFriendsList;
import com.dalrovan.VkClient.vkFriends;
import com.dalrovan.classes.App;
import com.dalrovan.classes.abstracts.AListViewFragment;
import com.gc.materialdesign.views.ButtonIcon;
import com.gc.materialdesign.views.CheckBox;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * VK friends with a header for search and the online filter; a tap opens the chat. The data calls
 * are the protected methods, which HcFragments.FriendsFragment points at the HC friends.
 */
public class FriendsFragment extends AListViewFragment {

    protected List<FriendsList> lObjects = new ArrayList<>();
    protected LazyAdapterFriendsList lAdapter;

    /**
     * The offset is static in vkFriends, so it is reset here or a reload would continue from the
     * last page loaded.
     */
    protected void request() {
        vkFriends.offset = 0;
        vkFriends.request(lObjects, lAdapter, this);
    }

    protected void getOnline() {
        vkFriends.getOnline();
    }

    protected void search(String q) {
        vkFriends.search(q);
    }

    protected void loadingMore() {
        vkFriends.loadingMore();
    }

    /**
     * 1 = all friends (paged), 2 = online, 3 = search.
     */
    protected int listType() {
        return vkFriends.type;
    }

    protected void openChat(FriendsList friend) {
        openChat(friend, ChatActivity.class);
    }

    /**
     * Opens the given chat screen with the "data" bundle the chat screens read.
     */
    protected void openChat(FriendsList friend, Class<?> chatActivity) {
        Intent intent = new Intent(getActivity(), chatActivity);
        Bundle bundle = new Bundle();
        bundle.putString("id", friend.id);
        // Always type 1, the one-to-one dialog type, as every row is a single user.
        bundle.putInt("type", 1);
        bundle.putString("urlImage", friend.urlImage);
        bundle.putString("title", friend.name);
        intent.putExtra("data", bundle);
        startActivity(intent);
    }

    /**
     * Shared by refresh, unchecking the filter and clearing the search: empties the rows, redraws
     * at once, then requests from the first page.
     */
    private void reload() {
        lAdapter.clear();
        lAdapter.notifyDataSetChanged();
        request();
    }

    @Override
    public ListAdapter getListAdapter() {
        // Made once: the pager makes the view again when the page comes back.
        if (lAdapter == null) {
            lAdapter = new LazyAdapterFriendsList(getContext(), R.layout.friendslist_item, lObjects);
            // When not signed in, the list stays empty until a refresh.
            if (VKSdk.isLoggedIn())
                request();
        }
        return lAdapter;
    }

    @Override
    public View getListViewHeaderView() {
        View v = getActivity().getLayoutInflater().inflate(R.layout.friendslist_header, null);

        final EditText editText = (EditText) v.findViewById(R.id.editText);
        // The search box takes half the screen width.
        editText.setWidth(App.sWidth / 2);

        CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
        checkBox.setOncheckListener(new CheckBox.OnCheckListener() {
            @Override
            public void onCheck(boolean b) {
                // Unchecking goes back to the full list rather than keeping the online result.
                if (b)
                    getOnline();
                else
                    reload();
            }
        });

        ButtonIcon search = (ButtonIcon) v.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty query is ignored; the + "" turns the Editable into a String.
                if (editText.getText().length() > 0)
                    search(editText.getText() + "");
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a fully cleared box reloads the full list; typing alone never starts a
                // search.
                if (editText.getText().length() == 0)
                    reload();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        return v;
    }

    @Override
    protected void onListEnd(int totalItemCount) {
        // Only the full list is paged, by 50.
        if (totalItemCount > 49 && listType() == 1)
            loadingMore();
    }

    @Override
    public void onRefresh() {
        reload();
    }

    /**
     * getItem(i - 1) skips the header: a tap on position 3 opens item 2 of the adapter.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Position 0 is the header.
        if (i >= 1)
            openChat(lAdapter.getItem(i - 1));
    }
}
