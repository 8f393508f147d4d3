/*
 * Drives one launch in order, each step acting on the current on-screen activity and waiting
 * through Harness.waitFor until the app's state catches up before printing. Every MainActivity
 * after the intro is built from the intent that the previous activity started.
 */
package com.dalrovan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrovan.classes.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's part in starting the app, a stand-in written for this project (Robolectric is the
 * Android host): it creates the application and the manifest's launcher activity, taps through the
 * intro, answers VK's sign-in page the way VK does, switches to HC mode with the app's own control,
 * and prints the visible texts of each screen. The command is in README.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The setting that points the app's XMPP at this machine's prosody.
        java.lang.reflect.Field host = Class.forName("com.dalrovan.Xmpp.Connection").getDeclaredField("HOST");
        host.setAccessible(true);
        // Unlike a real phone launch, the app's static XMPP HOST is overwritten here through
        // reflection before any activity is created.
        host.set(null, "localhost");

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity intro = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        print("Intro", intro);

        ((ViewPager) intro.findViewById(R.id.pager)).setCurrentItem(1, false);
        Harness.waitFor("the second intro page", () -> visible(intro, R.id.button) != null);
        print("Intro, page 2", intro);
        visible(intro, R.id.button).performClick();

        final MainActivity signIn = Robolectric.buildActivity(MainActivity.class,
                shadowOf(intro).getNextStartedActivity()).setup().get();
        Harness.answerSignIn(signIn, 100);
        Harness.waitFor("the VK dialogs", () -> App.getCurrentActivity() != signIn
                && App.chatList != null && !App.chatList.isEmpty() && App.chatList.get(0).nameChat != null);
        printTabs("VK");

        Activity vk = App.getCurrentActivity();
        visible(vk, R.id.mode).performClick();
        Robolectric.buildActivity(MainActivity.class, shadowOf(vk).getNextStartedActivity()).setup();
        Harness.waitFor("the HC dialogs", () -> App.hcChatList != null && !App.hcChatList.isEmpty());
        printTabs("HC");
    }

    private static void printTabs(String mode) throws Exception {
        Activity main = App.getCurrentActivity();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            Harness.waitFor("the tab", () -> true);
            print(mode + ": " + pager.getAdapter().getPageTitle(i), main);
        }
    }

    private static void print(String screen, Activity activity) {
        List<String> lines = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), lines);
        System.out.println("== " + screen + " ==");
        for (String line : lines) System.out.println("  " + line);
    }

    private static void texts(View view, List<String> lines) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            lines.add(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), lines);
    }

    private static View visible(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, int id, List<View> found) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), id, found);
    }
}
