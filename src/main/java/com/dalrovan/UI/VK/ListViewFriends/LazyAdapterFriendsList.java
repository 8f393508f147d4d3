/*
 * Shows a list of FriendsList items in rows built from the layout given to the constructor,
 * putting the item's name in a text view and loading its image URL through
 * ImageLoaderRoundedCorners, with a placeholder drawable until the image arrives. getView reuses
 * the recycled row when one is passed in and inflates a new one otherwise, so each row is reused
 * for whichever position it is handed next.
 */
package com.dalrovan.UI.VK.ListViewFriends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovan.R;
import com.dalrovan.UI.VK.ListView.ImageLoaderRoundedCorners;

import java.util.List;

public class LazyAdapterFriendsList extends ArrayAdapter<FriendsList> {
    /**
     * Static, so every adapter instance shares it, and each constructor replaces it with an
     * inflater from the newest context.
     */
    private static LayoutInflater inflater = null;
    /**
     * getCount and getItem read this list directly, so adding to it and calling
     * notifyDataSetChanged shows the new rows.
     */
    List<FriendsList> objects;
    private int mResLayout;
    public ImageLoaderRoundedCorners imageLoader;

    public LazyAdapterFriendsList(Context context, int resource, List<FriendsList> objects) {
        super(context, resource, objects);
        this.objects = objects;
        mResLayout = resource;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = new ImageLoaderRoundedCorners(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendsList friendsList = getItem(position);

        View vi = convertView;

        if (convertView == null) {
            vi = inflater.inflate(mResLayout, null);
        }

        TextView nameView=(TextView)vi.findViewById(R.id.name);
        nameView.setText(friendsList.name);

        ImageView urlImageView=(ImageView)vi.findViewById(R.id.image);
        imageLoader.DisplayImage(friendsList.urlImage, urlImageView, R.drawable.none);

        return vi;
    }
    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public FriendsList getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order and change when items are
        // inserted or removed.
        return position;
    }
}
