// Stand-in for ChatKit's messages list view (not served here): a RecyclerView, newest message at the bottom.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MessagesList extends RecyclerView {

    public MessagesList(Context context) {
        super(context);
    }

    /**
     * Style attributes in XML are not read here, unlike ChatKit, which styles its messages from
     * them.
     */
    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(MessagesListAdapter adapter) {
        // Reversed: index 0 (the newest item) is drawn at the bottom.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        setLayoutManager(layoutManager);
        adapter.layoutManager = layoutManager;
        super.setAdapter(adapter);
    }
}
