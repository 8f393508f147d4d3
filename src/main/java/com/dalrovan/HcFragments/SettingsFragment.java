package com.dalrovan.HcFragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.blunderer.materialdesignlibrary.fragments.ListViewFragment;
import com.dalrovan.R;
import com.dalrovan.UI.Settings;
import com.dalrovan.UI.VK.DownloadImageTask;
import com.dalrovan.classes.App;
import com.dalrovan.classes.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends ListViewFragment {

    @Override
    public ListAdapter getListAdapter() {
        mObjects = new ArrayList<String>(
                Arrays.asList(
                        getString(R.string.share_friends),
                        getString(R.string.select_background),
                        getString(R.string.notification),
                        getString(R.string.password)));
        mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.settings_row, mObjects);
        return mAdapter;
    }



    @Override
    public View getListViewHeaderView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.settings_header, null);

        ImageView image_profile = (ImageView) v.findViewById(R.id.imageView);
        if (App.getSettings(SET_FOTO) == null)
            image_profile.setImageResource(R.drawable.default_user);
        else
            new DownloadImageTask(image_profile, getActivity())
                    .execute(App.getSettings(SET_FOTO));

        TextView name = (TextView) v.findViewById(R.id.textView);
        if (App.getSettings(SET_FIRSTNAME) == null)
            name.setText("");
        else
            name.setText(App.getSettings(SET_FIRSTNAME) + " " + App.getSettings(SET_LASTNAME));

        return v;
    }

    @Override
    public boolean useCustomContentView() {
        return true;
    }

    @Override
    public int getCustomContentView() {
        return R.layout.settings_listview;
    }

    @Override
    public boolean pullToRefreshEnabled() {
        return false;
    }

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[]{R.color.color_primary};
    }

    @Override
    public void onRefresh() {
        // Only hides the refresh indicator after a short delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setRefreshing(false);
            }
        }, 2000);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Positions are shifted by one because of the list header view.
        if (i == 1)
            Settings.InviteFriends();

        if (i == 2)
            Settings.ChangeBackground();

        if (i == 4)
            Settings.Password();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
        return false;
    }

    private ArrayAdapter<String> mAdapter;
    private List<String> mObjects;

    final String SET_FIRSTNAME = "first_name";
    final String SET_LASTNAME = "last_name";
    final String SET_FOTO = "foto";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    App.setSettings("background_chat_hc", Image.path);
                    App.showToast(App.appContext.getString(R.string.successfully_select_background), Toast.LENGTH_SHORT);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = data.getData();
                    Image.path = Image.getRealPathFromURI(App.getCurrentActivity(), selectedImage);
                    App.setSettings("background_chat_hc", Image.path);
                    App.showToast(App.appContext.getString(R.string.successfully_select_background), Toast.LENGTH_SHORT);
                }
                break;
        }
    }
}
