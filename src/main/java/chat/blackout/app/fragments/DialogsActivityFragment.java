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

import com.mikepenz.fastadapter.e;
import com.mikepenz.fastadapter.h;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.c;
import org.greenrobot.eventbus.i;

public class DialogsActivityFragment extends Fragment 
{


    @BindView(R.id.dialog_recycler)
    EmptyRecyclerView grid;

    @BindView(R.id.dialog_empty_view)
    View emptyView;

    private com.mikepenz.fastadapter.a.a_2<ProgressItem> fastAdapter;
    private com.mikepenz.fastadapter.commons.a.a_2 itemAdapter;
    private Unbinder unbinder;
    private AlertDialog progressDialog;

    public DialogsActivityFragment() {
    }

    @Override
    public final void a(Bundle savedInstanceState) 
    {
        super.a(savedInstanceState);

        itemAdapter = new com.mikepenz.fastadapter.commons.a.a_2<>();
        // restore expanded and selected items
        com.mikepenz.fastadapter.b_2 adapter = itemAdapter;
        if (savedInstanceState != null) {
            adapter.d();
            boolean positionBased = adapter.i;
            int index = 0;
            if (positionBased) {
                int[] expandedPositions = savedInstanceState.getIntArray("bundle_expanded");
                if (expandedPositions != null) {
                    for (int position : expandedPositions) {
                        adapter.j(Integer.valueOf(position));
                    }
                }
                int[] selectedPositions = savedInstanceState.getIntArray("bundle_selections");
                if (selectedPositions != null) {
                    int length = selectedPositions.length;
                    for (; index < length; index++) {
                        adapter.i(Integer.valueOf(selectedPositions[index]));
                    }
                }
            } else {
                ArrayList<String> expandedIds = savedInstanceState.getStringArrayList("bundle_expanded");
                ArrayList<String> selectedIds = savedInstanceState.getStringArrayList("bundle_selections");
                int itemCount = adapter.e;
                for (; index < itemCount; index++) {
                    h item = adapter.e(index);
                    String identifier = String.valueOf(item.e());
                    if (expandedIds != null && expandedIds.contains(identifier)) {
                        adapter.j(index);
                        itemCount = adapter.e;
                    }
                    if (selectedIds != null && selectedIds.contains(identifier)) {
                        adapter.i(index);
                    }
                    com.mikepenz.fastadapter.d.a_2.a(item, selectedIds);
                }
            }
        }
        fastAdapter = new com.mikepenz.fastadapter.a.a_2<>();

        itemAdapter.g = true;
        itemAdapter.n = new com.mikepenz.fastadapter.b_2.c() {
            @Override
            public final boolean a(h iItem) 
            {
                return selectDialog((DialogItem) iItem);
            }

            private boolean selectDialog(DialogItem item) {
                c eventBus = c.a();
                DialogEvent event = new DialogEvent(item.dialog);
                // keep the event as sticky before posting it
                synchronized (eventBus.c_3) {
                    eventBus.c_3.put(event.getClass(), event);
                }
                eventBus.c(event);

                return true;
            }
        };

        if (savedInstanceState != null) {
            ArrayList items = savedInstanceState.getParcelableArrayList("DATA");
            itemAdapter.a(items);
        }
    }

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialogs, container, false);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public final void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        grid.setAdapter(fastAdapter.a(itemAdapter));
        grid.setEmptyViews(emptyView, new ArrayList<View>() {});

        grid.setLayoutManager(new LinearLayoutManager(h()));
    }

    @Override
    public final void f() {
        unbinder.unbind();
        super.f();
    }

    @Override
    public final void d() {
        super.d();


        if (fastAdapter.c_3.e == 0) {
            ProgressItem progressItem = (ProgressItem) new ProgressItem().i();
            fastAdapter.b(Arrays.asList(progressItem));
        }

        fastAdapter.d();
        itemAdapter.r.d();

        List<Dialog> dialogs = Dialog.getDialogs();
        if (dialogs != null && dialogs.size() > 0) {
            List<DialogItem> items = DialogItem.fromDialogs(dialogs);
            itemAdapter.a(items);
        }

        // refresh view
        grid.requestLayout();
        c.a().a(this);
    }

    @Override
    public final void e() {
        dismissProgressDialog();
        c.a().b(this);
        super.e();
    }

    @Override
    public final void e(Bundle outState) {
        // add the values which need to be saved from the adapter to the bundle
        com.mikepenz.fastadapter.b_2 adapter = itemAdapter;
        if (outState != null) {
            boolean positionBased = adapter.i;
            int index = 0;
            if (positionBased) {
                int[] selections = new int[adapter.j.size()];
                Iterator iterator = adapter.j.iterator();
                while (iterator.hasNext()) {
                    selections[index] = (Integer) iterator.next();
                    index++;
                }
                outState.putIntArray("bundle_selections", selections);
                outState.putIntArray("bundle_expanded", adapter.e());
            } else {
                ArrayList<String> selectedIds = new ArrayList<>();
                ArrayList<String> expandedIds = new ArrayList<>();
                int itemCount = adapter.e;
                for (; index < itemCount; index++) {
                    h item = adapter.e(index);
                    if (item instanceof e && ((e) item).a()) {
                        expandedIds.add(String.valueOf(item.e()));
                    }
                    if (item.g()) {
                        selectedIds.add(String.valueOf(item.e()));
                    }
                    com.mikepenz.fastadapter.d.a_2.b(item, selectedIds);
                }
                outState.putStringArrayList("bundle_selections", selectedIds);
                outState.putStringArrayList("bundle_expanded", expandedIds);
            }
        }
        outState.putParcelableArrayList("DATA", (ArrayList) itemAdapter.r.d);
        super.e(outState);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @i(a = ThreadMode.MAIN)
    public void onDialogDeleteEvent(DialogItem.DialogSelection event) {
        dismissProgressDialog();

        Context context = i();

        progressDialog = ProgressDialog.show(context,
                context.getString(R.string.loading_title),
                context.getString(R.string.loading),
                true);

        com.mikepenz.fastadapter.commons.a.a_2 adapter = itemAdapter;
        int position = event.position;
        com.mikepenz.fastadapter.a.b_2 itemList = adapter.r;
        itemList.d.remove(position - itemList.c_3.h(position));
        itemList.c_3.c(position, 1);
        event.dialog.remove();

        dismissProgressDialog();
    }


    @i(a = ThreadMode.MAIN, b = true)
    public void onDialogsActivityEvent(DialogEvent event) {
        c.a().d(event);
        ((MainActivity) i()).openChat(event.dialog.getRoomId(), event.dialog.getUid());
    }
}
