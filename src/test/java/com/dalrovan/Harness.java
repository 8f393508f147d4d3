package com.dalrovan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalrovan.HcClient.getFriends;
import com.dalrovan.HcFragments.HomeFragment;
import com.dalrovan.UI.ActionBarNotification;
import com.dalrovan.VkClient.vkGetLongPoll;
import com.dalrovan.VkClient.vkLogin;
import com.dalrovan.classes.App;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Test support: a seed user's token kept the way the VK SDK keeps a signed-in token, the main looper
 * driven until a condition holds, the stand-in server's control host (stubs/server), and the
 * process-wide state the app keeps in statics put back between tests.
 */
public class Harness {

    static final String CONTROL = "http://127.0.0.1:" + System.getProperty("http.proxyPort", "8899");

    /** Keeps the seed user's token as the SDK does after a sign-in (token&lt;id&gt; in stubs/server/data.json). */
    public static void signIn(int userId) {
        VKAccessToken.tokenFromUrlString(tokenData(userId)).save();
        VKAccessToken.currentToken();
    }

    /**
     * Answers the sign-in the activity started the way VK's sign-in page does: the SDK's own
     * VKServiceActivity opens its page in a WebView, the page redirects to the blank page with the
     * token, and the SDK's result goes back to the activity that asked.
     */
    public static void answerSignIn(Activity caller, int userId) {
        ShadowActivity.IntentForResult login = shadowOf(caller).getNextStartedActivityForResult();
        VKServiceActivity service = Robolectric.buildActivity(VKServiceActivity.class, login.intent).setup().get();
        WebView page = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://oauth.vk.com/blank.html#" + tokenData(userId), null);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(caller).receiveResult(login.intent, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
    }

    /** The views of a type under root, in view order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** Writes a real JPEG picture at path (a name: in the external storage). */
    public static File jpeg(String path) throws Exception {
        File file = new File(path.startsWith("/") ? path : Environment.getExternalStorageDirectory() + "/" + path);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** What the VK sign-in page hands back. */
    public static String tokenData(int userId) {
        return "access_token=token" + userId + "&user_id=" + userId + "&expires_in=0&secret=s" + userId;
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds; its clock moves on, so
     * delayed posts (layout frames, the long poll's next round, a refresh's delay) come due.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Boolean ok;
            try {
                ok = condition.call();
            } catch (RuntimeException e) {
                ok = false;
            }
            if (Boolean.TRUE.equals(ok)) return;
            Thread.sleep(25);
        }
        fail("timed out waiting for: " + what);
    }

    /** The stand-in's state (GET /state). */
    public static JSONObject state() throws Exception {
        return new JSONObject(call("GET", "/state", null));
    }

    /** A control call of the stand-in: POST /message, /read, /revoke, /reset with form fields. */
    public static String control(String path, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2)
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        return call("POST", path, form.toString());
    }

    private static String call(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(CONTROL + path).openConnection(Proxy.NO_PROXY);
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        in.close();
        return body.toString("UTF-8");
    }

    /** Puts the stand-in back to its seed and the app's static state back to a fresh start. */
    public static void reset() throws Exception {
        control("/reset");
        VKSdk.logout();
        vkLogin.onLogin = false;
        vkGetLongPoll.stopGetLongPollHistory();
        vkGetLongPoll.isActiveLongPollHistory = false;
        vkGetLongPoll.ts = null;
        vkGetLongPoll.pts = null;
        App.chatList = null;
        App.chatListAdapter = null;
        App.chatHistory = null;
        App.chatAdapter = null;
        App.currentChatID = null;
        App.hcChatList = null;
        App.hcChatListAdapter = null;
        App.hcChatAdapter = null;
        App.hcChatHistory = null;
        HomeFragment.lAdapter = null;
        HomeFragment.lObjects.clear();
        getFriends.friends = null;
        ActionBarNotification.countHC = null;
        App.setCurrentActivity(null);
        Field db = App.class.getDeclaredField("DbHelper");   // else it keeps an earlier test's context
        db.setAccessible(true);
        db.set(null, null);
    }
}
