/*
 * Checks the profile flow end to end against a StandInServer, with a second connected client,
 * Peer, that records every presence it receives. The test registers, waits until online with the
 * vCard loaded, opens the profile from the main menu and feeds the photo chooser first a file that
 * is not a picture, then a PNG, through the shadow content resolver. It then checks that the peer
 * loads the same avatar bytes from the vCard and gets a presence carrying the vcard-temp update
 * extension. Last, it picks the second status, pauses the screen, and checks that the peer sees
 * dnd and that a new profile screen shows the same choice.
 */
package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.Spinner;

import com.sylerel.gamma.Host;
import com.sylerel.gamma.Peer;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.StandInTest;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.xmpp.XMPPService;
import com.sylerel.gamma_telstra.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J10: the profile screen, opened from the main menu, publishes a new avatar and the presence status; a peer sees both. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileJobTest extends StandInTest {
    /**
     * Matches on the number followed by "@", so "61477777777@localhost/x" counts while a longer
     * number starting with the same digits, or a null sender, does not.
     */
    private static boolean fromUser(Presence p, String user) {
        return p.getFrom() != null && p.getFrom().toString().startsWith(user + "@");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // bitmaps decode as on a device
    public void avatarAndStatusReachPeer() throws Exception {
        XMPPService service = Host.bindService();
        Peer peer = new Peer(server, "61477777771");
        // The listener runs on Smack's threads while the test thread reads the list, hence a
        // copy-on-write list.
        List<Presence> seen = new CopyOnWriteArrayList<>();
        // The cast holds because the filter passes only presence stanzas.
        peer.connection.addAsyncStanzaListener(p -> seen.add((Presence) p), StanzaTypeFilter.PRESENCE);
        MainActivity main = Phone.register(server, "61477777777");
        // Waits up to 30 s for both the online state and the loaded vCard before the profile is
        // touched.
        assertTrue(StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE && app.preferences.vCardLoaded, 30000));

        // a new user has no photo yet: the main menu opens the profile all the same
        assertTrue(app.preferences.profileAvatar.isEmpty());
        shadowOf(main).clickMenuItem(R.id.action_profile);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, Phone.awaitStarted(ProfileActivity.class, 2000)).setup();
        ProfileActivity profile = controller.get();
        profile.findViewById(R.id.change_profile_photo_btn).performClick();
        AlertDialog photo = (AlertDialog) ShadowDialog.getLatestDialog();
        photo.getListView().performItemClick(null, 1, 1); // choose a photo
        // The chooser is started for a result; its recorded intent is what each result below is
        // matched against.
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        // a file that is no picture leaves the avatar as it was
        Uri text = Uri.parse("content://media/external/images/media/6");
        // The resolver will return these bytes for the URI, which do not decode as an image, so
        // the stored avatar stays empty.
        shadowOf(app.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("no picture".getBytes()));
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(text));
        assertTrue(app.preferences.profileAvatar.isEmpty());

        // A blank 400 by 300 bitmap encoded as PNG (lossless, so the quality of 100 has no
        // effect); the native graphics mode lets it decode again.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The avatar is kept as a Base64 string, decoded below and compared byte for byte with the
        // peer's copy.
        String avatar = app.preferences.profileAvatar;
        assertTrue(avatar.length() > 0);

        VCardManager cards = VCardManager.getInstanceFor(peer.connection);
        // A one-slot array so the polling lambda can hand the loaded card out.
        VCard[] card = new VCard[1];
        // Loading can fail until the card is published; a failure counts as not yet and the poll
        // retries for up to 15 s.
        assertTrue("peer sees no avatar", StandInServer.await(() -> {
            try {
                card[0] = cards.loadVCard(JidCreate.entityBareFrom(app.preferences.ownJid));
            } catch (Exception ex) {
                return false;
            }
            return card[0].getAvatar() != null;
        }, 15000));
        assertArrayEquals(Base64.decode(avatar, Base64.DEFAULT), card[0].getAvatar());
        // The vcard-temp:x:update extension on the user's presence tells peers the avatar changed.
        assertTrue(StandInServer.await(() -> seen.stream().anyMatch(p -> fromUser(p, "61477777777")
                && p.getExtension("x", "vcard-temp:x:update") != null), 10000));

        ((Spinner) profile.findViewById(R.id.status_spinner)).setSelection(1);
        // The status reaches the peer only after the pause, so the dnd check follows it.
        controller.pause();
        assertTrue(StandInServer.await(() -> seen.stream().anyMatch(p -> fromUser(p, "61477777777")
                && p.getMode() == Presence.Mode.dnd), 10000));
        // Position 1 is stored as "dnd" and is shown again by a new profile screen.
        assertEquals("dnd", app.preferences.sharedPreferences.getString("status_mode", null));
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(1, ((Spinner) again.findViewById(R.id.status_spinner)).getSelectedItemPosition());
        peer.close();
    }
}
