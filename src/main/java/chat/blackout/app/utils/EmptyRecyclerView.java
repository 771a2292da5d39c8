/*
 * Keeps visibility in step with the adapter. An observer registered on the current adapter calls
 * checkEmpty after every change, and setAdapter and setEmptyViews call it directly, so the empty
 * view and the other views are shown opposite each other.
 */
package chat.blackout.app.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * A RecyclerView that shows an empty view, and hides the given views, while its adapter has no
 * items.
 */
public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;
    /**
     * Starts as an empty list so checkEmpty can loop before setEmptyViews is called.
     */
    private List<View> views = Collections.emptyList();

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkEmpty();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            checkEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkEmpty();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            checkEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            // Unregistering stops an old adapter's changes from updating this view's empty state.
            old.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // Checked after the swap, since a null or empty new adapter counts as empty.
        checkEmpty();
    }

    public void setEmptyViews(View emptyView, List<View> views) {
        this.emptyView = emptyView;
        // A null list is stored as an empty one, so the loop in checkEmpty needs no null check.
        this.views = views == null ? Collections.<View>emptyList() : views;
        checkEmpty();
    }

    private void checkEmpty() {
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        // With no empty view set, only the other views change.
        if (emptyView != null) {
            emptyView.setVisibility(empty ? VISIBLE : GONE);
        }
        for (View view : views) {
            view.setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
