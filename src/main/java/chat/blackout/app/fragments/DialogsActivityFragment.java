/*
 * Shows the stored dialogs in a list and opens a chat when one is tapped. A tap posts a sticky
 * DialogEvent instead of calling the activity directly. The fragment registers with the default
 * EventBus in onResume and unregisters in onPause, so the event is handled on the main thread only
 * while the fragment is resumed. The list is rebuilt from Dialog.getDialogs() on every resume.
 * Delete requests arrive through the same bus as DialogItem.DialogDeleteEvent.
 */
package chat.blackout.app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import chat.blackout.app.R;
import chat.blackout.app.activities.MainActivity;
import chat.blackout.app.events.DialogEvent;
import chat.blackout.app.items.DialogItem;
import chat.blackout.app.model.Dialog;
import chat.blackout.app.utils.EmptyRecyclerView;
import chat.blackout.app.utils.ProgressItem;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.FooterAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DialogsActivityFragment extends Fragment 
{


    @BindView(R.id.dialog_recycler)
    EmptyRecyclerView dialogRecycler;

    @BindView(R.id.dialog_empty_view)
    View emptyView;

    /**
     * Wrapped around itemAdapter in onViewCreated, so footer items such as the progress row sit
     * below the dialogs.
     */
    private FooterAdapter<ProgressItem> footerAdapter;
    private FastItemAdapter itemAdapter;
    private Unbinder unbinder;
    private AlertDialog progressDialog;

    public DialogsActivityFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        itemAdapter = new FastItemAdapter<>();
        // restore expanded and selected items
        itemAdapter.withSavedInstanceState(savedInstanceState);
        footerAdapter = new FooterAdapter<>();

        itemAdapter.withSelectable(true);
        // Clicks become events, so opening the chat happens in onDialogEvent and only while the
        // fragment is registered.
        itemAdapter.withOnClickListener(new FastAdapter.OnClickListener() {
            @Override
            public final boolean onClick(View v, IAdapter adapter, IItem iItem, int position) 
            {
                return selectDialog((DialogItem) iItem);
            }

            private boolean selectDialog(DialogItem item) {
                // Because the event is sticky, a click that arrives while nothing is subscribed is
                // still delivered when onResume registers again.
                EventBus eventBus = EventBus.getDefault();
                DialogEvent event = new DialogEvent(item.dialog);
                // keep the event as sticky before posting it
                eventBus.postSticky(event);

                return true;
            }
        });

        // Re-adds the items saved under "DATA" by onSaveInstanceState. onResume later clears them
        // and reloads the list from Dialog.getDialogs().
        if (savedInstanceState != null) {
            ArrayList items = savedInstanceState.getParcelableArrayList("DATA");
            itemAdapter.add(items);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialogs, container, false);
        // The returned Unbinder is released in onDestroyView, after which dialogRecycler and
        // emptyView are null.
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dialogRecycler.setAdapter(footerAdapter.wrap(itemAdapter));
        dialogRecycler.setEmptyViews(emptyView, new ArrayList<View>() {});

        dialogRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public final void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();


        if (footerAdapter.getFastAdapter().getItemCount() == 0) {
            ProgressItem progressItem = new ProgressItem().withEnabled(false);
            footerAdapter.add(Arrays.asList(progressItem));
        }

        // Both adapters are emptied before the reload, so repeated resumes never duplicate rows.
        footerAdapter.clear();
        itemAdapter.getItemAdapter().clear();

        List<Dialog> dialogs = Dialog.getDialogs();
        // A null or empty result leaves the list with no items.
        if (dialogs != null && dialogs.size() > 0) {
            List<DialogItem> items = DialogItem.fromDialogs(dialogs);
            itemAdapter.add(items);
        }

        // refresh view
        dialogRecycler.requestLayout();
        // Registering after the list is built also delivers any pending sticky DialogEvent, which
        // can open a chat right away.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onPause() {
        dismissProgressDialog();
        // Balances the register call in onResume, since EventBus rejects registering the same
        // subscriber twice.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // add the values which need to be saved from the adapter to the bundle
        itemAdapter.saveInstanceState(outState);
        // Each adapter item is written as a Parcelable, and onCreate reads the list back from the
        // same key.
        outState.putParcelableArrayList("DATA", (ArrayList) itemAdapter.getAdapterItems());
        super.onSaveInstanceState(outState);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on the main thread because it changes the adapter and shows a dialog. Any earlier
     * progress dialog is dismissed first so only one is shown. The row at event.position leaves
     * the list before the dialog itself is removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDialogDeleteEvent(DialogItem.DialogDeleteEvent event) {
        dismissProgressDialog();

        Context context = getActivity();

        progressDialog = ProgressDialog.show(context,
                context.getString(R.string.loading_title),
                context.getString(R.string.loading),
                true);

        int position = event.position;
        itemAdapter.remove(position);
        event.dialog.remove();

        dismissProgressDialog();
    }


    /**
     * Removing the sticky event first stops it from being delivered again on the next register and
     * reopening the same chat. The host must be MainActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDialogEvent(DialogEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        ((MainActivity) getActivity()).openChat(event.dialog.getRoomId(), event.dialog.getUid());
    }
}
