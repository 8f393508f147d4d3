/*
 * Runs the intro as a pager of six PreviewFragment pages. It opens on the first page, shows no
 * page indicator and leaves the action bar title as it is. The sixth page has no image and moves
 * the user on to MainActivity once it is shown.
 */
package com.dalrovan;

import android.os.Bundle;

import com.blunderer.materialdesignlibrary.handlers.ViewPagerHandler;
import com.dalrovan.classes.abstracts.ViewPagerActivity;

public class PreviewActivity extends ViewPagerActivity {

    @Override
    public ViewPagerHandler getViewPagerHandler() {

        // Six pages with empty titles. The last gets 0, which PreviewFragment treats as "no image"
        // and uses to open MainActivity once shown.
        return new ViewPagerHandler(this)
                .addPage("", PreviewFragment.newInstance(R.drawable.intro1))
                .addPage("", PreviewFragment.newInstance(R.drawable.intro2))
                .addPage("", PreviewFragment.newInstance(R.drawable.intro3))
                .addPage("", PreviewFragment.newInstance(R.drawable.intro4))
                .addPage("", PreviewFragment.newInstance(R.drawable.intro5))
                .addPage("", PreviewFragment.newInstance(0));
    }

    @Override
    public int defaultViewPagerPageSelectedPosition() {
        return 0;
    }

    @Override
    public boolean showViewPagerIndicator() {
        return false;
    }

    /**
     * The page titles are all empty, so the action bar title is kept.
     */
    @Override
    public boolean replaceActionBarTitleByViewPagerPageTitle() { return false;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
