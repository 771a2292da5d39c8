/*
 * A chat list adapter kept in step with a database node of messages. The constructor attaches a
 * child listener, and every add, change or remove event updates the inherited items list and
 * notifies the view. Items run newest first from index 0, and each day's messages sit just before
 * a date header at a higher index. New messages are inserted at the top with a header when the day
 * changes, and removals drop any header left with no messages.
 */
package chat.blackout.app.messages;

import chat.blackout.app.model.Message;
import chat.blackout.app.model.MessageViewModel;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.ImageLoader;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class FirebaseMessagesAdapter extends MessagesListAdapter<MessageViewModel> {

    public DatabaseReference messagesRef;
    /**
     * Field initializers run before the constructor body, so this listener exists by the time the
     * constructor registers it.
     */
    public ChildEventListener childListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot) {

            Message message = dataSnapshot.getValue(Message.class);
            IMessage viewModel = new MessageViewModel(message);
            Date createdAt = viewModel.getCreatedAt();

            // A date header is needed unless the newest item is a message of the same day.
            boolean sameDay = false;
            // Only a message at index 0 is compared; an empty list or a header on top always gets
            // a new header.
            if (items.size() > 0 && items.get(0).item instanceof IMessage) {
                Date lastCreatedAt = ((IMessage) items.get(0).item).getCreatedAt();
                if (createdAt == null || lastCreatedAt == null) {
                    throw new IllegalArgumentException("Dates must not be null");
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(createdAt);
                Calendar lastCalendar = Calendar.getInstance();
                lastCalendar.setTime(lastCreatedAt);
                if (calendar == null || lastCalendar == null) {
                    throw new IllegalArgumentException("Dates must not be null");
                }
                sameDay = calendar.get(Calendar.ERA) == lastCalendar.get(Calendar.ERA)
                        && calendar.get(Calendar.YEAR) == lastCalendar.get(Calendar.YEAR)
                        && calendar.get(Calendar.DAY_OF_YEAR) == lastCalendar.get(Calendar.DAY_OF_YEAR);
            }

            boolean newDay = !sameDay;
            if (newDay) {
                // The header is inserted first and the message then goes in front of it, leaving
                // the message at 0 and its header at 1, which the notify count of 2 covers.
                items.add(0, new Wrapper<>(viewModel.getCreatedAt()));
            }
            items.add(0, new Wrapper<>(viewModel));
            notifyItemRangeInserted(0, newDay ? 2 : 1);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(0);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot) {

            Message message = snapshot.getValue(Message.class);
            IMessage viewModel = new MessageViewModel(message);
            // Looks up the existing item by id; an id that is not in the list is ignored.
            int position = getMessagePositionById(viewModel.getId());
            if (position >= 0) {
                items.set(position, new Wrapper<>(viewModel));
                notifyItemChanged(position);
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {

            Message message = snapshot.getValue(Message.class);
            int position = getMessagePositionById(new MessageViewModel(message).getId());
            if (position >= 0) {
                items.remove(position);
                notifyItemRemoved(position);

                // Date headers with no message before them in the list are removed too.
                List<Integer> headerIndices = new ArrayList<>();
                // A header owns the messages between it and the previous header, so one at index
                // 0, or right after another header, has none and is collected.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).item instanceof Date) {
                        if (i == 0) {
                            headerIndices.add(i);
                        } else if (items.get(i - 1).item instanceof Date) {
                            headerIndices.add(i);
                        }
                    }
                }
                // Removing from the highest index down keeps the lower collected indices valid
                // while items shift.
                Collections.reverse(headerIndices);
                for (Integer headerIndex : headerIndices) {
                    int index = headerIndex;
                    items.remove(index);
                    notifyItemRemoved(index);
                }
            }
        }
    };

    public FirebaseMessagesAdapter(String senderId, DatabaseReference messagesRef, ImageLoader imageLoader) {
        super(senderId, imageLoader);

        this.messagesRef = messagesRef;

        messagesRef.addChildEventListener(childListener);

    }
}
