/*
 * Checks first sign-in. MainActivity with no session starts VKServiceActivity for a result, and
 * Harness.answerSignIn supplies user 100's result. The app must then save the profile's first name
 * and the HC password that Harness.state() holds under hc.passwords. Reset runs before and after,
 * so no saved settings carry over between runs.
 */
package com.dalrovan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dalrovan.classes.App;
import com.vk.sdk.VKServiceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    /** Not signed in, MainActivity opens the VK sign-in; its result saves the profile and the HC password. */
    @Test
    public void signInSavesProfileAndRegistersWithHc() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // peekNextStartedActivityForResult leaves the request queued, so answerSignIn can still
        // reply to it.
        assertEquals(VKServiceActivity.class.getName(),
                shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        Harness.answerSignIn(activity, 100);

        // Both settings are written after the answer returns, so the wait needs both to be
        // non-null before the values are compared.
        Harness.waitFor("profile and HC password", () ->
                App.getSettings(App.SET_PASSWORD_SERVER) != null && App.getSettings("first_name") != null);
        assertEquals("Иван", App.getSettings("first_name"));
        assertEquals(Harness.state().getJSONObject("hc").getJSONObject("passwords").getString("100"),
                App.getSettings(App.SET_PASSWORD_SERVER));
    }
}
