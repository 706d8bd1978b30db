/*
 * Shows one workflow message as a list row: a header with name, avatar, badge and expand chevron
 * above a detail area of child rows. bind fills the header from a MessageItem, decrypting the
 * subject file when item.path is set, and takes the title and avatar from attributes in the
 * markup. It checks for a pending action on a background thread to choose the expanded state, then
 * starts DetailLoadTask. That task loads the thread's messages and passes them to showChildren on
 * the main thread. showChildren adds one row per shown child, and turns each outgoing reply into a
 * status line on the row of the message it answers.
 */
package com.sylerel.gamma.view.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.crypto.KeyManager;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.util.AvatarImages;
import com.sylerel.gamma.util.FileUtils;
import com.sylerel.gamma.util.HtmlContainer;
import com.sylerel.gamma.util.TimeUtils;
import com.sylerel.gamma.view.adapter.MessageAdapter;
import com.sylerel.gamma.view.activity.WorkflowActivity;
import com.sylerel.gamma_telstra.R;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WorkflowItemLayout extends LinearLayout {
    private Context context;
    private RelativeLayout parentLayout;
    private LinearLayout detailLayout;
    private TextView nameView;
    private ImageView expandButton;
    private WorkflowAvatar avatar;
    private ImageView badgeView;

    private GammaApplication application;
    private MessageStore dao;
    private KeyManager keyManager;

    /**
     * Tracks whether the detail area is shown. The click toggle and setExpanded both keep it in
     * step with the chevron.
     */
    private boolean expanded = true;

    public WorkflowItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WorkflowItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        View layout = LayoutInflater.from(this.context).inflate(R.layout.msg_item_workflow, this, true);

        this.parentLayout = layout.findViewById(R.id.workflow_parent);
        this.detailLayout = layout.findViewById(R.id.workflow_detail_layout);
        this.nameView = layout.findViewById(R.id.workflow_name);
        this.expandButton = layout.findViewById(R.id.workflow_expand_btn);
        this.avatar = layout.findViewById(R.id.workflow_avatar);
        this.badgeView = layout.findViewById(R.id.workflow_badge);

        // The application, message store and key manager are fetched once per view and reused by
        // every bind and click.
        application = GammaApplication.getInstance(this.context);
        dao = Database.getMessageStore(this.context);
        keyManager = application.keyManager;

        // Only the header area toggles the detail rows; bind later adds a long-click listener on
        // the same view.
        parentLayout.setOnClickListener((View v) -> {
            workflowLayoutOnClick(v);
        });
    }

    /**
     * Sets visibility from the old flag, then flips the flag, so the chevron reflects the new
     * state. Unlike setExpanded, this leaves the badge as it is.
     */
    private void workflowLayoutOnClick(View v) {
        detailLayout.setVisibility(expanded ? View.GONE : View.VISIBLE);
        expanded = !expanded;
        expandButton.setImageResource(expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down);
    }

    /**
     * The whole MessageItem goes into the intent under "message_item", so the putExtra overload
     * requires MessageItem to be Parcelable or Serializable.
     */
    private void openDetailActivity (MessageItem item) {
        Intent i = new Intent(context, WorkflowActivity.class);
        i.putExtra("message_item", item);
        context.startActivity(i);
    }

    private void workflowBtnOnClick(MessageItem item, View v) {
        openDetailActivity(item);
    }

    /**
     * Marks the application as locked, then resends on a new thread so the click returns at once.
     * Only a failed item (sendStatus -1) is sent again. An item with no path and a null or
     * text/plain content type goes through sendMessage. Anything else goes through sendMediaAsync
     * with the recipient keys of the sender's roster entry.
     */
    private void resendBtnOnClick(MessageItem item, View v) {
        application.locked = true;
        new Thread(() -> {
            if (item.sendStatus == -1) {
                if (item.path == null && (item.contentType == null || item.contentType.equals("text/plain"))) {
                    application.xmppConnection.chatManager.sendMessage(item, false, true);

                } else {
                    application.xmppConnection.chatManager.sendMediaAsync(item,
                            keyManager.getRecipientKeys(Database.getRosterStore(context).getRosterItem(item.sender)), false, true);
                }
            }
        }).start();
    }

    private void contentOnClick(MessageItem item, View v) {
        openDetailActivity(item);
    }

    /**
     * Drives badge, detail area, chevron and flag together. INVISIBLE keeps the badge's space in
     * the header while collapsed.
     */
    private void setExpanded(boolean isExpanded) {
        badgeView.setVisibility(isExpanded ? View.VISIBLE : View.INVISIBLE);
        detailLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        expandButton.setImageResource(isExpanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down);
        expanded = isExpanded;
    }

    public final void bind(MessageItem item, MessageAdapter.MessageListener listener) {
        // The subject holds a file path. Its text is shown as is, unless item.path is set; then
        // the file's bytes are passed with path, width and height to decryptMessage, and the
        // result replaces the text.
        String display = FileUtils.readText(item.subject);

        if (item.path != null) {
            byte[] text = FileUtils.readBytes(item.subject);
            byte[] decrypt = application.keyManager.decryptMessage(item.path, text, item.width, item.height);
            // new String(byte[]) decodes with the platform default charset.
            display = new String(decrypt);
        }
        nameView.setText(HtmlContainer.getFormTitle(context, display));

        // The lookbehind captures the value of gamma:ligature up to the next quote, so
        // gamma:ligature="abc" yields abc. A ligature takes precedence over an icon attribute, and
        // neither gives the fa_exchange default.
        String ligatureString = HtmlContainer.findFirstMatch(display, "(?<=(gamma:ligature=\"))[^\"]*");
        Bitmap avatarBmp;
        if (ligatureString != null) {
            avatarBmp = AvatarImages.createIconAvatar(context, ligatureString,
                    R.color.ligature);
        } else {
            String iconString = HtmlContainer.findFirstMatch(display, "(?<=(gamma:icon=\"))[^\"]*");
            if (iconString != null) {
                // The icon attribute holds base64 image data. It is scaled to 75x75 px without
                // filtering, whatever its aspect ratio. An icon that is no such data gets the
                // default avatar.
                Bitmap bitmap = null;
                try {
                    byte[] imageBytes = Base64.decode(iconString, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                } catch (IllegalArgumentException e) {
                    // not base64: bitmap stays null
                }
                avatarBmp = bitmap != null ? Bitmap.createScaledBitmap(bitmap, 75, 75, false)
                        : AvatarImages.createIconAvatar(context, "fa_exchange", R.color.white);

            } else {
                avatarBmp = AvatarImages.createIconAvatar(context, "fa_exchange",
                        R.color.white);
            }
        }
        // Set synchronously, before the background checks below, so a recycled row shows the new
        // avatar at once.
        avatar.avatar.setImageBitmap(avatarBmp);

        // The pending-action query runs on a new thread. Its result is posted through detailLayout
        // so setExpanded runs on the main thread.
        new Thread(() -> {
            String chatId = item.sender;
            String extra = item.extra;
            boolean hasPendingAction = dao.hasPendingAction(chatId, extra);

            detailLayout.post(() -> setExpanded(hasPendingAction));
        }).start();

        // Set on every bind so the listener captures the current item, not one from an earlier
        // bind.
        parentLayout.setOnLongClickListener((View v) -> onLongClick(listener, item, v));

        // The thread-pool executor lets several rows load their threads in parallel instead of
        // queueing on AsyncTask's default serial executor.
        new DetailLoadTask(context, item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true even with a null listener, so the long click is always consumed and no click
     * follows it.
     */
    private static boolean onLongClick(MessageAdapter.MessageListener listener, MessageItem item, View v) {
        if (listener != null)
            listener.onMessageClick(item);
        return true;
    }

    /**
     * A raw AsyncTask: doInBackground runs the thread query off the main thread, and onPostExecute
     * hands the list to showChildren on the main thread.
     */
    final class DetailLoadTask extends AsyncTask {
        private MessageItem item;
        private MessageStore dao;

        DetailLoadTask(Context context, MessageItem msgItem) {
            item = msgItem;
            // Takes its own store reference from the context rather than using the enclosing
            // view's dao.
            dao = Database.getMessageStore(context);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected final Object doInBackground(Object[] objects) {
            String chatId = item.sender;
            String thread = item.extra;
            return dao.loadThreadAsync(chatId, thread);
        }

        @Override
        protected final void onPostExecute(Object result) {
            List<MessageItem> children = (List) result;
            showChildren(item, children);
        }
    }

    /**
     * Rebuilds the detail area from detail in list order. The store queries, file reads and
     * decryption for each child run on the calling thread, which is the main thread when reached
     * through DetailLoadTask.
     */
    @SuppressLint("WrongThread")
    final void showChildren(MessageItem item, List<MessageItem> detail) {
        // now is read once, so every row's relative time is measured against the same instant.
        Date currentDate = new Date();
        long now = currentDate.getTime();

        // Clears earlier rows without requesting a layout pass; each addView below requests one.
        detailLayout.removeAllViewsInLayout();
        for (int position = 0; position < detail.size(); ++position) {
            MessageItem childItem = detail.get(position);
            long time = childItem.sentTime;

            View layout;
            final ImageView childImage;
            final TextView childText;
            final TextView statusText;
            final TextView mainButton;
            final TextView timeView;
            final ImageButton audioButton;
            final LinearLayout contentLayout;
            final ImageView dotImage;
            String durationString = TimeUtils.formatRelativeTime(context, now, time);
            // Both values are computed before the status check, so they are also computed for
            // children that are skipped.
            boolean pendingAction = dao.hasPendingAction(childItem.sender, childItem.extra);

            // A child with sendStatus 0 gets no row and no tag, so a reply pointing at it finds no
            // origin and is skipped too.
            if (childItem.sendStatus == 0) {
                continue;
            }

            layout = LayoutInflater.from(context).inflate(R.layout.msg_item_workflow_detail, null);
            // The tag is the boxed chat id found for the child's packetId. Replies look up their
            // origin with findViewWithTag(threadId), so both must use the same id space.
            layout.setTag(Integer.valueOf(dao.findChatId(childItem.packetId)));

            timeView = layout.findViewById(R.id.workflow_time_tv);
            childText = layout.findViewById(R.id.workflow_child_textview);
            childImage = layout.findViewById(R.id.workflow_child_image);
            mainButton = layout.findViewById(R.id.workflow_child_main_button);
            statusText = layout.findViewById(R.id.workflow_child_status);
            dotImage = layout.findViewById(R.id.workflow_child_constant_image1);
            audioButton = layout.findViewById(R.id.workflow_audio_btn);
            contentLayout = layout.findViewById(R.id.workflow_content_layout);

            // Every optional view starts hidden; the branches below show only those that apply to
            // the child.
            audioButton.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            statusText.setVisibility(View.GONE);
            childImage.setVisibility(View.GONE);
            childText.setVisibility(View.GONE);
            mainButton.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            audioButton.setVisibility(View.GONE);

            int timeTextColor;
            // The unactioned style is used only when the thread still has a pending action and the
            // child is not a reply (threadId -1). Every other row gets the actioned style and the
            // disabled time color.
            if (pendingAction && childItem.threadId == -1) {
                mainButton.setBackgroundResource(R.drawable.workflow_btn_unactioned);
                mainButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                dotImage.setImageResource(R.drawable.workflow_dot_unactioned);
                timeTextColor = ContextCompat.getColor(context, R.color.colorPrimaryDark);
            } else {
                mainButton.setBackgroundResource(R.drawable.workflow_btn_actioned);
                mainButton.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                dotImage.setImageResource(R.drawable.workflow_dot_actioned);
                timeTextColor = ContextCompat.getColor(context, R.color.icon_disable_color);
            }
            timeView.setTextColor(timeTextColor);

            // an outgoing reply updates the status line of the item it answers
            if (childItem.threadId != -1 && childItem.direction == 1) {
                // The origin must already be in this layout, so it has to appear earlier in the
                // list than its reply; a reply whose origin has no view updates nothing.
                View originView = findViewWithTag(Integer.valueOf(childItem.threadId));
                if (originView == null) {
                    continue;
                }
                TextView originStatusText = (TextView) originView.findViewById(R.id.workflow_child_status);
                // The resend button sits on the origin's row but resends the reply, childItem. It
                // is hidden first and shown only for status -1 while the connection is up at the
                // moment the row is built.
                ImageView resendBtn = originView.findViewById(R.id.chat_workflow_resend);

                resendBtn.setVisibility(View.GONE);
                resendBtn.setOnClickListener((View v) -> resendBtnOnClick(childItem, v));

                // "Sending " is the fallback for any status not listed. With status 2 and a
                // duration such as "Just now", the line reads the stateSent string, a space, then
                // "just now", because uncapitalize lowercases only the first character.
                String text = "Sending ";
                switch (childItem.sendStatus) {

                    case 2:
                        text = context.getString(R.string.stateSent) + " ";
                        break;
                    case 6:
                        text = context.getString(R.string.statePending) + " ";
                        break;
                    case 7:
                        text = context.getString(R.string.stateDraft) + " ";
                        break;
                    case -1:
                        text = context.getString(R.string.stateFailed) + " ";

                        if (application.xmppConnection.isConnectedNow()) {
                            resendBtn.setVisibility(View.VISIBLE);
                        } else {
                            resendBtn.setVisibility(View.GONE);
                        }
                        break;
                    case -2:
                        text = context.getString(R.string.stateFailedTemp) + " ";
                        break;
                    default:
                        break;
                }
                // A null duration leaves the label without a time.
                String durationStr = TimeUtils.formatRelativeTime(context, now, time);
                if (durationStr != null)
                    text = text + StringUtils.uncapitalize(durationStr);
                originStatusText.setText(text);
                originStatusText.setVisibility(View.VISIBLE);

                contentLayout.setOnClickListener((View v) -> contentOnClick(childItem, v));
            } else {
                // The row is added before its content is filled, so rows keep the order of the
                // list.
                detailLayout.addView(layout);

                // A subject naming an existing file means an attachment; anything else, or one
                // without a content type, shows the plain body.
                if (childItem.subject != null && childItem.contentType != null && FileUtils.isRegularFile(childItem.subject)) {
                    // Reached only when the subject names an existing regular file and a content
                    // type is set.
                    byte[] attachment = dao.loadAttachmentBytes(childItem);
                    if (childItem.contentType.startsWith("image/")) {
                        // The preview fits within 200 by 150 dp, converted to pixels by density;
                        // at density 2 that is 400 by 300 px.
                        float scale = context.getResources().getDisplayMetrics().density;
                        int maxWidth = (int) (200.0F * scale);
                        int maxHeight = (int) (150.0F * scale);

                        // The orientation stays 0 if writing or reading EXIF fails. The bytes are
                        // written to a fixed name in the app's external files directory, because
                        // this ExifInterface constructor reads from a file path, and each image
                        // overwrites the last one.
                        int orientation = 0;
                        try {
                            File fp;
                            File dir = context.getExternalFilesDir(null);
                            fp = FileUtils.writeFileIn(dir, "GammaImage-preview2017", attachment);
                            if (fp != null) {
                                ExifInterface ei = new ExifInterface(fp.getAbsolutePath());
                                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Bitmap bitmap = AvatarImages.decodeScaledOriented(attachment, maxWidth, maxHeight, orientation);
                        childImage.setImageBitmap(bitmap);
                        childImage.setVisibility(View.VISIBLE);
                    } else if (childItem.contentType.startsWith("soprano/ghtml")) {
                        // Same decryption as in bind. The button shows the form title and opens
                        // the detail activity for this child.
                        String display = FileUtils.readText(childItem.subject);

                        if (childItem.path != null) {
                            byte[] text = FileUtils.readBytes(childItem.subject);
                            byte[] decrypt = application.keyManager.decryptMessage(childItem.path, text, childItem.width, childItem.height);
                            display = new String(decrypt);
                        }
                        mainButton.setText(HtmlContainer.getFormTitle(context, display));
                        mainButton.setVisibility(View.VISIBLE);

                        mainButton.setOnClickListener((View v) -> workflowBtnOnClick(childItem, v));
                    } else if (childItem.contentType.startsWith("text/plain")) {
                        // The attachment is decoded with the platform default charset. Content
                        // types matching none of these prefixes leave the row with no content view
                        // shown.
                        String fileContent = new String(attachment);
                        childText.setText(fileContent);
                        childText.setVisibility(View.VISIBLE);
                    }
                } else {
                    childText.setText(childItem.body);
                    childText.setVisibility(View.VISIBLE);
                }

                // An outgoing child shows the stateSent text only for status 2 and "Sending " for
                // any other status. An incoming child shows the received text with its time in the
                // time view instead.
                if (childItem.direction == 1) {
                    String text = "Sending ";
                    if (childItem.sendStatus == 2) {
                        text = context.getString(R.string.stateSent) + " ";
                    }
                    String durationStr = TimeUtils.formatRelativeTime(context, now, time);
                    if (durationStr != null)
                        text = text + StringUtils.uncapitalize(durationStr);
                    statusText.setText(text);
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    String text = context.getString(R.string.stateReceived) + " " + StringUtils.uncapitalize(durationString);
                    timeView.setText(text);
                    timeView.setVisibility(View.VISIBLE);

                }
            }
        }
    }
}
