// Stand-in for com.blunderer.materialdesignlibrary.handlers.ViewPagerHandler, written for this
// project: keeps the pages' titles and fragments in order; only the members the project calls.
package com.blunderer.materialdesignlibrary.handlers;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerHandler {

    private final List<String> titles = new ArrayList<>();
    private final List<Fragment> fragments = new ArrayList<>();

    public ViewPagerHandler(Context context) {
    }

    public ViewPagerHandler addPage(String title, Fragment fragment) {
        titles.add(title);
        fragments.add(fragment);
        return this;
    }

    public int getCount() {
        return fragments.size();
    }

    public String getTitle(int position) {
        return titles.get(position);
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }
}
