/*
 * Shows FriendsListCheckBox items as rows with a name, a rounded image loaded by
 * ImageLoaderRoundedCorners and a check box, and writes each check-box change back into the item
 * it belongs to. Because the checked state lives in the items and not in the views, it survives
 * scrolling when rows are recycled for other positions. Callers read the selection by walking the
 * list passed to the constructor.
 */
package com.dalrovan.UI.VK.ListViewWithCheckBoxFriends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.CheckBox;
import com.dalrovan.R;
import com.dalrovan.UI.VK.ListView.ImageLoaderRoundedCorners;

import java.util.List;

public class LazyAdapterCheckBoxFriendsList extends ArrayAdapter<FriendsListCheckBox> {
    /**
     * Shared by all instances and overwritten by each new adapter's constructor.
     */
    private static LayoutInflater inflater = null;
    List<FriendsListCheckBox> objects;
    private int mResLayout;
    public ImageLoaderRoundedCorners imageLoader;

    public LazyAdapterCheckBoxFriendsList(Context context, int resource, List<FriendsListCheckBox> objects) {
        super(context, resource, objects);
        this.objects = objects;
        mResLayout = resource;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = new ImageLoaderRoundedCorners(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Declared final so the check listener below can capture it and update this exact item.
        final FriendsListCheckBox friendsList = getItem(position);

        View vi = convertView;

        if (convertView == null) {
            vi = inflater.inflate(mResLayout, null);
        }

        TextView nameView=(TextView)vi.findViewById(R.id.name);
        nameView.setText(friendsList.name);

        ImageView urlImageView=(ImageView)vi.findViewById(R.id.image);
        imageLoader.DisplayImage(friendsList.urlImage, urlImageView, R.drawable.none);

        CheckBox checkBox=(CheckBox)vi.findViewById(R.id.checkBox);
        // A recycled row shows this item's state, not the one it showed before.
        checkBox.setChecked(friendsList.checkBox);
        // A new listener is set on every bind, so a recycled row writes to its current item and
        // not to the item it showed before; the state is restored just above before this listener
        // is attached.
        checkBox.setOncheckListener(new CheckBox.OnCheckListener() {
            // Stores the checked state in the list item
            @Override
            public void onCheck(boolean check) {
                friendsList.checkBox = check;
            }
        });
        return vi;
    }
    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public FriendsListCheckBox getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift when the list changes.
        return position;
    }
}
