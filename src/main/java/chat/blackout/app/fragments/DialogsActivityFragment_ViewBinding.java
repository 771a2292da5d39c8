/*
 * Binds and releases the fragment's two views for ButterKnife. The constructor looks up each
 * required view by id and fails if it is absent. unbind sets both fields back to null.
 */
package chat.blackout.app.fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import chat.blackout.app.R;
import chat.blackout.app.utils.EmptyRecyclerView;

public class DialogsActivityFragment_ViewBinding implements Unbinder {
  private DialogsActivityFragment target;

  public DialogsActivityFragment_ViewBinding(DialogsActivityFragment target, View source) {
    this.target = target;

    target.dialogRecycler = Utils.findRequiredViewAsType(source, R.id.dialog_recycler, "field 'dialogRecycler'", EmptyRecyclerView.class);
    target.emptyView = Utils.findRequiredView(source, R.id.dialog_empty_view, "field 'emptyView'");
  }

  @Override
  public void unbind() {
    DialogsActivityFragment target = this.target;
    // A second unbind throws, so each binding can be released only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dialogRecycler = null;
    target.emptyView = null;
  }
}
