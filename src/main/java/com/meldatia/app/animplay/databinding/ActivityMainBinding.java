/*
 * Holds typed references to the views of the activity_main layout so callers reach them as fields
 * instead of looking each one up. Both inflate methods inflate that layout and hand its root to
 * bind. bind finds each required child by its ID, treats the root itself as layoutMain, and builds
 * the instance through the private constructor. The constructor runs only after every lookup has
 * returned a view, so each public field is non-null for the life of the instance. If any child is
 * absent, bind throws instead of returning, naming the first ID it could not find.
 */
package com.meldatia.app.animplay.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.meldatia.app.animplay.MaskedImageView;
import com.meldatia.app.animplay.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's root view, returned by getRoot; bind stores this same RelativeLayout object here
   * and in layoutMain.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout adViewLayout;

  @NonNull
  public final View bkgFrame;

  @NonNull
  public final ImageView btnCloseSeekbar;

  @NonNull
  public final ImageView btnColor;

  @NonNull
  public final ImageView btnCrop;

  @NonNull
  public final ImageView btnDelete;

  @NonNull
  public final ImageView btnEraser;

  @NonNull
  public final ImageView btnExport;

  @NonNull
  public final ImageView btnLight;

  @NonNull
  public final ImageView btnMenu;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final ImageView btnReset;

  @NonNull
  public final ImageView btnShape;

  @NonNull
  public final ImageView btnShowTitle;

  @NonNull
  public final ImageView btnSticker;

  /**
   * Typed as Button, unlike the btn fields around it, which are ImageView; bind casts the view
   * under this ID to Button, so that layout element must stay a Button or a subclass of it.
   */
  @NonNull
  public final Button btnStopConverting;

  @NonNull
  public final ImageView btnTransparency;

  @NonNull
  public final ImageView btnUndoSetting;

  @NonNull
  public final GridView gridFrames;

  @NonNull
  public final ImageView imgApplyEdit;

  @NonNull
  public final ImageView imgBack;

  @NonNull
  public final ImageView imgClose;

  @NonNull
  public final ImageView imgCloseEdit;

  @NonNull
  public final ImageView imgHelp;

  @NonNull
  public final ImageView imgRefresh;

  @NonNull
  public final ImageView imgSelect;

  @NonNull
  public final ImageView imgSettingIcon;

  @NonNull
  public final ImageView imgStartHelp;

  /**
   * imgSticker0 to imgSticker3 are typed as the app's MaskedImageView, so the views under those
   * IDs must be of that class or a subclass, or bind fails with a ClassCastException.
   */
  @NonNull
  public final MaskedImageView imgSticker0;

  @NonNull
  public final MaskedImageView imgSticker1;

  @NonNull
  public final MaskedImageView imgSticker2;

  @NonNull
  public final MaskedImageView imgSticker3;

  @NonNull
  public final LinearLayout layoutActionBar;

  @NonNull
  public final RelativeLayout layoutContent;

  @NonNull
  public final LinearLayout layoutEditFrames;

  @NonNull
  public final RelativeLayout layoutImages;

  /**
   * Not found by ID: bind fills it with the root view cast to RelativeLayout, so it is the same
   * object that getRoot returns.
   */
  @NonNull
  public final RelativeLayout layoutMain;

  @NonNull
  public final RelativeLayout layoutProgress;

  @NonNull
  public final LinearLayout layoutSeek;

  @NonNull
  public final LinearLayout layoutSpeedBar;

  @NonNull
  public final LinearLayout layoutTitle;

  @NonNull
  public final LinearLayout layoutWebView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final View separator;

  @NonNull
  public final TextureView textureViewRecord;

  @NonNull
  public final TextView txtSeek;

  @NonNull
  public final TextView txtSpeed;

  @NonNull
  public final TextView txtWebViewTitle;

  @NonNull
  public final WebView webView;

  /**
   * Private so that bind is the only way to build an instance, and bind calls it only when every
   * view was found. Many parameters share the type ImageView, so the argument order in bind must
   * match this list exactly; swapping two of them would still compile but would put views in the
   * wrong fields.
   */
  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout adViewLayout,
      @NonNull View bkgFrame, @NonNull ImageView btnCloseSeekbar, @NonNull ImageView btnColor,
      @NonNull ImageView btnCrop, @NonNull ImageView btnDelete, @NonNull ImageView btnEraser,
      @NonNull ImageView btnExport, @NonNull ImageView btnLight, @NonNull ImageView btnMenu,
      @NonNull ImageView btnMore, @NonNull ImageView btnReset, @NonNull ImageView btnShape,
      @NonNull ImageView btnShowTitle, @NonNull ImageView btnSticker,
      @NonNull Button btnStopConverting, @NonNull ImageView btnTransparency,
      @NonNull ImageView btnUndoSetting, @NonNull GridView gridFrames,
      @NonNull ImageView imgApplyEdit, @NonNull ImageView imgBack, @NonNull ImageView imgClose,
      @NonNull ImageView imgCloseEdit, @NonNull ImageView imgHelp, @NonNull ImageView imgRefresh,
      @NonNull ImageView imgSelect, @NonNull ImageView imgSettingIcon,
      @NonNull ImageView imgStartHelp, @NonNull MaskedImageView imgSticker0,
      @NonNull MaskedImageView imgSticker1, @NonNull MaskedImageView imgSticker2,
      @NonNull MaskedImageView imgSticker3, @NonNull LinearLayout layoutActionBar,
      @NonNull RelativeLayout layoutContent, @NonNull LinearLayout layoutEditFrames,
      @NonNull RelativeLayout layoutImages, @NonNull RelativeLayout layoutMain,
      @NonNull RelativeLayout layoutProgress, @NonNull LinearLayout layoutSeek,
      @NonNull LinearLayout layoutSpeedBar, @NonNull LinearLayout layoutTitle,
      @NonNull LinearLayout layoutWebView, @NonNull ProgressBar progressBar,
      @NonNull SwipeRefreshLayout refreshLayout, @NonNull SeekBar seekBar,
      @NonNull View separator, @NonNull TextureView textureViewRecord,
      @NonNull TextView txtSeek, @NonNull TextView txtSpeed, @NonNull TextView txtWebViewTitle,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.adViewLayout = adViewLayout;
    this.bkgFrame = bkgFrame;
    this.btnCloseSeekbar = btnCloseSeekbar;
    this.btnColor = btnColor;
    this.btnCrop = btnCrop;
    this.btnDelete = btnDelete;
    this.btnEraser = btnEraser;
    this.btnExport = btnExport;
    this.btnLight = btnLight;
    this.btnMenu = btnMenu;
    this.btnMore = btnMore;
    this.btnReset = btnReset;
    this.btnShape = btnShape;
    this.btnShowTitle = btnShowTitle;
    this.btnSticker = btnSticker;
    this.btnStopConverting = btnStopConverting;
    this.btnTransparency = btnTransparency;
    this.btnUndoSetting = btnUndoSetting;
    this.gridFrames = gridFrames;
    this.imgApplyEdit = imgApplyEdit;
    this.imgBack = imgBack;
    this.imgClose = imgClose;
    this.imgCloseEdit = imgCloseEdit;
    this.imgHelp = imgHelp;
    this.imgRefresh = imgRefresh;
    this.imgSelect = imgSelect;
    this.imgSettingIcon = imgSettingIcon;
    this.imgStartHelp = imgStartHelp;
    this.imgSticker0 = imgSticker0;
    this.imgSticker1 = imgSticker1;
    this.imgSticker2 = imgSticker2;
    this.imgSticker3 = imgSticker3;
    this.layoutActionBar = layoutActionBar;
    this.layoutContent = layoutContent;
    this.layoutEditFrames = layoutEditFrames;
    this.layoutImages = layoutImages;
    this.layoutMain = layoutMain;
    this.layoutProgress = layoutProgress;
    this.layoutSeek = layoutSeek;
    this.layoutSpeedBar = layoutSpeedBar;
    this.layoutTitle = layoutTitle;
    this.layoutWebView = layoutWebView;
    this.progressBar = progressBar;
    this.refreshLayout = refreshLayout;
    this.seekBar = seekBar;
    this.separator = separator;
    this.textureViewRecord = textureViewRecord;
    this.txtSeek = txtSeek;
    this.txtSpeed = txtSpeed;
    this.txtWebViewTitle = txtWebViewTitle;
    this.webView = webView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the view that was passed to bind, which inflate creates from activity_main; the same
    // object is also stored in layoutMain.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nowhere; with a null parent the inflater has no parent
    // from which to build the root's LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the inflater returns the layout's own root rather than the parent; a
    // given parent still supplies LayoutParams for that root. Attaching is then done by hand
    // below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Appends the root as the parent's last child. When attachToParent is true the parent must
      // not be null, or this call throws a NullPointerException.
      parent.addView(root);
    }
    // bind can still throw if the inflated layout lacks a required ID; by then the root has
    // already been added to the parent when attachToParent was true.
    return bind(root);
  }

  /**
   * Wraps an existing view tree, already inflated from activity_main, in a binding. It looks up
   * each required child under rootView in a fixed order and keeps each found view in a local. Only
   * after the last lookup succeeds does it pass them all to the constructor. rootView itself must
   * be a RelativeLayout, since it becomes both the root and layoutMain.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block to the exception below, naming its ID.
    int id;
    missingId: {
      // id is set before every lookup, so when a lookup fails and breaks out, id still holds that
      // view's ID for the message after the block. Only the first missing ID is reported, even if
      // later ones are also absent.
      id = R.id.adViewLayout;
      // findChildViewById searches the views below rootView and returns null when none has this
      // ID. Its result is cast to the type of the local variable, so a view of another class under
      // this ID throws ClassCastException here instead of breaking out.
      LinearLayout adViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (adViewLayout == null) {
        break missingId;
      }

      id = R.id.bkgFrame;
      View bkgFrame = ViewBindings.findChildViewById(rootView, id);
      if (bkgFrame == null) {
        break missingId;
      }

      id = R.id.btnCloseSeekbar;
      ImageView btnCloseSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSeekbar == null) {
        break missingId;
      }

      id = R.id.btnColor;
      ImageView btnColor = ViewBindings.findChildViewById(rootView, id);
      if (btnColor == null) {
        break missingId;
      }

      id = R.id.btnCrop;
      ImageView btnCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnCrop == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      ImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnEraser;
      ImageView btnEraser = ViewBindings.findChildViewById(rootView, id);
      if (btnEraser == null) {
        break missingId;
      }

      id = R.id.btnExport;
      ImageView btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.btnLight;
      ImageView btnLight = ViewBindings.findChildViewById(rootView, id);
      if (btnLight == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnReset;
      ImageView btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnShape;
      ImageView btnShape = ViewBindings.findChildViewById(rootView, id);
      if (btnShape == null) {
        break missingId;
      }

      id = R.id.btnShowTitle;
      ImageView btnShowTitle = ViewBindings.findChildViewById(rootView, id);
      if (btnShowTitle == null) {
        break missingId;
      }

      id = R.id.btnSticker;
      ImageView btnSticker = ViewBindings.findChildViewById(rootView, id);
      if (btnSticker == null) {
        break missingId;
      }

      // Cast to Button, the one btn lookup here that does not yield an ImageView.
      id = R.id.btnStopConverting;
      Button btnStopConverting = ViewBindings.findChildViewById(rootView, id);
      if (btnStopConverting == null) {
        break missingId;
      }

      id = R.id.btnTransparency;
      ImageView btnTransparency = ViewBindings.findChildViewById(rootView, id);
      if (btnTransparency == null) {
        break missingId;
      }

      id = R.id.btnUndoSetting;
      ImageView btnUndoSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnUndoSetting == null) {
        break missingId;
      }

      id = R.id.gridFrames;
      GridView gridFrames = ViewBindings.findChildViewById(rootView, id);
      if (gridFrames == null) {
        break missingId;
      }

      id = R.id.imgApplyEdit;
      ImageView imgApplyEdit = ViewBindings.findChildViewById(rootView, id);
      if (imgApplyEdit == null) {
        break missingId;
      }

      id = R.id.imgBack;
      ImageView imgBack = ViewBindings.findChildViewById(rootView, id);
      if (imgBack == null) {
        break missingId;
      }

      id = R.id.imgClose;
      ImageView imgClose = ViewBindings.findChildViewById(rootView, id);
      if (imgClose == null) {
        break missingId;
      }

      id = R.id.imgCloseEdit;
      ImageView imgCloseEdit = ViewBindings.findChildViewById(rootView, id);
      if (imgCloseEdit == null) {
        break missingId;
      }

      id = R.id.imgHelp;
      ImageView imgHelp = ViewBindings.findChildViewById(rootView, id);
      if (imgHelp == null) {
        break missingId;
      }

      id = R.id.imgRefresh;
      ImageView imgRefresh = ViewBindings.findChildViewById(rootView, id);
      if (imgRefresh == null) {
        break missingId;
      }

      id = R.id.imgSelect;
      ImageView imgSelect = ViewBindings.findChildViewById(rootView, id);
      if (imgSelect == null) {
        break missingId;
      }

      id = R.id.imgSettingIcon;
      ImageView imgSettingIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgSettingIcon == null) {
        break missingId;
      }

      id = R.id.imgStartHelp;
      ImageView imgStartHelp = ViewBindings.findChildViewById(rootView, id);
      if (imgStartHelp == null) {
        break missingId;
      }

      // The four sticker views are looked up one by one in order 0 to 3; a layout with fewer of
      // them stops at the first absent index.
      id = R.id.imgSticker0;
      MaskedImageView imgSticker0 = ViewBindings.findChildViewById(rootView, id);
      if (imgSticker0 == null) {
        break missingId;
      }

      id = R.id.imgSticker1;
      MaskedImageView imgSticker1 = ViewBindings.findChildViewById(rootView, id);
      if (imgSticker1 == null) {
        break missingId;
      }

      id = R.id.imgSticker2;
      MaskedImageView imgSticker2 = ViewBindings.findChildViewById(rootView, id);
      if (imgSticker2 == null) {
        break missingId;
      }

      id = R.id.imgSticker3;
      MaskedImageView imgSticker3 = ViewBindings.findChildViewById(rootView, id);
      if (imgSticker3 == null) {
        break missingId;
      }

      id = R.id.layoutActionBar;
      LinearLayout layoutActionBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutActionBar == null) {
        break missingId;
      }

      id = R.id.layoutContent;
      RelativeLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.layoutEditFrames;
      LinearLayout layoutEditFrames = ViewBindings.findChildViewById(rootView, id);
      if (layoutEditFrames == null) {
        break missingId;
      }

      id = R.id.layoutImages;
      RelativeLayout layoutImages = ViewBindings.findChildViewById(rootView, id);
      if (layoutImages == null) {
        break missingId;
      }

      // The root is taken as layoutMain with a direct cast instead of a lookup; if rootView is not
      // a RelativeLayout this throws ClassCastException after all earlier lookups have already
      // run.
      RelativeLayout layoutMain = (RelativeLayout) rootView;

      id = R.id.layoutProgress;
      RelativeLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.layoutSeek;
      LinearLayout layoutSeek = ViewBindings.findChildViewById(rootView, id);
      if (layoutSeek == null) {
        break missingId;
      }

      id = R.id.layoutSpeedBar;
      LinearLayout layoutSpeedBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutSpeedBar == null) {
        break missingId;
      }

      id = R.id.layoutTitle;
      LinearLayout layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }

      id = R.id.layoutWebView;
      LinearLayout layoutWebView = ViewBindings.findChildViewById(rootView, id);
      if (layoutWebView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.textureViewRecord;
      TextureView textureViewRecord = ViewBindings.findChildViewById(rootView, id);
      if (textureViewRecord == null) {
        break missingId;
      }

      id = R.id.txtSeek;
      TextView txtSeek = ViewBindings.findChildViewById(rootView, id);
      if (txtSeek == null) {
        break missingId;
      }

      id = R.id.txtSpeed;
      TextView txtSpeed = ViewBindings.findChildViewById(rootView, id);
      if (txtSpeed == null) {
        break missingId;
      }

      id = R.id.txtWebViewTitle;
      TextView txtWebViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtWebViewTitle == null) {
        break missingId;
      }

      // The last lookup; reaching the return below means none of the lookups broke out.
      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Every local is non-null here. rootView is cast to RelativeLayout a second time for the
      // root field, and the same object is also passed as layoutMain.
      return new ActivityMainBinding((RelativeLayout) rootView, adViewLayout, bkgFrame,
          btnCloseSeekbar, btnColor, btnCrop, btnDelete, btnEraser, btnExport, btnLight, btnMenu,
          btnMore, btnReset, btnShape, btnShowTitle, btnSticker, btnStopConverting,
          btnTransparency, btnUndoSetting, gridFrames, imgApplyEdit, imgBack, imgClose, imgCloseEdit,
          imgHelp, imgRefresh, imgSelect, imgSettingIcon, imgStartHelp, imgSticker0, imgSticker1,
          imgSticker2, imgSticker3, layoutActionBar, layoutContent, layoutEditFrames, layoutImages,
          layoutMain, layoutProgress, layoutSeek, layoutSpeedBar, layoutTitle, layoutWebView,
          progressBar, refreshLayout, seekBar, separator, textureViewRecord, txtSeek, txtSpeed,
          txtWebViewTitle, webView);
    }
    // Reached only by a break. getResourceName turns the numeric ID into its full name in
    // package:type/entry form. For example, if adViewLayout through btnColor are found but btnCrop
    // is not, id holds R.id.btnCrop and the name ends in id/btnCrop.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception carries the fixed prefix followed by that name, so the message identifies
    // which view the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
