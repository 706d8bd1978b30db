/*
 * Lists the per-contact statuses of a message, one row per MessageStatus, showing the contact's
 * nickname, status text and avatar. A recycled row view passed in is reused rather than inflated
 * again. Every field is rewritten on each call, so nothing from the previous row survives.
 */
package com.sylerel.gamma.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylerel.gamma.data.model.MessageStatus;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.util.AvatarImages;
import com.sylerel.gamma_telstra.R;

import java.util.List;

public final class MeetingListAdapter extends BaseAdapter {

    private Context context;
    private List<MessageStatus> items;

    public MeetingListAdapter(Context context, List<MessageStatus> items) {
        // A null list makes getCount throw.
        this.context = context;
        this.items = items;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // Ids are just positions, so they do not stay with an item when the list changes.
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.dialog_msg_detail_meeting, viewGroup, false);
        }

        // Reads the current list on every call, so changes to it show on the next redraw.
        MessageStatus currentItem = (MessageStatus) getItem(i);

        TextView contactName = (TextView) view.findViewById(R.id.contact_name);
        TextView status = (TextView) view.findViewById(R.id.status);
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar);

        // A MessageStatus with a null contact throws here.
        contactName.setText(currentItem.contact.nickname);
        // The status line is whatever MessageStatus.toString returns.
        status.setText(currentItem.toString());

        RosterItem item = currentItem.contact;
        // The avatar is fetched again on every bind, recycled rows included.
        Bitmap bitmap = AvatarImages.getAvatarForItem(context, item);
        avatar.setImageBitmap(bitmap);

        return view;
    }
}
