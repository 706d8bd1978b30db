/*
 * Opens the chat, image preview, workflow and settings screens directly with the extras another
 * screen would pass, then checks what they show using the Screens helpers. Before each test the
 * service is bound and external storage is reported as mounted. Messages are saved into the
 * message store before a screen opens, so the screen finds them when it loads. The message helper
 * first waits for the XMPP connection's vCard manager to exist.
 */
package com.sylerel.gamma.view.activity;

import static com.sylerel.gamma.view.activity.Screens.assertShown;
import static com.sylerel.gamma.view.activity.Screens.open;
import static com.sylerel.gamma.view.activity.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Host;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma_telstra.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Screens opened from another screen's extras, without servers: chat, image preview, workflow form, settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Contact jid shared by the chat test's saved messages, its roster extra and the current-chat
     * check.
     */
    private static final String ALICE = "61422222222@localhost";
    private GammaApplication app;

    @Before
    public void setUp() {
        // The application is read in setUp, so each test uses Robolectric's instance for that
        // test.
        app = (GammaApplication) RuntimeEnvironment.getApplication();
        // Binding the service starts the client whose vCard manager the message helper waits for.
        Host.bindService();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device
    }

    /**
     * Only jid and nickname are filled; the nickname is what the chat toolbar is expected to show.
     */
    private static RosterItem contact(String jid, String nickname) {
        RosterItem item = new RosterItem();
        item.jid = jid;
        item.nickname = nickname;
        return item;
    }

    /** A message as the message listener (incoming) or the chat manager (outgoing) stores it. */
    private MessageItem message(int direction, String jid, String type, String body, byte[] payload, String thread) throws Exception {
        assertTrue(StandInServer.await(() -> app.xmppConnection.vCardManager != null, 10000)); // the client's first attempt built it
        MessageItem message = new MessageItem();
        // The thread argument is stored in extra: the chat messages pass null and the workflow
        // form passes a thread id.
        message.extra = thread;
        message.sender = jid;
        message.direction = direction;
        // The nanosecond timestamp keeps packet ids distinct between messages saved within one
        // test.
        message.packetId = "pid-" + System.nanoTime();
        message.contentType = type;
        message.body = body;
        message.payload = payload;
        message.sentTime = System.currentTimeMillis();
        // Send status 3 is set on every message, whether incoming or outgoing.
        message.sendStatus = 3;
        // Direction 0 is saved as incoming and any other value as outgoing; the tests pass 1 for
        // outgoing.
        if (direction == 0) Database.getMessageStore(app).saveIncoming(message);
        else Database.getMessageStore(app).saveOutgoing(message);
        return message;
    }

    /** J6: the chat with a contact shows its name in the toolbar and the conversation. */
    @Test
    public void chatOpensWithContact() throws Exception {
        // One incoming message and then one outgoing, so the list should show them in that order
        // at positions 0 and 1.
        message(0, ALICE, "text/plain", "hello there", null, null);
        message(1, ALICE, "text/plain", "hi Alice", null, null);
        Intent intent = new Intent(app, ChatActivity.class).putExtra("roster_item", contact(ALICE, "Alice"));
        ChatActivity chat = open(ChatActivity.class, intent);
        assertShown(chat, R.id.toolbar_title, "Alice");
        assertTrue(chat.findViewById(R.id.toolbar_icon).isShown());
        // The chips input is hidden for this contact's chat, while the text input and the record
        // button are shown.
        assertEquals(View.GONE, chat.findViewById(R.id.chips_input).getVisibility());
        assertTrue(chat.findViewById(R.id.user_input).isShown());
        assertTrue(chat.findViewById(R.id.record_btn).isShown());
        RecyclerView list = chat.findViewById(R.id.msg_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("hello there", text(row(list, 0)));
        assertEquals("hi Alice", text(row(list, 1)));
        // Opening the chat records this contact as the application's current chat.
        assertEquals(ALICE, app.currentChatJid);
    }

    private static String text(View row) {
        // Fails if the row's message text view is not shown, rather than returning hidden text.
        TextView text = row.findViewById(R.id.msg_text);
        assertTrue(text.isShown());
        return text.getText().toString();
    }

    /** J7: the image preview pages through the images handed over, opened at the one asked for. */
    @Test
    public void imagePreviewOpens() throws Exception {
        ArrayList<Uri> images = new ArrayList<>();
        // Two 8 by 8 PNG files are written to the cache directory so the pager has real files
        // behind its URIs.
        for (int i = 0; i < 2; i++) {
            File file = new File(app.getCacheDir(), "image" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            images.add(Uri.fromFile(file));
        }
        Intent intent = new Intent(app, ImagePreviewActivity.class)
                .putParcelableArrayListExtra(ImagePreviewActivity.imageFileListExtra, images)
                .putExtra(ImagePreviewActivity.imagePositionExtra, 1);
        ImagePreviewActivity preview = open(ImagePreviewActivity.class, intent);
        ViewPager pager = preview.findViewById(R.id.img_pager);
        assertTrue(pager.isShown());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(preview.findViewById(R.id.img_preview).isShown());
    }

    /** J9: a received form opens in the workflow screen, its HTML inside the container page. */
    @Test
    public void workflowOpensForm() throws Exception {
        String form = "<form gamma:title=\"Leave request\"><input name=\"days\"/></form>";
        // Saved as an incoming soprano/ghtml message on thread-1, with the form's bytes as its
        // payload.
        MessageItem message = message(0, "leave@forms.localhost", "soprano/ghtml", "Interactive message", form.getBytes(), "thread-1");
        Intent intent = new Intent(app, WorkflowActivity.class).putExtra("message_item", message);
        WorkflowActivity workflow = open(WorkflowActivity.class, intent);
        WebView web = workflow.findViewById(R.id.web_view);
        assertTrue(web.isShown());
        // The WebView's last loadDataWithBaseURL call carries the container page built around the
        // form.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(form));
        // The marker must be gone from the page, which must now contain the form.
        assertFalse(page, page.contains("@@!--PAYLOAD--!@@"));
    }

    /** J11: the settings screen lists its preferences. */
    @Test
    public void settingsOpens() {
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // The preference screen and its list view both count three entries, and the first is
        // titled with the sound preference string.
        assertEquals(3, settings.getPreferenceScreen().getPreferenceCount());
        ListView list = settings.findViewById(android.R.id.list);
        assertTrue(list.isShown());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.pref_sound), settings.getPreferenceScreen().getPreference(0).getTitle().toString());
    }
}
