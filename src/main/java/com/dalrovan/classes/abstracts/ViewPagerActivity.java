/*
 * Builds a swipe screen from the subclass's ViewPagerHandler. The pager's adapter asks the handler
 * for each page's fragment, count and title. The tab strip is hidden on request, and the action
 * bar title can follow the selected page. The default page is selected last, after the title
 * listener is in place.
 */
package com.dalrovan.classes.abstracts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.blunderer.materialdesignlibrary.handlers.ViewPagerHandler;
import com.dalrovan.R;
import com.dalrovan.classes.App;

/**
 * A screen of swiped pages, taken from the subclass's ViewPagerHandler.
 */
public abstract class ViewPagerActivity extends AppCompatActivity {

    public abstract ViewPagerHandler getViewPagerHandler();

    public abstract int defaultViewPagerPageSelectedPosition();

    public abstract boolean showViewPagerIndicator();

    public abstract boolean replaceActionBarTitleByViewPagerPageTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the pages are made: they size themselves from the screen and use the activity.
        App.setCurrentActivity(this);
        super.onCreate(savedInstanceState);
        // Screen sizes are read after super.onCreate and before the layout and pages are made.
        App.setSizeScreen();
        setContentView(R.layout.activity_view_pager);

        final ViewPagerHandler handler = getViewPagerHandler();
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only for a page it has no fragment for yet, so the
        // handler's fragment for each page is reused while the activity lives.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return handler.getFragment(position);
            }

            @Override
            public int getCount() {
                return handler.getCount();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return handler.getTitle(position);
            }
        });

        if (!showViewPagerIndicator())
            findViewById(R.id.pager_tab_strip).setVisibility(View.GONE);

        if (replaceActionBarTitleByViewPagerPageTitle()) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    getSupportActionBar().setTitle(handler.getTitle(position));
                }
            });
            // Set directly because onPageSelected does not fire for a page that is already
            // current, as page 0 is at start.
            getSupportActionBar().setTitle(handler.getTitle(defaultViewPagerPageSelectedPosition()));
        }

        pager.setCurrentItem(defaultViewPagerPageSelectedPosition());
    }
}
