/*
 * Holds typed references to the views of the crop_dialog layout, in the same way as the main
 * screen's binding. inflate builds that layout and passes its root to bind. bind finds each
 * required child by ID, treats the root itself as layoutCrop, and calls the private constructor
 * only when all were found. A missing child makes bind throw with the first absent ID instead of
 * returning.
 */
package com.meldatia.app.animplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.meldatia.app.animplay.PolygonView;
import com.meldatia.app.animplay.R;

public final class CropDialogBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind stores this same LinearLayout in layoutCrop too.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnApplyCrop;

  @NonNull
  public final ImageView btnCropType;

  @NonNull
  public final ImageView btnResetCrop;

  @NonNull
  public final ImageView btnToggleSmooth;

  @NonNull
  public final ImageView imgBase;

  /**
   * Not found by ID: it is the root view itself.
   */
  @NonNull
  public final LinearLayout layoutCrop;

  @NonNull
  public final RelativeLayout layoutCropContainer;

  @NonNull
  public final RelativeLayout layoutCropContent;

  @NonNull
  public final LinearLayout layoutCropTitle;

  /**
   * Typed as the app's PolygonView, so the view under this ID must be of that class or a subclass.
   */
  @NonNull
  public final PolygonView polygonView;

  /**
   * Called only from bind once every view is found; several ImageView parameters sit side by side,
   * so the argument order in bind must match this list.
   */
  private CropDialogBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnApplyCrop,
      @NonNull ImageView btnCropType, @NonNull ImageView btnResetCrop,
      @NonNull ImageView btnToggleSmooth, @NonNull ImageView imgBase,
      @NonNull LinearLayout layoutCrop, @NonNull RelativeLayout layoutCropContainer,
      @NonNull RelativeLayout layoutCropContent, @NonNull LinearLayout layoutCropTitle,
      @NonNull PolygonView polygonView) {
    this.rootView = rootView;
    this.btnApplyCrop = btnApplyCrop;
    this.btnCropType = btnCropType;
    this.btnResetCrop = btnResetCrop;
    this.btnToggleSmooth = btnToggleSmooth;
    this.imgBase = imgBase;
    this.layoutCrop = layoutCrop;
    this.layoutCropContainer = layoutCropContainer;
    this.layoutCropContent = layoutCropContent;
    this.layoutCropTitle = layoutCropTitle;
    this.polygonView = polygonView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CropDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CropDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the layout's root, not the parent, is returned; when
    // attachToParent is true the root is added below, and parent must then be non-null.
    View root = inflater.inflate(R.layout.crop_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the crop dialog's children under rootView in a fixed order and reports only the first
   * one missing. rootView must be a LinearLayout.
   */
  @NonNull
  public static CropDialogBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block to the exception below, naming its ID.
    int id;
    missingId: {
      id = R.id.btnApplyCrop;
      ImageView btnApplyCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyCrop == null) {
        break missingId;
      }

      id = R.id.btnCropType;
      ImageView btnCropType = ViewBindings.findChildViewById(rootView, id);
      if (btnCropType == null) {
        break missingId;
      }

      id = R.id.btnResetCrop;
      ImageView btnResetCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnResetCrop == null) {
        break missingId;
      }

      id = R.id.btnToggleSmooth;
      ImageView btnToggleSmooth = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleSmooth == null) {
        break missingId;
      }

      id = R.id.imgBase;
      ImageView imgBase = ViewBindings.findChildViewById(rootView, id);
      if (imgBase == null) {
        break missingId;
      }

      // The root is cast, not looked up; a root that is not a LinearLayout throws
      // ClassCastException here.
      LinearLayout layoutCrop = (LinearLayout) rootView;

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

      id = R.id.polygonView;
      PolygonView polygonView = ViewBindings.findChildViewById(rootView, id);
      if (polygonView == null) {
        break missingId;
      }

      return new CropDialogBinding((LinearLayout) rootView, btnApplyCrop, btnCropType, btnResetCrop,
          btnToggleSmooth, imgBase, layoutCrop, layoutCropContainer, layoutCropContent,
          layoutCropTitle, polygonView);
    }
    // For example, if imgBase is absent, id still holds R.id.imgBase and the message ends with its
    // resource name in id/imgBase form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
