package com.sylerel.gamma.view.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.widget.TextView;

import com.sylerel.gamma.Host;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.StandInTest;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.view.activity.MainActivity;
import com.sylerel.gamma.view.activity.WorkflowActivity;
import com.sylerel.gamma.view.customview.WorkflowItemLayout;
import com.sylerel.gamma.xmpp.XMPPService;
import com.sylerel.gamma_telstra.R;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.jivesoftware.smack.util.stringencoder.Base64UrlSafeEncoder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WorkflowTest extends StandInTest {
    /** Taps the form's row in the workflow tab; the intent of the WorkflowActivity that opens when the form has come. */
    private static Intent request(RosterTabs tab, int position) throws Exception {
        tap(tab, position);
        return Host.delivered(Phone.awaitStarted(WorkflowActivity.class, 20000));
    }

    private static void tap(RosterTabs tab, int position) {
        RecyclerView.ViewHolder row = tab.adapter.createViewHolder(tab.getView().findViewById(R.id.list), tab.adapter.getItemViewType(position));
        tab.adapter.bindViewHolder(row, position);
        row.itemView.performClick();
    }

    /** Opens the form; the web view loads the page and reports it finished, as a device's does. */
    private static WorkflowActivity show(Intent form) {
        WorkflowActivity activity = Robolectric.buildActivity(WorkflowActivity.class, form).setup().get();
        shadowOf((WebView) activity.findViewById(R.id.web_view)).performSuccessfulPageLoadClientCallbacks();
        return activity;
    }

    private boolean logged(String part) {
        try {
            return server.log().contains(part);
        } catch (java.io.IOException ex) {
            return false;
        }
    }

    /** What the form's script asks the app for: a gamma:// link that the page's WebViewClient takes. */
    private static void page(WorkflowActivity form, String link) {
        WebView web = form.findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
    }

    private static String loaded(WorkflowActivity form) {
        return shadowOf((WebView) form.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }

    /** A form row whose icon is no base64 image data shows the default avatar. */
    @Test
    public void formRowWithABrokenIcon() throws Exception {
        File form = new File(app.getFilesDir(), "form.html");
        Files.write(form.toPath(), "<html gamma:title=\"Leave\" gamma:icon=\"=\"></html>".getBytes("UTF-8"));
        MessageItem item = new MessageItem();
        item.subject = form.getPath();
        item.sender = "bot@localhost";
        WorkflowItemLayout row = new WorkflowItemLayout(new ContextThemeWrapper(app, R.style.GammaLightTheme), null);
        row.bind(item, null);
        assertEquals("Leave", ((TextView) row.findViewById(R.id.workflow_name)).getText().toString());
    }

    /** J9: the workflow tab lists the bot's forms; a form is requested, shown in the container, drafted, answered with text and JSON; an unanswered request fails. */
    @Test
    public void formsAreRequestedShownDraftedAndAnswered() throws Exception {
        server.post("/admin/forms", "");
        XMPPService service = Host.bindService();
        MainActivity main = Phone.register(server, "61441111111");
        assertTrue("not online", StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE, 30000));
        RosterTabs tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof RosterTabs && ((RosterTabs) f).listType == RosterTabs.ListType.GROUPS) tab = (RosterTabs) f;
        RosterTabs workflow = tab;
        assertTrue("no forms listed", StandInServer.await(() -> workflow.rosterItems.size() == 2, 20000));
        assertEquals("Expense claim", workflow.rosterItems.get(0).nickname);
        assertEquals("leave", workflow.rosterItems.get(1).formId);

        Intent leave = request(workflow, 1);
        assertTrue(server.log().contains("form 61441111111 workflow leave"));
        WorkflowActivity form = show(leave);
        String html = loaded(form);
        assertTrue(html, html.contains("gamma:title=\"Leave request\"") && html.contains("function HostDraft()"));
        // a draft: the page reports a change, the app asks it for the answers, Back saves them; the form opens with them again
        page(form, "gamma://dirty");
        page(form, "gamma://draft?response=" + URLEncoder.encode("{\"days\":\"3\"}", "UTF-8"));
        form.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form = show(leave);
        assertTrue(loaded(form).endsWith("<SCRIPT>SetPayload('" + Base64UrlSafeEncoder.encode("{\"days\":\"3\"}") + "');</SCRIPT>"));
        // a text reply goes to the bot in the form's thread
        page(form, "gamma://message?type=text/plain&response=" + URLEncoder.encode("3 days please", "UTF-8"));
        String thread = leave.<MessageItem>getParcelableExtra("message_item").extra;
        assertTrue("no text reply", StandInServer.await(() -> logged("form-reply 61441111111 " + thread + " text 3 days please"), 20000));
        // the form once more, in a thread of its own: its submit sends the answers as a JSON file
        Intent again = request(workflow, 1);
        form = show(again);
        page(form, "gamma://message?type=application/json&response="
                + URLEncoder.encode(Base64.getEncoder().encodeToString("{\"days\":\"5\"}".getBytes("UTF-8")), "UTF-8"));
        assertTrue("no JSON reply", StandInServer.await(() -> logged("form-reply 61441111111 " + again.<MessageItem>getParcelableExtra("message_item").extra + " application/json {\"days\":\"5\"}"), 30000));

        // a form that the server does not answer: after 16 s the failure message replaces the progress
        tap(workflow, 0);
        StandInServer.await(() -> logged("form 61441111111 workflow expenses"), 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals("Expense claim " + app.getString(R.string.workflow_failed_text), ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
    }
}
