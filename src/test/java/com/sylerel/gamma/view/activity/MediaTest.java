/*
 * Sends media both ways between the app and a Peer on the server and checks that it arrives
 * encrypted and signed. Outgoing files from the gallery, the camera and the voice-note button, and
 * several drafts sent at once, are read back through received(), which decrypts each offer, checks
 * its signature and confirms it. Incoming files from the peer are checked in the chat's message
 * list and through rows built by row(), which also play the voice note and open the image preview.
 * The steps share one chat screen and its ShadowActivity. Each chooser intent must be taken from
 * the shadow before the result for it is handed back.
 */
package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sylerel.gamma.Host;
import com.sylerel.gamma.Peer;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.StandInTest;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.xmpp.XMPPService;
import com.sylerel.gamma.xmpp.packets.FileTransferInitiation;
import com.sylerel.gamma_telstra.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MediaTest extends StandInTest {
    /**
     * Encodes a blank RGB image of the given size as JPEG. Only the size tells these images apart,
     * so the tests check widths after decoding.
     */
    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The next file that the peer receives: of the type, decrypted, its signature checked with the app's key; the peer confirms it. */
    private byte[] received(Peer peer, String type) throws Exception {
        // Waits until the peer holds at least one offer; poll then takes the oldest one, so files
        // are checked in the order they were offered.
        assertTrue("nothing offered", StandInServer.await(() -> !peer.files.isEmpty(), 30000));
        // Each queued entry is a pair: the offer stanza at index 0 and the encrypted bytes at
        // index 1.
        Object[] file = peer.files.poll();
        FileTransferInitiation offer = (FileTransferInitiation) file[0];
        assertEquals(type, offer.getMimeType());
        byte[] plain = peer.decrypt(offer, (byte[]) file[1]);
        // The signature is checked against the app's active key id, so a file signed with any
        // other key fails here.
        assertTrue("signature", Peer.verify(plain, offer.signature.signature, app.keyManager.getActiveKeyId()));
        // The peer answers with state 3 for this offer's session, sent to the sender's bare JID.
        peer.receipt(offer.getFrom().asBareJid().toString(), offer.getSessionID(), 3);
        return plain;
    }

    /** The chat's row at the position, as its list binds it. */
    private static View row(ChatActivity chat, int position) {
        // A holder is built and bound outside the RecyclerView's own layout, so a row can be
        // clicked even if the list has not laid it out. The view type is taken from the position
        // so that the matching layout is used.
        RecyclerView.Adapter adapter = chat.msgList.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(chat.msgList, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** J7: images from the gallery and the camera and a voice note go to the peer, also several images at once; the peer's files come back as rows. */
    @Test
    public void imagesAndVoiceNotesTravelBothWaysEncryptedAndSigned() throws Exception {
        XMPPService service = Host.bindService();
        try (Peer peer = new Peer(server, "61433333333")) {
            Phone.register(server, "61431111111");
            Host.installMediaScanner();
            assertTrue("not online", StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE, 30000));
            RosterItem[] contact = new RosterItem[1];
            // The one-slot array lets the lambda keep the item it loaded. The wait lasts until the
            // peer's public key is stored with keySpec 2, since sending to the peer needs that
            // key.
            assertTrue("no key of the peer", StandInServer.await(() -> (contact[0] = Database.getRosterStore(app).getRosterItem(peer.jid())) != null
                    && contact[0].publicKey != null && contact[0].keySpec == 2, 20000));
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                    new Intent(app, ChatActivity.class).putExtra("roster_item", contact[0])).setup().get();
            ShadowActivity shadow = shadowOf(chat);

            // from the gallery: the picker hands back a content URI
            chat.findViewById(R.id.attach_btn).performClick();
            // The attach button starts a chooser for a result, and its intent is needed to hand
            // the picked file back.
            Intent chooser = shadow.getNextStartedActivityForResult().intent;
            Uri picked = Uri.parse("content://media/external/images/media/7");
            // Registering the stream makes the content resolver return this 320x240 JPEG when the
            // app opens the picked URI.
            shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(320, 240)));
            shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
            // After the pick the image sits as one draft and is not sent until the send button is
            // pressed.
            assertEquals(1, ((RecyclerView) chat.findViewById(R.id.draft_list)).getAdapter().getItemCount()); // in the drafts tray
            chat.findViewById(R.id.send_btn).performClick();
            byte[] gallery = received(peer, "image/jpeg");
            // from the camera: it writes the picture to the output its intent names and returns no data
            chat.findViewById(R.id.attach_btn).performClick();
            chooser = shadow.getNextStartedActivityForResult().intent;
            // The camera intent is the chooser's first EXTRA_INITIAL_INTENTS entry. The picture is
            // written to the file behind its EXTRA_OUTPUT before the null-data result is handed
            // back, so the app finds it there.
            Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            Files.write(Host.scannedFile(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), jpeg(640, 480));
            shadow.receiveResult(chooser, Activity.RESULT_OK, null);
            chat.findViewById(R.id.send_btn).performClick();
            byte[] photo = received(peer, "image/jpeg");
            // a voice note: hold the button, the recorder fills its file, release
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            View record = chat.findViewById(R.id.record_btn);
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // ACTION_DOWN has already created the voice_note file in the cache directory; the test
            // takes the first match and writes the recording into it before the release.
            File[] files = chat.getCacheDir().listFiles((dir, name) -> name.startsWith("voice_note"));
            Files.write(files[0].toPath(), "recorded voice".getBytes(StandardCharsets.UTF_8));
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            // The voice note's bytes come through encryption and decryption unchanged, with type
            // audio/aac.
            assertEquals("recorded voice", new String(received(peer, "audio/aac"), StandardCharsets.UTF_8));

            // the peer's image and voice note arrive, checked against its signature, and show as rows
            byte[] picture = jpeg(200, 100);
            peer.sendFile("61431111111@localhost/soprano", "image/jpeg", "IMG-1.jpg", picture, null, "61431111111@localhost");
            peer.sendFile("61431111111@localhost/soprano", "audio/aac", "AUD-1.aac", "peer voice".getBytes(StandardCharsets.UTF_8), null, "61431111111@localhost");
            // Three messages were sent, so the peer's image and voice note are at 3 and 4. The
            // wait also needs the last payload, not only the count.
            assertTrue("peer's files not shown", StandInServer.await(() -> chat.messages.size() == 5 && chat.messages.get(4).payload != null, 30000));
            MessageItem image = chat.messages.get(3), voice = chat.messages.get(4);
            assertArrayEquals(picture, image.payload);
            assertEquals("peer voice", new String(voice.payload, StandardCharsets.UTF_8));
            assertEquals(1, image.groupId); // signature verified
            assertEquals(1, voice.groupId);
            // Robolectric's media player needs media info before it can prepare a source; every
            // source here gets a length of 2000 and no preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
            row(chat, 4).findViewById(R.id.audio_play_btn).performClick();
            // The test takes the voice item's deleted flag turning true as the sign that playback
            // started.
            assertTrue("not playing", StandInServer.await(() -> voice.deleted, 5000));
            // the image preview pages through the chat's three images, opened at the tapped one
            row(chat, 3).findViewById(R.id.msg_image).performClick();
            // The preview holds the chat's three images (gallery, camera, the peer's) and opens at
            // index 2 because the tapped row holds the peer's image, the third image in the chat.
            Intent preview = Host.delivered(shadow.getNextStartedActivity());
            ViewPager pager = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get().findViewById(R.id.img_pager);
            assertEquals(3, pager.getAdapter().getCount());
            assertEquals(2, pager.getCurrentItem());
            pager.setCurrentItem(0);
            assertEquals(0, pager.getCurrentItem());
            // Page 0 holds the gallery image's bytes unchanged, so the pages run from the oldest
            // image to the newest.
            assertArrayEquals(gallery, Files.readAllBytes(new File(preview.<Uri>getParcelableArrayListExtra(ImagePreviewActivity.imageFileListExtra).get(0).getPath()).toPath()));
            // Width 640 shows the camera picture reached the peer at its full size.
            assertEquals(640, ImageIO.read(new ByteArrayInputStream(photo)).getWidth());

            // three images in the drafts tray, sent at once: each reaches the peer with its own key
            Set<Integer> widths = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                chat.findViewById(R.id.attach_btn).performClick();
                chooser = shadow.getNextStartedActivityForResult().intent;
                // Each draft gets its own URI and a width of 30, 31 or 32, so each can be told
                // apart at the peer.
                Uri uri = Uri.parse("content://media/external/images/media/2" + i);
                shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg(30 + i, 20)));
                shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
            }
            chat.findViewById(R.id.send_btn).performClick();
            // The order of arrival is not assumed: widths go into a set and are compared as a
            // whole.
            for (int i = 0; i < 3; i++) widths.add(ImageIO.read(new ByteArrayInputStream(received(peer, "image/jpeg"))).getWidth());
            assertEquals(new HashSet<>(Arrays.asList(30, 31, 32)), widths);

            // a file of no known type (no MIME type, an unknown extension) still arrives (3), and the open chat may have read it (4)
            peer.sendFile("61431111111@localhost/soprano", null, "notes.xyz", "some notes".getBytes(StandardCharsets.UTF_8), null, null);
            // The file is stored with type application/octet-stream. Status 3 and 4 are both
            // accepted, since the open chat may already have marked it read.
            assertTrue("file of no known type not received", StandInServer.await(() -> Database.getMessageStore(app).loadMessages(peer.jid()).stream()
                    .anyMatch(m -> "application/octet-stream".equals(m.contentType) && (m.sendStatus == 3 || m.sendStatus == 4)), 30000));
        }
    }
}
