/*
 * Robolectric tests for the "me" tab and every screen reachable from it, run as a freshly
 * registered account against the stub server. Most tests register an account and log in through
 * `login`, then `openMe` clicks tab_04 and waits until the tab shows that account's data from
 * get_user. Sub-screens are reached with `follow`, and their results are passed back to the caller
 * by hand with `returnResult`. Settings are verified through `PrefsUtil` keys, and system intents
 * through Robolectric's started-activity queue. `otherSettingsClearCacheAndLogOut` uses the `Peer`
 * helpers so a second account can exchange real messages.
 */
package com.vallano.moment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallano.moment.core.App;
import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.login.LoginActivity;
import com.vallano.moment.module.user.userInfo.AboutUsActivity;
import com.vallano.moment.module.user.userInfo.AttentionActivity;
import com.vallano.moment.module.user.userInfo.ChatSettingActivity;
import com.vallano.moment.module.user.userInfo.EditNickName2Activity;
import com.vallano.moment.module.user.userInfo.EditSignActivity;
import com.vallano.moment.module.user.userInfo.FeedbackActivity;
import com.vallano.moment.module.user.userInfo.FloatingActivity;
import com.vallano.moment.module.user.userInfo.OtherSetActivity;
import com.vallano.moment.module.user.userInfo.SetNotifyActivity;
import com.vallano.moment.module.user.userInfo.UserInfoActivity;
import com.vallano.moment.module.user.userInfo.UserQrCodeActivity;
import com.vallano.moment.widget.GuideHomeUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;

import app.dialog.UpdateDialog;
import app.media2.FileHelper;
import app.media2.PrefsUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The "me" tab and the screens it opens, from the app's start, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeTest extends PeerAppTest {
    /**
     * This single password is used both to register and to log in within `login`. The Peer-based
     * test uses `PeerAppTest.PWD` instead.
     */
    private static final String PWD = "pw1234";

    /** A new account logged in through the app, with the me tab open and filled from get_user. */
    private View openMe(MainActivity main, String phone) {
        main.findViewById(R.id.tab_04).performClick();
        View me = main.currentFragment().getView();
        // The expected nickname is "u" plus the last four digits of the 11-digit phone, for
        // example 13800000302 → "u0302", and the username must begin with "007号：". Both come from
        // get_user, so once they appear the tab has finished loading this account.
        waitFor("account from get_user", () -> ("u" + phone.substring(7)).equals(text(me, R.id.tv_nickname))
                && text(me, R.id.tv_username).startsWith("007号："));
        return me;
    }

    /**
     * Each test passes a different number, so `register` always creates a new account before
     * `loginAs` opens MainActivity.
     */
    private MainActivity login(String phone) {
        register(phone, PWD);
        return loginAs(phone, PWD);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searching from the decor view finds ids anywhere in the window, including views outside the
     * content layout.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Hands what the finished child returned to the activity that started it for a result. */
    private static void returnResult(Activity parent, Activity child) {
        // The child must have finished, which means it has set its result. The result is then
        // replayed into the parent with the child's own start intent, so the parent's result
        // handling runs as if the system had delivered it.
        assertTrue(child.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(child);
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    private static void confirmDialog(int buttonId) {
        // This acts on whichever dialog was shown last. The caller passes that dialog's button id,
        // which differs between dialogs (tvConfirm for clearing the cache, tvSure for logout).
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
    }

    @Test
    public void meTabOpensEachScreen() {
        String phone = "13800000301";
        MainActivity main = login(phone);
        View me = openMe(main, phone);
        screenshot(main, "me-01-tab");
        // `items` and `screens` are paired by index. Each opened screen is finished before the
        // next click, so each `follow` call matches the activity that click started.
        int[] items = {R.id.item_user_info, R.id.item_other_setting, R.id.item_chat_setting,
                R.id.item_notify_setting, R.id.item_attention, R.id.item_floating};
        Class<?>[] screens = {UserInfoActivity.class, OtherSetActivity.class, ChatSettingActivity.class,
                SetNotifyActivity.class, AttentionActivity.class, FloatingActivity.class};
        for (int i = 0; i < items.length; i++) {
            me.findViewById(items[i]).performClick();
            Activity screen = follow(screens[i].asSubclass(Activity.class));
            screen.finish();
        }
        // The own QR icon shows once the user guide is closed; its card comes from get_qrcode type=1.
        ViewGroup root = (ViewGroup) main.getWindow().getDecorView();
        // The overlay is searched for from the last child down, so the most recently added view is
        // checked first. The loop stops after closing the first GuideHomeUser it finds.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (root.getChildAt(i) instanceof GuideHomeUser) {
                root.getChildAt(i).findViewById(R.id.tvClose).performClick();
                break;
            }
        }
        assertEquals(View.VISIBLE, me.findViewById(R.id.iv_qr_code).getVisibility());
        me.findViewById(R.id.iv_qr_code).performClick();
        UserQrCodeActivity qr = follow(UserQrCodeActivity.class);
        // The QR card image is fetched asynchronously, so the test waits until the ImageView has
        // any drawable.
        waitFor("QR image", () -> ((ImageView) qr.findViewById(R.id.ivQrCode)).getDrawable() != null);
        screenshot(qr, "me-02-qr");
    }

    @Test
    public void editNicknameAndSignAreSavedAndReloaded() {
        String phone = "13800000302";
        MainActivity main = login(phone);
        View me = openMe(main, phone);
        me.findViewById(R.id.item_user_info).performClick();
        UserInfoActivity info = follow(UserInfoActivity.class);

        info.findViewById(R.id.tvNickname).performClick();
        EditNickName2Activity nick = follow(EditNickName2Activity.class);
        // The editor opens prefilled with the current nickname derived from this test's phone.
        assertEquals("u0302", text(nick, R.id.etContent));
        // The leading and trailing spaces are expected to be trimmed, because the saved nickname
        // is checked as "小明" exactly.
        setText(nick, R.id.etContent, "  小明 ");
        nick.findViewById(R.id.tvConfirm).performClick();
        // UserInfoActivity only saves and shows the new value after it receives the editor's
        // result, which is why `returnResult` is called before waiting.
        returnResult(info, nick);
        waitFor("nickname saved", () -> "小明".equals(text(info, R.id.tvNickname)));

        info.findViewById(R.id.tvSign).performClick();
        EditSignActivity sign = follow(EditSignActivity.class);
        setText(sign, R.id.etContent, "今天也要加油");
        sign.findViewById(R.id.tvConfirm).performClick();
        returnResult(info, sign);
        waitFor("sign saved", () -> "今天也要加油".equals(text(info, R.id.tvSign)));

        // UserInfoEvent makes the me tab load get_user again.
        waitFor("me tab reloaded", () -> "小明".equals(text(me, R.id.tv_nickname))
                && "今天也要加油".equals(text(me, R.id.tv_sign)));
        screenshot(info, "me-03-user-info");
    }

    @Test
    public void otherSettingsClearCacheAndLogOut() {
        Peer me = new Peer("13800000303"), friend = new Peer("13800000313");
        // The friend sends one message before the login, so the chats tab starts with an unread
        // badge of "1" that logout must clear.
        friend.befriend(me);
        friend.say(me, "在吗");
        MainActivity main = loginAs(me.phone, PeerAppTest.PWD);
        waitFor("chats badge", () -> "1".equals(badge(main, R.id.tab_01)));
        openMe(main, me.phone).findViewById(R.id.item_other_setting).performClick();
        OtherSetActivity other = follow(OtherSetActivity.class);
        other.findViewById(R.id.tvCleanCache).performClick();
        // Confirming the cache-clear dialog shows the success toast at once, so it is asserted
        // without waiting.
        confirmDialog(R.id.tvConfirm);
        assertEquals("清理成功", lastToast());

        other.findViewById(R.id.tvLogout).performClick();
        confirmDialog(R.id.tvSure);
        // Logout must clear the token, finish the settings screen and clear the badge on the
        // MainActivity instance from the first login.
        LoginActivity login = follow(LoginActivity.class);
        assertEquals("", PrefsUtil.getString(app(), "token", ""));
        assertTrue(other.isFinishing());
        assertEquals("", badge(main, R.id.tab_01));

        // Another account: none of the first one's chats, then its own, kept in its own database file.
        Peer second = new Peer("13800000323"), secondFriend = new Peer("13800000333");
        secondFriend.befriend(second);
        // The LoginActivity that logout opened is reused for the second account.
        submitLogin(login, second.phone, PeerAppTest.PWD);
        waitFor("second login", login::isFinishing);
        main.findViewById(R.id.tab_01).performClick();
        RecyclerView chats = main.findViewById(R.id.rvList);
        // The chat list is the same RecyclerView inside the same MainActivity, so an empty count
        // shows the first account's conversations were dropped and not merely hidden.
        waitFor("the first account's chat gone", () -> chats.getAdapter().getItemCount() == 0);
        // The test waits until the server reports the second account online before the friend
        // sends, so the message is pushed to a live connection.
        waitFor("connection", () -> "online".equals(secondFriend.call("get_friend_info/" + second.uid)
                .optJSONObject("data").optString("state")));
        secondFriend.say(second, "你好");
        // Exactly one row, showing the friend's nick and a badge of "1", shows that only the new
        // conversation is listed.
        waitFor("the second account's chat", () -> layout(main) != null && shows(chats, secondFriend.nick)
                && chats.getAdapter().getItemCount() == 1 && "1".equals(badge(main, R.id.tab_01)));
        // Each account gets a database file named by its uid followed by "gqj_dev.db", which keeps
        // the two accounts' messages apart.
        assertTrue(java.util.Arrays.asList(app().databaseList()).contains(second.uid + "gqj_dev.db"));
        // The stored conversation key is "friend" plus the friend's uid, and its first message
        // must be the one just received.
        assertEquals("你好", stored("friend" + secondFriend.uid).get(0).getContent());
    }

    @Test
    public void chatNotifyAndFloatingSwitchesAreKept() {
        String phone = "13800000304";
        MainActivity main = login(phone);
        View me = openMe(main, phone);
        me.findViewById(R.id.item_chat_setting).performClick();
        ChatSettingActivity chat = follow(ChatSettingActivity.class);
        chat.findViewById(R.id.toggleEar).performClick();
        // The earpiece setting is stored per user under "modelEar" plus the user id. The silent
        // flag below uses the fixed key "isSilent".
        assertTrue(PrefsUtil.getBoolean(app(), "modelEar" + App.userId, false));

        me.findViewById(R.id.item_notify_setting).performClick();
        SetNotifyActivity notify = follow(SetNotifyActivity.class);
        notify.findViewById(R.id.toggleSilent).performClick();
        assertTrue(PrefsUtil.getBoolean(app(), "isSilent", false));
        notify.findViewById(R.id.toggleNotify).performClick();
        // The notification toggle stores no flag. It opens the system app-details settings screen,
        // which is the next activity Robolectric recorded as started.
        Intent settings = Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        me.findViewById(R.id.item_floating).performClick();
        FloatingActivity floating = follow(FloatingActivity.class);
        floating.findViewById(R.id.toggleFloating).performClick();
        // The floating-window switch is stored under "floatingWindowPermission".
        assertTrue(PrefsUtil.getBoolean(app(), "floatingWindowPermission", false));
    }

    @Test
    public void feedbackWithAnImageIsSent() throws Exception {
        String phone = "13800000305";
        MainActivity main = login(phone);
        openMe(main, phone).findViewById(R.id.item_other_setting).performClick();
        follow(OtherSetActivity.class).findViewById(R.id.tvFeedback).performClick();
        FeedbackActivity feedback = follow(FeedbackActivity.class);

        // A gallery app to pick from, and the picture it returns.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // A gallery activity is registered for ACTION_PICK on images, so the app's pick intent
        // resolves to it in the Robolectric package manager.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        Shadows.shadowOf(app().getPackageManager()).addResolveInfoForIntent(pick, gallery);
        RecyclerView images = feedback.findViewById(R.id.rvImage);
        // Adapter position 0 is the add-picture slot. The test waits until it has been laid out
        // before tapping it.
        waitFor("add-picture slot", () -> images.findViewHolderForAdapterPosition(0) != null);
        images.findViewHolderForAdapterPosition(0).itemView.performClick();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "shot.png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // A media row is inserted and an 8×8 PNG is written to its URI, so the app can read real
        // image data when it receives this URI.
        Uri picked = feedback.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = feedback.getContentResolver().openOutputStream(picked)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pick result is delivered straight to FeedbackActivity, using the same ACTION_PICK
        // intent that was registered above.
        Shadows.shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // After the pick, the list holds two items: one more than the single add-picture slot
        // before.
        assertEquals(2, images.getAdapter().getItemCount());
        setText(feedback, R.id.etContent, "聊天记录搜索很好用");
        setText(feedback, R.id.etContact, phone);
        feedback.findViewById(R.id.tvSubmit).performClick();
        waitFor("feedback sent", feedback::isFinishing);
        assertEquals("您的反馈我们已经收到", lastToast());
    }

    @Test
    public void updateIsFoundDownloadedAndChecked() throws Exception {
        String phone = "13800000306";
        MainActivity main = login(phone);
        openMe(main, phone).findViewById(R.id.item_other_setting).performClick();
        follow(OtherSetActivity.class).findViewById(R.id.tvVersion).performClick();
        AboutUsActivity about = follow(AboutUsActivity.class);
        about.findViewById(R.id.check_update).performClick();
        // The version check runs asynchronously. The test waits until the newest dialog is an
        // UpdateDialog whose text carries the stub's version 9.9.9.
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本9.9.9", text(update.getWindow().getDecorView(), R.id.tvVersion));
        update.findViewById(R.id.tvOk).performClick();
        // tvDownload only becomes visible once the download has completed.
        waitFor("download done", () -> update.findViewById(R.id.tvDownload).getVisibility() == View.VISIBLE);
        screenshot(about, "me-04-update");

        // Install: the MD5 of the downloaded file matches md5_sign, so the installer is asked for.
        update.findViewById(R.id.tvDownload).performClick();
        // The next started activity is the unknown-app-sources settings screen, meaning the app
        // asked for install permission before installing.
        Intent install = Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, install.getAction());
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), android.os.Environment.DIRECTORY_DOWNLOADS);
        // Exactly one file in Downloads starts with the versioned prefix, so repeated downloads
        // did not leave extra copies.
        File[] apks = dir.listFiles((d, name) -> name.startsWith("yiqi8_9_9_9_"));
        assertEquals(1, apks.length);
        // The file's MD5 must equal the md5_sign that get_version returns.
        assertEquals(api("get_version").getJSONObject("data").getString("md5_sign"), FileHelper.md5(apks[0]));
    }
}
