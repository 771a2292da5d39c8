/*
 * Defines the loading row of a FastAdapter list: an item type with no data whose layout is
 * item_progress. FastAdapter uses getType to keep its view type apart from other items, and
 * getViewHolder to wrap the inflated layout.
 */
package chat.blackout.app.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import chat.blackout.app.R;

import com.mikepenz.fastadapter.items.AbstractItem;

/**
 * The list's loading row: a centred indeterminate progress bar.
 */
public class ProgressItem extends AbstractItem<ProgressItem, ProgressItem.ViewHolder> {

    @Override
    public int getType() {
        return R.id.fastadapter_progress_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_progress;
    }

    @Override
    public ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Holds no views, since the row binds nothing.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }
}
