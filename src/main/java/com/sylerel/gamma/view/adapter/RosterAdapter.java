/*
 * Binds contact rows in a RecyclerView, each showing a contact's name, presence, last-seen time,
 * unread count, message preview, avatar and flags such as mute, location and encryption.
 * onCreateViewHolder inflates a row and caches its child views in a holder. onBindViewHolder then
 * resets each decoration from the RosterItem at that position, because recycled rows still carry
 * the previous item's state. Clicks and long presses go back through the optional
 * RosterItemListener with the bound item.
 */
package com.sylerel.gamma.view.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.location.LocationHelper;
import com.sylerel.gamma.status.PresenceStatus;
import com.sylerel.gamma.util.AvatarImages;
import com.sylerel.gamma.view.customview.EmoticonTextView;
import com.sylerel.gamma.view.roster.RosterTabs;
import com.sylerel.gamma_telstra.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Binds RosterItem rows. mode is a RosterTabs.ListType value fixed for the adapter's lifetime.
 * GROUPS (the workflow tab) hides the status, timestamp and alert decorations.
 */
public final class RosterAdapter extends RecyclerView.Adapter {

    /**
     * Read on every count and bind, so after changing it the caller must notify the adapter.
     */
    private List<RosterItem> items;
    /**
     * May be null; clicks are then ignored, but long presses are still consumed.
     */
    private RosterItemListener listener;
    private Context context;
    private int mode;

    public RosterAdapter(Context context, List<RosterItem> items, int mode, RosterItemListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.mode = mode;
    }

    /**
     * Looks up each child view once per inflated row, so later binds reuse the references instead
     * of searching the tree.
     */
    final class RosterViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView contactName;
        TextView contactStatus;
        TextView contactTimestamp;
        TextView unreadText;
        ImageView unreadIcon;
        ImageView repeatAlertIcon;
        RelativeLayout locationLayout;
        ImageView locationIcon;
        ImageView presenceIcon;
        RelativeLayout presenceLayout;
        ImageView muteIcon;
        RelativeLayout unreadLayout;
        EmoticonTextView messagePreview;
        ImageView avatar;
        RelativeLayout encryptionLayout;

        RosterViewHolder(View view) {
            super(view);
            rootView = view;
            contactName = (TextView) view.findViewById(R.id.contact_name);
            contactStatus = (TextView) view.findViewById(R.id.contact_status);
            contactTimestamp = (TextView) view.findViewById(R.id.contact_timestamp);
            unreadText = (TextView) view.findViewById(R.id.mainwindow_unread_text);
            unreadIcon = (ImageView) view.findViewById(R.id.unread_iv);
            repeatAlertIcon = (ImageView) view.findViewById(R.id.repeat_alert_icon);
            locationLayout = (RelativeLayout) view.findViewById(R.id.contact_location_layout);
            locationIcon = (ImageView) view.findViewById(R.id.contact_location_icon);
            presenceIcon = (ImageView) view.findViewById(R.id.contact_presence_icon);
            presenceLayout = (RelativeLayout) view.findViewById(R.id.contact_presence_layout);
            muteIcon = (ImageView) view.findViewById(R.id.contact_mute);
            unreadLayout = (RelativeLayout) view.findViewById(R.id.mainwindow_unread_layout);
            messagePreview = (EmoticonTextView) view.findViewById(R.id.message_preview);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            encryptionLayout = (RelativeLayout) view.findViewById(R.id.contact_encryption_layout);
        }
    }

    /**
     * Returns true whether or not a listener is set, so a long press is always consumed and does
     * not also fire a click.
     */
    private boolean handleLongClick(RosterItem item, View view) {
        if (this.listener != null) {
            this.listener.onItemLongClick(item);
        }
        return true;
    }

    private void handleClick(RosterItem item, View view) {
        if (this.listener != null) {
            this.listener.onItemClick(item);
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context rather than the stored one; viewType is ignored since
        // there is one row layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.roster_item, parent, false);
        return new RosterViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        int color;
        // The cast holds because onCreateViewHolder only creates RosterViewHolder.
        RosterViewHolder viewHolder = (RosterViewHolder) holder;
        RosterItem item = items.get(position);

        // INVISIBLE keeps the icon's space in the row when no repeat alert is pending.
        viewHolder.repeatAlertIcon.setVisibility(item.repeatAlertExpireTime > 0 ? View.VISIBLE : View.INVISIBLE);

        // The location icon shows only for contacts with a nonzero geolocation. It is tinted
        // primary dark when sharing is allowed and the disabled colour otherwise.
        if (item.isA2p && item.geolocation != 0) {
            viewHolder.locationLayout.setVisibility(View.VISIBLE);
            // canShare decides only the tint; the icon is shown either way.
            boolean canShare = LocationHelper.canShareLocation(context, item.geolocation, item.geolocationAllowed);
            Drawable locationDrawable = ContextCompat.getDrawable(context, R.drawable.ic_geolocation);
            // A null drawable is still passed on, leaving the icon empty.
            if (locationDrawable != null) {
                color = canShare ? ContextCompat.getColor(context, R.color.colorPrimaryDark) :
                        ContextCompat.getColor(context, R.color.icon_disable_color);
                locationDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            }
            viewHolder.locationIcon.setImageDrawable(locationDrawable);
        } else {
            viewHolder.locationLayout.setVisibility(View.GONE);
        }

        // item.presence indexes PresenceStatus.values(), so a value outside the enum range throws.
        // A mainWindowIconRes of -1 means no presence icon.
        int icon = PresenceStatus.values()[item.presence].mainWindowIconRes;
        // A locked contact shows the block icon and the locked status text whatever its presence.
        if (item.locked) {
            viewHolder.presenceLayout.setVisibility(View.VISIBLE);
            viewHolder.presenceIcon.setImageResource(R.drawable.ic_block);
            viewHolder.presenceIcon.setColorFilter(ContextCompat.getColor(context,
                    R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            viewHolder.contactStatus.setText(R.string.status_locked);
            viewHolder.contactStatus.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        } else {
            // Resets the primary-dark text colour a locked contact may have left on this recycled
            // row.
            viewHolder.contactStatus.setTextColor(ContextCompat.getColor(context, R.color.lightgray));
            // The tint of a locked contact shown before in this row goes with the block icon.
            viewHolder.presenceIcon.clearColorFilter();
            if (icon != -1) {
                viewHolder.presenceLayout.setVisibility(View.VISIBLE);
                viewHolder.presenceIcon.setImageResource(icon);
            } else {
                // Clearing the drawable stops a recycled row from showing the previous contact's
                // presence icon.
                viewHolder.presenceLayout.setVisibility(View.INVISIBLE);
                viewHolder.presenceIcon.setImageDrawable(null);
            }
        }

        // Skipped when locked so the locked text set above stays.
        if (!item.locked) {
            // A sortOrder of 4 shows the generic offline label instead of the status's own statusTextRes.
            if (PresenceStatus.values()[item.presence].sortOrder == 4) {
                viewHolder.contactStatus.setText(R.string.status_offline);
            } else {
                viewHolder.contactStatus.setText(PresenceStatus.values()[item.presence].statusTextRes);
            }
        }

        viewHolder.contactName.setText(item.nickname);
        viewHolder.muteIcon.setVisibility(item.muted ? View.VISIBLE : View.GONE);

        // The empty default also clears a recycled row's text when lastSeen is zero or negative.
        String timestamp = "";
        if (item.lastSeen > 0) {
            Date time = new Date(item.lastSeen);
            long now = new Date().getTime();
            // whole days since the last activity
            long diff = (now - time.getTime()) / DateUtils.DAY_IN_MILLIS;
            // SimpleDateFormat uses the device's default locale and time zone, so hours and month
            // names follow them.
            SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm");
            // diff comes from integer division: anything under 48 hours gives 0 or 1 and keeps
            // HH:mm, 2 to 365 gives dd MMM, and over 365 gives MMM yyyy; for example 3.5 days ago
            // becomes 3 and shows day and month.
            if (diff > 1) {
                dateformat = new SimpleDateFormat("dd MMM");
            }
            if (diff > 365) {
                dateformat = new SimpleDateFormat("MMM yyyy");
            }
            timestamp = dateformat.format(time);
        }
        viewHolder.contactTimestamp.setText(timestamp);

        // Red only when an isA2p contact has both a pending repeat alert and unread messages,
        // otherwise blue; the text colour on the next line uses the same test.
        viewHolder.unreadIcon.setImageResource(item.isA2p && (item.repeatAlertExpireTime > 0) && (item.unreadCount > 0) ? R.drawable.unread_message_drawable_red : R.drawable.unread_message_drawable_blue);
        viewHolder.unreadText.setTextColor(item.isA2p && (item.repeatAlertExpireTime > 0) && (item.unreadCount > 0) ? ContextCompat.getColor(context, R.color.unread_message_red) : ContextCompat.getColor(context, R.color.unread_message_blue));
        viewHolder.unreadText.setText(String.valueOf(item.unreadCount));
        // The count is always written, but the badge is hidden at zero.
        viewHolder.unreadLayout.setVisibility(item.unreadCount > 0 ? View.VISIBLE : View.GONE);

        viewHolder.messagePreview.setText(item.displayName, TextView.BufferType.SPANNABLE);
        // INVISIBLE keeps the encryption slot's space for contacts that do not require it.
        viewHolder.encryptionLayout.setVisibility(item.requiresEncryption ? View.VISIBLE : View.INVISIBLE);

        // Priority: an acknowledgement requirement or a pending repeat alert gives the secondary
        // colour, otherwise unread messages give blue, otherwise light grey.
        viewHolder.messagePreview.setTextColor(item.requireAck || (item.repeatAlertExpireTime > 0) ?
                ResourcesCompat.getColor(context.getResources(), R.color.secondary_color, null) :
                (item.unreadCount > 0) ? ResourcesCompat.getColor(context.getResources(), R.color.unread_message_blue, null) :
                        ResourcesCompat.getColor(context.getResources(), R.color.lightgray, null));

        // Runs after the preview and timestamp are set, so for a meeting_control group it blanks
        // both; the null check keeps equals from being called on null.
        if (item.group != null) {
            if (item.group.equals("meeting_control")) {
                viewHolder.messagePreview.setText("");
                viewHolder.contactTimestamp.setText("");
            }
        }

        viewHolder.avatar.setImageBitmap(AvatarImages.getAvatarForItem(context, item));

        // Runs last so it overrides the visibilities set above. contactStatus, presenceIcon,
        // contactTimestamp and unreadText are never made visible again, which relies on mode
        // staying fixed for the adapter.
        if (mode == RosterTabs.ListType.GROUPS) {
            viewHolder.repeatAlertIcon.setVisibility(View.GONE);
            viewHolder.presenceLayout.setVisibility(View.GONE);
            viewHolder.presenceIcon.setVisibility(View.GONE);
            viewHolder.contactStatus.setVisibility(View.GONE);
            viewHolder.muteIcon.setVisibility(View.GONE);
            viewHolder.contactTimestamp.setVisibility(View.GONE);
            viewHolder.unreadText.setVisibility(View.GONE);
        }

        // Set on every bind so a recycled row reports the item it now shows, not the one it was
        // created for.
        viewHolder.rootView.setOnClickListener(view -> handleClick(item, view));
        viewHolder.rootView.setOnLongClickListener(view -> handleLongClick(item, view));
    }

    /**
     * Receives taps on rows; both methods get the RosterItem bound to the tapped row.
     */
    public interface RosterItemListener {
        void onItemLongClick(RosterItem item);

        void onItemClick(RosterItem item);
    }

}
