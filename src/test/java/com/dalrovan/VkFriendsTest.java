/*
 * Robolectric tests of the VK friends tab. They find the FriendsFragment among MainActivity's
 * fragments, wait for pages from the harness backend, then drive the header's online checkbox and
 * search box and check what the adapter holds. vkFriends keeps static paging state in offset and a
 * list mode in type: 1 after the reset, 2 after the online filter and 3 after a search. Both tests
 * read these fields to know when a step is done.
 */
package com.dalrovan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrovan.UI.VK.ListViewFriends.FriendsList;
import com.dalrovan.VkClient.vkFriends;
import com.dalrovan.VkFragments.FriendsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VkFriendsTest {

    /**
     * With both annotations, this one method runs before and after every test.
     */
    @Before
    @After
    public void reset() throws Exception {
        Harness.reset();
        // type is put back to 1 so that the waits below for 2 and 3 see changes made by the test
        // itself.
        vkFriends.type = 1;
    }

    /** Friends tab: pages of 50 (the next on scroll to the end), online filter, search; a tap opens the chat. */
    @Test
    public void friendsPagesFilterSearchAndOpenChat() throws Exception {
        Harness.signIn(100);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = null; // position 0 is the header
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FriendsFragment) list = ((FriendsFragment) f).getListView();
        // A final copy, so the wait lambdas can read the list.
        final ListView l = list;

        // 51 is the header plus the 50 friends of the first page.
        Harness.waitFor("first page", () -> l.getAdapter().getCount() == 51);
        assertEquals("Алексей Смирнов", name(l, 1));
        // Position 50 is the last friend row; reaching it asks for page two, which adds five
        // friends (56 is 1 plus 55).
        l.setSelection(50);
        Harness.waitFor("second page", () -> l.getAdapter().getCount() == 56);
        assertEquals("Ярослав Королёв", name(l, 55));
        // The offset steps by 50 per request whatever comes back, so 150 means a third request was
        // made; it returned nothing.
        l.setSelection(55);
        Harness.waitFor("the empty page past the end", () -> vkFriends.offset == 150);

        // The header's checkbox switches to online mode: type 2, with the header plus 6 online
        // friends.
        l.findViewById(R.id.checkBox).performClick();
        Harness.waitFor("online", () -> vkFriends.type == 2 && l.getAdapter().getCount() == 7);
        ((EditText) l.findViewById(R.id.editText)).setText("мар");
        // Searching for the typed text sets type 3 and leaves two matches below the header.
        l.findViewById(R.id.search).performClick();
        Harness.waitFor("search", () -> vkFriends.type == 3 && l.getAdapter().getCount() == 3);
        assertEquals("Мария Соколова", name(l, 1));
        assertEquals("Марина Макарова", name(l, 2));

        // The end of the list asked once for an empty page, then no more.
        assertEquals(3, Harness.state().getJSONObject("calls").getInt("friends.get"));

        // Position 1 is the first row after the header, friend 200; the view may be null because
        // only the position is used.
        l.performItemClick(null, 1, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("200", chat.getBundleExtra("data").getString("id"));
        assertEquals("Мария Соколова", chat.getBundleExtra("data").getString("title"));
    }

    /** User 200 has no friend online: the filter lists nobody, not the user. */
    @Test
    public void noFriendOnlineListsNobody() throws Exception {
        Harness.signIn(200);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FriendsFragment) list = ((FriendsFragment) f).getListView();
        final ListView l = list;
        // User 200's seed gives the header plus two friends.
        Harness.waitFor("friends", () -> l.getAdapter().getCount() == 3);
        l.findViewById(R.id.checkBox).performClick();
        Harness.waitFor("online", () -> vkFriends.type == 2);
        // Only the header is left: the filter lists no one, not even the signed-in user.
        assertEquals(1, l.getAdapter().getCount());
    }

    /**
     * Reads the FriendsList item behind an adapter position, where position 0 is the header.
     */
    private static String name(ListView list, int position) {
        return ((FriendsList) list.getAdapter().getItem(position)).name;
    }
}
