/*
 * Holds the three ImageViews of the exit_dialog layout, imgExit, imgExitCancel and imgExitLogo,
 * together with its root LinearLayout. inflate builds the views and hands the root to bind. bind
 * looks each view up in a fixed order and either returns a filled holder or throws, so a holder
 * never has a null field.
 */
package com.meldatia.app.animplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.meldatia.app.animplay.R;

public final class ExitDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgExit;

  @NonNull
  public final ImageView imgExitCancel;

  @NonNull
  public final ImageView imgExitLogo;

  private ExitDialogBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgExit,
      @NonNull ImageView imgExitCancel, @NonNull ImageView imgExitLogo) {
    this.rootView = rootView;
    this.imgExit = imgExit;
    this.imgExitCancel = imgExitCancel;
    this.imgExitLogo = imgExitLogo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExitDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExitDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and then calling addView gives the root the parent's layout
    // params while leaving attaching to the caller's flag. A null parent with the flag set fails
    // at addView.
    View root = inflater.inflate(R.layout.exit_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExitDialogBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its resource name.
    int id;
    missingId: {
      id = R.id.imgExit;
      // Lookups run imgExit, then imgExitCancel, then imgExitLogo. If imgExitCancel and
      // imgExitLogo are both missing, id still holds imgExitCancel when the block exits, so only
      // that name appears in the message.
      ImageView imgExit = ViewBindings.findChildViewById(rootView, id);
      if (imgExit == null) {
        break missingId;
      }

      id = R.id.imgExitCancel;
      ImageView imgExitCancel = ViewBindings.findChildViewById(rootView, id);
      if (imgExitCancel == null) {
        break missingId;
      }

      id = R.id.imgExitLogo;
      ImageView imgExitLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgExitLogo == null) {
        break missingId;
      }

      return new ExitDialogBinding((LinearLayout) rootView, imgExit, imgExitCancel, imgExitLogo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
