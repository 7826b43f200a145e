/*
 * Robolectric tests for the album, file, camera and media viewers, each entered from a one-to-one
 * chat, with the friend acting through the server API. `device` grants storage permissions and
 * registers `MediaProvider` under MediaStore's authority before each test. Tests then add rows
 * with `addToMediaStore` and files with `picture` or `bytes`, and the app's media queries read
 * those rows. `friends` creates the two accounts and `chat` logs in and opens their conversation.
 * Pickers return results that `back` replays into the chat, and `sent` then confirms the server
 * accepted the resulting message. Process-wide caches are reset in `device` so one test's scan or
 * downloads do not leak into the next.
 */
package com.vallano.moment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cjt2325.cameralibrary.JCameraView;
import com.vallano.moment.entity.PhotoData;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.module.chat.AlbumActivity;
import com.vallano.moment.module.chat.AlbumPreActivity;
import com.vallano.moment.module.chat.FileActivity;
import com.vallano.moment.module.chat.FileBrowserActivity;
import com.vallano.moment.module.chat.P2PActivity;
import com.vallano.moment.module.chat.ShowPicActivity;
import com.vallano.moment.module.contact.UserDetailsActivity;
import com.vallano.moment.module.other.MediaShowPicActivity;
import com.vallano.moment.module.other.RecordMediaActivity;
import com.vallano.moment.msgType.MsgFile;
import com.vallano.moment.msgType.MsgPhoto;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import app.download2.DownloadPool;
import app.media.MediaLoader;
import app.media2.ListCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The pickers and viewers, opened from a chat as a user does; the friend acts through the API. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends PeerAppTest {

    /** The device's media store: rows in an in-memory table, queried as MediaStore is. */
    public static class MediaProvider extends ContentProvider {
        /**
         * One in-memory table backs every URI this provider serves.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Passing null to `create` gives an in-memory database. Each `setupContentProvider`
            // call in `device` builds a new provider, so rows never carry over between tests.
            db = SQLiteDatabase.create(null);
            // The columns match the ones `addToMediaStore` fills. `media_type` separates images
            // from videos.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, date_modified INTEGER,"
                    + " mime_type TEXT, width INTEGER, height INTEGER, _size INTEGER, duration INTEGER, media_type INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored, so images, videos and files queries all read the same table.
            // Only the caller's selection narrows the rows.
            return db.query("files", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given URI. `db.insert` returns -1 on failure,
            // which would produce a URI ending in -1.
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public String getType(Uri uri) {
            // Deletes and updates change nothing and report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Both are set by `friends` and stay null in tests that do not call it.
     */
    private Peer me, friend;

    @Before
    public void device() {
        // Both storage permissions are granted by default. `albumScansOnceReadingIsAllowed` denies
        // reading afterwards to test the permission path.
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Process-wide caches outlive a test here; a new process starts without them.
        ListCache.getInstance().getItems().clear();
        // Clearing `loading` makes `waitFor(!MediaLoader.loading)` wait for this test's scan.
        // Nulling the pool instance gives `getInstance` a fresh pool with no pending URLs.
        MediaLoader.loading = false;
        DownloadPool.instance = null;
    }

    /** Two friends; the friend greeted first. */
    private void friends() {
        me = new Peer("13800000001");
        friend = new Peer("13800000002");
        friend.befriend(me);
        // The friend's greeting gives the conversation a row under the friend's nick, which `chat`
        // opens.
        friend.say(me, "你好");
    }

    /** me logged in, in the chat with the friend. */
    private P2PActivity chat() {
        // The chat is opened by the friend's nick from MainActivity after logging in as `me`.
        return openChat(loginAs(me.phone, PWD), friend.nick, P2PActivity.class);
    }

    private P2PActivity chatWithFriend() {
        friends();
        return chat();
    }

    /**
     * The file is a solid-colour PNG of the given size under external storage. Parent folders are
     * created first, and an IOException is rethrown unchecked so tests need not declare it.
     */
    private File picture(String name, int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    /**
     * `setLength` gives the file the exact byte size without writing any content. Only the size
     * matters to the callers, for example the 25 MB limit or the video-length check.
     */
    private File bytes(String name, int size) {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(size);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    /** A row of the media store for file; size is what the store reports. */
    private void addToMediaStore(File file, String mime, long size, long duration, long modified) {
        // Width and height are always stored as 200×100, whatever the real image is. `media_type`
        // uses MediaStore's 3 for video and 1 for image, chosen from the MIME prefix.
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", file.getName());
        v.put("date_modified", modified);
        v.put("mime_type", mime);
        v.put("width", 200);
        v.put("height", 100);
        v.put("_size", size);
        v.put("duration", duration);
        v.put("media_type", mime.startsWith("video") ? 3 : 1);
        app().getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
    }

    private void friendSends(String contentType, String content, String remark) {
        // The verify value is "v" plus the content's hash, so two sends of the same content carry
        // the same value.
        friend.call("send_msg", "to", me.uid, "type", "friend", "content_type", contentType, "content", content,
                "remark", remark, "verify", "v" + content.hashCode());
    }

    /** Hands child's result to parent, which started it for a result. */
    private void back(Activity parent, Activity child) {
        // The child finishes asynchronously, so the test waits first and then replays its result
        // code and data into the parent.
        waitFor("result of " + child.getClass().getSimpleName(), child::isFinishing);
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
    }


    private <T extends View> T waitForView(Activity activity, Class<T> type, java.util.function.Predicate<T> which) {
        // A one-element array lets the lambda keep the view it found. The lookup is repeated until
        // it is non-null, and then the view is cast to the requested type.
        Object[] found = new Object[1];
        waitFor(type.getSimpleName(), () -> (found[0] = find(layout(activity), type, which)) != null);
        return type.cast(found[0]);
    }

    /** Whether the chat shows a message of this type that the server took (status 0). */
    private boolean sent(P2PActivity chat, String contentType) {
        for (MsgBean m : chat.getMessages()) {
            // This returns on the first message with a matching type and status 0. Messages still
            // pending or failed are skipped.
            if (contentType.equals(m.getContent_type()) && m.getMsgStatus() == 0) return true;
        }
        return false;
    }

    private RecyclerView grid(AlbumActivity album, int count) {
        RecyclerView grid = album.findViewById(R.id.rvAlbum);
        // The album loads in the background, so the test waits until the adapter holds exactly
        // `count` items.
        waitFor(count + " pictures", () -> grid.getAdapter().getItemCount() == count);
        return grid;
    }

    @Test
    public void pickedPictureComesBackCompressedAndIsSent() {
        File photo = picture("DCIM/Camera/beach.png", Color.BLUE, 200, 100);
        // The reported size is the file's real length, which stays under the picker limits.
        addToMediaStore(photo, "image/png", photo.length(), 0, 100);
        addToMediaStore(bytes("DCIM/Camera/broken.mp4", 2048), "video/mp4", 2048, 0, 200);  // no duration: left out
        P2PActivity chat = chatWithFriend();
        waitFor("media cache", () -> !MediaLoader.loading);
        // Only the beach photo reaches the cache, because the video row has no duration.
        assertEquals(1, ListCache.getInstance().getItems().size());

        chat.findViewById(R.id.tvAlbum).performClick();
        AlbumActivity album = follow(AlbumActivity.class);
        RecyclerView grid = grid(album, 1);
        screenshot(album, "media-01-album");
        // Ticking the only cell raises the send label to "发送(1)".
        row(album, grid, 0).findViewById(R.id.checkbox).performClick();
        assertEquals("发送(1)", ((TextView) album.findViewById(R.id.tvSend)).getText().toString());
        album.findViewById(R.id.tvSend).performClick();
        back(chat, album);

        // The picked entry keeps the original PNG path and adds a compressed copy. Reading only
        // the bounds shows the copy is JPEG and still 200 px wide, the same as the source.
        ArrayList<PhotoData> picked = (ArrayList<PhotoData>) Shadows.shadowOf(album).getResultIntent().getSerializableExtra("data");
        assertEquals(1, picked.size());
        assertEquals(photo.getAbsolutePath(), picked.get(0).getPath());
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picked.get(0).getCompressPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(200, o.outWidth);
        waitFor("picture sent", () -> sent(chat, "img"));
        assertEquals(picked.get(0).getCompressPath(), chat.getMessages().get(0).getLocalAudioPath());  // the copy went up
        // The friend is offline, so the server queued the picture for them, which shows the
        // message reached the server as an image.
        assertTrue(friend.offline().toString().contains("\"content_type\":\"img\""));
    }

    @Test
    public void albumScansOnceReadingIsAllowed() {
        friends();
        // Reading is denied before the chat opens, so the background scan finds nothing. The photo
        // row is added only after that scan has ended.
        Shadows.shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        P2PActivity chat = chat();
        waitFor("media cache", () -> !MediaLoader.loading);
        File photo = picture("DCIM/new.png", Color.BLUE, 20, 20);
        addToMediaStore(photo, "image/png", photo.length(), 0, 1);
        chat.findViewById(R.id.tvAlbum).performClick();
        AlbumActivity album = follow(AlbumActivity.class);
        // Opening the album asks for the read permission with request code 153, and the grid stays
        // empty meanwhile.
        assertEquals(153, Shadows.shadowOf(album).getLastRequestedPermission().requestCode);
        assertEquals(0, grid(album, 0).getAdapter().getItemCount());

        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission is granted and the callback is replayed with 0 (PERMISSION_GRANTED),
        // which must trigger a new scan that finds the one photo.
        album.onRequestPermissionsResult(153, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        grid(album, 1);
    }

    @Test
    public void pickersKeepToNinePicturesUnder25MB() {
        for (int i = 0; i < 10; i++) {
            File p = picture("DCIM/p" + i + ".png", Color.rgb(20 * i, 100, 200), 40, 40);
            // `date_modified` is 100 - i, so p0 is the newest. The tests expect p0 first in the
            // grid and p9 tenth.
            addToMediaStore(p, "image/png", p.length(), 0, 100 - i);
        }
        File big = picture("DCIM/big.png", Color.RED, 40, 40);
        // The store reports 26 MB for a small file, so only the reported size can push it over the
        // 25 MB limit.
        addToMediaStore(big, "image/png", 26L * 1024 * 1024, 0, 1);  // last in the grid
        P2PActivity chat = chatWithFriend();
        chat.findViewById(R.id.tvAlbum).performClick();
        AlbumActivity album = follow(AlbumActivity.class);
        RecyclerView grid = grid(album, 11);

        // The oversize picture at position 10 has no checkbox at all.
        assertEquals(View.GONE, row(album, grid, 10).findViewById(R.id.checkbox).getVisibility());
        // Nine ticks fill the limit. The tenth tap (p9) is refused with a toast and stays
        // unselected, and the label stops at 9.
        for (int i = 0; i < 9; i++) row(album, grid, i).findViewById(R.id.checkbox).performClick();
        row(album, grid, 9).findViewById(R.id.checkbox).performClick();
        assertEquals("最多可选9张图片", lastToast());
        assertFalse(row(album, grid, 9).findViewById(R.id.checkbox).isSelected());
        assertEquals("发送(9)", ((TextView) album.findViewById(R.id.tvSend)).getText().toString());

        // The preview of the tenth refuses it too, and sends the nine in the order they were picked.
        row(album, grid, 9).performClick();
        AlbumPreActivity preview = follow(AlbumPreActivity.class);
        assertEquals(9, ((ViewPager) preview.findViewById(R.id.vp)).getCurrentItem());
        preview.findViewById(R.id.ivCheck).performClick();
        assertEquals("最多可选9张照片", lastToast());
        ((ViewPager) preview.findViewById(R.id.vp)).setCurrentItem(10);
        assertEquals(View.GONE, preview.findViewById(R.id.ivCheck).getVisibility());
        preview.findViewById(R.id.sendTv).performClick();
        // The preview's result goes to the album first, and then the album's result goes to the
        // chat.
        back(album, preview);
        back(chat, album);
        ArrayList<PhotoData> picked = (ArrayList<PhotoData>) Shadows.shadowOf(album).getResultIntent().getSerializableExtra("data");
        assertEquals(9, picked.size());
        // The list keeps the order of the ticks: p0 first and p8 last.
        assertTrue(picked.get(0).getPath().endsWith("p0.png"));
        assertTrue(picked.get(8).getPath().endsWith("p8.png"));
    }

    @Test
    public void pickedFileComesBackWithItsDescriptionAndIsSent() throws Exception {
        File plan = new File(Environment.getExternalStorageDirectory(), "plan.txt");
        try {
            Files.write(plan.toPath(), "周五开会".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // At 26 MB this file is over the 25 MB file limit, so tapping it must show a toast and
        // leave the picker open.
        bytes("film.zip", 26 * 1024 * 1024);
        P2PActivity chat = chatWithFriend();
        chat.findViewById(R.id.tvFile).performClick();
        FileActivity files = follow(FileActivity.class);
        screenshot(files, "media-02-files");

        fileRow(files, "film.zip").performClick();
        assertEquals("文件超过25M", lastToast());
        assertFalse(files.isFinishing());
        fileRow(files, "plan.txt").performClick();
        back(chat, files);
        Intent result = Shadows.shadowOf(files).getResultIntent();
        assertEquals(plan.getAbsolutePath(), result.getStringExtra("path"));
        JSONObject json = new JSONObject(result.getStringExtra("json"));
        assertEquals("plan.txt", json.optString("fileName"));
        // "周五开会" is four characters of three UTF-8 bytes each, so the file is 12 bytes and the
        // size reads "12B".
        assertEquals("12B", json.optString("fileSize"));
        assertEquals("txt", json.optString("fileType"));
        waitFor("file sent", () -> sent(chat, "file"));
    }

    @Test
    public void sentFileOpensFromItsLinkDownloadedOnceThoughTappedTwice() {
        File plan = new File(Environment.getExternalStorageDirectory(), "plan.txt");
        try {
            Files.write(plan.toPath(), "周五开会".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        P2PActivity chat = chatWithFriend();
        chat.findViewById(R.id.tvFile).performClick();
        FileActivity files = follow(FileActivity.class);
        fileRow(files, "plan.txt").performClick();
        back(chat, files);
        waitFor("file sent", () -> sent(chat, "file"));
        // The bubble's content changes from a local path to an http URL once the upload ends. The
        // object key is everything after the server's base URL plus "oss/".
        MsgFile bubble = waitForView(chat, MsgFile.class, f -> f.getMsgBean().getContent().startsWith("http"));
        String key = bubble.getMsgBean().getContent().substring((server.baseUrl() + "oss/").length());
        // Two quick taps start two FileBrowserActivity instances, but the server must serve the
        // file only once.
        bubble.performClick();
        bubble.performClick();
        FileBrowserActivity first = follow(FileBrowserActivity.class);
        follow(FileBrowserActivity.class);
        waitForView(first, TextView.class, t -> "周五开会".contentEquals(t.getText()));
        assertEquals(1, server.fileReads(key));
    }

    private View fileRow(FileActivity files, String name) {
        RecyclerView list = files.findViewById(R.id.rvFile);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(files, list, i);
            if (name.equals(((TextView) row.findViewById(R.id.tvName)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void cameraPhotoAndVideoComeBack() {
        P2PActivity chat = chatWithFriend();
        chat.findViewById(R.id.tvCamera).performClick();
        RecordMediaActivity camera = follow(RecordMediaActivity.class);
        // `JCameraView.nextResult` sets the file the next shutter press produces. A 20 KB clip is
        // rejected as too short, and the screen stays open.
        JCameraView.nextResult = bytes("DCIM/short.mp4", 20 * 1024).getAbsolutePath();
        shutter(camera).performClick();
        assertEquals("录制时间过短", lastToast());
        assertFalse(camera.isFinishing());
        JCameraView.nextResult = bytes("DCIM/clip.mp4", 200 * 1024).getAbsolutePath();
        shutter(camera).performClick();
        assertTrue(camera.isFinishing());
        // The 200 KB clip is accepted with type 2, and the returned path points to a file of
        // exactly that size.
        assertEquals(2, Shadows.shadowOf(camera).getResultIntent().getIntExtra("type", 0));
        assertEquals(200 * 1024, new File(Shadows.shadowOf(camera).getResultIntent().getStringExtra("path")).length());

        chat.findViewById(R.id.tvCamera).performClick();
        RecordMediaActivity photo = follow(RecordMediaActivity.class);
        JCameraView.nextResult = picture("DCIM/shot.png", Color.GREEN, 64, 48).getAbsolutePath();
        shutter(photo).performClick();
        back(chat, photo);
        Intent result = Shadows.shadowOf(photo).getResultIntent();
        // The photo comes back with type 1 and keeps its 64 px width.
        assertEquals(1, result.getIntExtra("type", 0));
        assertEquals(64, BitmapFactory.decodeFile(result.getStringExtra("path")).getWidth());
        waitFor("photo sent", () -> sent(chat, "img"));
    }

    private View shutter(RecordMediaActivity camera) {
        // The shutter is found by its "拍摄" label, waiting until the camera view has built it.
        return waitForView(camera, TextView.class, t -> "拍摄".contentEquals(t.getText()));
    }

    @Test
    public void friendsPictureIsViewedAndSaved() {
        friends();
        // The friend's avatar is uploaded and set on their profile before `me` logs in.
        friend.call("update_user", "avatar", upload("avatar/friend.png", png(Color.MAGENTA)));
        P2PActivity chat = chat();
        // The first visible ivLeft view in the chat is tapped to open the friend's details.
        waitForView(chat, View.class, v -> v.getId() == R.id.ivLeft && v.getVisibility() == View.VISIBLE).performClick();
        UserDetailsActivity details = follow(UserDetailsActivity.class);
        waitFor("profile with avatar", () -> {
            // The avatar container is tapped again on each check until a start is queued, because
            // the avatar may not have loaded on the first taps. `peekNextStartedActivity` leaves
            // the intent for `follow`.
            details.findViewById(R.id.avatar_container).performClick();
            return Shadows.shadowOf(app()).peekNextStartedActivity() != null;
        });
        ShowPicActivity pic = follow(ShowPicActivity.class);
        View photo = waitForView(pic, View.class, v -> v.getId() == R.id.photoView);
        photo.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSave).performClick();
        // A long press and Save must write the picture under gqjExt/downLocal with its original
        // name and colour.
        File saved = new File(Environment.getExternalStorageDirectory(), "gqjExt/downLocal/friend.png");
        waitFor("saved", saved::exists);
        assertEquals("保存成功", lastToast());
        assertEquals(Color.MAGENTA, BitmapFactory.decodeFile(saved.getAbsolutePath()).getPixel(1, 1));
        // The last broadcast must be a media-scanner request, so the saved file shows up in
        // galleries.
        Intent scan = Shadows.shadowOf(app()).getBroadcastIntents().get(Shadows.shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
    }

    /**
     * This returns the bytes of a 32×32 solid-colour PNG, used as upload content.
     */
    private byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void chatPicturesAndVideosAreSwipedThrough() {
        friends();
        String first = upload("chat/first.png", png(Color.YELLOW));
        String video = upload("chat/clip.mp4", new byte[4096]);
        String last = upload("chat/last.png", png(Color.CYAN));
        friendSends("img", first, "{}");
        // The video's remark carries the first picture's URL. The pictures use "{}".
        friendSends("video", video, first);
        friendSends("img", last, "{}");
        P2PActivity chat = chat();
        MsgPhoto bubble = waitForView(chat, MsgPhoto.class, p -> last.equals(p.msgBean.getContent()));
        bubble.findViewById(R.id.ivContent).performClick();
        MediaShowPicActivity pager = follow(MediaShowPicActivity.class);
        ViewPager vp = pager.findViewById(R.id.viewPager);
        // The viewer pages through all three media messages and opens on index 2, the last picture
        // that was tapped.
        assertEquals(3, vp.getAdapter().getCount());
        assertEquals(2, vp.getCurrentItem());
        vp.setCurrentItem(1, false);
        // Laying out the pager builds the page views, so `find` can reach the video page straight
        // after switching.
        layout(pager);
        View videoPage = find(vp, View.class, v -> v.getId() == R.id.frameVideo && v.getVisibility() == View.VISIBLE);
        assertNotNull(videoPage);
        waitFor("video cover", () -> ((ImageView) videoPage.findViewById(R.id.ivCover)).getDrawable() instanceof BitmapDrawable);
        screenshot(pager, "media-03-video-page");
        vp.setCurrentItem(0, false);
        // Page 0 must show the first picture, identified by its yellow pixel.
        waitForView(pager, ImageView.class, v -> v.getId() == R.id.photoView && v.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(1, 1) == Color.YELLOW);
    }

    @Test
    public void receivedFileIsDownloadedOnceEvenWhenTappedTwiceThenOpens() {
        friends();
        // "球赛周六晚八点" is seven characters of three UTF-8 bytes each, giving 21 bytes, which matches
        // the "21B" size in the remark and the local length checked below.
        String url = upload("file/notes.txt", "球赛周六晚八点".getBytes(StandardCharsets.UTF_8));
        friendSends("file", url, "{\"fileName\":\"notes.txt\",\"fileSize\":\"21B\",\"fileType\":\"txt\"}");
        P2PActivity chat = chat();
        MsgFile bubble = waitForView(chat, MsgFile.class, f -> true);
        bubble.performClick();
        bubble.performClick();
        File local = new File(Environment.getExternalStorageDirectory(), "gqjExt/downFile/notes.txt");
        // The download is done when the local file has all 21 bytes and the pool has no pending
        // URLs. Only one server read means the second tap did not start another download.
        waitFor("download", () -> local.length() == 21 && DownloadPool.getInstance().pendingUrls.isEmpty());
        assertEquals(1, server.fileReads("file/notes.txt"));
        bubble.performLongClick();
        // After the download, the long-press menu still shows tvCopy, labelled "下载".
        TextView download = ShadowDialog.getLatestDialog().findViewById(R.id.tvCopy);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals("下载", download.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // A third tap opens the browser on the local copy, and the server read count stays at 1.
        bubble.performClick();
        FileBrowserActivity browser = follow(FileBrowserActivity.class);
        waitForView(browser, TextView.class, t -> "球赛周六晚八点".contentEquals(t.getText()));
        screenshot(browser, "media-04-file");
        assertEquals(1, server.fileReads("file/notes.txt"));
    }
}
