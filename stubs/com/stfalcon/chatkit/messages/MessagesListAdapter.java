// Stand-in for ChatKit's messages adapter (not served here): text messages and day headers, views made in code.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Nothing here adds, updates or deletes messages, unlike ChatKit's adapter with addToStart,
 * addToEnd, update and delete, so callers fill items and its day headers directly.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_DATE_HEADER = 0;
    private static final int VIEW_TYPE_MESSAGE = 1;

    /** Index 0 is the newest; each item wraps an IMessage or a Date (a day header). */
    protected List<Wrapper> items = new ArrayList<>();
    protected RecyclerView.LayoutManager layoutManager;

    private final String senderId;
    private final ImageLoader imageLoader;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    public int getMessagePositionById(String id) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i).item;
            if (item instanceof IMessage && id != null && id.equals(((IMessage) item).getId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).item instanceof Date ? VIEW_TYPE_DATE_HEADER : VIEW_TYPE_MESSAGE;
    }

    /**
     * Views are built in code with fixed sizes, while ChatKit inflates its own layouts or custom
     * holders and styles them.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int pad = dp(context, 8);
        if (viewType == VIEW_TYPE_DATE_HEADER) {
            TextView date = new TextView(context);
            date.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            date.setGravity(Gravity.CENTER);
            date.setPadding(pad, pad, pad, pad);
            date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            return new DateHolder(date);
        }
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(pad, pad / 2, pad, pad / 2);

        TextView name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        image.setMaxHeight(dp(context, 240));
        image.setMaxWidth(dp(context, 240));
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.addView(name, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(image, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new MessageHolder(row, name, image, text);
    }

    /**
     * Avatars are never loaded here, while ChatKit shows the sender's avatar beside incoming
     * messages through the same ImageLoader.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position).item;
        if (holder instanceof DateHolder) {
            ((DateHolder) holder).date.setText(
                    new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format((Date) item));
            return;
        }
        MessageHolder h = (MessageHolder) holder;
        IMessage message = (IMessage) item;
        IUser user = message.getUser();
        boolean outgoing = user != null && senderId != null && senderId.equals(user.getId());
        int gravity = outgoing ? Gravity.END : Gravity.START;
        h.row.setGravity(gravity);
        h.text.setGravity(gravity);

        String name = user == null ? null : user.getName();
        h.name.setText(name);
        h.name.setVisibility(name == null || name.isEmpty() ? View.GONE : View.VISIBLE);
        h.text.setText(message.getText());
        h.text.setVisibility(message.getText() == null || message.getText().isEmpty() ? View.GONE : View.VISIBLE);

        String url = message instanceof MessageContentType.Image
                ? ((MessageContentType.Image) message).getImageUrl() : null;
        h.image.setImageDrawable(null);
        if (url != null) {
            h.image.setVisibility(View.VISIBLE);
            if (imageLoader != null) {
                imageLoader.loadImage(h.image, url);
            }
        } else {
            h.image.setVisibility(View.GONE);
        }
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * This has no isSelected flag, unlike ChatKit's wrapper, so messages cannot be selected here.
     */
    public class Wrapper<DATA> {
        public DATA item;

        public Wrapper(DATA item) {
            this.item = item;
        }
    }

    private static class DateHolder extends RecyclerView.ViewHolder {
        final TextView date;

        DateHolder(TextView date) {
            super(date);
            this.date = date;
        }
    }

    private static class MessageHolder extends RecyclerView.ViewHolder {
        final LinearLayout row;
        final TextView name;
        final ImageView image;
        final TextView text;

        MessageHolder(LinearLayout row, TextView name, ImageView image, TextView text) {
            super(row);
            this.row = row;
            this.name = name;
            this.image = image;
            this.text = text;
        }
    }
}
