/*
 * Holds the search_dialog layout's Buttons btnCancel and btnSearch, the EditText etSearch and the
 * six TextViews txtOpt0 to txtOpt5, together with its root LinearLayout. inflate builds the tree
 * and sends the root to bind. bind resolves the nine children in that order and throws on the
 * first one that is absent. Every field is final and set only by the private constructor, so a
 * holder seen by callers has all nine views.
 */
package com.meldatia.app.animplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.meldatia.app.animplay.R;

public final class SearchDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnSearch;

  @NonNull
  public final EditText etSearch;

  /**
   * txtOpt0 through txtOpt5 are separate fields, not an array, so code that handles them as a
   * group has to name each one.
   */
  @NonNull
  public final TextView txtOpt0;

  @NonNull
  public final TextView txtOpt1;

  @NonNull
  public final TextView txtOpt2;

  @NonNull
  public final TextView txtOpt3;

  @NonNull
  public final TextView txtOpt4;

  @NonNull
  public final TextView txtOpt5;

  private SearchDialogBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnSearch, @NonNull EditText etSearch, @NonNull TextView txtOpt0,
      @NonNull TextView txtOpt1, @NonNull TextView txtOpt2, @NonNull TextView txtOpt3,
      @NonNull TextView txtOpt4, @NonNull TextView txtOpt5) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSearch = btnSearch;
    this.etSearch = etSearch;
    this.txtOpt0 = txtOpt0;
    this.txtOpt1 = txtOpt1;
    this.txtOpt2 = txtOpt2;
    this.txtOpt3 = txtOpt3;
    this.txtOpt4 = txtOpt4;
    this.txtOpt5 = txtOpt5;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and then calling addView means the root gets the parent's layout
    // params either way. It is added only when attachToParent is true, which then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.search_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchDialogBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its resource name.
    int id;
    missingId: {
      id = R.id.btnCancel;
      // Each lookup is typed by its variable. A view with the right id but the wrong class throws
      // ClassCastException rather than the missing-view exception.
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      Button btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      // If txtOpt0 and txtOpt3 are both missing, id still holds txtOpt0 when the block is left, so
      // only that name is reported.
      id = R.id.txtOpt0;
      TextView txtOpt0 = ViewBindings.findChildViewById(rootView, id);
      if (txtOpt0 == null) {
        break missingId;
      }

      id = R.id.txtOpt1;
      TextView txtOpt1 = ViewBindings.findChildViewById(rootView, id);
      if (txtOpt1 == null) {
        break missingId;
      }

      id = R.id.txtOpt2;
      TextView txtOpt2 = ViewBindings.findChildViewById(rootView, id);
      if (txtOpt2 == null) {
        break missingId;
      }

      id = R.id.txtOpt3;
      TextView txtOpt3 = ViewBindings.findChildViewById(rootView, id);
      if (txtOpt3 == null) {
        break missingId;
      }

      id = R.id.txtOpt4;
      TextView txtOpt4 = ViewBindings.findChildViewById(rootView, id);
      if (txtOpt4 == null) {
        break missingId;
      }

      id = R.id.txtOpt5;
      TextView txtOpt5 = ViewBindings.findChildViewById(rootView, id);
      if (txtOpt5 == null) {
        break missingId;
      }

      // The root cast to LinearLayout happens only after all nine lookups succeed.
      return new SearchDialogBinding((LinearLayout) rootView, btnCancel, btnSearch, etSearch,
          txtOpt0, txtOpt1, txtOpt2, txtOpt3, txtOpt4, txtOpt5);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
