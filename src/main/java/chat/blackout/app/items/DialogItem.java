/*
 * Shows one stored Dialog as a row in a FastAdapter list and keeps that row in step with the
 * room's live database node. bindView writes the room id as the name and builds an avatar from a
 * hash of that id: a colour layer under one of 45 asset images. It then attaches a
 * RoomDataListener to rooms/<roomId>, and unbindView detaches it, so each item holds at most one
 * listener. The listener either toggles the new-message badge or posts a DialogDeleteEvent. Only
 * the dialog survives parcelling; the reference and listener are rebuilt on the next bind.
 */
package chat.blackout.app.items;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import chat.blackout.app.R;
import chat.blackout.app.model.Dialog;
import chat.blackout.app.service.MyApplication;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class DialogItem extends AbstractItem implements Parcelable {
    /**
     * Rebuilds items from a Parcel through the private Parcel constructor, so a restored item has
     * its dialog but no reference or listener until it is bound again.
     */
    public static final Creator<DialogItem> CREATOR = new Creator() {
        @Override
        public final DialogItem createFromParcel(Parcel parcel) {
            return new DialogItem(parcel);
        }

        @Override
        public final DialogItem[] newArray(int size) {
            return new DialogItem[size];
        }
    };
    /**
     * When null, bindView leaves the row's views as they were and attaches no listener.
     */
    public Dialog dialog;
    /**
     * Not private, so RoomDataListener can remove itself from the same reference it was added to.
     */
    DatabaseReference roomReference;
    private ValueEventListener roomListener;

    @Override
    public final int getType() {
        // Serves as the view type, so rows of this item are only recycled into holders of this
        // same layout.
        return R.id.fastadapter_dialog_item_id;
    }

    @Override
    public final int getLayoutRes() {
        return R.layout.item_dialog;
    }

    @Override
    public final RecyclerView.ViewHolder getViewHolder(View view) {
        return new DialogItem.ViewHolder(view);
    }

    @Override
    public final void bindView(RecyclerView.ViewHolder viewHolder, List payloads) {
        ViewHolder holder = (ViewHolder) viewHolder;
        super.bindView(holder, payloads);
        if (dialog != null) {
            holder.nameView.setText(dialog.getRoomId());
            // The loop computes hash = hash * 31 + char, because (hash << 5) - hash equals hash *
            // 31, and it wraps silently on int overflow. For "ab": 0*31+97 = 97, then 97*31+98 =
            // 3105.
            int hash = 0;
            String id = dialog.getRoomId();

            for (int i = 0; i < id.length(); ++i) {
                hash = ((hash << 5) - hash) + id.charAt(i);
            }

            // Takes the low three bytes as red, green and blue; the & 255 masks keep each part in
            // 0..255 even when the hash is negative. For 3105 this gives rgb(0, 12, 33).
            ColorDrawable colorStroke = new ColorDrawable(Color.rgb(hash >> 16 & 255, hash >> 8 & 255, hash & 255));
            // Math.abs(hash % 45) lies in 0..44 for negative hashes too, so the index is 1..45.
            // For 3105, 3105 % 45 = 0, which picks avatars/a_1.png.
            Drawable avatar = loadAssetDrawable(String.format(Locale.getDefault(), "avatars/a_%d.png", Math.abs(hash % 45) + 1));
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{colorStroke, avatar});
            holder.avatarView.setImageDrawable(layerDrawable);
            // The listener of an earlier bind of this item goes first, so only one stays attached.
            if (roomReference != null && roomListener != null)
                roomReference.removeEventListener(roomListener);
            // A new reference and listener are created on every bind with a dialog; addValueEventListener() below is
            // handed the listener that the guard in unbindView(ViewHolder) checks.
            roomReference = FirebaseDatabase.getInstance().getReference().child("rooms").child(dialog.getRoomId());
            roomListener = new RoomDataListener(this, holder);
            roomReference.addValueEventListener(roomListener);
        }

    }

    /**
     * Opens the asset through the application context and closes the stream via
     * try-with-resources; the drawable is decoded from that stream.
     */
    private static Drawable loadAssetDrawable(String filePath) {
        Drawable ret = null;
        try (InputStream stream = MyApplication.getAppContext().getAssets().open(filePath)) {
            ret = Drawable.createFromStream(stream, null);
        } catch (IOException ex) {
            // an unreadable asset leaves the drawable null
        }
        return ret;
    }

    /**
     * Skips null entries and anything that is not a Dialog, so the result can be shorter than the
     * input, and an empty list gives an empty list.
     */
    public static List<DialogItem> fromDialogs(List dialogs) {
        final ArrayList items = new ArrayList();
        Iterator iterator = dialogs.iterator();

        while (iterator.hasNext()) {
            Object dialog = iterator.next();
            if (dialog != null && dialog instanceof Dialog) {
                items.add(new DialogItem((Dialog) dialog));
            }
        }

        return items;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Writes only the dialog; the Parcel constructor reads it back with Dialog's class loader
        // in the same single step.
        parcel.writeParcelable(this.dialog, 0);
    }

    private DialogItem(Parcel in) {
        this.dialog = in.readParcelable(Dialog.class.getClassLoader());
    }

    private DialogItem(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void unbindView(RecyclerView.ViewHolder holder) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // Detaching here stops a recycled holder from getting badge updates or delete events for a
        // room it no longer shows; the null checks cover items that were never bound with a
        // dialog.
        if (roomReference != null && roomListener != null)
            roomReference.removeEventListener(roomListener);
        super.unbindView(viewHolder);
    }


    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.item_dialog_name)
        TextView nameView;
        @BindView(R.id.new_message_view)
        TextView newMessageView;
        @BindView(R.id.avatar)
        ImageView avatarView;

        /**
         * ButterKnife.bind fills the three fields through the generated binding class, so they are
         * set before any bindView call.
         */
        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }


    }

    /**
     * Inner class, so it can only be created through an item instance, as in item.new
     * DialogDeleteEvent(...).
     */
    public final class DialogDeleteEvent {
        public Dialog dialog;
        public int position;

        public DialogDeleteEvent(Dialog dialog, int position) {
            this.dialog = dialog;
            this.position = position;
        }
    }
}
