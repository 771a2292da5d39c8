/*
 * Reacts to changes of one room node on behalf of a DialogItem and the holder it was bound to. A
 * missing node detaches the listener and posts a delete event. Otherwise the number of children
 * under "messages" is compared with the dialog's stored total to show or hide the new-message
 * view.
 */
package chat.blackout.app.items;

import android.util.Log;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.greenrobot.eventbus.EventBus;

final class RoomDataListener implements ValueEventListener {

    /**
     * The item supplies the dialog and the reference to detach from. The holder is the one from
     * the bind that created this listener.
     */
    final DialogItem item;
    final DialogItem.ViewHolder holder;

    RoomDataListener(DialogItem item, DialogItem.ViewHolder holder) {
        this.item = item;
        this.holder = holder;
    }

    @Override
    public final void onDataChange(DataSnapshot dataSnapshot) {
        // When exists() is false, the room is logged, removeEventListener(this) is called on the item's reference and a
        // DialogDeleteEvent with the holder's getAdapterPosition() value is given to EventBus.
        if (!dataSnapshot.exists()) {
            Log.wtf("TAG", "" + item.dialog.getRoomId());
            item.roomReference.removeEventListener(this);
            EventBus.getDefault().post(item.new DialogDeleteEvent(item.dialog, holder.getAdapterPosition()));
        } else {
            // A badge shows only when the server has strictly more messages than recorded. For
            // example, stored 5 and server 7 makes it VISIBLE, while server 5 or 3 makes it GONE.
            long storedCount = item.dialog.getAllMessagesCount();
            DataSnapshot messages = dataSnapshot.child("messages");
            long serverCount = messages.getChildrenCount();
            if (serverCount > storedCount)
                holder.newMessageView.setVisibility(View.VISIBLE);
            else
                holder.newMessageView.setVisibility(View.GONE);

        }
    }

    /**
     * Errors are ignored, so the badge keeps whatever state it last had.
     */
    @Override
    public final void onCancelled(DatabaseError databaseError) {

    }
}
