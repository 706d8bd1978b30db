/*
 * Shows a list of contact jids as rows, looking each one up in the roster database as it is bound,
 * plus an optional trailing row for starting a meeting or adding a contact. Each contact row shows
 * the avatar and name, a locked label, presence, encryption and location indicators, and an info
 * button that opens ContactInfoActivity. Taps and long presses on a contact row go to the
 * ContactActionListener with the RosterItem, while a tap on the trailing row goes to
 * onContactClick with null. A jid with no visible roster entry is shown as plain text with no
 * actions.
 */
package com.sylerel.gamma.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.location.LocationHelper;
import com.sylerel.gamma.status.PresenceStatus;
import com.sylerel.gamma.util.AvatarImages;
import com.sylerel.gamma.view.activity.ContactInfoActivity;
import com.sylerel.gamma_telstra.R;

import java.util.List;

import net.sqlcipher.database.SQLiteQueryBuilder;

public final class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    /**
     * Used for drawables, colors and strings, and to launch ContactInfoActivity.
     */
    Context context;
    private List<String> contacts;
    /**
     * Chooses the trailing row's icon and label.
     */
    private boolean meetingMode;
    /**
     * Removes the trailing row and hides the info button on every contact row.
     */
    private boolean readOnly;
    /**
     * Removes the trailing row only; contact rows are unaffected.
     */
    private boolean hideAddButton;
    private ContactActionListener listener;
    /**
     * Its database is queried directly on every contact bind.
     */
    private RosterStore rosterDao;

    /**
     * The contacts list is held by reference, so changes made to it need a matching notify call.
     */
    public ContactAdapter(Context context, boolean meetingMode, boolean readOnly, boolean hideAddButton, List<String> contacts, ContactActionListener contactListener) {
        this.context = context;
        this.meetingMode = meetingMode;
        this.readOnly = readOnly;
        this.hideAddButton = hideAddButton;
        this.contacts = contacts;
        this.listener = contactListener;
        this.rosterDao = Database.getRosterStore(context);
    }

    /**
     * The add row passes a null item, which is how the listener tells it from a contact tap; this
     * path does not check listener for null.
     */
    private void onAddClick(View view) {
        listener.onContactClick(null);
    }

    /**
     * Returns true so the long press is consumed and no click follows it.
     */
    private boolean onContactLongClickItem(RosterItem contact, View view) {
        listener.onContactLongClick(contact);
        return true;
    }

    private void onContactClickItem(RosterItem contact, View view) {
        listener.onContactClick(contact);
    }

    /**
     * Passes the RosterItem itself in the roster_item extra, so RosterItem must be Serializable or
     * Parcelable.
     */
    private void openContactInfo(RosterItem contact, View view) {
        Intent intent = new Intent(context, ContactInfoActivity.class);
        intent.putExtra("roster_item", contact);
        context.startActivity(intent);
    }

    @Override
    public final int getItemCount() {
        // For example, three contacts in an editable list with the button shown give 4 rows, with
        // the add row at position 3; readOnly or hideAddButton gives 3.
        return contacts.size() + (readOnly || hideAddButton ? 0 : 1);
    }

    @Override
    public final ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both row types share one layout, and binding decides what each row shows.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_detail_item, parent, false);
        return new ContactViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(ContactViewHolder detailViewHolder, int i) {

        // Reached only when getItemCount counted the add row; with readOnly or hideAddButton the
        // last position is contacts.size() - 1.
        if (i == contacts.size()) {

            detailViewHolder.infoButton.setVisibility(View.GONE);
            // Outside meeting mode the row offers to start a meeting, and inside it to add a
            // contact; both use the same tint and the same null-item click.
            if (!meetingMode) {

                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_meeting);
                drawable.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
                detailViewHolder.avatar.setImageDrawable(drawable);
                detailViewHolder.nameText.setText(context.getString(R.string.detailsStartNewMeeting));

            } else {

                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_add_meeting);
                drawable.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
                detailViewHolder.avatar.setImageDrawable(drawable);
                detailViewHolder.nameText.setText(context.getString(R.string.detailsAddContact));
            }

            detailViewHolder.detailsLayout.setOnClickListener(this::onAddClick);
            return;
        }
        String jid = contacts.get(i);
        RosterStore store = this.rosterDao;
        RosterItem item;
        if (jid != null) {
            // Visible, non-meeting roster entry for this jid, joined with its open chat
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("roster LEFT OUTER JOIN chats ON roster.jid = chats.jid AND chats.status <> 5");
            String[] selectionArgs = {jid};
            // Grouping by roster.jid folds several matching chats into one row, and only the first
            // row is read, so for a single jid the order clause has no effect.
            Cursor cursor = builder.query(store.database, RosterStore.rosterColumns,
                    "show_roster > 0 and (is_meeting is null or is_meeting = 0)" + " AND roster.jid = ? ",
                    selectionArgs, "roster.jid", null, "roster.alias + 0, roster.alias");
            if (cursor != null) {
                // moveToFirst on an empty cursor leaves it after the last row, which the next
                // check catches.
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    item = store.readRosterItem(cursor);
                } else {
                    item = null;
                }
                // Closed on both paths, so a bind leaves no cursor open.
                cursor.close();
            } else {
                item = null;
            }
        } else {
            item = null;
        }
        final RosterItem rosterItem = item;

        // A jid that is hidden, is a meeting, or is absent shows the jid alone, with no actions,
        // so a recycled holder keeps nothing of the contact it was last bound to.
        if (rosterItem == null) {

            Log.e("rosteritem", "jid roster is null "+jid);
            detailViewHolder.avatar.setImageDrawable(null);
            detailViewHolder.nameText.setText(jid);
            detailViewHolder.infoButton.setVisibility(View.GONE);
            detailViewHolder.lockedText.setVisibility(View.GONE);
            detailViewHolder.presenceLayout.setVisibility(View.INVISIBLE);
            detailViewHolder.encryptionLayout.setVisibility(View.INVISIBLE);
            detailViewHolder.locationLayout.setVisibility(View.GONE);
            detailViewHolder.detailsLayout.setOnClickListener(null);
            detailViewHolder.detailsLayout.setOnLongClickListener(null);
            return;
        }

        detailViewHolder.avatar.setImageBitmap(AvatarImages.getAvatarForItem(context, rosterItem));

        detailViewHolder.infoButton.setVisibility(View.VISIBLE);
        detailViewHolder.nameText.setText(rosterItem.nickname);


        if (rosterItem.locked) {

            detailViewHolder.lockedText.setVisibility(View.VISIBLE);
        } else {
            detailViewHolder.lockedText.setVisibility(View.GONE);
        }

        // readOnly hides the info button that was just shown, so read-only rows offer no way into
        // ContactInfoActivity.
        if (readOnly) {
            detailViewHolder.infoButton.setVisibility(View.GONE);
        } else {
            detailViewHolder.infoButton.setVisibility(View.VISIBLE);
        }

        // presence is used as an index into PresenceStatus, so it must lie between 0 and the
        // number of statuses minus one.
        PresenceStatus itemStatus = PresenceStatus.values()[rosterItem.presence];
        // -1 marks a status with no icon. The layout is then INVISIBLE rather than GONE, so it
        // still takes its space in the row.
        if (itemStatus.mainWindowIconRes != -1) {
            detailViewHolder.presenceLayout.setVisibility(View.VISIBLE);
            detailViewHolder.presenceIcon.setImageResource(itemStatus.mainWindowIconRes);
        } else {
            detailViewHolder.presenceLayout.setVisibility(View.INVISIBLE);
            detailViewHolder.presenceIcon.setImageDrawable(null);
        }

        detailViewHolder.encryptionLayout.setVisibility(rosterItem.requiresEncryption ? View.VISIBLE : View.INVISIBLE);

        // The location row needs both isA2p set and a non-zero geolocation. Its tint shows whether
        // location can be shared.
        if (rosterItem.isA2p && rosterItem.geolocation != 0) {
            detailViewHolder.locationLayout.setVisibility(View.VISIBLE);
            int color;
            // The result only picks the tint; the location row shows either way.
            boolean canShare = LocationHelper.canShareLocation(context, rosterItem.geolocation, rosterItem.geolocationAllowed);
            if (canShare) {
                color = R.color.colorPrimaryDark;
            } else {
                color = R.color.icon_disable_color;
            }
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_geolocation);

            // getDrawable may return null, and the icon is then cleared with no tint.
            if (drawable != null) {
                drawable.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN);
            }

            detailViewHolder.locationIcon.setImageDrawable(drawable);
        } else {
            detailViewHolder.locationLayout.setVisibility(View.GONE);
        }

        // The info button is re-bound on every contact bind, so it opens the contact the row now
        // shows.
        detailViewHolder.infoButton.setOnClickListener(view -> openContactInfo(rosterItem, view));

        if (listener != null) {
            detailViewHolder.detailsLayout.setOnClickListener(view -> onContactClickItem(rosterItem, view));
            detailViewHolder.detailsLayout.setOnLongClickListener(view -> onContactLongClickItem(rosterItem, view));
        }
    }

    /**
     * The trailing add row (at contacts.size()) has a type of its own, so its holder is never
     * recycled for a contact row, nor a contact's for it.
     */
    @Override
    public final int getItemViewType(int position) {

        // Gives 0 for the add row and 1 for contacts; when the add row is not counted, 0 is never
        // requested.
        return position == contacts.size() ? 0 : 1;
    }

    /**
     * Inner class, so the constructor can use the adapter's context for the tint.
     */
    final class ContactViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        RelativeLayout presenceLayout;
        ImageView presenceIcon;
        ImageView infoButton;
        RelativeLayout encryptionLayout;
        RelativeLayout locationLayout;
        TextView nameText;
        ImageView locationIcon;
        RelativeLayout detailsLayout;
        TextView lockedText;

        public ContactViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.contact_avatar);
            presenceLayout = itemView.findViewById(R.id.contact_presence_layout);
            presenceIcon = itemView.findViewById(R.id.contact_presence_icon);
            infoButton = itemView.findViewById(R.id.contact_info_btn);
            // The tint never changes, so it is applied once per holder rather than on every bind.
            infoButton.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            encryptionLayout = itemView.findViewById(R.id.contact_encryption_layout);
            locationLayout = itemView.findViewById(R.id.contact_location_layout);
            nameText = itemView.findViewById(R.id.contact_name);
            locationIcon = itemView.findViewById(R.id.contact_location_icon);
            detailsLayout = itemView.findViewById(R.id.details_contact_layout);
            lockedText = itemView.findViewById(R.id.locked_text);
        }
    }

    /**
     * onContactClick receives null for the add row.
     */
    public interface ContactActionListener {
        void onContactClick(RosterItem item);
        void onContactLongClick(RosterItem item);
    }
}
