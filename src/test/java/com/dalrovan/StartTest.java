/*
 * Checks the app's entry point. The manifest's launcher must be PreviewActivity, whose pager shows
 * six intro pages drawn from the app's resources. A page button, or reaching the last page, must
 * start MainActivity. Only the activity and its pager are driven, with no Harness state or
 * sign-in.
 */
package com.dalrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher the manifest names shows the intro's first page from the app's own drawables. */
    @Test
    public void launcherShowsFirstIntroPage() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage("com.dalrovan");
        assertEquals(PreviewActivity.class.getName(), launch.getComponent().getClassName());

        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, launch).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Six pages; index 5, the last one, is the empty page that starts MainActivity by itself.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        View page = activity.getSupportFragmentManager().getFragments().get(0).getView();
        ImageView image = (ImageView) page.findViewById(R.id.fullImage);
        // getCreatedFromResId proves the image was loaded from R.drawable.intro1.
        assertEquals(R.drawable.intro1, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The first page hides its button, unlike page 1 below.
        assertEquals(View.GONE, page.findViewById(R.id.button).getVisibility());
    }

    /** A page's button opens MainActivity; the last, empty page opens it by itself once shown. */
    @Test
    public void introLeadsToMainActivity() throws Exception {
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        pager.setCurrentItem(1);
        // getFragments().get(1) is page 1's fragment once the pager has created it beside page 0.
        activity.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A single click must start exactly one activity; the queue is empty after one read.
        assertNull(shadowOf(activity).getNextStartedActivity());

        pager.setCurrentItem(4);   // the pager starts the empty page beside it: not shown yet
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing may start here, because the last page is created but is not the current item.
        assertNull(shadowOf(activity).getNextStartedActivity());

        pager.setCurrentItem(5);
        // Idling lets the page-change callback run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());   // back from the main screen does not land on it again
    }
}
