/*
 * Tests the share-into-app flow against the test backend. Each test builds an ACTION_SEND intent,
 * either plain text or a content Uri that MediaProvider resolves back to a file path, and passes
 * it through RedirectActivity with share. postTo then waits for the room and event list, clicks
 * the first child of a group and waits for the success message. newestInRoom or chatsOf read back
 * what the backend stored. share must come before postTo, because it registers the provider and
 * returns the screen that postTo drives.
 */
package com.garmeren.android.activities;

import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing into the app: RedirectActivity takes the system's ACTION_SEND and opens
 * ReceiveShareActivity, which lists the rooms and events; picking one uploads the file if there
 * is one and posts the chat there.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveShareActivityTest extends ScreenTest {
    /**
     * The authority that send builds its Uris on and that share registers MediaProvider under; the
     * two have to agree for the screen to resolve a shared file.
     */
    private static final String MEDIA = "media.test";

    /** The media store as the sharing app's content Uri resolves: the row's DATA is the path after "/". */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }
    }

    private static Intent send(String type, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type);
        return intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + MEDIA + file.getPath()));
    }

    /** Hands the share to RedirectActivity and opens the screen it starts. */
    private static ReceiveShareActivity share(Intent send) {
        // Registered before the activity starts, on every call, so the screen can resolve the
        // stream Uri while it reads the share.
        Robolectric.setupContentProvider(MediaProvider.class, MEDIA);
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, send).setup().get();
        // RedirectActivity only forwards the share: it must already be finishing, and opened then
        // returns the ReceiveShareActivity it started.
        assertTrue(redirect.isFinishing());
        return opened(redirect, ReceiveShareActivity.class);
    }

    /** Waits for the rooms and events, picks the first of the group, and waits for the post. */
    private static Object postTo(ReceiveShareActivity screen, int group) throws Exception {
        final ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.list_view);
        // The adapter is set only once the rooms and events have loaded, so its presence is the
        // signal to go on.
        waitFor(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Only group 0's child count is checked; the seed is expected to give it exactly one room.
        assertEquals(1, adapter.getChildrenCount(0));
        // Clicking a freshly built child view (no view is passed in for reuse) stands in for the
        // user picking that room or event.
        adapter.getChildView(group, 0, false, null, list).performClick();
        // The upload and post run behind a ProgressDialog; once the latest dialog is no longer
        // one, the post is over and that dialog must carry the success tip.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(screen.getString(R.string.tip_send_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Returned so a caller can check what was picked, as the link test does with the Event.
        return adapter.getChild(group, 0);
    }

    /**
     * Reads room 4201's chats (a page of 20 from offset 0) and returns the first one, which the
     * tests treat as the newest; ret and error are passed on to the result along with the list.
     */
    private static Chat newestInRoom() throws Exception {
        final TestBackend.Result<List<Chat>> reply = new TestBackend.Result<>();
        LikeProxy.getInstance().getSpecialChats(4201L, 20, 0, new ChatCallback() {
            @Override
            public void callback(List<Chat> chats) {
                reply.set(ret, error, chats);
            }
        });
        return reply.get().get(0);
    }

    @Test
    public void textIsPostedInTheChosenRoom() throws Exception {
        // Text with no link should arrive unchanged as the message in room 4201, the single child
        // of group 0.
        ReceiveShareActivity screen = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "See you at eight"));
        postTo(screen, 0);
        assertEquals("See you at eight", newestInRoom().Message);
    }

    @Test
    public void imageVideoAndFileAreUploadedAndPostedInTheChosenRoom() throws Exception {
        File photo = file("beach.jpg", "jpeg bytes");
        postTo(share(send("image/jpeg", photo)), 0);
        // An image is stored under an address ending in .img whatever its name was, and uploading
        // must leave the shared file in place.
        assertTrue(newestInRoom().FileUrl.endsWith(".img"));
        assertTrue("the shared original stays", photo.exists());

        postTo(share(send("video/mp4", file("clip.mp4", "video bytes"))), 0);
        Chat video = newestInRoom();
        // The video's stored bytes are fetched back and must equal the shared file's contents, and
        // a video chat carries PhotoID 0.
        assertEquals("video bytes", new String(fetch(video.FileUrl), "UTF-8"));
        assertEquals(Integer.valueOf(0), video.PhotoID);

        postTo(share(send("application/pdf", file("notes.pdf", "pdf bytes"))), 0);
        assertTrue(newestInRoom().FileUrl.endsWith(".pdf"));
    }

    @Test
    public void linkIsPostedToTheChosenEventAsAWebPage() throws Exception {
        // The text holds a link between other words; posting it to group 1, the events, should
        // reduce it to the link.
        ReceiveShareActivity screen = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look: https://example.com/trail here"));
        Event event = (Event) postTo(screen, 1);
        Chat chat = chatsOf(event.ID).get(0);
        // The event's chat is type 14, with both the page address and the message set to the bare
        // link and the surrounding words dropped.
        assertEquals(Integer.valueOf(14), chat.Type);
        assertEquals("https://example.com/trail", chat.PageUrl);
        assertEquals("https://example.com/trail", chat.Message);
    }

    /** A missing video or other file (a PDF): the error shows and nothing else runs. */
    @Test
    public void aMissingFileShowsTheError() throws Exception {
        for (String type : new String[]{"video/mp4", "application/pdf"}) {
            // Each type is shared from a path that does not exist, so MediaProvider hands back a
            // path with no file behind it.
            ReceiveShareActivity screen = share(send(type, new File("/nowhere/gone")));
            ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.list_view);
            LinearLayout parent = (LinearLayout) list.getParent();
            // The error is read as the last child of the list's LinearLayout parent, so the screen
            // is expected to add its error view after the list.
            TextView error = (TextView) parent.getChildAt(parent.getChildCount() - 1);
            assertEquals(screen.getString(R.string.error_receive_file_not_found), error.getText().toString());
            // The sleep and the idle of the main looper give any rooms load that had been started
            // time to land; the adapter must still be null afterwards.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull("the rooms are not loaded", list.getExpandableListAdapter());
        }
    }
}
