/*
 * Holds the views of the remove_color_dialog layout. These are five ImageView buttons, a
 * ColorSelectorView, the base ImageView, the crop container, content and title layouts, a TextView
 * and the root LinearLayout. inflate builds the tree and hands its root to bind. bind resolves
 * eleven children by id in field order and then builds the holder through the private constructor.
 * The root is stored twice, as rootView for getRoot and as layoutRemoveColor, so both fields refer
 * to the same object.
 */
package com.meldatia.app.animplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.meldatia.app.animplay.ColorSelectorView;
import com.meldatia.app.animplay.R;

public final class RemoveColorDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnApplyCrop;

  @NonNull
  public final ImageView btnEraseHelp;

  @NonNull
  public final ImageView btnInvertSelection;

  @NonNull
  public final ImageView btnResetCrop;

  @NonNull
  public final ImageView btnTolerance;

  /**
   * A custom view class from the app package; bind requires the view with this id to be of that
   * class.
   */
  @NonNull
  public final ColorSelectorView colorSelectorView;

  @NonNull
  public final ImageView imgBase;

  @NonNull
  public final RelativeLayout layoutCropContainer;

  @NonNull
  public final RelativeLayout layoutCropContent;

  @NonNull
  public final LinearLayout layoutCropTitle;

  /**
   * Not looked up by id: bind assigns the root view itself here, so this is the same object
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout layoutRemoveColor;

  @NonNull
  public final TextView txtMarquee;

  private RemoveColorDialogBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnApplyCrop, @NonNull ImageView btnEraseHelp,
      @NonNull ImageView btnInvertSelection, @NonNull ImageView btnResetCrop,
      @NonNull ImageView btnTolerance, @NonNull ColorSelectorView colorSelectorView,
      @NonNull ImageView imgBase, @NonNull RelativeLayout layoutCropContainer,
      @NonNull RelativeLayout layoutCropContent, @NonNull LinearLayout layoutCropTitle,
      @NonNull LinearLayout layoutRemoveColor, @NonNull TextView txtMarquee) {
    this.rootView = rootView;
    this.btnApplyCrop = btnApplyCrop;
    this.btnEraseHelp = btnEraseHelp;
    this.btnInvertSelection = btnInvertSelection;
    this.btnResetCrop = btnResetCrop;
    this.btnTolerance = btnTolerance;
    this.colorSelectorView = colorSelectorView;
    this.imgBase = imgBase;
    this.layoutCropContainer = layoutCropContainer;
    this.layoutCropContent = layoutCropContent;
    this.layoutCropTitle = layoutCropTitle;
    this.layoutRemoveColor = layoutRemoveColor;
    this.txtMarquee = txtMarquee;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RemoveColorDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is left unattached and without container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoveColorDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. When attachToParent is set, addView below
    // attaches the root, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.remove_color_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RemoveColorDialogBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its resource name.
    int id;
    missingId: {
      id = R.id.btnApplyCrop;
      ImageView btnApplyCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyCrop == null) {
        break missingId;
      }

      id = R.id.btnEraseHelp;
      ImageView btnEraseHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnEraseHelp == null) {
        break missingId;
      }

      id = R.id.btnInvertSelection;
      ImageView btnInvertSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnInvertSelection == null) {
        break missingId;
      }

      id = R.id.btnResetCrop;
      ImageView btnResetCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnResetCrop == null) {
        break missingId;
      }

      id = R.id.btnTolerance;
      ImageView btnTolerance = ViewBindings.findChildViewById(rootView, id);
      if (btnTolerance == null) {
        break missingId;
      }

      id = R.id.colorSelectorView;
      // The lookup is typed by the assignment. A view with this id that is not a ColorSelectorView
      // throws ClassCastException instead of breaking out to the missing-view message.
      ColorSelectorView colorSelectorView = ViewBindings.findChildViewById(rootView, id);
      if (colorSelectorView == null) {
        break missingId;
      }

      id = R.id.imgBase;
      ImageView imgBase = ViewBindings.findChildViewById(rootView, id);
      if (imgBase == null) {
        break missingId;
      }

      id = R.id.layoutCropContainer;
      RelativeLayout layoutCropContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutCropContainer == null) {
        break missingId;
      }

      id = R.id.layoutCropContent;
      RelativeLayout layoutCropContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutCropContent == null) {
        break missingId;
      }

      id = R.id.layoutCropTitle;
      LinearLayout layoutCropTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutCropTitle == null) {
        break missingId;
      }

      // This cast runs before txtMarquee is looked up. A root that is not a LinearLayout therefore
      // fails with ClassCastException even when txtMarquee is also missing.
      LinearLayout layoutRemoveColor = (LinearLayout) rootView;

      // txtMarquee is checked last, so it is named in the message only when all ten earlier
      // lookups succeeded.
      id = R.id.txtMarquee;
      TextView txtMarquee = ViewBindings.findChildViewById(rootView, id);
      if (txtMarquee == null) {
        break missingId;
      }

      return new RemoveColorDialogBinding((LinearLayout) rootView, btnApplyCrop, btnEraseHelp,
          btnInvertSelection, btnResetCrop, btnTolerance, colorSelectorView, imgBase,
          layoutCropContainer, layoutCropContent, layoutCropTitle, layoutRemoveColor, txtMarquee);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // With btnResetCrop and imgBase both absent, id is left at btnResetCrop, so the message ends
    // in id/btnResetCrop.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
