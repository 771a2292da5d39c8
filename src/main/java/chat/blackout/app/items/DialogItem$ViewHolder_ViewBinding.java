/*
 * Connects a DialogItem.ViewHolder to the views of one inflated row, and later disconnects it. The
 * constructor finds the name text, new-message text and avatar image by their ids and stores them
 * in the holder's fields. unbind() clears those fields once.
 */
package chat.blackout.app.items;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import chat.blackout.app.R;

public class DialogItem$ViewHolder_ViewBinding implements Unbinder {
    private DialogItem.ViewHolder target;

    /**
     * Each lookup fails at once if the row layout lacks that id or the view there has another
     * type, so a mismatched layout surfaces here, not later as a null field during binding.
     */
    public DialogItem$ViewHolder_ViewBinding(DialogItem.ViewHolder target, View source) {
        this.target = target;
        target.nameView = Utils.findRequiredViewAsType(source, R.id.item_dialog_name, "field 'nameView'", TextView.class);
        target.newMessageView = Utils.findRequiredViewAsType(source, R.id.new_message_view, "field 'newMessageView'", TextView.class);
        target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    }

    @Override
    public void unbind() {
        // The target is cleared first, so calling unbind() a second time throws instead of
        // clearing the fields again.
        DialogItem.ViewHolder target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.nameView = null;
            target.newMessageView = null;
            target.avatarView = null;
        }
    }
}
