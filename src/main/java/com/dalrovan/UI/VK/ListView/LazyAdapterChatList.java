/*
 * Shows ChatList entries as rows with the time, name, a two-line last message, an unread dot, an
 * online marker and an avatar. It keeps its own list reference and overrides getCount and getItem
 * to read from it. That lets swapItems replace the whole list and redraw, while the ArrayAdapter
 * base keeps the list it was first given.
 */
package com.dalrovan.UI.VK.ListView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovan.R;

import java.util.List;

public class LazyAdapterChatList extends ArrayAdapter<ChatList> {
    List<ChatList> objects;
    /**
     * Static, so all instances share it, and each constructor replaces it.
     */
    private static LayoutInflater inflater = null;
    public ImageLoaderRoundedCorners imageLoader;
    private int mResLayout;

    public LazyAdapterChatList(Context context, int resource, List<ChatList> objects) {
        super(context, resource, objects);
        this.objects = objects;
        mResLayout = resource;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoaderRoundedCorners(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatList chatList = getItem(position);
        View vi = convertView;
        // No holder is used, so each bind looks up every child view again.
        if (convertView == null) vi = inflater.inflate(mResLayout, null);

        TextView whenView = (TextView)vi.findViewById(R.id.when);
        whenView.setText(chatList.when);

        TextView nameChatView = (TextView)vi.findViewById(R.id.namechat);
        nameChatView.setText(chatList.nameChat);

        TextView lastMessageView = (TextView)vi.findViewById(R.id.lastmessage);
        lastMessageView.setMaxLines(2);
        lastMessageView.setText(chatList.lastMessage);

        ImageView new_message = (ImageView)vi.findViewById(R.id.circle);
        // INVISIBLE rather than GONE keeps the space, so the row layout does not shift.
        if (chatList.New)
            new_message.setVisibility(View.VISIBLE);
        else
            new_message.setVisibility(View.INVISIBLE);

        View status = vi.findViewById(R.id.status);
        if (chatList.Online)
            status.setVisibility(View.VISIBLE);
        else
            status.setVisibility(View.INVISIBLE);

        ImageView urlImageView = (ImageView)vi.findViewById(R.id.image);
        // An entry without an image URL loads a fixed default group picture; both cases show
        // R.drawable.none while loading.
        if (chatList.urlImage == null)
            imageLoader.DisplayImage("http://images.example/group_ava@2x.png", urlImageView, R.drawable.none);
        else
        imageLoader.DisplayImage(chatList.urlImage, urlImageView, R.drawable.none);
        return vi;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public ChatList getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces only this adapter's own reference, so later calls to getCount and getItem read the
     * new list.
     */
    public void swapItems(List<ChatList> items) {
        this.objects = items;
        notifyDataSetChanged();
    }
}
