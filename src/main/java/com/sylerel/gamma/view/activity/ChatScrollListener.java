/*
 * On each scroll of ChatActivity's message list, this marks visible messages read and refreshes
 * the old-message banner while trackScroll is set. It hides the banner once the old-message
 * position lies strictly between the first and last visible rows. It shows the scroll-down button
 * when more than one message lies below the last visible row.
 */
package com.sylerel.gamma.view.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

final class ChatScrollListener extends RecyclerView.OnScrollListener {

    final ChatActivity activity;

    ChatScrollListener(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Listener triggered when the chat list is scrolled
     */
    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (activity.trackScroll) {
            activity.markVisibleMessagesRead();
            activity.updateOldMessageBanner();
        }
        int firstVisibleItemPosition = ((LinearLayoutManager) activity.msgList.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisibleItemPosition = ((LinearLayoutManager) activity.msgList.getLayoutManager()).findLastVisibleItemPosition();

        if (activity.oldMsgPosition > firstVisibleItemPosition && activity.oldMsgPosition < lastVisibleItemPosition) {
            activity.oldMsgPosition = activity.messages.size() - 1;
            activity.oldMsgLayout.setVisibility(View.GONE);
        }

        int position = activity.messages.size() - 1;
        // E.g. with 50 messages and the last visible row at 47, 49 - 47 = 2 > 1 shows the button;
        // a last visible row of 48 hides it.
        activity.scrollDownButton.setVisibility(position - lastVisibleItemPosition > 1 ? View.VISIBLE : View.GONE);
    }
}
