/*
 * Holds the samples_dialog layout's four ImageViews, imgSampleAlien, imgSampleBoy, imgSampleMonkey
 * and imgSampleSmiley, with its root LinearLayout. Callers either inflate the layout, which routes
 * the new root through bind, or call bind directly on an existing tree. bind finds the four views
 * in that order and builds the holder only when every one is present.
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

public final class SamplesDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgSampleAlien;

  @NonNull
  public final ImageView imgSampleBoy;

  @NonNull
  public final ImageView imgSampleMonkey;

  @NonNull
  public final ImageView imgSampleSmiley;

  /**
   * Private, so bind is the only path that fills these fields, and each view is checked non-null
   * before this runs.
   */
  private SamplesDialogBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgSampleAlien,
      @NonNull ImageView imgSampleBoy, @NonNull ImageView imgSampleMonkey,
      @NonNull ImageView imgSampleSmiley) {
    this.rootView = rootView;
    this.imgSampleAlien = imgSampleAlien;
    this.imgSampleBoy = imgSampleBoy;
    this.imgSampleMonkey = imgSampleMonkey;
    this.imgSampleSmiley = imgSampleSmiley;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SamplesDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, leaving the root for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SamplesDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here even when attachToParent is true. The addView below does the attaching,
    // so the parent must not be null in that case.
    View root = inflater.inflate(R.layout.samples_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SamplesDialogBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its resource name.
    int id;
    missingId: {
      id = R.id.imgSampleAlien;
      ImageView imgSampleAlien = ViewBindings.findChildViewById(rootView, id);
      if (imgSampleAlien == null) {
        break missingId;
      }

      id = R.id.imgSampleBoy;
      ImageView imgSampleBoy = ViewBindings.findChildViewById(rootView, id);
      if (imgSampleBoy == null) {
        break missingId;
      }

      id = R.id.imgSampleMonkey;
      ImageView imgSampleMonkey = ViewBindings.findChildViewById(rootView, id);
      if (imgSampleMonkey == null) {
        break missingId;
      }

      id = R.id.imgSampleSmiley;
      ImageView imgSampleSmiley = ViewBindings.findChildViewById(rootView, id);
      if (imgSampleSmiley == null) {
        break missingId;
      }

      // Reached only when all four lookups returned a view; the root cast needs a LinearLayout.
      return new SamplesDialogBinding((LinearLayout) rootView, imgSampleAlien, imgSampleBoy,
          imgSampleMonkey, imgSampleSmiley);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
