/*
 * Runs a photo collage and animated sticker editor built around four stacked image slots. Each
 * slot is paired by array index with its own Settings object, and activeIndex picks the slot that
 * getActiveView and getActiveSettings return. Images arrive from samples, the gallery, the camera,
 * typed links, shared intents or an in-app web search, and all of them go through fetchPhoto.
 * fetchPhoto decodes with Glide into the slot named by selectedSlotIndex and hands the drawable to
 * postLoadPhoto. Long jobs run as chains of Handler posts that share isInterrupted, the progress
 * overlay and the keep-screen-on flag: video to GIF, color erasing, frame editing, reversing and
 * scene recording. The jobs that rebuild a slot end by fetching their new GIF back into it, and
 * exports are written to the share folder and sent through FileProvider.
 */
package com.meldatia.app.animplay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.integration.webp.decoder.WebpDecoder;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;
import com.waynejo.androidndkgif.GifEncoder;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MainActivity extends InAppAdActivity {

    /**
     * Preference key for the background choice, stored as one of COLOR_AUTO, COLOR_WHITE or
     * COLOR_BLACK. onCreate reads it and showThemePopup writes it.
     */
    private static final String COLOR_INDEX_KEY = "COLOR_INDEX";
    /**
     * Gesture switches kept in static fields, so they apply to every slot at once and outlive a
     * single activity instance. positionImage and Settings.resetAll turn all three back on,
     * updateZoomMode derives the two scale flags from mZoomMode, and the zoom popup toggles
     * rotation.
     */
    public static boolean allowRotation = true;
    public static boolean allowScaleX = true;
    public static boolean allowScaleY = true;
    /**
     * Ids for the checkbox entries that showSettingsPopup adds next to the sliders. They start at
     * 100 so they cannot clash with the Values indices 0 to 12 that Settings.populateMenu uses as
     * item ids in the same menu. Any id outside this set falls through to selectSetting.
     */
    static final int GRAY_MODE_ID = 100;
    static final int SEPIA_MODE_ID = 101;
    static final int INVERT_MODE_ID = 102;
    static final int MONOCHROME_MODE_ID = 103;
    static final int ZOOM_MODE_ID = 104;
    static final int FLIP_MODE_ID = 105;
    static final int ROTATE_MODE_ID = 106;
    Context context = this;
    /**
     * Context every PopupMenu here is built with, so popups use the popup theme instead of the
     * activity theme. It is created while the fields initialize, before onCreate runs.
     */
    Context popupContext = new ContextThemeWrapper(context, R.style.PopupMenuTheme);
    private RelativeLayout layoutMain;
    private TextureView textureViewRecord;
    private RelativeLayout layoutProgress;
    private ProgressBar progressBar;
    private View bkgFrame;
    private RelativeLayout layoutContent;
    private View layoutSeek;
    private LinearLayout layoutActionBar;
    private RelativeLayout layoutImages;
    private LinearLayout layoutWebView;
    private WebView mWebView;
    private ImageView imgSettingIcon, btnMenu, btnSticker;
    private TextView txtSeek;
    private TextView txtWebViewTitle;
    private SeekBar seekBar;
    private ImageView imgHelp;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Placeholder icon for each slot index. updateSlot shows it in the slot picker when that slot
     * has no thumbnail.
     */
    private int[] slot_icons = {R.drawable.slot_1, R.drawable.slot_2, R.drawable.slot_3, R.drawable.slot_4};
    /**
     * The four slot views. A slot's position in this array is its index everywhere else: in
     * mSettings, slot_icons, sticker_order and the TAG_INDEX tag.
     */
    private MaskedImageView[] stickers;
    /**
     * Stacking order of the slots by index, bottom first. bringToFront moves an index to the end
     * and sendToBack moves it to the start. The slot picker shows and swaps positions in this
     * list, and getFirstActiveIndex scans it from the bottom.
     */
    private ArrayList<Integer> sticker_order = new ArrayList<>();
    private boolean isSampleImage = false;
    /**
     * Screen width in pixels, captured once in onCreate. showEditFramesDialog uses it to size the
     * frame grid.
     */
    private int screenWidthPx;
    private float startX;
    private float startY;
    /**
     * True until the first image of this launch finishes loading. postLoadPhoto uses it so the
     * help hint is considered at most once per launch.
     */
    private boolean isFirstLoad = true;
    /**
     * Gallery picker launcher. It is registered in onCreate because the activity result API
     * requires registration before the activity starts.
     */
    private ActivityResultLauncher<String> mGetContent;
    private boolean isFirstRun = false;
    private SharedPreferences sharedPreferences;
    private String IS_SMOOTH_KEY = "IS_SMOOTH";
    private String NUM_CROP_POINTS_KEY = "NUM_CROP_POINTS";
    private boolean isFirstSiteLoad = true;
    private String PHOTO_SEARCH_PROVIDER_KEY = "PHOTO_SEARCH_PROVIDER";
    private String GIF_SEARCH_PROVIDER_KEY = "GIF_SEARCH_PROVIDER";
    /**
     * Slot that the next fetchPhoto fills. The value -1 means no slot has been chosen, and
     * fetchPhoto then uses slot 0. The slot picker sets it, and so does every job that rewrites a
     * slot, just before fetching its output.
     */
    private int selectedSlotIndex = -1;
    private MyPhotoPickerBasic myPhotoPicker;
    private MyVideoPickerBasic myVideoPicker;
    private boolean isPaused = false;
    /**
     * Watermark bitmap, decoded on first use by addWatermark and then kept for every later frame.
     */
    private Bitmap watermark = null;
    private int watermarkHeight;
    /**
     * Prefix of the crop history files in the app files folder. saveCrop and loadCrop append the
     * shape ("round", "box", "color") or the point count, giving names such as cropdata_12.txt.
     */
    private final String CROP_FILE_PREFIX = "cropdata_";
    private final int MAX_CROP_HISTORY = 300;
    /**
     * Bitmap shown by whichever crop or color dialog is open: the slot thumb in the crop dialog,
     * or a scaled copy of it in the color eraser. The crop dialog saves points under this bitmap's
     * signature, and the eraser preview recolors it.
     */
    private Bitmap cropBitmap;
    /**
     * True while the crop overlay is attached. backPressed checks it, and syncBitmap stops
     * refreshing the preview once it turns false.
     */
    private boolean isCropDialogOn = false;
    /**
     * Parallel arrays for the crop type popup: index 0 is box, 1 is oval and 2 to 6 are the
     * polygon modes. For the polygon entries the index is also the points-per-side value given to
     * PolygonView, which is why showCropDialog can index crop_icons with getNumPointsPerSide.
     */
    final String[] crop_titles = new String[]{"Box Crop", "Oval Crop", "4 points", "8 points", "12 points", "16 points", "20 points"};
    final int[] crop_icons = new int[]{R.drawable.ic_crop_box, R.drawable.ic_crop_oval, R.drawable.ic_crop_2, R.drawable.ic_crop_3, R.drawable.ic_crop_4, R.drawable.ic_crop_5, R.drawable.ic_crop_6};
    /**
     * Source list entry picked last time, so showFilePicker can highlight it when the list opens
     * again. The value -1 highlights nothing.
     */
    private int lastClickedIndex = -1;
    private String SEARCH_PROVIDER_KEY = "SEARCH_PROVIDER";
    /**
     * Tag value that marks the chosen provider option in the search dialog. selectOption writes it
     * and getSelectedOption looks for it.
     */
    private final String CHECKED_TAG = "CHECKED";
    /**
     * Last search text for each mode. It prefills the search box and decides whether pressing
     * search must reload an already open result page.
     */
    private String lastSearchPhoto = "";
    private String lastSearchGIF = "";
    /**
     * Whether the web view currently shows a GIF search. processLink reads it to decide whether a
     * tapped image closes the web view.
     */
    private boolean mIsGifSearch = false;
    /**
     * Last address entered in the link dialog. Entering the same address again only shows the web
     * view and loads nothing new.
     */
    private String lastUrl = "";

    /**
     * Preference key counting the launches in which the help hint was shown. postLoadPhoto stops
     * showing the hint once the count passes 3.
     */
    private final String HELP_SHOWN_COUNT = "HELP_SHOWN_COUNT";
    /**
     * Index into Settings.allValues of the slider shown in the seekbar, or -1 when no slider is
     * open. hideSeekbar resets it to -1.
     */
    private int selectedSetting = -1;
    final int GRP_NONE = R.string.group_none;
    final int GRP_LIGHT = R.string.group_light;
    final int GRP_COLOR = R.string.group_color;
    final int GRP_SKEW = R.string.group_shape;

    /**
     * Cap on video conversion: 180000 ms, which is three minutes of playback.
     */
    private final long MAX_CONVERT_TIME_MS = 180000;
    /**
     * True while the color eraser overlay is attached. backPressed uses it to close that overlay
     * first.
     */
    private boolean isRemoveColorDialogOn = false;
    /**
     * Color eraser mode. When false, pixels close to a picked color are removed. When true, only
     * such pixels are kept and all others are cleared. removeBackground and addFrame both read it,
     * and showRemoveColorDialog sets it back to false each time the dialog opens.
     */
    private boolean isColorInvertMode = true;
    /**
     * Latest color selection from the eraser dialog, kept so that toggling invert mode can redo
     * the preview with the same points.
     */
    private ArrayList<ColorPointer> eraseColors = new ArrayList<>();
    Settings[] mSettings;//Each MaskedImageView has its own settings
    /**
     * Frames written to disk by extractFrame or addForwardFrame, each with its delay. The frame
     * editor replaces the list with the frames the user kept, and addEditedFrame and
     * addReverseFrame read from it.
     */
    private ArrayList<FrameInfo> frames = new ArrayList<>();
    /**
     * Parallel to speedVals. The values are percentages, so index 3 (100) is normal speed;
     * addEditedFrame scales every delay by 100 divided by the chosen value.
     */
    String[] speedTitles = {"Speed 0.25x", "Speed 0.5x", "Speed 0.75x", "Speed 1x", "Speed 1.25x", "Speed 1.5x", "Speed 2x", "Speed 3x", "Speed 4x"};
    private int[] speedVals = {25, 50, 75, 100, 125, 150, 200, 300, 400};

    /**
     * Chosen playback speed as an index into speedVals; 3 means 1x. showEditFramesDialog resets it
     * each time the editor opens.
     */
    private int speedIndex = 3;
    /**
     * Fallback frame delay of 50 ms, used when frame delays cannot be read and for still views in
     * startVideoRecording.
     */
    private final int DEFAULT_FRAME_GAP = 50;
    private final long MAX_RECORD_TIME_MS = 300000;//Max time in ms to record
    /**
     * Milliseconds of GIF recorded so far. recordFrame compares it with the target duration to
     * know when to stop.
     */
    int totalTime = 0;
    /**
     * Single cancel flag shared by every long job. Each job clears it when it starts. The back
     * button, the stop button, the video completion listener and the color eraser handlers set it,
     * and each job checks it between steps.
     */
    boolean isInterrupted = false;
    /**
     * Set by the first back press for two seconds. A second press within that time exits the app.
     */
    boolean doubleBackToExitPressedOnce = false;

    private String PLAYED_COUNT_KEY = "PLAYED_COUNT";
    /**
     * Paints for scene recording, created once by initPaints. clearPaint erases the reused frame
     * bitmap before each snapshot is drawn into it.
     */
    Paint paint, clearPaint;
    /**
     * Ad shown in the exit dialog. It exists only when the app is not Pro, and backPressed shows
     * the exit dialog only when it exists.
     */
    private AdAppInfoWeb adAppInfoWeb;
    int COLOR_AUTO = 0;
    int COLOR_WHITE = 1;
    int COLOR_BLACK = 2;
    /**
     * Background choice. Its value also indexes the titles and icons in showThemePopup.
     */
    int colorIndex = COLOR_AUTO;
    private int ZOOM_XY = 0, ZOOM_X = 1, ZOOM_Y = 2;
    /**
     * Pinch zoom mode. ZOOM_XY, ZOOM_X and ZOOM_Y also index zoom_icons and the messages in
     * showZoomModePopup.
     */
    private int mZoomMode = ZOOM_XY;
    final int[] zoom_icons = {R.drawable.ic_zoom_xy, R.drawable.ic_zoom_x, R.drawable.ic_zoom_y};
    /**
     * Index of the selected slot, read by getActiveView and getActiveSettings. It must stay within
     * 0 to 3, because both use it as an array index.
     */
    private int activeIndex = 0;
    /**
     * Time of the last capture during scene recording, in System.currentTimeMillis units.
     * recordFrame waits until one interval has passed since this value.
     */
    long lastCaptureTime;


    /**
     * Reads preferences and the screen width, binds the views, gives every slot an index tag and a
     * touch listener, registers the gallery launcher and the camera pickers, and then handles the
     * intent that started the activity. mSettings is filled right after stickers because both are
     * indexed by the same activeIndex that touch handlers set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_main);
        // The purchase callback goes through runOnUiThread, so showAd and updatePro run on the UI
        // thread whatever thread reports the change.
        initInApp(sharedPreferences, new OnPurchaseStatusChanged() {
            @Override
            public void onPurchaseStatusChanged() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAd();
                        updatePro();
                    }
                });
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Used only to size the frame editor grid.
        screenWidthPx = metrics.widthPixels;
        colorIndex = sharedPreferences.getInt(COLOR_INDEX_KEY, COLOR_AUTO);

        layoutMain = findViewById(R.id.layoutMain);
        textureViewRecord = findViewById(R.id.textureViewRecord);
        layoutProgress = findViewById(R.id.layoutProgress);
        progressBar = findViewById(R.id.progressBar);
        bkgFrame = findViewById(R.id.bkgFrame);
        layoutContent = findViewById(R.id.layoutContent);
        layoutSeek = findViewById(R.id.layoutSeek);
        layoutActionBar = findViewById(R.id.layoutActionBar);
        layoutImages = findViewById(R.id.layoutImages);
        layoutWebView = findViewById(R.id.layoutWebView);
        imgSettingIcon = findViewById(R.id.imgSettingIcon);
        btnSticker = findViewById(R.id.btnSticker);
        btnMenu = findViewById(R.id.btnMenu);
        txtSeek = findViewById(R.id.txtSeek);
        txtWebViewTitle = findViewById(R.id.txtWebViewTitle);
        seekBar = findViewById(R.id.seekBar);
        imgHelp = findViewById(R.id.imgHelp);

        // The order of these views defines slot indices 0 to 3.
        stickers = new MaskedImageView[]{findViewById(R.id.imgSticker0), findViewById(R.id.imgSticker1),
                findViewById(R.id.imgSticker2), findViewById(R.id.imgSticker3)};

        mSettings = new Settings[]{new Settings(), new Settings(), new Settings(), new Settings()};
        updateBackground();

        hideActionBar();

        // A long press on the menu button hides the whole title bar when something is loaded, and
        // only shows the load message when nothing is.
        btnMenu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                hideSeekAndActionBar();
                if (!anyImageLoaded())
                    showLoadImageMessage();
                else
                    hideTitleBar();
                return true;
            }
        });


        for (int i = 0; i < stickers.length; i++) {
            sticker_order.add(i);//Add imageviews in sticker group
            final MaskedImageView img = stickers[i];
            // TAG_INDEX records the slot's position in stickers. TAG_BKGCOLOR starts white until a
            // loaded image supplies its own corner color.
            img.setTag(R.id.TAG_INDEX, Integer.valueOf(i));
            img.setTag(R.id.TAG_BKGCOLOR, Integer.valueOf(Color.WHITE));//Initial background color
            // Touching a slot makes it active and opens the seekbar for it. If it is already the
            // active slot, the handler returns early so the open slider stays as it is.
            img.setOnTouchListener(new MultiTouchListener(context, new MultiTouchListener.OnTouchedListener() {
                @Override
                public void onTouched() {
                    hideViews(imgHelp);
                    if (getActiveView() == img) return;
                    selectImage(img);
                    showSeekbar();
                }
            }, new MultiTouchListener.OnDoubleTapListener() {
                @Override
                public void onDoubleTap() {
                    if (img.getIndex() == sticker_order.get(0))//If the double tapped image is at the back, bring it to front
                        bringToFront(img);
                    else
                        sendToBack(img);
                }
            }));
        }

        // GetContent delivers null when the user backs out of the picker; loadPhoto ignores null.
        mGetContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri result) {
                        loadPhoto(result);
                    }
                });

        // Leftover pictures, videos and shared files are removed before the pickers are created,
        // unless the activity is re-created, when a camera app may still be writing into them.
        if (savedInstanceState == null) cleanFolders();
        myPhotoPicker = new MyPhotoPickerBasic(this, false);
        myVideoPicker = new MyVideoPickerBasic(this, false);
        // A camera result can reach a re-created activity before anything is picked again.
        myPhotoPicker.setOnPhotoReadyListener(onPhotoReadyListener);
        myVideoPicker.setOnVideoReadyListener(onVideoReadyListener);
        Point screenSize = getScreenSize();
        // Places the start hint one twelfth of the screen width from the left edge.
        findViewById(R.id.imgStartHelp).setX(screenSize.x / 12);

        // Handles a share or view intent that launched the activity. Later intents arrive through
        // onNewIntent.
        processPhotoIntent(getIntent());

        // Free version only: loads the exit dialog ad, counts this launch and shows the ad.
        if (!isPRO) {
            adAppInfoWeb = new AdAppInfoWeb();
            adAppInfoWeb.load(context);
            incrementPlayedCount();
            showAd();
        }

        new InAppReviewRequester(context).requestReview();

    }
    /**
     * Deletes leftover camera pictures, camera videos and exported files. The share folder is
     * checked first so listFiles is not called on a missing folder. Only plain files in it are
     * deleted; subfolders are not searched.
     */
    private void cleanFolders() {
        MyPhotoPickerBasic.clearPicturesFolder(context);//Clean pictures
        MyVideoPickerBasic.clearVideosFolder(context);//Clean videos folder
        //Clean share folder
        File directory = new File(context.getFilesDir(), "share");
        if(!directory.exists() || !directory.isDirectory())
            return;
        for(File file : directory.listFiles())
            file.delete();
    }

    /**
     * Opens the crop dialog in the active slot's current shape, box, oval or polygon, so editing
     * resumes where it left off.
     */
    public void btnCropClicked(View view) {
        MaskedImageView activeView = getActiveView();
        if (!activeView.isLoaded()) {
            showLoadImageMessage();
            return;
        }
        showCropDialog(false, activeView.isBoxCrop(), activeView.isOvalCrop());
    }

    /**
     * Goes straight to the transparency slider of the active slot. That slider has no group popup
     * of its own.
     */
    public void btnTransparencyClicked(View view) {
        if (!getActiveView().isLoaded()) {
            showLoadImageMessage();
            return;
        }
        Settings activeSettings = getActiveSettings();
        if (activeSettings != null)
            selectSetting(activeSettings.transparency.index);
    }

    /**
     * Opens the color eraser with the default tolerance. Saved color points are restored only when
     * the dialog is opened with false.
     */
    public void btnEraserClicked(View view) {
        if (!getActiveView().isLoaded()) {
            showLoadImageMessage();
            return;
        }
        showRemoveColorDialog(true);
    }

    /**
     * Two-item chooser: item 0 opens the transparency slider and item 1 opens the color eraser.
     */
    private void showTransparencyPopup(View view) {
        String[] titles = {"Transparency", "Color Eraser"};
        int[] icons = {R.drawable.ic_transparency, R.drawable.ic_eraser};
        PopupMenu popup = new PopupMenu(popupContext, view);
        Menu menu = popup.getMenu();
        for (int i = 0; i < 2; i++)
            populateMenu(menu, i, titles[i], icons[i]);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == 0) {
                    Settings settings = getActiveSettings();
                    if (settings != null)
                        selectSetting(settings.transparency.index);
                } else if (itemId == 1) {
                    showRemoveColorDialog(true);
                }
                return true;
            }
        });
        popup.setForceShowIcon(true);
        popup.show();
    }

    /**
     * Adds one item to menu group 1. The item id is also used as its order, so items are listed by
     * id. The title is colored with colorPrimary when itemId equals selectedId. An iconId of 0
     * adds no icon.
     */
    private void populateMenu(Menu menu, int itemId, String title, int iconId, int selectedId) {
        Spannable spannable = new SpannableString(title);
        if (itemId == selectedId) {//Highlight the selected item
            int color = ContextCompat.getColor(context, R.color.colorPrimary);
            spannable.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        MenuItem item = menu.add(1, itemId, itemId, spannable);
        if (iconId != 0)
            item.setIcon(iconId);
    }

    /**
     * Passes -1 as selectedId; the ids used with this overload are never negative, so nothing is
     * highlighted.
     */
    private void populateMenu(Menu menu, int itemId, String title, int iconId) {
        populateMenu(menu, itemId, title, iconId, -1);
    }

    private void showLoadImageMessage() {
        say("Please load an image first.");
    }

    /**
     * Opens the slider menu for one group. The clicked view's tag holds the group name, and its
     * optional TAG_INDEX holds the Values index to highlight. Settings.populateMenu adds the
     * sliders, then this method adds the group's checkbox modes. A slider choice opens the
     * seekbar; a mode choice toggles it and closes the seekbar.
     */
    public void showSettingsPopup(final View view) {
        hideViews(imgHelp);
        if (!getActiveView().isLoaded()) {
            showLoadImageMessage();
            return;
        }
        String group = view.getTag().toString();
        Settings activeSettings = getActiveSettings();
        // Monochrome turns off the whole light group, so the popup is not opened.
        if (activeSettings.isMonochrome && group.equals(getString(R.string.group_light))) {
            say("Disabled in Monochrome Mode");
            return;
        }
        PopupMenu popup = new PopupMenu(popupContext, view);
        Menu menu = popup.getMenu();
        Object tag = view.getTag(R.id.TAG_INDEX);
        activeSettings.populateMenu(menu, group, tag == null ? -1 : (Integer) tag);
        if (group.equals(getString(R.string.group_light))) {
            // When sepia or black and white is on, only that option is listed, so the user can
            // only switch it off. Both are listed when neither is on.
            if (!activeSettings.isMonochrome) {
                //Sepia and Black & White exclude each other
                boolean noneSelected = !activeSettings.isSepia && !activeSettings.isGray;
                if (noneSelected || activeSettings.isSepia)
                    populateMenu(menu, SEPIA_MODE_ID, "Sepia",
                            activeSettings.isSepia ? R.drawable.ic_check_box_on : R.drawable.ic_check_box_off);
                if (noneSelected || activeSettings.isGray)
                    populateMenu(menu, GRAY_MODE_ID, "Black & White",
                            activeSettings.isGray ? R.drawable.ic_check_box_on : R.drawable.ic_check_box_off);
            }
        } else if (group.equals(getString(R.string.group_color))) {
            populateMenu(menu, MONOCHROME_MODE_ID, "Monochrome",
                    activeSettings.isMonochrome ? R.drawable.ic_check_box_on : R.drawable.ic_check_box_off);
            populateMenu(menu, INVERT_MODE_ID, "Invert Colors",
                    activeSettings.isInvert ? R.drawable.ic_check_box_on : R.drawable.ic_check_box_off);
        } else if (group.equals(getString(R.string.group_shape))) {
            // The zoom entry shows the icon of the current zoom mode rather than a checkbox.
            populateMenu(menu, ZOOM_MODE_ID, "Zoom Mode", zoom_icons[mZoomMode]);
            populateMenu(menu, FLIP_MODE_ID, "Flip Image",
                    activeSettings.isFlipped ? R.drawable.ic_check_box_on : R.drawable.ic_check_box_off);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // Ids 100 and above are mode toggles. Any other id is a Values index, which opens
                // that slider.
                if (itemId == GRAY_MODE_ID) {
                    toggleGrayMode();
                    hideSeekbar();
                } else if (itemId == SEPIA_MODE_ID) {
                    toggleSepiaMode();
                    hideSeekbar();
                } else if (itemId == MONOCHROME_MODE_ID) {
                    toggleMonochromeMode();
                    hideSeekbar();
                } else if (itemId == INVERT_MODE_ID) {
                    toggleInvertMode();
                    hideSeekbar();
                } else if (itemId == FLIP_MODE_ID) {
                    toggleFlipMode();
                    hideSeekbar();
                } else if (itemId == ZOOM_MODE_ID) {
                    // Opens a second popup anchored on the same view.
                    showZoomModePopup(view);
                    hideSeekbar();
                } else {
                    selectSetting(itemId);
                    hideActionBar();
                    showSeekbar();
                }
                return true;
            }
        });
        popup.setForceShowIcon(true);
        popup.show();
    }

    // Identifies a bitmap by its size and a handful of sampled pixels
    private String getBitmapSignature(Bitmap bitmap) {
        // Example for a 100x80 bitmap: besides the size it samples the four corners, the centre
        // (50,40), the edge midpoints (50,0), (0,40), (50,79) and (99,40), and the quarter points
        // (25,20), (75,20), (75,60) and (25,60). All 15 values are written in hex and joined by
        // spaces. The result never contains a colon, which loadCrop relies on when it splits a
        // stored line.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int w2 = w / 2;
        int h2 = h / 2;
        int w4 = w / 4;
        int h4 = h / 4;
        return String.format("%x %x %x %x %x %x %x %x %x %x %x %x %x %x %x",
                w,
                h,

                bitmap.getPixel(0, 0),
                bitmap.getPixel(w - 1, 0),
                bitmap.getPixel(0, h - 1),
                bitmap.getPixel(w - 1, h - 1),

                bitmap.getPixel(w2, h2),
                bitmap.getPixel(w2, 0),
                bitmap.getPixel(0, h2),
                bitmap.getPixel(w2, h - 1),
                bitmap.getPixel(w - 1, h2),

                bitmap.getPixel(w4, h4),
                bitmap.getPixel(w4 * 3, h4),
                bitmap.getPixel(w4 * 3, h4 * 3),
                bitmap.getPixel(w4, h4 * 3)
                );
    }



    /**
     * Writes each point as "x,y" and separates points with single spaces. For example, (0.1,0.2)
     * and (0.9,0.2) become "0.1,0.2 0.9,0.2". stringToPoints reads this format back.
     */
    private String pointsToString(List<PointF> points) {
        ArrayList<String> pts = new ArrayList<String>();
        for (PointF pointF : points) pts.add(pointF.x + "," + pointF.y);
        return TextUtils.join(" ", pts);
    }

    /**
     * Reverses pointsToString: it splits on spaces, then on the comma inside each pair, and parses
     * both halves as floats.
     */
    private List<PointF> stringToPoints(String str) {
        String[] pts = str.split(" ");
        List<PointF> points = new ArrayList<PointF>();
        for (String pt :pts) {
            String[] coords = pt.split(",");
            points.add(new PointF(Float.parseFloat(coords[0]),Float.parseFloat(coords[1])));
        }
        return points;
    }

    // Writes the new entry first, followed by up to 299 older entries for other bitmaps
    private void saveCrop(Bitmap bitmap, List<PointF> points, boolean isBox, boolean isOval, boolean isSticker) {
        String sig = getBitmapSignature(bitmap);
        // The file is chosen by shape, checked in the order oval, box, color eraser, then point
        // count. A 12-point polygon is therefore stored in cropdata_12.txt, and every oval,
        // whatever its points, is stored in cropdata_round.txt.
        String path = (isOval ? CROP_FILE_PREFIX + "round" : isBox ? CROP_FILE_PREFIX + "box" : isSticker ? CROP_FILE_PREFIX + "color" : CROP_FILE_PREFIX + points.size()) + ".txt";
        File pointsFile = new File(getFilesDir(), path);
        try {
            ArrayList<String> lines = new ArrayList<String>();
            if (pointsFile.exists()) {
                BufferedReader in = new BufferedReader(new FileReader(pointsFile));
                String l;
                int i = 0;
                while ((l = in.readLine()) != null) {
                    // Any older line for the same signature is dropped, so each bitmap keeps a
                    // single entry per file.
                    if (l.startsWith(sig)) continue;
                    if (++i >= MAX_CROP_HISTORY) break;
                    lines.add(l);
                }
                in.close();
            } else {
                pointsFile.createNewFile();
            }

            // The file is rewritten from scratch with the new entry on top. The history therefore
            // runs from newest to oldest, and the oldest lines are the ones cut off.
            FileOutputStream fos = new FileOutputStream(pointsFile);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sig + ":" + pointsToString(points)+"\n");

            for (String l : lines) {
                writer.append(l+"\n");
            }

            writer.close();
            fos.close();

        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Looks up saved percent points for this bitmap in the file that matches the shape, using the
     * same file naming as saveCrop. It returns default_points when the file does not exist, when
     * no line starts with the signature, or when reading fails. The text after the colon is parsed
     * with stringToPoints.
     */
    private List<PointF> loadCrop(Bitmap bitmap, List<PointF> default_points, int numPoints, boolean isBox, boolean isOval, boolean isSticker) {
        String sig = getBitmapSignature(bitmap);
        String path = (isOval ? CROP_FILE_PREFIX + "round" : isBox ? CROP_FILE_PREFIX + "box" : isSticker ? CROP_FILE_PREFIX + "color" : CROP_FILE_PREFIX + numPoints) + ".txt";
        File pointsFile = new File(getFilesDir(), path);
        if (!pointsFile.exists()) {
            return default_points;
        }
        try {
            BufferedReader in = new BufferedReader(new FileReader(pointsFile));
            String l;
            while((l = in.readLine()) != null) {
                if (l.startsWith(sig)) {
                    in.close();
                    return stringToPoints(l.split(":")[1]);
                }
            }
            in.close();
        } catch (IOException ex) {
            return default_points;
        }

        return default_points;
    }

    /**
     * Adds a full-screen crop overlay to layoutMain. The slot's thumb is shown under a
     * PolygonView, sized to fit the screen width and 80% of its height. With is_reset false,
     * points saved for this thumb are restored after layout. Apply copies the shape, smoothness
     * and percent points to the slot and saves them under the thumb's signature.
     */
    private void showCropDialog(final boolean is_reset, final boolean isBox, final boolean isOval) {
        final MaskedImageView iv = getActiveView();
        if (!iv.isLoaded()) {
            showLoadImageMessage();
            return;
        }

        // The signature of this bitmap keys the crop history, both when points are saved on apply
        // and when they are restored.
        cropBitmap = iv.getThumb();

        final LinearLayout cropDialogView = (LinearLayout) View.inflate(context, R.layout.crop_dialog, null);

        final ImageView imgBase = cropDialogView.findViewById(R.id.imgBase);
        final PolygonView polygonView = cropDialogView.findViewById(R.id.polygonView);
        final ImageView btnToggleSmooth = cropDialogView.findViewById(R.id.btnToggleSmooth);
        final ImageView btnCropType = cropDialogView.findViewById(R.id.btnCropType);
        final RelativeLayout layoutCropContent = cropDialogView.findViewById(R.id.layoutCropContent);

        imgBase.setImageBitmap(cropBitmap);

        // The smooth setting comes from the global preference unless this slot has its own tag,
        // which is written on apply.
        boolean isSmooth = sharedPreferences.getBoolean(IS_SMOOTH_KEY, true);
        if (iv.getTag(R.id.TAG_SMOOTH) != null)
            isSmooth = (boolean) iv.getTag(R.id.TAG_SMOOTH);

        polygonView.setSmooth(isSmooth);
        btnToggleSmooth.setImageResource(isSmooth ? R.drawable.ic_curved_line : R.drawable.ic_straight_line);

        // The chosen type index selects the icon: 1 for oval, 0 for box, or the points-per-side
        // value for polygons. The index is stored on the button so the type popup can highlight
        // it.
        int cropTypeIndex;
        if (isOval) {
            polygonView.makeOvalCropped();
            cropTypeIndex = 1;
        } else if (isBox) {
            polygonView.makeBoxCropped();
            cropTypeIndex = 0;
        } else {
            // A slot's own point count, tagged on apply, takes priority over the last count used
            // anywhere, which defaults to 12.
            int num_crop_points = sharedPreferences.getInt(NUM_CROP_POINTS_KEY, 12);
            if (iv.getTag(R.id.TAG_NUM_CROP_POINTS) != null)
                num_crop_points = (int)(iv.getTag(R.id.TAG_NUM_CROP_POINTS));
            polygonView.setNumPoints(num_crop_points);
            cropTypeIndex = polygonView.getNumPointsPerSide();
        }
        btnCropType.setTag(R.id.TAG_INDEX, cropTypeIndex);
        btnCropType.setImageResource(crop_icons[cropTypeIndex]);

        Point screen = getScreenSize();
        int vpad = getResources().getDimensionPixelSize(R.dimen.polygonViewCircleWidth);
        // Example: a 400x300 thumb on a 1080x1920 screen with vpad 40 is fitted into 1040x1496. It
        // is relatively wider than that box, so its height becomes 300*1040/400 = 780, giving
        // 1040x780. Recomputing the height from the width keeps the thumb's aspect ratio.
        Point imgSize = getBestFit(cropBitmap, screen.x-vpad, screen.y*8/10-vpad);
        int imgWidth = imgSize.x;
        int imgHeight = imgWidth*imgSize.y/imgSize.x;
        resizeView(imgBase,imgWidth,imgHeight);
        // The polygon view is larger than the image by one vpad each way: PolygonView insets its
        // points by half a vpad on every side.
        resizeView(polygonView,imgWidth+vpad,imgHeight+vpad);
        // reset is posted so it runs after the new layout sizes take effect.
        imgBase.post(new Runnable() {
            @Override
            public void run() {
                polygonView.reset();
            }
        });

        cropDialogView.findViewById(R.id.btnApplyCrop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iv.setOvalCrop(polygonView.isOvalCrop);
                iv.setBoxCrop(polygonView.isBoxCrop);
                boolean bsmooth = polygonView.isSmooth();
                iv.setSmooth(bsmooth);
                List<PointF> percentPoints = polygonView.getPercentPoints();
                iv.setPercentPoints(percentPoints);

                // The tags let the next crop dialog for this slot restore its smoothness and point
                // count. The point count is also saved as the default for slots that have no tag
                // yet.
                iv.setTag(R.id.TAG_SMOOTH, bsmooth);

                int numCropPoints = polygonView.getNumPoints();
                iv.setTag(R.id.TAG_NUM_CROP_POINTS, numCropPoints);
                sharedPreferences.edit().putInt(NUM_CROP_POINTS_KEY, numCropPoints).apply();

                iv.setSmooth(bsmooth);
                iv.invalidate();

                hideCropDialog();

                // The points are saved under the thumb that was shown when the dialog opened, the
                // same key that loadCrop looks up.
                saveCrop(cropBitmap, percentPoints, polygonView.isBoxCrop, polygonView.isOvalCrop, false);

            }
        });

        // Reopens the dialog with is_reset true. The saved points are then not loaded, and
        // PolygonView keeps the positions its own reset gives.
        cropDialogView.findViewById(R.id.btnResetCrop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCropDialog();
                showCropDialog(true, isBox, isOval);
            }
        });

        // The smooth choice is saved as the global preference at once, but the slot itself changes
        // only on apply.
        btnToggleSmooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean b = !polygonView.isSmooth();
                sharedPreferences.edit().putBoolean(IS_SMOOTH_KEY, b).apply();
                polygonView.setSmooth(b);
                btnToggleSmooth.setImageResource(b ? R.drawable.ic_curved_line : R.drawable.ic_straight_line);
                polygonView.invalidate();
            }
        });

        btnCropType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCropTypePopup(view, btnCropType, iv, polygonView);
            }
        });

        polygonView.invalidate();

        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // In the free version the overlay starts below the ad view, so the ad stays visible.
        if (!isPRO)
            clp.addRule(RelativeLayout.BELOW, R.id.adViewLayout);
        layoutMain.addView(cropDialogView, clp);

        // After layout, the slot's current points set the point count (the polygon's own count
        // when the slot has none). A saved entry for this thumb with that count then replaces
        // them.
        if (!is_reset) {
            polygonView.post(new Runnable() {
                @Override
                public void run() {
                    List<PointF> points = iv.getPercentPoints();
                    int numCropPoints = points == null ? polygonView.getNumPoints() : points.size();
                    List<PointF> loadedPoints = loadCrop(iv.getThumb(), iv.getPercentPoints(), numCropPoints, isBox, isOval, false);
                    polygonView.setPercentPoints(loadedPoints);
                    polygonView.invalidate();
                }
            });
        }

        // A double tap puts the zoomed, panned or rotated crop content back to its original
        // position.
        MultiTouchListener multiTouchListener = new MultiTouchListener(context, null, new MultiTouchListener.OnDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                layoutCropContent.setTranslationX(0);
                layoutCropContent.setTranslationY(0);
                layoutCropContent.setRotation(0);
                layoutCropContent.setScaleX(1);
                layoutCropContent.setScaleY(1);
            }
        });

        multiTouchListener.isTransparentAreaTouchEnabled = false;
        multiTouchListener.isTranslateOnZoomEnabled = true;
        layoutCropContent.setOnTouchListener(multiTouchListener);

        // The preview is mirrored when the slot is flipped, so the points are placed on the image
        // as the user sees it.
        layoutCropContent.setRotationY(getActiveSettings().isFlipped? -180:0);

        cropDialogView.bringToFront();

        // The flag must be set before syncBitmap runs, because syncBitmap returns at once while it
        // is false.
        isCropDialogOn = true;
        syncBitmap(new Handler(), iv, imgBase);
    }

    // Keeps the crop preview in sync with the (possibly animated) image while the dialog is shown
    private void syncBitmap(final Handler handler, final MaskedImageView into, final ImageView imgBase) {
        // A preview whose dialog was closed, e.g. by reset, stops even while a new dialog is on.
        if (!isCropDialogOn || !imgBase.isAttachedToWindow()) return;

        handler.post(new Runnable() {
            public void run() {
                Bitmap alphaBitmap = drawableToBitmap(into.getDrawable());
                if (alphaBitmap != null)
                    imgBase.setImageBitmap(alphaBitmap);
                // Re-posts itself with no delay, so the preview refreshes on every pass of the
                // looper until hideCropDialog clears the flag or removes this preview.
                syncBitmap(handler, into, imgBase);
            }
        });
    }

    /**
     * Returns a BitmapDrawable's own bitmap without copying it. Any other drawable is drawn into a
     * new ARGB bitmap at its intrinsic size, or 1x1 when that size is unknown. The drawable's
     * bounds are restored afterwards, so the way it draws on screen does not change.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {

        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Rect bounds = drawable.copyBounds();

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        drawable.setBounds(bounds);

        return bitmap;
    }


    /**
     * Clears the flag first so a pending syncBitmap pass stops, then removes the overlay, found by
     * its root id layoutCrop.
     */
    private void hideCropDialog() {
        isCropDialogOn = false;

        View cropDialogView = findViewById(R.id.layoutCrop);

        if (cropDialogView != null)
            layoutMain.removeView(cropDialogView);
    }

    /**
     * Switches the shape inside the open crop dialog. Item ids follow crop_titles: 0 is box, 1 is
     * oval, and 2 to 6 are points per side. After switching, it loads the history entry for the
     * new shape and this thumb; null is passed on when there is none.
     */
    private void showCropTypePopup(View v, final ImageView btnCropType, final MaskedImageView iv, final PolygonView polygonView) {
        PopupMenu popup = new PopupMenu(popupContext, v);
        Menu menu = popup.getMenu();

        int selectedCropType = (int) btnCropType.getTag(R.id.TAG_INDEX);
        for (int i=0; i<crop_titles.length; i++) {
            populateMenu(menu, i, crop_titles[i], crop_icons[i], selectedCropType);
        }

        MaskedImageView activeView = getActiveView();

        if (activeView == null) return;

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(final MenuItem item) {
                int id = item.getItemId();
                // For box and oval the id is replaced by 3, so the no-change check compares a
                // points-per-side value. When the shape and count already match, nothing is
                // reloaded.
                if (id < 2) id = 3;
                boolean isBox = (item.getItemId() < 2);
                boolean isOval = (item.getItemId() == 1);
                if (id == polygonView.getNumPointsPerSide() && isBox == polygonView.isBoxCrop && isOval == polygonView.isOvalCrop) return true;
                if (isOval) {
                    polygonView.makeOvalCropped();
                    id = 1;
                } else if (isBox) {
                    polygonView.clearOvalCropped();
                    polygonView.makeBoxCropped();
                    id = 0;
                } else {
                    polygonView.clearOvalCropped();
                    polygonView.setNumPointsPerSide(id);
                }
                btnCropType.setTag(R.id.TAG_INDEX, id);
                btnCropType.setImageResource(crop_icons[id]);

                List<PointF> points = loadCrop(iv.getThumb(), null, polygonView.getNumPoints(), isBox, isOval, false);
                polygonView.setPercentPoints(points);
                polygonView.invalidate();
                return true;
            }
        });
        popup.setForceShowIcon(true);
        popup.show();
    }



    /**
     * Fits w1 x h1 inside w2 x h2, allowing the box to be turned. If the image and the box differ
     * in orientation, the box sides are swapped first. An image that already fits is returned at
     * its own size; a larger one is shrunk by getBestFit. Example: a 1920x1080 video fitted to
     * 320x480 makes the box 480x320 and gives 480x270.
     */
    private Point getBestFitWithin(int w1, int h1, int w2, int h2) {
        if ((w1>h1 && w2<h2) || (w1<h1 && w2>h2)) {
            int z = h2; h2=w2; w2=z;
        }

        if (w1<=w2 && h1<=h2)
            return new Point(w1,h1);

        return getBestFit(w1,h1,w2,h2);
    }

    /**
     * Scales w1 x h1 so that it touches the box on its limiting side: a relatively wider image
     * takes the box width, any other the box height. It scales up as well as down, and integer
     * division truncates. Example: 300x200 into 100x100 gives 100x66. h1, w1 and h2 must not be 0.
     */
    private Point getBestFit(int w1, int h1, int w2, int h2) {
        if ((float)w1/(float)h1>(float)w2/(float)h2) {
            h2 = h1*w2/w1;
        }
        else {
            w2 = w1*h2/h1;
        }
        return new Point(w2,h2);
    }

    /**
     * Same fit using the bitmap's own width and height.
     */
    private Point getBestFit(Bitmap bitmap, int w2, int h2) {
        return getBestFit(bitmap.getWidth(), bitmap.getHeight(), w2, h2);
    }
    /**
     * Restores the default stacking order 0 to 3 and clears every slot's background color tag.
     */
    private void resetImages() {
        sticker_order.clear();
        sticker_order.addAll(Arrays.asList(0,1,2,3));
        for (ImageView imageView : stickers) {
            imageView.setTag(R.id.TAG_BKGCOLOR, Color.TRANSPARENT);
        }
    }

    /**
     * Empties every slot (drawable, mask, tags and timing) before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        for (MaskedImageView imageView : stickers) {
            clearImage(imageView);
        }

        super.onDestroy();
    }

    /**
     * The index is boxed as an Integer so remove(Object) removes that value instead of the element
     * at that position. With order [2,0,1,3], bringing slot 0 forward gives [2,1,3,0]. The
     * background is refreshed because the auto background follows the bottom-most loaded slot.
     */
    private void bringToFront(MaskedImageView iv) {
        Integer index = iv.getIndex();
        iv.bringToFront();
        sticker_order.remove(index);
        sticker_order.add(index);
        updateBackground();
    }

    private void sendToBack(MaskedImageView iv) {
        // Every other sticker is raised above this one in stacking order, which leaves it at the
        // bottom.
        for (int i : sticker_order) if (stickers[i]!=iv) stickers[i].bringToFront();
        // Boxed for remove(Object) as in bringToFront. Putting the index at position 0 makes the
        // slot the bottom of sticker_order.
        Integer index = iv.getIndex();
        sticker_order.remove(index);
        sticker_order.add(0,index);
        updateBackground();
    }

    // Stores the first frame as thumb and its top-left pixel as background color (white if transparent)
    private void updateBaseBackground(ImageView iv, Drawable drawable) {
        Bitmap bitmap = null;
        int bkgColor = Color.WHITE;
        try {
            // For GIF and WebP the first frame becomes the thumb and provides the corner color.
            if (drawable instanceof GifDrawable) {
                GifDrawable gif = (GifDrawable) drawable;
                bitmap = Bitmap.createBitmap(gif.getFirstFrame());
            } else if (drawable instanceof WebpDrawable) {
                WebpDrawable webp = (WebpDrawable) drawable;
                bitmap = Bitmap.createBitmap(webp.getFirstFrame());
            } else if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }

            if (bitmap != null ) {
                int bkgColorTmp = bitmap.getPixel(0, 0);
                // Masking off the low 24 bits and shifting leaves only the alpha byte, so any
                // pixel that is not fully transparent supplies the color. The arithmetic shift
                // makes the result negative when alpha is 128 or more, which is still nonzero.
                if (((~0xFFFFFF) & bkgColorTmp) >> 24 != 0)
                    bkgColor = bkgColorTmp;
            }
        } catch (Exception e) {}

        // When decoding fails, the thumb is null and the background stays white.
        iv.setTag(R.id.TAG_THUMB, bitmap);
        iv.setTag(R.id.TAG_BKGCOLOR, bkgColor);
    }

    /**
     * A share or view intent that arrives while the activity is running uses the same handling as
     * onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processPhotoIntent(intent);
    }

    /**
     * Shows the list of image sources for the slot chosen beforehand. Each choice is recognized by
     * its icon id, not its position. The Camera Video entry is marked Pro in the free version and
     * then only offers the Pro dialog.
     */
    private void showFilePicker() {
        isSampleImage = false;
        hideActionBar();

        final Item[] items = {
                new Item("Sample Images", R.drawable.ic_gallery),
                new Item("Image Gallery", R.drawable.ic_folder),
                new Item("Camera Photo", R.drawable.ic_camera),
                new Item("Camera Video" + (isPRO ? "" : " (Pro)"), R.drawable.ic_video),
                new Item("Image Link/Site", R.drawable.ic_link),
                new Item("Web Image Search", R.drawable.ic_search),
                new Item("Web GIF Search", R.drawable.ic_search_gif),
        };

        ListAdapter adapter = new ArrayAdapter<Item>(
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                // Converts 8 dp to pixels, rounding to nearest.
                int dp8 = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp8);
                tv.setText(items[position].text);

                int color = Color.WHITE; // deselect
                // Highlights the source picked last time. lastClickedIndex starts at -1, so nothing is
                // highlighted on the first open.
                if (position == lastClickedIndex) {
                    // select
                    color = ContextCompat.getColor(context, R.color.colorPrimary);
                    tv.setCompoundDrawablesWithIntrinsicBounds(
                            getTintedIconDrawable(items[position].icon, color), null, null, null);
                }
                tv.setTextColor(color);
                return v;
            }
        };

        new AlertDialog.Builder(this)
                .setTitle("Select Image Source")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        Item option = items[item];
                        lastClickedIndex = item;

                        // The icons are all different, so only one branch matches, even though the
                        // first two checks are separate ifs.
                        if (option.icon == R.drawable.ic_gallery) {
                            showSampleGallery();
                        }
                        if (option.icon == R.drawable.ic_folder) {
                            mGetContent.launch("*/*");
                        }
                        if (option.icon == R.drawable.ic_camera) {
                            takePicture();
                        } else if (option.icon == R.drawable.ic_link) {
                            showWebUrlDialog();
                        } else if (option.icon == R.drawable.ic_video) {
                            if (isPRO) {
                                captureVideo();
                            } else {
                                new AlertDialog.Builder(context)
                                        .setTitle("Capture Video (Pro only)")
                                        .setMessage("Sorry, capturing video require Pro version.\n\n"
                                                + "Would you like to checkout more Pro version features?")
                                        .setPositiveButton("PRO FEATURES", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                showProFeaturesDialog();
                                            }
                                        })
                                        .setNegativeButton("CANCEL", null)
                                        .show();
                            }
                        } else if (option.icon == R.drawable.ic_search) {
                            showSearchDialog(false);
                        } else if (option.icon == R.drawable.ic_search_gif) {
                            showSearchDialog(true);
                        }
                    }
                })
                .show();
    }

    /**
     * Handles the camera photo result. It is also registered in onCreate, so a result that reaches
     * a re-created activity is still loaded. Cancelling is silent, and other errors show their
     * message.
     */
    private final MyPhotoPickerBasic.OnPhotoReadyListener onPhotoReadyListener = new MyPhotoPickerBasic.OnPhotoReadyListener() {
        @Override
        public void onPhotoReady(MyPhotoPickerBasic.PickerResult result) {
            MyPhotoPickerBasic.Error error = result.getError();
            if (error == MyPhotoPickerBasic.ERR_NONE) {
                loadPhoto(result.getPhotoUri());
            } else if (error != MyPhotoPickerBasic.ERR_CANCELLED) {
                say(error.getMessage());
            }
        }
    };

    private void takePicture() {
        myPhotoPicker.pickPhoto(true, onPhotoReadyListener);
    }

    /**
     * Video counterpart of onPhotoReadyListener. The video loads like any picked file, so
     * postLoadPhoto's video path turns it into a GIF.
     */
    private final MyVideoPickerBasic.OnVideoReadyListener onVideoReadyListener = new MyVideoPickerBasic.OnVideoReadyListener() {
        @Override
        public void onVideoReady(MyVideoPickerBasic.PickerResult result) {
            MyVideoPickerBasic.Error error = result.getError();
            if (error == MyVideoPickerBasic.ERR_NONE) {
                loadPhoto(result.getVideoUri());
            } else if (error != MyVideoPickerBasic.ERR_CANCELLED) {
                say(error.getMessage());
            }
        }
    };

    private void captureVideo() {
        myVideoPicker.pickVideo(true, onVideoReadyListener);
    }

    /**
     * Marks exactly one option: the one at index gets the primary color and CHECKED_TAG, and every
     * other one gets white and an empty tag. An index outside the array leaves no option checked.
     */
    private void selectOption(int index, TextView... txtOptions) {
        for (int i = 0; i < txtOptions.length; i++) {
            if (i == index) {
                txtOptions[i].setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                txtOptions[i].setTag(CHECKED_TAG);
            } else {
                txtOptions[i].setTextColor(Color.WHITE);
                txtOptions[i].setTag("");
            }
        }
    }

    /**
     * Returns the position of the first option tagged CHECKED_TAG, or -1 when none is. Every
     * option must already carry a tag, which selectOption gives them.
     */
    private int getSelectedOption(TextView... txtOptions) {
        int result = -1;
        for (int i = 0; i < txtOptions.length; i++) {
            if (txtOptions[i].getTag().toString().equals(CHECKED_TAG)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Search dialog for photos or GIFs. The chosen provider's URL template is filled by adjustUrl
     * and opened in the in-app web view, where tapping an image loads it into the slot. The
     * provider choice is saved separately for each mode, and the last search text for each mode is
     * shown again next time.
     */
    private void showSearchDialog(final boolean isGifSearch) {
        mIsGifSearch = isGifSearch;

        @SuppressLint("InflateParams")
        final View layout = View.inflate(context, R.layout.search_dialog, null);
        final EditText etSearch = layout.findViewById(R.id.etSearch);

        String lastSearch = "";
        if (isGifSearch) {
            if (lastSearchGIF != null) {
                lastSearch = lastSearchGIF;
            }
        } else {
            if (lastSearchPhoto != null) {
                lastSearch = lastSearchPhoto;
            }
        }
        etSearch.setText(lastSearch);
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action, including the search key, presses the search button.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                layout.findViewById(R.id.btnSearch).performClick();
                return false;
            }
        });

        final int[] txtIds = new int[]{
                R.id.txtOpt0, R.id.txtOpt1, R.id.txtOpt2, R.id.txtOpt3, R.id.txtOpt4, R.id.txtOpt5
        };

        // 1. Web image searchers
        final String[] photoSearchProviders = new String[]{"Bing", "Google", "Yahoo", "DDGo"};
        final String[] photoSearchProviderUrls = new String[]{
                "https://www.bing.com/images/search?q=<EQ>",
                "https://www.google.com/search?tbm=isch&q=<EQ>",
                "https://images.search.yahoo.com/search/images?p=<EQ>",
                "https://duckduckgo.com/?iax=images&ia=images&q=<EQ>"
        };

        // 2. Web gif searchers
        final String[] gifSearchProviders = new String[]{"Bing", "Google", "Giphy", "Tenor", "DDGo"};
        final String[] gifSearchProviderUrls = new String[]{
                "https://www.bing.com/images/search?qft=%20filterui%3Aphoto-animatedgif&q=<EQ>",
                "https://www.google.com/search?tbm=isch&tbs=itp:animated&q=<EQ>",
                "https://giphy.com/search/<DQ>",
                "https://tenor.com/search/<DQ>-gifs",
                "https://duckduckgo.com/?q=<EQ>&t=h_&iax=images&ia=images&iaf=type%3Agif",
        };

        final String title = isGifSearch ? "Search Animated GIFs" : "Search Photos";
        final String[] searchProviders = isGifSearch ? gifSearchProviders : photoSearchProviders;
        final String[] searchProvidersUrl = isGifSearch ? gifSearchProviderUrls : photoSearchProviderUrls;
        final String searchProviderKey = isGifSearch ? GIF_SEARCH_PROVIDER_KEY : PHOTO_SEARCH_PROVIDER_KEY;

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final TextView[] txtOptions = new TextView[txtIds.length];
        // There are six option views. Those beyond the mode's provider count are hidden: two for
        // photos, one for GIFs.
        for (int i = 0; i < txtIds.length; i++) {
            txtOptions[i] = layout.findViewById(txtIds[i]);
            if (i >= searchProviders.length) {
                txtOptions[i].setVisibility(View.GONE);
            } else {
                txtOptions[i].setText(searchProviders[i]);

                final int index = i;
                txtOptions[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectOption(index, txtOptions);
                    }
                });
            }
        }

        int selectedOption = sharedPreferences.getInt(searchProviderKey, 0);
        // A stored choice outside this mode's list falls back to the first provider.
        if (selectedOption > searchProviders.length - 1) {
            selectedOption = 0;
        }

        selectOption(selectedOption, txtOptions);
        // Remembers which provider was selected when the dialog opened, so the search handler can
        // tell whether the user changed it.
        final int selectedOptionFinal = selectedOption;
        final Dialog dialog = builder.setTitle(title).setView(layout).show();

        layout.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchText = etSearch.getText().toString();
                if (searchText.trim().isEmpty()) {
                    etSearch.setError("Enter a search term!");
                    return;
                }

                // A fresh WebView always loads. An existing one reloads only if the provider
                // differs from the one selected when the dialog opened, it shows another provider
                // or mode, or the text differs from the last search of this mode (photo or GIF).
                boolean isNewWebView = (mWebView == null);
                if (isNewWebView) {
                    setupWebView();
                }

                int selectedOption = getSelectedOption(txtOptions);

                // The title tells whether the WebView still shows this provider and mode.
                String title = searchProviders[selectedOption] + (isGifSearch ? " GIF Search" : " Photo Search");
                boolean isValidRefresh = false;
                if (!isNewWebView) {
                    if (selectedOption == selectedOptionFinal && title.contentEquals(txtWebViewTitle.getText())) {
                        String lastSearch = isGifSearch ? lastSearchGIF : lastSearchPhoto;
                        // Don't refresh if search text is unchanged
                        if (!searchText.equals(lastSearch)) {
                            isValidRefresh = true;
                        }
                    } else {
                        isValidRefresh = true;
                    }
                }
                // Only these cases load a new page; otherwise the existing results are shown again
                // unchanged.
                if (isNewWebView || isValidRefresh) {
                    String url = adjustUrl(searchProvidersUrl[selectedOption], searchText);
                    mWebView.loadUrl(url);
                }

                if (isGifSearch)
                    lastSearchGIF = searchText;
                else
                    lastSearchPhoto = searchText;

                // Saves the chosen provider for this mode so the next dialog preselects it.
                sharedPreferences.edit().putInt(searchProviderKey, selectedOption).apply();
                txtWebViewTitle.setText(title);
                showWebView();
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fills the URL template: <Q> gets the raw text, <EQ> the URL-encoded text (spaces become +),
     * and <DQ> the text with spaces replaced by dashes. Example: "happy cat" gives "happy+cat" and
     * "happy-cat", so the "/search/<DQ>-gifs" template becomes "/search/happy-cat-gifs".
     */
    private String adjustUrl(String url, String searchText) {
        String dashed = searchText.replace(" ", "-");
        String encoded;
        try {
            encoded = URLEncoder.encode(searchText, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            encoded = searchText;
        }
        return url.replace("<Q>", searchText).replace("<EQ>", encoded).replace("<DQ>", dashed);
    }

    private void showSampleGallery() {
        final int[] imgIds = new int[]{
                R.id.imgSampleSmiley, R.id.imgSampleBoy, R.id.imgSampleAlien, R.id.imgSampleMonkey,
        };
        final String[] files = new String[]{
                "smiley.webp", "boy.webp", "alien.webp", "monkey.gif",
        };

        @SuppressLint("InflateParams")
        View layout = View.inflate(context, R.layout.samples_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Sample Images")
                .setView(layout)
                .setNegativeButton("CLOSE", null).show();

        for (int i = 0; i < imgIds.length; i++) {
            final int index = i;
            layout.findViewById(imgIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isSampleImage = true;
                    fetchPhoto(getAssetFileUri(files[index]));
                    dialog.dismiss();
                }
            });
        }
    }

    private Uri getAssetFileUri(String fileName) {
        return Uri.parse("file:///android_asset/" + fileName);
    }

    private void showWebUrlDialog() {
        @SuppressLint("InflateParams")
        View layout = View.inflate(context, R.layout.input_dialog, null);
        final EditText etUrl = layout.findViewById(R.id.etUrl);
        etUrl.setText(lastUrl);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Web Site/Image Link")
                .setView(layout)
                .setPositiveButton("GO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String url = etUrl.getText().toString();
                        if (url.trim().isEmpty()) {
                            etUrl.setError("Enter a site/image url!");
                            return;
                        }

                        boolean isNewWebView = (mWebView == null);
                        if (isNewWebView) {
                            setupWebView();
                        }

                        if (url.equals(lastUrl)) {
                            showWebView();
                            return;
                        }

                        lastUrl = url;

                        final String lowerCaseUrl = url.toLowerCase(Locale.ROOT);
                        // The lowercase copy is taken before the scheme is added, and the
                        // extension check on it is not affected by the prefix.
                        if (!lowerCaseUrl.startsWith("http")) {
                            url = "https://" + url;
                        }
                        if (endsWith(lowerCaseUrl, "png,jpg,jpeg,gif,webp".split(","))) {
                            fetchPhoto(url);
                        } else {
                            txtWebViewTitle.setText(url.replace("https://", "").replace("http://", ""));
                            mWebView.loadUrl(url);
                            showWebView();
                        }
                    }
                })
                .setNegativeButton("CANCEL", null).show();

        // The keyboard's Go action presses the dialog's positive button.
        etUrl.setImeOptions(EditorInfo.IME_ACTION_GO);
        etUrl.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        etUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * True when str ends with "." followed by any of the given endings. The match is
     * case-sensitive, so callers pass a lowercase string. For example, "x/cat.jpeg" matches
     * "jpeg".
     */
    private boolean endsWith(String str, String... ends) {
        for (String end : ends) {
            if (str.endsWith("." + end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Size of the default display in pixels, read through the WindowManager display API.
     */
    private Point getScreenSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * A null address is ignored; otherwise it is parsed as a Uri and loaded.
     */
    private void fetchPhoto(String photoUrl) {
        if (photoUrl != null)
            fetchPhoto(Uri.parse(photoUrl));
    }

    /**
     * Loads one source into the slot in selectedSlotIndex. In the free version, a source that
     * MediaMetadataRetriever reports as video only opens the Pro dialog. The slot is cleared at
     * once, then Glide decodes the source, with a Referer header for network URLs. The decoded
     * drawable goes to postLoadPhoto, and a failed load leaves the slot empty.
     */
    private void fetchPhoto(Uri photoUri) {
        if (!isPRO && checkIsVideo(photoUri)) {
            new AlertDialog.Builder(context)
                    .setTitle("Video File Detected!")
                    .setMessage("Sorry, loading video files require Pro version.\n\n"
                            + "Would you like to checkout more Pro version features?")
                    .setPositiveButton("PRO FEATURES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showProFeaturesDialog();
                        }
                    })
                    .setNegativeButton("CANCEL", null)
                    .show();
            return;
        }

        if (selectedSlotIndex == -1) {
            selectedSlotIndex = 0;
        }
        final MaskedImageView into = stickers[selectedSlotIndex];
        clearImage(into);

        Object gUrl = null;
        // java.net.URL rejects content: URIs with an exception, and file: URLs have an empty host,
        // so only addresses with a host are wrapped in a GlideUrl. Everything else loads as the
        // plain Uri. The header value is the host name alone.
        try {
            // add referrer so images can be loaded properly
            String imgUrl = photoUri.toString();
            URL url = new URL(imgUrl);

            String host = url.getHost();
            if (host != null && !host.isEmpty()) {
                gUrl = new GlideUrl(imgUrl, new LazyHeaders.Builder()
                        .addHeader("Referer", url.getHost())
                        .build());
            }
        } catch (Exception e) {
        }

        Point point = getScreenSize();
        // Caps the decode size at the longer screen side, for example 1920 on a 1080x1920 display.
        int size = Math.max(point.x, point.y);
        RequestBuilder<Drawable> request = Glide.with(context).load(gUrl != null ? gUrl : photoUri).override(size);

        request.into(new CustomTarget<Drawable>() {

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                // The slot that just loaded becomes active, so the settings reset that follows
                // applies to it.
                activeIndex = selectedSlotIndex;
                postLoadPhoto(into, resource, photoUri);
            }
        });
    }

    /**
     * Asks MediaMetadataRetriever whether the source has a video track. Sources it cannot open
     * throw, and they count as not video.
     */
    private boolean checkIsVideo(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            return "yes".equals(hasVideo);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Ignores the null that a cancelled picker delivers.
     */
    private void loadPhoto(Uri uri) {
        if (uri == null) {
            return;
        }

        fetchPhoto(uri);
    }

    /**
     * Resets the slot's rotation, scale and translation, fits the drawable into the content area
     * and centres it there. The area's height is layoutContent's height when that exceeds the
     * screen width, and 70% of the screen height otherwise. Example: 1080 px wide, a 1500 px area
     * and a 500x500 image: 1500/1080 > 1, so the scale is 1080/500 = 2.16, giving 1080x1080 moved
     * down by 210.
     */
    private void positionImage(ImageView imageView, Drawable resource) {
        imageView.setRotation(0f);
        imageView.setRotationY(0f);

        Point pt = getScreenSize();
        int screenWidth = pt.x;
        int screenHeight = pt.y;
        screenHeight = layoutContent.getHeight() > screenWidth ? layoutContent.getHeight() : screenHeight * 7 / 10;

        int gifWidth = resource.getIntrinsicWidth();
        int gifHeight = resource.getIntrinsicHeight();

        // fit by width when the container is relatively taller than the image, otherwise by height
        float runScale = screenHeight * 1.0 / screenWidth > gifHeight * 1.0 / gifWidth
                ? 1.0f * screenWidth / gifWidth : 1.0f * screenHeight / gifHeight;

        imageView.setScaleX(1.0f);
        imageView.setScaleY(1.0f);
        imageView.setTranslationX(0);
        imageView.setTranslationY(0);
        imageView.setPivotX(gifWidth / 2);
        imageView.setPivotY(gifHeight / 2);

        int width = (int) (gifWidth * runScale);
        int height = (int) (gifHeight * runScale);

        int transX = (screenWidth - width) / 2;
        int transY = (screenHeight - height) / 2;
        imageView.setTranslationX(transX);
        imageView.setTranslationY(transY);

        // Re-enables every gesture and derives the scale flags from the current zoom mode.
        allowRotation = allowScaleY = allowScaleX = true;
        updateZoomMode();
        // The layout size is set to the scaled image, and FIT_XY stretches the drawable to exactly
        // that size.
        resizeView(imageView, width, height);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageDrawable(resource);
        imageView.invalidate();
    }

    /**
     * Returns a slot to empty: source, timing, mask, thumb, smooth tag and drawable, with a
     * transparent background tag. The crop point count tag is kept.
     */
    private void clearImage(MaskedImageView imageView) {
        imageView.imageUri = null;
        imageView.duration = 0;
        imageView.maxDelay = 0;
        imageView.resetMask();
        imageView.removeCallbacks(null);
        imageView.setTag(R.id.TAG_THUMB, null);
        imageView.setTag(R.id.TAG_BKGCOLOR, Color.TRANSPARENT);
        imageView.setTag(R.id.TAG_SMOOTH, null);
        imageView.setImageDrawable(null);
    }

    /**
     * One row of the source list. Its icon also serves as the choice id in showFilePicker.
     */
    public static class Item {
        public final String text;
        public final int icon;

        public Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }
    }

    /**
     * One adjustable slider. index is its position in Settings.allValues and also its menu item
     * id. val runs from 0 to max and def is the value reset returns to. offset shifts only the
     * number shown: brightness with val 100 and offset -100 shows 0.
     */
    private class Values {
        public int index;
        public String title;
        public int icon;
        public int group;
        public int max;
        public int val;
        public int def;
        public int offset = 0;

        public Values(int _index, String _title, int _icon, int _group, int _max, int _val, int _offset) {
            index = _index;
            title = _title;
            icon = _icon;
            group = _group;
            max = _max;
            def = _val;
            val = _val;
            offset = _offset;
        }

        public Values(int _index, String _title, int _icon, int _group, int _max, int _val) {
            this(_index, _title, _icon, _group, _max, _val, 0);
        }

        /**
         * Two Values count as the same slider when their indices match, which is how showSeekbar
         * recognizes the hue and channel sliders.
         */
        public boolean is(Values values) {
            return values.index == index;
        }

        public void reset() {
            val = def;
        }

        /**
         * Clamps the value into the range 0 to max. For example, set(400) on contrast (max 300)
         * stores 300.
         */
        public void set(int _val) {
            if (_val < 0) {
                val = 0;
            } else if (_val > max) {
                val = max;
            } else {
                val = _val;
            }
        }

        /**
         * Shown value, offset included. For example, hue at 90 with offset -180 shows "-90".
         */
        public String formattedVal() {
            return "" + (val + offset);
        }

        public boolean isDefault() {
            return val == def;
        }
    }


    /**
     * Resolves <img src='name'> in the help HTML to the drawable resource of that name and gives
     * it its intrinsic bounds, so it appears inline in the text.
     */
    private class MyImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String s) {

            int id = getResources().getIdentifier(s, "drawable", getPackageName());
            Drawable drawable = getResources().getDrawable(id);
            if (drawable != null)
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    }

    /**
     * Installs a decoded drawable in a slot. GIF and WebP loop forever, are started, and have
     * their total duration and longest frame delay measured. Still images are set on the view, and
     * showConvertVideoDialog then tries to treat the source as a video. Finally the slot is
     * fitted, selected and given fresh settings, and the help hint may appear.
     */
    private void postLoadPhoto(MaskedImageView activeView, Drawable drawable, Uri uri) {

        activeView.resetMask();
        clearImage(activeView);
        activeView.imageUri = uri;

        if (drawable instanceof GifDrawable) {


            updateBaseBackground(activeView, drawable);

            GifDrawable gifDrawable = (GifDrawable) drawable;
            gifDrawable.setLoopCount(GifDrawable.LOOP_FOREVER);

            gifDrawable.start();

            activeView.extension = "gif";
            updateDuration(activeView, gifDrawable);
            // Same 50 ms per frame fallback as for WebP: 20 frames give 1000 ms.
            if (activeView.duration <= 0) {
                activeView.duration = gifDrawable.getFrameCount() * DEFAULT_FRAME_GAP;
            }
            if (activeView.maxDelay <= 0) {
                activeView.maxDelay = DEFAULT_FRAME_GAP;
            }

        } else if (drawable instanceof WebpDrawable) {

            updateBaseBackground(activeView, drawable);

            WebpDrawable webpDrawable = (WebpDrawable) drawable;
            webpDrawable.setLoopCount(WebpDrawable.LOOP_FOREVER);

            webpDrawable.start();

            activeView.extension = "webp";
            updateDuration(activeView, webpDrawable);
            // When the delays could not be read, assume 50 ms per frame.
            if (activeView.duration <= 0) {
                activeView.duration = webpDrawable.getFrameCount() * DEFAULT_FRAME_GAP;
            }
            if (activeView.maxDelay <= 0) {
                activeView.maxDelay = DEFAULT_FRAME_GAP;
            }

        } else {

            updateBaseBackground(activeView, drawable);
            activeView.setImageDrawable(drawable);


            // The extension comes from the MIME type or the URL, and is used later when the
            // original media is extracted.
            activeView.extension = getFileExtension(context, uri);

                activeView.duration = 0;

            // Every still image passes through here. A source that MediaPlayer cannot prepare
            // makes the method return without converting, while a video has its frame shown and
            // its conversion to GIF started.
            showConvertVideoDialog(activeView, uri);


        }

        // positionImage also sets the drawable, which is what attaches the animated drawables to
        // the view.
        positionImage(activeView, drawable);
        selectImage(activeView);

        // Closes any open slider, since the slot's Settings were just reset.
        selectedSetting = -1;
        getActiveSettings().resetAll();
        applySettings();

        layoutSeek.setVisibility(View.GONE);

        activeView.setKeepScreenOn(true);

        updateBackground();

        if (isFirstLoad) {

            isFirstLoad = false;

            // The counter is saved only while it is 3 or less, so the hint appears on the first
            // load of at most three launches. It hides itself after five seconds.
            int cnt = sharedPreferences.getInt(HELP_SHOWN_COUNT, 0);

            cnt++;

            if (cnt > 3) return;

            sharedPreferences.edit().putInt(HELP_SHOWN_COUNT, cnt).apply();

            showViews(imgHelp);
            imgHelp.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideViews(imgHelp);
                }
            }, 5000);
        }
    }

    /**
     * Reads the frame delays through reflection, reaching into the drawable's frame loader and its
     * decoder. It adds them up as duration and keeps the largest as maxDelay; delays of 100, 100
     * and 200 give 400 and 200. Any failure, such as a missing field, sets both to 0 so
     * postLoadPhoto falls back to its defaults.
     */
    private void updateDuration(MaskedImageView view, Drawable drawable) {

        try {

            Drawable.ConstantState state = drawable.getConstantState();

            Field field = state.getClass().getDeclaredField("frameLoader");
            field.setAccessible(true);

            // reads the decoder through the drawable's frame loader

            final Object frameLoader = field.get(state);

            if (drawable instanceof WebpDrawable) {
                field = frameLoader.getClass().getDeclaredField("webpDecoder");
            } else {
                field = frameLoader.getClass().getDeclaredField("gifDecoder");
            }

            field.setAccessible(true);
            final Object decoder = field.get(frameLoader);

            int numberOfFrames;

            if (drawable instanceof WebpDrawable) {
                numberOfFrames = ((WebpDecoder) decoder).getFrameCount();
            } else {
                numberOfFrames = ((StandardGifDecoder) decoder).getFrameCount();
            }

            int duration = 0;
            int maxDelay = 0;
            for (int i = 0; i < numberOfFrames; i++) {
                int delay;
                if (drawable instanceof WebpDrawable) {
                    delay = ((WebpDecoder) decoder).getDelay(i);
                } else {
                    delay = ((StandardGifDecoder) decoder).getDelay(i);
                }

                duration += delay;
                if (delay > maxDelay) maxDelay = delay;
            }

            view.duration = duration;
            view.maxDelay = maxDelay;

        } catch (Exception e) {

            e.printStackTrace();
            view.duration = 0;
            view.maxDelay = 0;
        }
    }

    /**
     * A content URI gets the extension of the type its provider reports; any other URI gets the
     * extension found in its text. When neither gives one, data:image/png URIs get "png" and
     * everything else "jpg". A URI without a scheme throws inside the try and so ends up as "jpg".
     */
    public static String getFileExtension(Context context, Uri uri) {
        String extension;

        try {

            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {

                //If scheme is a content

                final MimeTypeMap mime = MimeTypeMap.getSingleton();
                extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));

            } else {

                //If scheme is a File
                extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

            }

        } catch (Exception e) {

            e.printStackTrace();

            extension = null;
        }

        if (extension == null || extension.isEmpty()) {
            if (uri.toString().startsWith("data:image/jpeg;")) extension = "jpg";
            else if (uri.toString().startsWith("data:image/png;")) extension = "png";
            else extension = "jpg";
        }

        return extension;
    }

    /**
     * Receives the slot index, not the button position, chosen in the slot picker.
     */
    private interface OnSlotSelected {
        void onSlotSelected(int index);
    }

    /**
     * Shows the four slots in stacking order: button i shows slot sticker_order.get(i), sized to
     * 30% of the shorter screen side. A tap reports that slot and closes the dialog. Long-pressing
     * a button and dropping it on another swaps their positions in sticker_order and restacks the
     * views.
     */
    private void showSlotPicker(OnSlotSelected onSlotSelected) {

        final View layout = View.inflate(context, R.layout.load_dialog, null);

        int btns[] = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4};

        final Dialog dialog = new AlertDialog.Builder(context)
                .setTitle("Choose a Slot")
                .setView(layout)
                .setNegativeButton("CLOSE", null)
                .show();


        Point size = getScreenSize();

        int shorter = Math.min(size.x, size.y);
        int width = shorter * 30 / 100;

        for (int i = 0; i < 4; i++) {

            final ImageView imageView = layout.findViewById(btns[i]);

            int index = i;

            imageView.setTag(R.id.TAG_INDEX, index);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            imageView.setLayoutParams(params);
            updateSlot(imageView, index);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With order [2,0,1,3], for example, tapping the first button reports slot 2.
                    if (onSlotSelected != null) onSlotSelected.onSlotSelected(sticker_order.get(index));
                    dialog.dismiss();
                }
            });

            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // The clip text carries the dragged button's position, which the drop handler
                    // reads back.
                    ClipData clipData = ClipData.newPlainText("", "" + index);

                    View.DragShadowBuilder shadowBuilder = new MyDragShadowBuilder(view, 1.2f);
                    // startDragAndDrop exists from API 24; older versions use startDrag.
                    if (Build.VERSION.SDK_INT >= 24) {
                        view.startDragAndDrop(clipData, shadowBuilder, null, 0);
                    } else {
                        view.startDrag(clipData, shadowBuilder, view, 0);
                    }

                    return true;
                }
            });

            imageView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, final DragEvent dragEvent) {

                    int action = dragEvent.getAction();

                    switch (action) {

                        // Returning true for DRAG_STARTED is what makes this view receive the
                        // later DROP event. DROP returns true as well; all other event types return
                        // false.
                        case DragEvent.ACTION_DRAG_STARTED:
                            break;

                        case DragEvent.ACTION_DROP:

                            // the dragged slot's position travels as the clip text
                            int from = Integer.parseInt(dragEvent.getClipData().getItemAt(0).getText().toString());
                            int to = index;

                            if (to != from) {
                                // For example, dropping button 0 on button 3 with order [0,1,2,3]
                                // gives [3,1,2,0]. Both buttons are redrawn and the views
                                // restacked to match.
                                Collections.swap(sticker_order, to, from);
                                updateSlot(layout.findViewById(btns[to]), to);
                                updateSlot(layout.findViewById(btns[from]), from);

                                updateStickerOrder();
                            }

                            break;

                        default:
                            return false;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Shows the slot's thumb, or its numbered placeholder when it has none.
     */
    private void updateSlot(ImageView img, int index) {

        int stickerIndex = sticker_order.get(index);

        Bitmap thumb = stickers[stickerIndex].getThumb();
        if (thumb != null) {
            img.setImageBitmap(thumb);
        } else {
            img.setImageResource(slot_icons[stickerIndex]);
        }
    }

    /**
     * Raises the views in list order, so the last one raised ends on top and the stacking on
     * screen matches sticker_order.
     */
    private void updateStickerOrder() {

        for (int i = 0; i < sticker_order.size(); i++) {

            int stickerIndex = sticker_order.get(i);

            stickers[stickerIndex].bringToFront();
        }

        layoutImages.invalidate();
    }

    /**
     * Handles ACTION_SEND, with either a text link or a stream, and ACTION_VIEW; intents without a
     * MIME type are ignored. Every path asks for a slot first. Any exception is swallowed, for
     * example a text share without EXTRA_TEXT.
     */
    private void processPhotoIntent(Intent intent) {

        try {

            String type = intent.getType();
            if (type != null) {

                String action = intent.getAction();
                Uri uri = null;

                if (Intent.ACTION_SEND.equals(action)) {

                    if ("text/plain".equals(type)) {

                        // Web URL

                        String url = intent.getStringExtra(Intent.EXTRA_TEXT);

                        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("data:")) {

                            showSlotPicker(new OnSlotSelected() {
                                @Override
                                public void onSlotSelected(int index) {

                                    selectedSlotIndex = index;

                                    // The web view is set up the first time a shared link needs
                                    // it.
                                    boolean needsWebViewSetup = (mWebView == null);

                                    if (needsWebViewSetup) setupWebView();

                                    String lc = url.toLowerCase(Locale.ROOT);
                                    if (endsWith(lc, "png,jpg,jpeg,gif,webp".split(","))) {
                                        fetchPhoto(Uri.parse(url));
                                    } else {
                                        mWebView.loadUrl(url);
                                        showWebView();
                                    }
                                }
                            });
                        }

                    } else {

                        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    }

                } else if (Intent.ACTION_VIEW.equals(action)) {

                    uri = intent.getData();
                }

                // The text path leaves uri null and ends here, since its slot picker is already
                // showing.
                if (uri == null) return;

                Uri uriLoad = uri;

                showSlotPicker(new OnSlotSelected() {
                    @Override
                    public void onSlotSelected(int index) {
                        selectedSlotIndex = index;
                        loadPhoto(uriLoad);
                    }
                });
            }

        } catch (Exception e) {

        }
    }

    /**
     * Chooses a slot first, then shows the source list for that slot.
     */
    public void btnStickerClicked(View view) {

        hideViews(R.id.imgStartHelp);

        hideSeekAndActionBar();

        showSlotPicker(new OnSlotSelected() {
            @Override
            public void onSlotSelected(int index) {
                selectedSlotIndex = index;
                showFilePicker();
            }
        });
    }

    public void btnMoreClicked(View view) {
        hideSeekAndActionBar();
        showMorePopup(view);
    }

    public void btnColorThemeClicked(View view) {
        hideSeekAndActionBar();
        showThemePopup(view);
    }

    public void btnDeleteClicked(View view) {
        hideSeekAndActionBar();
        showDeletePopup(view);
    }

    public void btnHelpClicked(View view) {
        hideSeekAndActionBar();
        showHelp();
    }

    /**
     * Opens the seekbar for a Values index, but only when the active slot holds an image.
     */
    private void selectSetting(int index) {

        MaskedImageView activeView = getActiveView();

        if (activeView.isLoaded()) {

            selectedSetting = index;

            showSeekbar();
            hideActionBar();

        } else {
            showLoadImageMessage();
        }
    }

    /**
     * SRC_IN keeps the icon's alpha shape and replaces its colors with the given color, giving a
     * solid tinted copy.
     */
    private Drawable getTintedIconDrawable(int drawRes, int color) {

        Bitmap bmpSrc = BitmapFactory.decodeResource(getResources(), drawRes);

        Paint p = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        p.setColorFilter(filter);

        Bitmap result = Bitmap.createBitmap(bmpSrc.getWidth(), bmpSrc.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(result);
        tempCanvas.drawBitmap(bmpSrc, 0, 0, p);

        return new BitmapDrawable(getResources(), result);
    }

    /**
     * Same SRC_IN tint applied to an existing bitmap. It returns a new ARGB bitmap and leaves the
     * input unchanged.
     */
    public static Bitmap tintImage(Bitmap bitmap, int color) {
        Paint paint = new Paint();

        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);

        canvasResult.drawBitmap(bitmap, 0, 0, paint);

        return bitmapResult;
    }

    /**
     * Binds the slider to selectedSetting of the active slot. The old listeners are removed first
     * so that setMax and setProgress below cannot write into the previous Values.
     */
    private void showSeekbar() {

        seekBar.setOnSeekBarChangeListener(null);
        imgSettingIcon.setOnClickListener(null);

        if (selectedSetting == -1 || getActiveView() == null) {

            hideSeekbar();

        } else {

            Settings settings = getActiveSettings();

            Values values = settings.getValuesFor(selectedSetting);

            imgSettingIcon.setImageResource(values.icon);
            imgSettingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The transparency slider has no group, so its icon reopens transparency.
                    // Other icons reopen their group popup with this slider highlighted, using the
                    // tags that showSettingsPopup reads.
                    if (values.group == R.string.group_none) {

                        btnTransparencyClicked(view);

                    } else {

                        view.setTag(getString(values.group));
                        view.setTag(R.id.TAG_INDEX, values.index);
                        showSettingsPopup(view);
                    }
                }
            });

            seekBar.setMax(values.max);

            seekBar.setProgress(values.val);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int val, boolean b) {

                    // Hue and the red, green and blue sliders exclude each other: moving any of
                    // them resets all four before the new value is stored, so only the one being
                    // dragged differs from its default.
                    if (values.is(settings.hue) ||
                        values.is(settings.red) ||
                        values.is(settings.green) ||
                        values.is(settings.blue)) {

                        settings.resetHues();
                    }

                    values.val = val;

                    applySettings();

                    updateProgressValue();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            showViews(layoutSeek);

            // The menu button shows the down arrow while the slider is up.
            btnMenu.setImageResource(R.drawable.ic_down);

            updateProgressValue();
        }
    }

    /**
     * Tints every given icon with the highlight color, or removes the tint when avail is false.
     */
    private void highlight(boolean avail, ImageView ... imageViews) {

        for (ImageView imageView : imageViews) {
            if (avail) {
                imageView.setColorFilter(ContextCompat.getColor(context, R.color.highlight));
            } else {
                imageView.clearColorFilter();
            }
        }
    }

    /**
     * Builds the help text as HTML. Inline icons are resolved by MyImageGetter and <hr> is drawn
     * by HtmlTagHandler. A footer with the version from the package info is added when it can be
     * read.
     */
    private void showHelp() {

        hideSeekAndActionBar();

        String title = getString(R.string.app_name) + (isPRO ?  " Pro" : "");

        String text = title + " is a multi-photo collage and animated sticker maker.<br><br>" +
                "1. Load photos, animated GIFs or WebP images into one or more of the 4 slots provided." + (isPRO ? " Videos will be converted to GIFs." : "") + "<br><br>" +
                "2. Resize, crop or color adjust individual images to create a scene.<br><br>" +
                "3. Touch to select an image. Drag with one finger. Pinch zoom with two fingers to resize or rotate.<br><br>" +
                "4. Image overlapping oder can be changed by double clicking the image or in the slot picker window.<br><br>" +
                "5. To edit animations including changing speed, cutting out some portions or reversing use the more <img src='ic_more_small'> menu<br><br>" +
                "6. Use the Export <img src='ic_export_small'> option to share or save your creation.<br><br>" +
                "<b>EXTRA TIPS</b><br><br>" +
                "Transparent PNG, GIF and WebP images work best for animated collages and stickers.<br><br>" +
                "Use the many crop <img src='ic_crop_small'> options and erase <img src='ic_eraser_small'> color options to cut out a part of your photo or GIF to make your own transparent images and GIFs.<br><br>" +
                "Use <img src='ic_zoom_small'> option under the shape <img src='ic_shape_small'> menu to zoom only the image width or height (stretch) or to lock rotation.<br><br>" +
                "Hide toolbar by long clicking the expand <img src='ic_up_small'> icon.<br><br>" +
                "In the Web Image Search window, click image to load. May need multiple clicks.<br><br>" +
                (isPRO ? "Take selfie videos with a distinct plain background if you wish to remove the background.<br><br>" : "") +
                "Videos (Pro only) and photos taken with the app are private to the app and are deleted on exit.<br><br>" +
                "An option to extract the original/converted media is available under Export <img src='ic_export_small'> menu.<br><br>" +
                "The transparency option <img src='ic_transparency_small'> can often give great merge and see-through effects.<br><br>" +
                "For face-swap animations, pick GIFs with fairly stable head position.<br><br>" +
                "If you need more images to make your scene, export an intermediate version.<br><br>" +
                "";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            text += "<hr><small>" +
                    title + " v" + version + " by Example Studio<br>" +
                    "<img src='ic_web_small'> studio.example<br>" +
                    "<img src='ic_mail_small'> support@studio.example" +
                    "</small>";
        } catch (PackageManager.NameNotFoundException e) {
        }

        int hrStrokeWidth = getResources().getDimensionPixelSize(R.dimen.hr_stroke_width);

        Spanned result = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY, new MyImageGetter(), new HtmlTagHandler(hrStrokeWidth));

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("HOW TO USE")
                .setMessage(result)
                .setPositiveButton("CLOSE", null)
                .show();

        // The message view exists only once the dialog is shown, so its text size is set after
        // show.
        try {
            TextView dialogText = dialog.findViewById(android.R.id.message);
            dialogText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        } catch (Exception e) {}
    }

    private void showProFeaturesDialog() {

        new AlertDialog.Builder(context)
                .setTitle("Pro Features")
                .setMessage("" +
                        "No Ads. Enjoy more screen space.\n\n" +
                        "Convert and load video (mp4) files.\n\n" +
                        "Directly capture and load private videos with the camera.\n\n" +
                        "No watermark when saving/sharing your creations.\n\n" +
                        "No exit prompts.\n\n" +
                        "Upgrade to the Pro version today... It is a small one-time fee for tons of fun."
                        )
                .setPositiveButton("UPGRADE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upgradePremium();
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

	/**
	 * The sticker button shows the number icon of the active slot, or the gallery icon while every
	 * slot is empty.
	 */
	private void updateStickerButton() {
		int[] arrStickers = new int[] {
				R.drawable.ic_sticker_1,
				R.drawable.ic_sticker_2,
				R.drawable.ic_sticker_3,
				R.drawable.ic_sticker_4
		};
		if (!anyImageLoaded()) {
			btnSticker.setImageResource(R.drawable.ic_gallery);
		} else {
			btnSticker.setImageResource(arrStickers[activeIndex]);
		}
	}

	public boolean anyImageLoaded() {
		for (MaskedImageView sticker : stickers) {
			if (sticker.isLoaded()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * First loaded slot in stacking order, so the bottom-most one; 0 when every slot is empty.
	 */
	private int getFirstActiveIndex() {
		for (int i = 0; i < sticker_order.size(); i++) {
			int index = sticker_order.get(i);
			if (stickers[index].isLoaded()) {
				return index;
			}
		}
		return 0;
	}

	private void hideTitleBar() {
		hideActionBar();
		hideViews(R.id.layoutTitle);
		showViews(R.id.btnShowTitle);
	}

	public void btnShowTitleClicked(View view) {
		showViews(R.id.layoutTitle);
		hideViews(R.id.btnShowTitle);
	}

	public void btnExportClicked(View view) {
		hideSeekAndActionBar();
		showExportPopup(view);
	}

	/**
	 * Export menu. Items 0 and 1 capture the whole scene (layoutImages), items 2 and 3 only the
	 * active slot, and item 4 shares the slot's original source file. Nothing is offered while
	 * every slot is empty, and the active slot must hold an image when an item is chosen.
	 */
	private void showExportPopup(View view) {
		if (!anyImageLoaded()) {
			showLoadImageMessage();
			return;
		}

		String[] actionTexts = new String[] {
				"Take Scene Photo",
				"Record Scene GIF",
				"Active Image Photo",
				"Active Image GIF",
				"Extract Original Media"
		};
		int[] actionImages = new int[] {
				R.drawable.ic_gallery,
				R.drawable.ic_video,
				R.drawable.ic_gallery,
				R.drawable.ic_video,
				R.drawable.ic_download,
		};
		PopupMenu popupMenu = new PopupMenu(popupContext, view);
		Menu menu = popupMenu.getMenu();
		for (int i = 0; i < actionTexts.length; i++) {
			populateMenu(menu, i, actionTexts[i], actionImages[i]);
		}
		final MaskedImageView activeView = getActiveView();
		if (activeView == null) return;
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				MaskedImageView activeView = getActiveView();
				if (!activeView.isLoaded()) {
					showLoadImageMessage();
					return true;
				}
				switch (itemId) {
					case 0: {
						showExportPhotoDialog(layoutImages);
						break;
					}
					case 1: {
						startVideoRecording(layoutImages);
						break;
					}
					case 2: {
						showExportPhotoDialog(activeView);
						break;
					}
					case 3: {
						startVideoRecording(activeView);
						break;
					}
					case 4: {
						exportImage();
						break;
					}
				}
				return true;
			}
		});
		popupMenu.setForceShowIcon(true);
		popupMenu.show();
	}

	/**
	 * Shares the active slot's source as it was loaded, with the extension recorded at load time.
	 */
	private void exportImage() {
		MaskedImageView activeView = getActiveView();
		if (!activeView.isLoaded()) {
			showLoadImageMessage();
			return;
		}
		extractAndSend(activeView.imageUri, activeView.extension);
	}

	/**
	 * Glide downloads the source into its cache as a File; submit runs the request off the UI
	 * thread. The listener copies that file into the share folder under a timestamped name with
	 * the slot's extension, then sends it. Returning false leaves Glide's own completion handling
	 * unchanged.
	 */
	private void extractAndSend(Uri imageUri, final String extension) {

		Glide
				.with(context)
				.downloadOnly()
				.addListener(new RequestListener<File>() {
					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
						say("Unable to export media");
						return false;
					}

					@Override
					public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
						File shareDir = new File(getFilesDir(), "share");
						shareDir.mkdir();
						String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date());
						File shareFile = new File(shareDir, "AnimPlay_" + timeStamp + "." + extension);
						try {
							copy(resource, shareFile);
							if (shareFile.exists()) {
								sendFile(shareFile);
							} else {
								say("Unable to export media");
							}
						} catch (IOException e) {
							say("Unable to export media");
							e.printStackTrace();
						}
						return false;
					}
				})
				.load(imageUri)
				.submit();
	}

	/**
	 * Copies src to dst through a 1 KB buffer. The nested finally blocks close both streams even
	 * when a read or write fails.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the whole response into an array sized from Content-Length. A missing or zero length
	 * returns null, and readFully blocks until every byte has arrived. Any failure returns null.
	 */
	private static File downloadFile(String exportUri, File exportFile) {
		try {
			URL u = new URL(exportUri);
			URLConnection uc = u.openConnection();
			int contentLength = uc.getContentLength();
			if (contentLength <= 0) {
				return null;
			}

			// Ensure all the bytes have been read in
			byte[] data = new byte[contentLength];
			try (DataInputStream in = new DataInputStream(u.openStream())) {
				in.readFully(data);
			}

			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(exportFile))) {
				out.write(data);  // Write the data to the file
				out.flush();
			}
			return exportFile;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Wipes the last video frame off the texture view to transparent. convertFrame treats a
	 * top-left pixel of 0 as a frame that has not been drawn yet.
	 */
	private void clearTextureView() {
		Surface surface = new Surface(textureViewRecord.getSurfaceTexture());
		Canvas canvas = surface.lockCanvas(null);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		surface.unlockCanvasAndPost(canvas);
		surface.release();
	}

	/**
	 * Converts a video slot to a GIF. It shows a preview frame, sizes the output within 320x480 or
	 * half the screen, opens a GIF encoder in the videos folder, plays the video muted into the
	 * hidden texture view and starts convertFrame. If the frame, the encoder or the player fails,
	 * it returns and the slot keeps the still frame.
	 */
	private void showConvertVideoDialog(final MaskedImageView view, Uri imageUri) {
		MediaMetadataRetriever mediaInfo = null;
		Bitmap mediaVideoBitmap = null;
		try {
			mediaInfo = new MediaMetadataRetriever();
			mediaInfo.setDataSource(context, imageUri);

			mediaVideoBitmap = mediaInfo.getFrameAtTime();
		} catch (Exception e) {
			e.printStackTrace();
			// When the retriever fails, the still bitmap already on the view is used instead.
			try {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) view.getDrawable();
				mediaVideoBitmap = bitmapDrawable.getBitmap();
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
		} finally {
			try {
				if (mediaInfo != null) mediaInfo.close();
			} catch (IOException ignored) {
			}
		}
		if (mediaVideoBitmap == null) {
			return;
		}
		int videoWidth = mediaVideoBitmap.getWidth();
		int videoHeight = mediaVideoBitmap.getHeight();
		if (videoWidth == 0 || videoHeight == 0) {
			return;
		}
		view.setImageBitmap(mediaVideoBitmap);
		final Point screenSize = getScreenSize();
		// Example: a 1920x1080 video on a 1080x1920 screen gets limits of 320 by 480, swapped to
		// 480 by 320, and an output size of 480x270.
		Point bestFitWithin = getBestFitWithin(videoWidth, videoHeight, Math.min(320, screenSize.x / 2), Math.min(480, screenSize.y / 2));
		final int videoScaledWidth = bestFitWithin.x;
		final int videoScaledHeight = bestFitWithin.y;
		final File dataDir = new File(getFilesDir(), "videos");
		dataDir.mkdir();
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date());
		final File outFile = new File(dataDir, "AnimPlay_" + timeStamp + ".gif");
		final GifEncoder gifEncoder = new GifEncoder();
		try {
			gifEncoder.init(videoScaledWidth, videoScaledHeight, outFile.getAbsolutePath(), GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);
		} catch (FileNotFoundException e) {
			return;
		}
		try {
			final MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(context, view.imageUri, null);
			mp.setVolume(0, 0);
			mp.setLooping(false);

			// The texture view is given the output size, so getBitmap returns frames at GIF size.
			resizeView(textureViewRecord, videoScaledWidth, videoScaledHeight);
			mp.setSurface(new Surface(textureViewRecord.getSurfaceTexture()));
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					isInterrupted = true;
				}
			});
			mp.prepare();
			// A zero or unknown duration leaves nothing to convert.
			if (Math.min(MAX_CONVERT_TIME_MS, mp.getDuration()) <= 0) {
				mp.release();
				return;
			}
			mp.start();
			view.extension = "gif";
			showProgressBar();
			// The slot is remembered so the finished GIF is loaded back into it.
			selectedSlotIndex = view.getIndex();
			isInterrupted = false;
			textureViewRecord.post(new Runnable() {
				@Override
				public void run() {
					long startPosition = mp.getCurrentPosition();
					totalTime = 0;
					lastCaptureTime = System.currentTimeMillis() - 50;
					long videoDuration = Math.min(mp.getDuration(), MAX_CONVERT_TIME_MS);
					convertFrame(mp, gifEncoder, null, startPosition, outFile, videoDuration);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	// Encodes the frame captured on the previous pass and schedules the next capture until playback ends
	private void convertFrame(final MediaPlayer mp, final GifEncoder gifEncoder, Bitmap previousFrame, final long previousPosition, final File outFile, final long videoDuration) {
		// The shared isInterrupted flag ends the loop. The completion listener sets it, and so do
		// the color dialog's reset, invert and selection handlers. Playback past
		// MAX_CONVERT_TIME_MS also ends it, which caps a GIF at three minutes.
		if (isInterrupted || mp.getCurrentPosition() >= MAX_CONVERT_TIME_MS) {
			textureViewRecord.removeCallbacks(null);
			try {
				if (mp.isPlaying()) {
					mp.stop();
				}
			} catch (Exception e) {
			}
			try {
				mp.release();
				clearTextureView();
			} catch (Exception e) {
			}
			gifEncoder.close();
			hideViews(layoutProgress);
			setForceScreenOn(false);
			// The finished GIF replaces the video in the slot recorded when the conversion
			// started.
			fetchPhoto(Uri.fromFile(outFile));
		} else {
			try {
				final long position = mp.getCurrentPosition();
				final Bitmap currentFrame = textureViewRecord.getBitmap();
				// Each pass encodes the frame captured on the previous pass, with the playback
				// time elapsed since then as its delay: captured at 1000 ms and encoded at 1040 ms
				// gives 40 ms. A frame whose top-left pixel is 0 is skipped.
				if (previousFrame != null && previousFrame.getPixel(0, 0) != Color.TRANSPARENT) {
					gifEncoder.encodeFrame(previousFrame, (int) (position - previousPosition));
				}
				// Progress is measured against the full video duration.
				progressBar.setProgress((int) (100 * position / mp.getDuration()));
				textureViewRecord.post(new Runnable() {
					@Override
					public void run() {
						convertFrame(mp, gifEncoder, currentFrame, position, outFile, videoDuration);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns every pixel as ARGB ints in rows, so pixel (x, y) sits at y*width + x.
	 */
	private int[] getBitmapPixels(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = width * height;
		int pixels[] = new int[size];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return pixels;

	}

	/**
	 * Explains the color eraser. Inline icons are resolved by MyImageGetter.
	 */
	public void btnEraseHelpClicked(View view) {
		String htmlText = "This tool allows you to remove (make transpaent) areas that are of similar color." +
				"<br><br>Tap one or more points on the picture that has the color you want to remove." +
				"<br><br>To remove an added point, just tap it again." +
				"<br><br>Use the settings <img src='ic_settings_small'> button to adjust the tolarence of selection." +
				"<br><br>For images with distinct background colors, use higher tolerances." +
				"<br><br>The higher the number of points, the slower the processing. So try to use lesser points with higher tolearnaces." +
				"<br><br>The remove color action is permanent once applied. To get back old image, you will need to load it again." +
				"<br><br>All images may not be good candidates for background removal. Use the crop <img src='ic_crop_small'> tool instead.";
		Spanned text = HtmlCompat.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY, new MyImageGetter(), null);
		new AlertDialog.Builder(context)
				.setTitle("Color Eraser")
				.setIcon(R.drawable.ic_eraser)
				.setMessage(text)
				.setNegativeButton("CLOSE", null)
				.show();
	}

	/**
	 * Opens the color eraser on a scaled copy of the active slot's thumb, at most 320x480 or half
	 * the screen. Each change of the selection recomputes a preview in the background, and apply
	 * runs the full pass on the slot itself. With defaultTolerance the shared tolerance becomes
	 * 12; otherwise points saved for this thumb are restored.
	 */
	private void showRemoveColorDialog(boolean defaultTolerance) {
		final MaskedImageView activeView = getActiveView();
		if (!activeView.isLoaded()) {
			showLoadImageMessage();
			return;
		}
		isColorInvertMode = false;
		final Point screenSize = getScreenSize();

		Bitmap activeBitmap = activeView.getThumb();
		int maxW = Math.min(320, screenSize.x / 2);
		int maxH = Math.min(480, screenSize.y / 2);
		Point bestFit = getBestFitWithin(activeBitmap.getWidth(), activeBitmap.getHeight(), maxW, maxH);
		// The preview works on this small copy, which keeps the per-pixel pass short.
		cropBitmap = Bitmap.createScaledBitmap(activeBitmap, bestFit.x, bestFit.y, true);

		LinearLayout layoutRemoveColor = (LinearLayout) View.inflate(context, R.layout.remove_color_dialog, null);
		final ImageView imgBase = layoutRemoveColor.findViewById(R.id.imgBase);
		final ColorSelectorView colorSelectorView = layoutRemoveColor.findViewById(R.id.colorSelectorView);
		final RelativeLayout layoutCropContent = layoutRemoveColor.findViewById(R.id.layoutCropContent);

		imgBase.setImageBitmap(cropBitmap);

		int polyCircleW = getResources().getDimensionPixelSize(R.dimen.polygonViewCircleWidth);
		bestFit = getBestFit(cropBitmap, screenSize.x - polyCircleW, (screenSize.y * 8 / 10) - polyCircleW);
		int bestFitWidth = bestFit.x;
		// Height is derived from width to keep the bitmap's aspect ratio, which gives bestFit.y.
		int bestFitHeight = bestFitWidth * bestFit.y / bestFit.x;
		resizeView(imgBase, bestFitWidth, bestFitHeight);

		// The selector is wider than the image by two circle widths and taller by one, leaving
		// room for point markers at the edges.
		resizeView(colorSelectorView, bestFitWidth + 2 * polyCircleW, bestFitHeight + polyCircleW);

		// The selection is read before the overlay is removed, then applied at full size to the
		// slot.
		layoutRemoveColor.findViewById(R.id.btnApplyCrop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<ColorPointer> colorPointers = colorSelectorView.getSelectedColors();
				hideRemoveColorDialog();
				startRemovingBackground(activeView, colorPointers);
			}
		});

		layoutRemoveColor.findViewById(R.id.btnResetCrop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops a running preview, clears the points and shows the unchanged bitmap again.
				isInterrupted = true;
				colorSelectorView.clear();
				imgBase.setImageBitmap(cropBitmap);
			}
		});

		layoutRemoveColor.findViewById(R.id.btnTolerance).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTolerancePopup(v);
			}
		});

		TextView txtMarquee = layoutRemoveColor.findViewById(R.id.txtMarquee);

		final ImageView btnInvertSelection = layoutRemoveColor.findViewById(R.id.btnInvertSelection);

		btnInvertSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between keeping and removing the picked colors, stops the current
				// preview and recomputes after 50 ms with the last selection.
				isColorInvertMode = !isColorInvertMode;
				txtMarquee.setText("Tap colors to " + (isColorInvertMode ? "keep" : "remove"));
				btnInvertSelection.setImageResource(isColorInvertMode ? R.drawable.ic_invert_selection : R.drawable.ic_invert_selection_off);
				isInterrupted = true;
				imgBase.postDelayed(new Runnable() {
					@Override
					public void run() {
						removeBackground(imgBase, cropBitmap, eraseColors);
					}
				}, 50);
			}
		});

		colorSelectorView.setCropBitmap(cropBitmap);
		colorSelectorView.setOnSelectionChangedListener(new ColorSelectorView.OnSelectionChangedListener() {
			@Override
			public void onSelectionChanged(final ArrayList<ColorPointer> colors) {
				// The flag stops a running preview. The 50 ms delay gives that preview time to see
				// the flag before removeBackground clears it for the new run.
				isInterrupted = true;
				imgBase.postDelayed(new Runnable() {
					@Override
					public void run() {
						eraseColors.clear();
						eraseColors.addAll(colors);
						removeBackground(imgBase, cropBitmap, eraseColors);
					}
				}, 50);
			}
		});
		colorSelectorView.invalidate();
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		if (!isPRO) {
			layoutParams.addRule(RelativeLayout.BELOW, R.id.adViewLayout);
		}

		layoutMain.addView(layoutRemoveColor, layoutParams);

		if (defaultTolerance) {
			// The tolerance is a static field of ColorSelectorView, shared by every selector.
			ColorSelectorView.gTolerance = 12;
		} else {
			colorSelectorView.post(new Runnable() {
				@Override
				public void run() {
					List<PointF> percentPoints = loadCrop(activeView.getThumb(), null, 0, false, false, true);
					colorSelectorView.setPercentPoints(percentPoints);
					colorSelectorView.invalidate();
				}
			});
		}
		// The preview is mirrored when the slot is flipped, so points land where the user sees the
		// colors.
		layoutCropContent.setRotationY(getActiveSettings().isFlipped ? -180 : 0);
		layoutRemoveColor.bringToFront();
		isRemoveColorDialogOn = true;
	}

    /**
     * A still image is filtered in one background pass straight into the slot. An animation is
     * decoded again by Glide at its current size, and its frame decoder is reached through
     * reflection. addFrame then filters each frame into a new GIF in the videos folder, which
     * replaces the slot when it is done.
     */
    private void startRemovingBackground(MaskedImageView imgView, List<ColorPointer> colors) {

        if (imgView.getDrawable() instanceof BitmapDrawable) {
            removeBackground(imgView, ((BitmapDrawable) imgView.getDrawable()).getBitmap(), colors);
            return;
        }

        final int width = imgView.getDrawable().getIntrinsicWidth(), height = imgView.getDrawable().getIntrinsicHeight();
        showProgressBar();
        Glide.with(context)
                .load(imgView.imageUri)
                .override(width, height)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        File videoDir = new File(getFilesDir(), "videos");
                        videoDir.mkdir();
                        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date());
                        final File videoFile = new File(videoDir, "AnimPlay_" + timeStamp + ".gif");
                        final GifEncoder gifEncoder = new GifEncoder();
                        try {
                            gifEncoder.init(width, height, videoFile.getAbsolutePath(), GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);
                        } catch (FileNotFoundException e) {
                            hideViews(layoutProgress);
                            setForceScreenOn(false);
                            return;
                        }

                        try {
                            // Reach the animation's internal frame decoder through reflection
                            Drawable.ConstantState constantState = resource.getConstantState();
                            Field fl = constantState.getClass().getDeclaredField("frameLoader");
                            fl.setAccessible(true);
                            Object frameLoader = fl.get(constantState);
                            boolean isWebp = true;
                            Field decoderField;
                            if (resource instanceof WebpDrawable) {
                                decoderField = frameLoader.getClass().getDeclaredField("webpDecoder");
                            } else {
                                decoderField = frameLoader.getClass().getDeclaredField("gifDecoder");
                                isWebp = false;
                            }
                            decoderField.setAccessible(true);
                            Object decoder = decoderField.get(frameLoader);

                            isInterrupted = false;
                            addFrame(new Handler(), imgView, isWebp, decoder, gifEncoder, 0, videoFile, colors);

                        } catch (Exception e) {
                            e.printStackTrace();
                            gifEncoder.close();

                            hideViews(layoutProgress);
                            setForceScreenOn(false);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    /**
     * Filters one frame per looper pass: decode, compare every pixel with each color pointer,
     * encode with the original delay, then post the next index. When remove mode is on, matching
     * pixels become transparent. In keep mode a first loop records the matches and a second loop
     * clears every other pixel.
     */
    private void addFrame(Handler handler, MaskedImageView imgView, boolean isWebp, Object frameDecoder, GifEncoder gifEncoder, int index, File videoFile, List<ColorPointer> colors) {
        int frameCount = isWebp ? ((WebpDecoder) frameDecoder).getFrameCount() : ((StandardGifDecoder) frameDecoder).getFrameCount();

        progressBar.setProgress(index * 100 / frameCount);

        // The frame is taken before advance, and its delay is read by the same index, so the two
        // stay paired.
        Bitmap frame = isWebp ? ((WebpDecoder) frameDecoder).getNextFrame() : ((StandardGifDecoder) frameDecoder).getNextFrame();
        int delay = isWebp ? ((WebpDecoder) frameDecoder).getDelay(index) : ((StandardGifDecoder) frameDecoder).getDelay(index);

        if (isWebp) {
            ((WebpDecoder) frameDecoder).advance();
        } else {
            ((StandardGifDecoder) frameDecoder).advance();
        }

        int width = frame.getWidth();
        int height = frame.getHeight();

        int[] pixels = getBitmapPixels(frame);
        frame.recycle();

        // Progress is posted about 100 times per frame. For example, a 320x240 frame has 76800
        // pixels and posts every 768.
        int updateRate = Math.max(1, pixels.length / 100);

        boolean[] isSelected;
        if (isColorInvertMode) {
            isSelected = new boolean[pixels.length];
        } else {
            isSelected = null;
        }
        for (int i = 0; i < pixels.length; i++) {

            for (ColorPointer colorPointer : colors) {
                // The loop stops at the first match, so isSelected[i] ends true exactly when some
                // pointer matches.
                boolean isMatched = ColorDifference.Calculate(pixels[i], colorPointer.getColor()) <= colorPointer.getTolerance();
                if (isColorInvertMode) {
                    isSelected[i] = isMatched;
                }
                if (isMatched) {
                    if (!isColorInvertMode) {
                        pixels[i] = Color.TRANSPARENT;
                    }
                    break;
                }
            }

            if (i % updateRate == 0) {
                int count = i;
                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(count * 100 / pixels.length);
                    }
                });
            }
            if (isInterrupted) {
                break;
            }
        }

        if (isColorInvertMode) {
            for (int i = 0; i < pixels.length; i++) {
                if (!isSelected[i]) {
                    pixels[i] = Color.TRANSPARENT;
                }
                if (isInterrupted) {
                    break;
                }
            }
        }

        // Cancelling closes the encoder and drops the partial output; the slot keeps its old
        // image.
        if (isInterrupted) {
            gifEncoder.close();
            hideViews(layoutProgress);
            setForceScreenOn(false);
            return;
        }

        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        gifEncoder.encodeFrame(bitmap, delay);

        // Each frame runs in its own posted pass, so the UI can update the progress bar between
        // frames.
        if (index + 1 < frameCount) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addFrame(handler, imgView, isWebp, frameDecoder, gifEncoder, index + 1, videoFile, colors);
                }
            });
        } else {
            gifEncoder.close();

            hideViews(layoutProgress);
            setForceScreenOn(false);

            Uri uri = Uri.fromFile(videoFile);
            selectedSlotIndex = imgView.getIndex();
            fetchPhoto(uri);
        }
    }

    private void hideRemoveColorDialog() {
        isRemoveColorDialogOn = false;
        View layoutRemoveColor = findViewById(R.id.layoutRemoveColor);
        if (layoutRemoveColor != null) {
            layoutMain.removeView(layoutRemoveColor);
        }
    }

    /**
     * Writes the bitmap as a PNG into the share folder under the given name, replacing any older
     * file of that name. Returns null when writing fails.
     */
    private File saveFrame(Bitmap bitmap, String filename) {
        File dir = new File(getFilesDir(), "share");
        dir.mkdir();
        File file = new File(dir, filename);
        file.delete();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Opens the frame editor. Still images are refused. Animations are decoded again at their
     * current size, and extractFrame saves every frame to disk with its delay before the grid
     * opens.
     */
    private void startEditing(MaskedImageView imgView) {
        // The list is cleared first so frames from an earlier edit are not mixed in.
        frames.clear();

        if (imgView.getDrawable() instanceof BitmapDrawable) {
            say("Not an Animated image!");
            return;
        }


        final int width = imgView.getDrawable().getIntrinsicWidth(), height = imgView.getDrawable().getIntrinsicHeight();
        showProgressBar();
        Glide.with(context)
                .load(imgView.imageUri)
                .override(width, height)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        try {
                            // Reach the animation's internal frame decoder through reflection
                            Drawable.ConstantState constantState = resource.getConstantState();
                            Field fl = constantState.getClass().getDeclaredField("frameLoader");
                            fl.setAccessible(true);
                            Object frameLoader = fl.get(constantState);
                            boolean isWebp = true;
                            Field decoderField;
                            if (resource instanceof WebpDrawable) {
                                decoderField = frameLoader.getClass().getDeclaredField("webpDecoder");
                            } else {
                                decoderField = frameLoader.getClass().getDeclaredField("gifDecoder");
                                isWebp = false;
                            }
                            decoderField.setAccessible(true);
                            Object decoder = decoderField.get(frameLoader);

                            isInterrupted = false;
                            extractFrame(new Handler(), imgView, isWebp, decoder, 0);

                        } catch (Exception e) {
                            e.printStackTrace();
                            log("startEditing: " + e.getMessage());

                            hideViews(layoutProgress);
                            setForceScreenOn(false);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    private void log(String msg) {
        Log.i("AnimPlayLog", msg);
    }

    /**
     * Saves one frame per looper pass as frame_<index> and records it with its delay. After the
     * last frame it opens the editor, using the last frame's size for the grid and the output.
     */
    private void extractFrame(Handler handler, MaskedImageView imgView, boolean isWebp, Object frameDecoder, int index) {
        int frameCount = isWebp ? ((WebpDecoder) frameDecoder).getFrameCount() : ((StandardGifDecoder) frameDecoder).getFrameCount();

        progressBar.setProgress(index * 100 / frameCount);

        Bitmap frame = isWebp ? ((WebpDecoder) frameDecoder).getNextFrame() : ((StandardGifDecoder) frameDecoder).getNextFrame();
        int delay = isWebp ? ((WebpDecoder) frameDecoder).getDelay(index) : ((StandardGifDecoder) frameDecoder).getDelay(index);

        if (isWebp) {
            ((WebpDecoder) frameDecoder).advance();
        } else {
            ((StandardGifDecoder) frameDecoder).advance();
        }

        // When cancelled, the frames saved so far stay in the list, but the editor is not opened.
        if (isInterrupted) {
            hideViews(layoutProgress);
            setForceScreenOn(false);
            return;
        }

        String filename = "frame_" + index;
        File file = saveFrame(frame, filename);
        // A frame that could not be saved is left out of the editor.
        if (file != null) frames.add(new FrameInfo(file, delay));

        if (index + 1 < frameCount) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    extractFrame(handler, imgView, isWebp, frameDecoder, index + 1);
                }
            });
        } else {
            hideViews(layoutProgress);
            setForceScreenOn(false);

            showEditFramesDialog(imgView, frame.getWidth(), frame.getHeight());
        }
    }

    /**
     * Fills the frame grid and wires its buttons. Tapping a frame toggles whether it is kept.
     * Apply needs at least two kept frames, makes them the new frame list and generates the GIF at
     * the original size.
     */
    private void showEditFramesDialog(MaskedImageView imgView, int gifWidth, int gifHeight) {
        GridView gridView = findViewById(R.id.gridFrames);
        int noOfColumns = 2;
        // Example with screenWidthPx = 1080: width = 972. A 400x200 GIF gives 486x243 items and
        // 972/486 = 2 columns. A 200x400 GIF gives 243x486 items and 4 columns.
        int width = (screenWidthPx * 9) / 10;
        int itemWidth;
        int itemHeight;

        if (gifWidth > gifHeight) {
            itemWidth = width / noOfColumns;
            itemHeight = itemWidth * gifHeight / gifWidth;
        } else {
            itemHeight = width / noOfColumns;
            itemWidth = itemHeight * gifWidth / gifHeight;
        }

        ImageAdapter adapter = new ImageAdapter(context, frames, itemWidth, itemHeight);
        // Each editing session starts at normal speed.
        speedIndex = 3;
        updateSpeed();

        gridView.setNumColumns(width / itemWidth);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                adapter.toggleFrame(position);
            }
        });

        findViewById(R.id.imgCloseEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideViews(R.id.layoutEditFrames);
            }
        });
        findViewById(R.id.imgApplyEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<FrameInfo> visibleFrames = adapter.getVisibleFrames();
                if (visibleFrames.size() < 2) {
                    say("Select at least 2 frames");
                    return;
                }

                hideViews(R.id.layoutEditFrames);
                // From here on frames holds only the kept subset, which addEditedFrame reads.
                frames = visibleFrames;
                startGeneration(imgView, gifWidth, gifHeight);
            }
        });

        showViews(R.id.layoutEditFrames);
    }

    /**
     * Opens a GIF encoder at the original frame size in the videos folder and starts
     * addEditedFrame. If the encoder cannot open its file, the method returns before the progress
     * overlay is shown.
     */
    private void startGeneration(MaskedImageView imgView, final int width, final int height) {
        File videoDir = new File(getFilesDir(), "videos");
        videoDir.mkdir();
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date());
        final File videoFile = new File(videoDir, "AnimPlay_" + timeStamp + ".gif");
        final GifEncoder gifEncoder = new GifEncoder();
        try {
            gifEncoder.init(width, height, videoFile.getAbsolutePath(), GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);
        } catch (FileNotFoundException e) {
            return;
        }

        showProgressBar();

        addEditedFrame(new Handler(), imgView, gifEncoder, 0, videoFile);
    }

    /**
     * Every long job calls this on start. Each job's exits undo it by hiding layoutProgress and
     * calling setForceScreenOn(false).
     */
    private void showProgressBar() {
        setForceScreenOn(true);
        progressBar.setProgress(0);
        showViews(layoutProgress);
    }

    /**
     * Decodes one kept frame from disk per pass and encodes it with its delay scaled by the chosen
     * speed. When the last frame is done, the new GIF replaces the slot.
     */
    private void addEditedFrame(Handler handler, MaskedImageView imgView, GifEncoder gifEncoder, int index, File videoFile) {
        progressBar.setProgress(index * 100 / frames.size());
        FrameInfo frame = frames.get(index);
        Bitmap bitmap = BitmapFactory.decodeFile(frame.file.getAbsolutePath());

        if (isInterrupted) {
            gifEncoder.close();

            hideViews(layoutProgress);
            setForceScreenOn(false);
            return;
        }

        // Example: a 100 ms frame at 0.25x (25) becomes 400 ms. At 4x a 1 ms frame becomes 0 and
        // is raised to the 1 ms floor.
        int updatedDelay = frame.delay * 100 / speedVals[speedIndex];
        gifEncoder.encodeFrame(bitmap, updatedDelay < 1 ? 1 : updatedDelay);

        if (index + 1 < frames.size()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addEditedFrame(handler, imgView, gifEncoder, index + 1, videoFile);
                }
            });
        } else {
            gifEncoder.close();

            hideViews(layoutProgress);
            setForceScreenOn(false);

            Uri uri = Uri.fromFile(videoFile);
            selectedSlotIndex = imgView.getIndex();
            fetchPhoto(uri);
        }
    }


    /**
     * Speed menu for the frame editor. The current speed is ticked, and a choice only updates
     * speedIndex and the label; it takes effect when the GIF is generated.
     */
    public void showSpeedPopup(final View v) {
        if (!anyImageLoaded()) {
            showLoadImageMessage();
            return;
        }

        int total = speedTitles.length;
        final int[] icons = new int[total];

        for (int i = 0; i < total; i++) {
            icons[i] = speedIndex == i ? R.drawable.ic_tick : R.drawable.ic_clear;
        }

        PopupMenu aPopupMenu = new PopupMenu(popupContext, v);
        Menu menu = aPopupMenu.getMenu();

        for (int i = 0; i < speedTitles.length; i++) {
            populateMenu(menu, i, speedTitles[i], icons[i]);
        }

        if (getActiveView() == null) {
            return;
        }

        aPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem aItem) {
                int id = aItem.getItemId();
                if (!getActiveView().isLoaded()) {
                    showLoadImageMessage();
                    return true;
                }
                speedIndex = id;
                updateSpeed();

                return true;
            }
        });

        aPopupMenu.setForceShowIcon(true);
        aPopupMenu.show();
    }


    /**
     * Bulk actions on the editor grid's adapter: keep all frames, drop all, or flip each frame.
     */
    public void showSelectPopup(final View v) {
        if (!anyImageLoaded()) {
            showLoadImageMessage();
            return;
        }

        String[] titles = new String[]{"Show All Frames", "Hide All Frames", "Invert Show/Hide"};
        final int[] icons = new int[]{R.drawable.ic_check_box_on, R.drawable.ic_check_box_off, R.drawable.ic_check_box_invert};

        PopupMenu aPopupMenu = new PopupMenu(popupContext, v);
        Menu menu = aPopupMenu.getMenu();

        for (int i = 0; i < 3; i++) {
            populateMenu(menu, i, titles[i], icons[i]);
        }

        if (getActiveView() == null) {
            return;
        }

        aPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem aItem) {
                int id = aItem.getItemId();
                if (!getActiveView().isLoaded()) {
                    showLoadImageMessage();
                    return true;
                }
                GridView gridFrames = findViewById(R.id.gridFrames);
                ImageAdapter adapter = (ImageAdapter) gridFrames.getAdapter();
                if (id == 0) {
                    adapter.selectAll();
                } else if (id == 1) {
                    adapter.deSelectAll();
                } else {
                    adapter.invertAll();
                }

                return true;
            }
        });

        aPopupMenu.setForceShowIcon(true);
        aPopupMenu.show();
    }

    /**
     * Clamps speedIndex into the array and updates the label. For example, index 6 gives 200 *
     * 0.01 = 2.0 and shows "Speed: 2.0x".
     */
    private void updateSpeed() {
        if (speedIndex < 0) {
            speedIndex = 0;
        }
        if (speedIndex >= speedVals.length) {
            speedIndex = speedVals.length - 1;
        }

        float multiplier = speedVals[speedIndex] * 0.01f;
        TextView txtSpeed = findViewById(R.id.txtSpeed);
        txtSpeed.setText("Speed: " + (multiplier) + "x");
    }

    /**
     * Builds a forward-then-backward GIF. addForwardFrame encodes the frames in order while saving
     * each to disk, then addReverseFrame encodes the saved frames again from the last back to the
     * first.
     */
    private void startReversing(MaskedImageView imgView) {
        frames.clear();

        if (imgView.getDrawable() instanceof BitmapDrawable) {
            say("Not an Animated image!");
            return;
        }


        final int width = imgView.getDrawable().getIntrinsicWidth(), height = imgView.getDrawable().getIntrinsicHeight();
        showProgressBar();
        Glide.with(context)
                .load(imgView.imageUri)
                .override(width, height)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        File videoDir = new File(getFilesDir(), "videos");
                        videoDir.mkdir();
                        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date());
                        final File videoFile = new File(videoDir, "AnimPlay_" + timeStamp + ".gif");
                        final GifEncoder gifEncoder = new GifEncoder();
                        try {
                            gifEncoder.init(width, height, videoFile.getAbsolutePath(), GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);
                        } catch (FileNotFoundException e) {
                            hideViews(layoutProgress);
                            setForceScreenOn(false);
                            return;
                        }

                        try {
                            // Reach the animation's internal frame decoder through reflection
                            Drawable.ConstantState constantState = resource.getConstantState();
                            Field fl = constantState.getClass().getDeclaredField("frameLoader");
                            fl.setAccessible(true);
                            Object frameLoader = fl.get(constantState);
                            boolean isWebp = true;
                            Field decoderField;
                            if (resource instanceof WebpDrawable) {
                                decoderField = frameLoader.getClass().getDeclaredField("webpDecoder");
                            } else {
                                decoderField = frameLoader.getClass().getDeclaredField("gifDecoder");
                                isWebp = false;
                            }
                            decoderField.setAccessible(true);
                            Object decoder = decoderField.get(frameLoader);

                            isInterrupted = false;
                            addForwardFrame(new Handler(), imgView, isWebp, decoder, gifEncoder, 0, videoFile);

                        } catch (Exception e) {
                            e.printStackTrace();
                            gifEncoder.close();

                            hideViews(layoutProgress);
                            setForceScreenOn(false);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }


	// decodes the next frame, stores it for the reverse pass and encodes it
	private void addForwardFrame(final Handler handler, final MaskedImageView iv, final boolean isWebP, final Object decoder,
			final GifEncoder encoder, final int index, final File outFile) {
		// WebP and GIF decoders are both used through the GifDecoder interface, so one path serves
		// both formats. The forward pass fills the first half of the progress bar, from 0 to 50.
		GifDecoder gifDecoder = isWebP ? (WebpDecoder) decoder : (StandardGifDecoder) decoder;
		final int total = gifDecoder.getFrameCount();
		progressBar.setProgress(index * 50 / total);
		Bitmap nextFrame = gifDecoder.getNextFrame();
		int delay = gifDecoder.getDelay(index);
		gifDecoder.advance();
		if (isInterrupted) {
			encoder.close();
			hideViews(layoutProgress);
			setForceScreenOn(false);
			return;
		}
		// Each frame is kept on disk so the reverse pass can replay it without decoding again.
		File frameFile = saveFrame(nextFrame, "frame_" + index);
		frames.add(new FrameInfo(frameFile, delay));
		encoder.encodeFrame(nextFrame, delay);
		if (index + 1 < total) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					addForwardFrame(handler, iv, isWebP, decoder, encoder, index + 1, outFile);
				}
			});
		} else {
			// all frames added, now play them backwards
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The reverse pass starts at the last index, total - 1.
					addReverseFrame(handler, iv, total, encoder, index, outFile);
				}
			});
		}
	}

	private void addReverseFrame(final Handler handler, final MaskedImageView iv, final int total, final GifEncoder encoder,
			final int index, final File outFile) {
		// Fills the second half of the progress bar. With 10 frames, index 9 shows 55 and index 0
		// shows 100.
		progressBar.setProgress((total - index + total) * 50 / total);
		FrameInfo info = frames.get(index);
		Bitmap bitmap = BitmapFactory.decodeFile(info.file.getAbsolutePath());
		if (isInterrupted) {
			encoder.close();
			hideViews(layoutProgress);
			setForceScreenOn(false);
			return;
		}
		encoder.encodeFrame(bitmap, info.delay);
		if (index - 1 >= 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					addReverseFrame(handler, iv, total, encoder, index - 1, outFile);
				}
			});
		} else {
			// After frame 0 the GIF is finished and loaded back into its slot.
			encoder.close();
			hideViews(layoutProgress);
			setForceScreenOn(false);
			Uri uri = Uri.fromFile(outFile);
			selectedSlotIndex = iv.getIndex();
			fetchPhoto(uri);
		}
	}

	/**
	 * Tolerance menu. titles and tolerances are parallel arrays, and the current shared tolerance
	 * is ticked; a value not in the list ticks nothing. A choice sets the static tolerance used
	 * for the next colors picked.
	 */
	private void showTolerancePopup(View view) {
		
		String[] titles = {"Max Tolerance", "20% Tolerance", "16% Tolerance", "12% Tolerance", "10% Tolerance", "8% Tolerance", "6% Tolerance", "4% Tolerance", "2% Tolerance", "1% Tolerance", "Zero Tolerance"};
		final int[] tolerances = {30, 20, 16, 12, 10, 8, 6, 4, 2, 1, 0};
		
		// get selected index (color selector)
		int selectedIndex = -1;
		for (int i = 0; i < tolerances.length; i++) if(tolerances[i] == ColorSelectorView.gTolerance) {selectedIndex = i; break;}
		
		// populate menu
        PopupMenu popupMenu = new PopupMenu(popupContext, view);
    	Menu menu = popupMenu.getMenu();
		for (int i = 0; i < titles.length; i++) {
			populateMenu(menu, i, titles[i], i == selectedIndex ? R.drawable.ic_done: R.drawable.ic_clear);
		}
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
            	int id = item.getItemId();
            	ColorSelectorView.gTolerance = tolerances[id];
            	return true;
            }
        });
        popupMenu.setForceShowIcon(true);
        popupMenu.show();
    }


	/**
	 * Eraser preview and still-image pass. It takes the bitmap's pixels on a single background
	 * thread, applies the same remove or keep rule as addFrame, and posts the result to the main
	 * looper. A null bitmap does nothing, and an empty selection shows the bitmap unchanged. The
	 * result is shown only when the run was not interrupted.
	 */
	public void removeBackground(final ImageView iv, final Bitmap bitmap, final List<ColorPointer> colorPointers) {
		if (null == bitmap) return;
		if (null == colorPointers || colorPointers.isEmpty()) {
			iv.setImageBitmap(bitmap);
			return;
		}
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		final int data[] = getBitmapPixels(bitmap);
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		final Handler handler = new Handler(Looper.getMainLooper());
		isInterrupted = false;
		showProgressBar();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				
				final int stepSize = Math.max(1, data.length / 100);
				final boolean[] mask;
				if(isColorInvertMode) mask = new boolean[data.length]; else mask = null;
				
				for (int i = 0; i < data.length; i++) {
					for(ColorPointer colorPointer : colorPointers) {
						double diff = ColorDifference.Calculate(data[i], colorPointer.getColor());
						boolean isClose = diff <= colorPointer.getTolerance();
						if(isColorInvertMode) mask[i] = isClose;
						if(!isClose) continue;
						// otherwise
						if(!isColorInvertMode) data[i] = Color.TRANSPARENT;
						break;
					}
					
					if(i%stepSize == 0) {
						final int count = i;
						progressBar.post(new Runnable() {
							@Override
							public void run() {
								progressBar.setProgress(count*100/data.length);
							}
						});
					}
					
					if(isInterrupted) break;
				}
				
				if (isColorInvertMode) {
					for (int i = 0; i < data.length; i++) {
						if(!mask[i]) data[i] = Color.TRANSPARENT;
						if(isInterrupted) break;
					}
				}
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						hideViews(layoutProgress);
						setForceScreenOn(false);
						if(!isInterrupted) iv.setImageBitmap(Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888));
					}
				});
			}
		});
		// The submitted task still runs; the thread ends after it.
		executor.shutdown();
	}


	/**
	 * Sets the shared cancel flag; whichever job is running stops at its next check.
	 */
	public void btnStopConvertingClicked(View view) {
		isInterrupted = true;
	}

	/**
	 * Renders the view through its drawing cache and copies the cache into a new bitmap before
	 * destroying it, so the result stays valid afterwards. Returns null when no cache could be
	 * built.
	 */
	private Bitmap getSnapshot(View view) {
		view.buildDrawingCache();
		Bitmap src = view.getDrawingCache();
		if (src == null) return null;
		Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(src, 0, 0, null);
		view.destroyDrawingCache();
		return dest;
	}

	/**
	 * Records a scene or a slot as a GIF by taking snapshots of the view in real time. For the
	 * scene, the duration and frame interval are the longest animation and the largest frame delay
	 * among all slots; for one slot they are its own. A view with no animation gets the photo
	 * export instead.
	 */
	private void startVideoRecording(View view) {
		if (!anyImageLoaded()) {say("Please load images.");return;}
		
		// retreive parameters
		long duration; int interval;
		if(view == layoutImages) { // all stickers
			duration = getMaxDuration(stickers); interval = getMaxDelay(stickers);
		} else if(view instanceof MaskedImageView) { // image sticker
			MaskedImageView iv = (MaskedImageView) view;
			duration = iv.duration; interval = iv.maxDelay;
		} else { // photo
			duration = 0; interval = DEFAULT_FRAME_GAP; // (approx 20fps)
		} if(duration == 0) {showExportPhotoDialog(view); return;}

		
		// snapshot form view (cropped)
		Bitmap snapshot = getSnapshot(view);
		if(snapshot == null) {say("Unable to Export Video");return;}
		
		
		
		Point screen = getScreenSize();
		int screenWidth = Math.max(320, screen.x/2);
		int screenHeight = Math.max(480, screen.y/2);
		
		
		File shareDir = new File(getFilesDir(), "share");
		shareDir.mkdir();
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date());
		final File destVideoFile = new File(shareDir, "AnimPlay_" + timeStamp + ".gif");
		
		// The recording is cropped to the non-transparent content plus a margin, found from the
		// first snapshot.
		final Rect src = getCropRect(snapshot, getPercentCropRect(snapshot));
		
		// gif resolution: cropped area fitted within half the screen size
		final Point maxSize = getBestFitWithin(src.width(), src.height(), screenWidth, screenHeight);
		
		
		
		
		GifEncoder gifEncoder = new GifEncoder();
    	try {
			gifEncoder.init(maxSize.x, maxSize.y, destVideoFile.getAbsolutePath(), GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);
		} catch (FileNotFoundException e) {
			return;
		}
    	
		totalTime = 0;
		lastCaptureTime = System.currentTimeMillis();
		isInterrupted = false;
		
		// One frame bitmap and canvas are reused for every capture.
		final Bitmap frame = Bitmap.createBitmap(maxSize.x, maxSize.y, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(frame);
		
		final Rect dest = new Rect(0, 0, maxSize.x - 1, maxSize.y - 1);
		final Handler handler = new Handler();
		
		showProgressBar();
		initPaints();
		// Recording starts here and continues through posted passes on the handler.
		recordFrame(
				view,
				handler,
				gifEncoder,
				destVideoFile,
				frame,
				canvas,
				src,
				dest,
				duration,
				interval);
	}
	
	/**
	 * Creates the anti-aliased paint and the CLEAR paint once, on the first recording.
	 */
	private void initPaints() {
		if(paint != null) return;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clearPaint = new Paint();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}
	
	/**
	 * Each pass captures when at least one interval has passed since the last capture and encodes
	 * the frame with that nominal interval, whatever the real elapsed time. totalTime grows by the
	 * interval, and recording stops once it reaches duration. Example: duration 1000 and interval
	 * 100 give 10 frames, with progress in 10% steps.
	 */
	private void recordFrame(
			final View view,
			final Handler handler,
			final GifEncoder gifEncoder,
			final File destVideoFile,
			final Bitmap frame,
			final Canvas canvas,
			final Rect src,
			final Rect dest,
			final long duration,
			final int interval) {

		handler.post(new Runnable() {
			@Override
			public void run() {

				long currentTime = System.currentTimeMillis();
				long timeDifference =  currentTime - lastCaptureTime;
				
				// time to capture?
				if (timeDifference >= interval) {
					Bitmap snapshot = getSnapshot(view);
					if(snapshot != null) {
						// clear old bitmap & draw snapshot
						canvas.drawRect(dest, clearPaint);
						canvas.drawBitmap(snapshot, src, dest, paint);
						if (!isPRO) addWatermark(frame, canvas);
						gifEncoder.encodeFrame(frame, interval);
						totalTime += interval;
						lastCaptureTime = currentTime;
						if (totalTime >= duration) {
							isInterrupted = true;
						} else {
							final int progress = (int)(totalTime*100/duration);
							progressBar.setProgress(progress);
						}
					}
				}
				
				// A normal end and a cancel both close the encoder and offer the GIF recorded so
				// far.
				if (isInterrupted) {
					gifEncoder.close();
					hideViews(layoutProgress);
					setForceScreenOn(false);
					showExportVideoDialog(destVideoFile);
				} else {
					recordFrame(view, handler, gifEncoder, destVideoFile, frame, canvas, src, dest, duration, interval);
				}
			}
		});
	}


	/**
	 * Scales the watermark to 10% of the frame's shorter side and places it in the bottom-right
	 * corner. Example: on a 480x270 frame the target height is 27, so a 100 px tall watermark is
	 * scaled by 0.27.
	 */
	public void addWatermark(Bitmap src, Canvas canvas) {
		if(watermark == null) watermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
		
		int width = src.getWidth();
	    int height = src.getHeight();
	    double targetHeight = Math.min(width, height) * 0.1; // 10% of smaller dimension
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	    float scale = (float) (targetHeight/watermark.getHeight());
	    Matrix matrix = new Matrix();  matrix.postScale(scale, scale);
	    RectF scaledRect = new RectF(0, 0, watermark.getWidth(), watermark.getHeight());
	    matrix.mapRect(scaledRect); // compute scaled rectangle
	    matrix.postTranslate(width-scaledRect.width(), height-scaledRect.height()); // translate to right and bottom
	    canvas.drawBitmap(watermark, matrix, paint);
	}


	/**
	 * Longest duration among the given slots. Empty slots count as 0, so the result is 0 when
	 * nothing is animated.
	 */
	private long getMaxDuration(MaskedImageView... slots) {
		long max = 0;
		for (MaskedImageView maskedImageView : slots) {
			long value = maskedImageView.duration;
			if(value > max) max = value;
		} return max;
	}
	
	/**
	 * Largest frame delay among the given slots, or 0 when none has one.
	 */
	private int getMaxDelay(MaskedImageView... slots) {
		int max = 0;
		for (MaskedImageView maskedImageView : slots) {
			int value = maskedImageView.maxDelay;
			if (value > max) max = value;
		} return max;
	}
	
	
	
	/**
	 * Formats a duration as minutes, seconds and tenths. For example, 75300 ms becomes "01:15.3".
	 */
	private static String milliToString(long millis) {
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
		long deciSecond = (millis / 100) % 10;
		return String.format("%02d:%02d.%d", minutes, seconds, deciSecond);
	}
	
	
	
	/**
	 * Shows the recorded GIF looping in a dialog, with options to share or open it. The drawable
	 * is cast to GifDrawable because the file is a GIF.
	 */
	private void showExportVideoDialog(final File gifFile) {
		Glide.with(context).load(gifFile).into(new CustomTarget<Drawable>() {
			@Override public void onLoadCleared(Drawable placeholder) {}
			@Override public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
				ImageView iv = new ImageView(context); iv.setImageDrawable(resource);
				new AlertDialog.Builder(context)
				.setTitle("Save/Share Photo")
				.setView(iv)
				.setPositiveButton("SHARE", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						sendFile(gifFile); gifFile.deleteOnExit();
					}
				})
				.setNeutralButton("OPEN", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						openFile(gifFile);
					}
				})
				.setNegativeButton("CANCEL", null)
				.show();
				
				GifDrawable gifDrawable = (GifDrawable) resource;
				gifDrawable.setLoopCount(GifDrawable.LOOP_FOREVER);
				gifDrawable.start();
			}
		});
	}
	
	
	
	/**
	 * Converts fractional bounds to pixels, clamped inside the bitmap. null means the whole
	 * bitmap. For example, 0.1 to 0.9 on a 500 px width gives 50 to 450.
	 */
	private Rect getCropRect(Bitmap snapshot, RectF percents) {
		int w = snapshot.getWidth(); int h = snapshot.getHeight();
		if(percents == null) return new Rect(0, 0, w-1, h-1);
		else return new Rect(
				Math.max(0, (int)(percents.left * w)),
				Math.max(0, (int)(percents.top * h)),
				Math.min(w-1, (int)(percents.right * w)),
				Math.min(h-1, (int)(percents.bottom * h)));
	}

	
	/**
	 * Crops the snapshot to the same clamped rectangle as getCropRect, or returns it unchanged
	 * when percents is null.
	 */
	private Bitmap applyCrop(Bitmap snapshot, RectF percents) {
		if(percents == null) return snapshot;
		int width = snapshot.getWidth();
		int height = snapshot.getHeight();
		int left = Math.max(0, (int)(percents.left * width));
		int top = Math.max(0, (int)(percents.top * height));
		int right = Math.min(width-1, (int)(percents.right * width));
		int bottom = Math.min(height-1, (int)(percents.bottom * height));
		// Take a subset of the original bitmap.
		return Bitmap.createBitmap(snapshot, left, top, right - left, bottom - top);
	}


	/**
	 * Shows a snapshot cropped to its content. The PNG is written only when the user picks share
	 * or open.
	 */
	private void showExportPhotoDialog(View view) {
		Bitmap snapshot = getSnapshot(view);
		if(snapshot == null) return;
		final Bitmap croppedBitmap = applyCrop(snapshot, getPercentCropRect(snapshot));
		
		ImageView iv = new ImageView(context); iv.setImageBitmap(croppedBitmap);
		new AlertDialog.Builder(context)
		.setTitle("Share Photo").setView(iv)
		.setPositiveButton("SHARE", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				File tmp = saveImage(croppedBitmap);
				sendFile(tmp);
				tmp.deleteOnExit();
			}
		})
		.setNeutralButton("OPEN", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				File tmp = saveImage(croppedBitmap);
				openFile(tmp);
			}
		})
		.setNegativeButton("CANCEL", null)
		.show();
	}

	
	
	/**
	 * Opens a file in another app through a FileProvider content URI and a read grant, using the
	 * MIME type that matches its extension.
	 */
	private void openFile(File file2Open) {
		Intent intent2open = new Intent(Intent.ACTION_VIEW);
		Uri outputUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file2Open);
		if (outputUri!=null) intent2open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		String extension = MimeTypeMap.getFileExtensionFromUrl(outputUri.toString());
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		intent2open.setDataAndType(outputUri, mimetype);
		try {
			startActivity(Intent.createChooser(intent2open, "Open with"));
		} catch (Exception e) {
			say("No app to open media!");
		}
	}
	
	/**
	 * Lays the view out at its layout parameter size and draws it into a bitmap the size of the
	 * view.
	 */
	public static Bitmap loadLargeBitmapFromView(View v)
	{
	    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);

	    // get the contents of v rendered into the canvas c
	    v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
	    v.draw(c);
	    return b;
	}

	
	
	// bounds of the non-transparent pixels plus a 10% margin, as fractions of the bitmap size, or
	// null (the whole bitmap) when every pixel is transparent
	private RectF getPercentCropRect(Bitmap snapshot) {
		int w = snapshot.getWidth();
		int h = snapshot.getHeight();
		int pixels[] = new int[w*h];
		
		snapshot.getPixels(pixels, 0, w, 0, 0, w, h);
		float L = w - 1, T = h - 1, R = 0, B = 0;

		// Pixels equal to 0 count as empty; every other pixel widens the bounds.
		for (int i = 0; i < pixels.length; i++) {if(pixels[i] == 0) continue;
			int x = i%w, y = i/w;
			
			if(x < L) L = x;
			if(x > R) R = x;
			
			if(y < T) T = y;
			if(y > B) B = y;
		}


		// With no content at all there is nothing to crop to.
		if (R < L) return null;

		RectF bounds = new RectF(L, T, R, B);
		// The margin is 10% of the shorter content side. Content spanning 100 to 300 by 50 to 150
		// gets a margin of 10, giving 90 to 310 by 40 to 160 before dividing by the bitmap size.
		float margin = Math.min(bounds.width(), bounds.height()) * 0.1f;

		L = Math.max(0, L - margin);
		T = Math.max(0, T - margin);
		R = Math.min(w - 1, R + margin);
		B = Math.min(h - 1, B + margin);
		
		return new RectF(L / w, T / h, R / w, B / h);
	}

    /**
     * Shares a file through the system chooser. The subject is the app name, and the free version
     * adds a credit line. The FileProvider URI is attached with a read grant.
     */
    private void sendFile(File file) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        if (!isPRO) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Made with studio.example/animplay");
        }
        if (sendIntent.resolveActivity(getPackageManager()) == null) {
            say("No app to share media!");
            return;
        }

        Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        sendIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
        if (photoURI != null) {
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        try {
            startActivity(Intent.createChooser(sendIntent, "Send Photo via"));

        } catch (Exception e) {
            say("No app to to share media!");
        }
    }

    /**
     * Writes the bitmap as a timestamped PNG into the share folder, which cleanFolders empties on
     * the next fresh start. Returns null when writing fails.
     */
    private File saveImage(Bitmap bitmap) {
        File imageFolder = new File(this.getFilesDir(), "share");
        imageFolder.mkdir();  // make directory path
        String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date());
        File file = new File(imageFolder, "AnimPlay_" + currentDateTimeString + ".png");

        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            return file;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * recreate restarts the activity with saved state, so onCreate skips cleanFolders and the
     * existing files stay.
     */
    private void showRestartPopup(View view) {

        PopupMenu popup = new PopupMenu(popupContext, view);
        Menu myMenu = popup.getMenu();
        populateMenu(myMenu, 0, "Restart App", R.drawable.ic_delete_all);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                recreate();
                return true;
            }
        });

        popup.setForceShowIcon(true);
        popup.show();
    }

    /**
     * Reset menu for the active slot. The last item's icon is the active slot's number.
     */
    private void showResetPopup(View view) {

        if (!anyImageLoaded()) {
            say("No images to reset!");
            return;
        }

        /* populate array with resources */
        String[] menuItemNames = new String[]{
                "Reset Lighting",
                "Reset Colors",
                "Reset Shape",
                "Reset Crop",
                "Reset All",
        };

        int[] menuIconIds = new int[]{
                R.drawable.ic_brightness,
                R.drawable.ic_hue,
                R.drawable.ic_skew_pitch,
                R.drawable.ic_crop,
                new int[]{
                        R.drawable.ic_sticker_1,
                        R.drawable.ic_sticker_2,
                        R.drawable.ic_sticker_3,
                        R.drawable.ic_sticker_4,
                }[activeIndex],
        };

        PopupMenu popup = new PopupMenu(popupContext, view);
        Menu myMenu = popup.getMenu();
        int menuItemsCount = menuItemNames.length;
        for (int i = 0; i < menuItemsCount; i++) {
            populateMenu(myMenu, i, menuItemNames[i], menuIconIds[i]);
        }

        final MaskedImageView image = getActiveView();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();

                final Settings settings = getActiveSettings();
                if (settings == null) return true;

                switch (itemId) {
                    case 0: {
                        // Reset Lighting
                        settings.resetLight();
                        break;
                    }
                    case 1: {
                        // Reset Colors
                        settings.resetColors();
                        break;
                    }
                    case 2: {
                        // Reset shape
                        settings.resetSkew();
                        settings.isFlipped = false;
                        // Fitting again also undoes any moving, zooming and rotating done by
                        // gestures.
                        positionImage(image, image.getDrawable());
                        break;
                    }

                    case 3: {
                        // Reset crop
                        image.resetMask();
                        break;
                    }

                    case 4: {
                        // Reset All
                        positionImage(image, image.getDrawable());
                        settings.resetAll();
                        image.resetMask();
                        break;
                    }
                }
                // The settings of every slot are applied again and any open slider is closed.
                applySettings();
                hideSeekbar();
                return true;
            }
        });
        popup.setForceShowIcon(true);
        popup.show();
    }

    /**
     * The first four items are always added. Upgrade Pro is added only in the free version,
     * highlighted by passing its own id as the selected one. A click is handled by the icon at
     * that id, and editing and reversing need a loaded image.
     */
    private void showMorePopup(View view) {

        /* populate array with resources */
        String[] menuItemNames = new String[]{
                "Edit Animation",
                "Reverse Animation",
                "Color Theme",
                "How to Use",
                "Upgrade Pro",
        };

        int[] menuIconIds = new int[]{
                R.drawable.ic_edit,
                R.drawable.ic_reverse,
                R.drawable.ic_theme,
                R.drawable.ic_help,
                R.drawable.ic_cart,
        };

        PopupMenu popup = new PopupMenu(popupContext, view);
        Menu myMenu = popup.getMenu();
        int menuItemsCount = menuItemNames.length - 1;
        for (int i = 0; i < menuItemsCount; i++) {
            populateMenu(myMenu, i, menuItemNames[i], menuIconIds[i]);
        }

        if (!isPRO) {
            populateMenu(myMenu, 4, menuItemNames[4], menuIconIds[4], 4);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int itemId = item.getItemId();

                MaskedImageView image = getActiveView();

                if ((menuIconIds[itemId] != R.drawable.ic_edit && menuIconIds[itemId] != R.drawable
                        .ic_reverse) || anyImageLoaded()) {

                    switch (menuIconIds[itemId]) {

                        case R.drawable.ic_cart: {
                            showProFeaturesDialog();
                            break;
                        }


                        case R.drawable.ic_edit: {
                            startEditing(image);
                            break;
                        }

                        case R.drawable.ic_help: {
                            showHelp();
                            break;
                        }

                        case R.drawable.ic_reverse: {
                            startReversing(image);
                            break;
                        }

                        case R.drawable.ic_theme: {
                            showThemePopup(view);
                            break;
                        }
                    }

                } else {
                    showLoadImageMessage();
                }

                return true;
            }
        });
        popup.setForceShowIcon(true);
        popup.show();
    }

    /**
     * Delete Active asks for confirmation. Delete All recreates the activity, which brings back
     * empty slots.
     */
    private void showDeletePopup(View view) {

        /* populate array with resources */
        String[] menuItemNames = new String[]{
                "Delete Active",
                "Delete All",
        };

        int[] menuIconIds = new int[]{
                R.drawable.ic_delete,
                R.drawable.ic_delete_all,
        };

        PopupMenu popup = new PopupMenu(popupContext, view);
        Menu myMenu = popup.getMenu();
        int menuItemsCount = menuItemNames.length;
        for (int i = 0; i < menuItemsCount; i++) {
            populateMenu(myMenu, i, menuItemNames[i], menuIconIds[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int itemId = item.getItemId();

                switch (menuIconIds[itemId]) {

                    case R.drawable.ic_delete: {
                        MaskedImageView image = getActiveView();
                        if (image.isLoaded()) {
                            showDeleteConfirmDialog(image);
                        }
                        break;
                    }

                    case R.drawable.ic_delete_all: {
                        recreate();
                        break;
                    }

                }

                return true;
            }
        });
        popup.setForceShowIcon(true);
        popup.show();
    }

    /**
     * Confirms deleting the active slot with its thumb shown at up to half the screen. After
     * deleting, the first loaded slot in stacking order becomes active, or slot 0 when none is
     * left.
     */
    private void showDeleteConfirmDialog(final MaskedImageView image) {

        final Bitmap bmp = image.getThumb();
        if (bmp == null) return;

        LinearLayout dialogView = (LinearLayout) View.inflate(context, R.layout.delete_dialog, null);
        final ImageView imageView = dialogView.findViewById(R.id.imgPreview);

        imageView.setImageBitmap(bmp);
        Point screen = getScreenSize();
        Point boxSize = getBestFit(bmp, screen.x / 2, screen.y / 2);
        resizeView(imageView, boxSize.x, boxSize.y);

        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_delete)
                .setTitle("Confirm Delete")
                .setView(dialogView)
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clearImage(image);
                        activeIndex = getFirstActiveIndex();
                        selectImage(getActiveView());
                        updateBackground();
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Closes the slider and the action bar, and shows the up arrow again.
     */
    private void hideSeekAndActionBar() {
        hideSeekbar();
        hideActionBar();
        btnMenu.setImageResource(R.drawable.ic_up);
    }

    public void btnResetClicked(View view) {
        showResetPopup(view);
    }

    @Override
    public void onBackPressed() {
        backPressed(null);
    }

    /**
     * Back is handled in priority order: cancel a running job, close the crop overlay, close the
     * color eraser, step back in the web view. Only after those does it exit: through the ad
     * dialog in the free version when an ad is loaded, otherwise by pressing twice within two
     * seconds.
     */
    public void backPressed(View view) {

        if (isVisible(layoutProgress)) {
            isInterrupted = true;

        } else if (isCropDialogOn) {
            hideCropDialog();

        } else if (isRemoveColorDialogOn) {
            hideRemoveColorDialog();

        } else if (isVisible(R.id.layoutWebView)) {
            imgBackClicked(null);

        } else {
            if (!isPRO && adAppInfoWeb != null) {
                showExitDialog();
            } else {
                if (doubleBackToExitPressedOnce) {
                    // System.exit ends the process right after the task is removed.
                    finishAndRemoveTask();
                    System.exit(0);
                    return;
                }

                doubleBackToExitPressedOnce = true;
                say("Press again to exit");

                (new Handler()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * Exit dialog with an ad image sized to 80% of the shorter screen side. Once shown, the image
     * is fitted again to the dialog's real width.
     */
    private void showExitDialog() {

        final View exitView = View.inflate(context, R.layout.exit_dialog, null);
        final ImageView imgExitLogo = exitView.findViewById(R.id.imgExitLogo);
        ImageView imgExitCancel = exitView.findViewById(R.id.imgExitCancel);
        ImageView imgExit = exitView.findViewById(R.id.imgExit);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int smallestRes = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int width = smallestRes * 8 / 10;
        // keep the ad image's 528x309 aspect ratio
        int height = width * 309 / 528;
        resizeView(imgExitLogo, width, height);
        // Width 0 leaves the width unchanged, since resizeView ignores values that are not
        // positive.
        resizeView(imgExitCancel, 0, smallestRes / 8);
        resizeView(imgExit, 0, smallestRes / 8);

        if (adAppInfoWeb.getAdBmp() != null) {
            imgExitLogo.setImageBitmap(adAppInfoWeb.getAdBmp());
        } else {
            imgExitLogo.setImageResource(adAppInfoWeb.getImage());
        }

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(exitView).create();

        imgExitLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openLink(adAppInfoWeb.getUrl());
                finishAndRemoveTask();
            }
        });

        exitView.findViewById(R.id.imgExitCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        exitView.findViewById(R.id.imgExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finishAndRemoveTask();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The padding is 1/32 of the dialog width on every side, and the image height
                // keeps the same 528:309 ratio.
                int width = exitView.getWidth();
                int padding = width / 32;
                int newWidth = width - padding * 2;
                int newHeight = newWidth * 309 / 528;
                resizeView(imgExitLogo, newWidth, newHeight);
                ((LinearLayout) imgExitLogo.getParent()).setPadding(padding, padding, padding, padding);
            }
        });
        dialog.show();
    }

    /**
     * Sets the view's layout width and height. A value of 0 or less keeps the current one.
     */
    @Override
    void resizeView(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (width > 0) {
            layoutParams.width = width;
        }
        if (height > 0) {
            layoutParams.height = height;
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * Opens the link only in the store app package; when that fails, nothing happens.
     */
    public void openLink(String url) {

        try {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            storeIntent.setPackage("com.android.vending");
            context.startActivity(storeIntent);
        } catch (Exception e) {
        }
    }

    private int getPlayedCount() {
        return sharedPreferences.getInt(PLAYED_COUNT_KEY, 0);
    }

    /**
     * commit writes the count to storage synchronously.
     */
    private void incrementPlayedCount() {
        sharedPreferences.edit().putInt(PLAYED_COUNT_KEY, getPlayedCount() + 1).commit();
    }

    /**
     * Shows the open slider's value with its offset applied.
     */
    private void updateProgressValue() {
        Settings settings = getActiveSettings();
        if (settings == null) return;
        txtSeek.setText(settings.getValuesFor(selectedSetting).formattedVal());
    }

    /**
     * Applies the settings of all four slots, not only the active one.
     */
    private void applySettings() {
        for (int i = 0; i < mSettings.length; i++) {
            mSettings[i].apply(stickers[i]);
        }
    }

    /**
     * Background menu. Item ids 0 to 2 match COLOR_AUTO, COLOR_WHITE and COLOR_BLACK, and the
     * choice is saved and applied at once.
     */
    private void showThemePopup(View view) {
        String[] titles = new String[]{
                "Auto Background",
                "White Background",
                "Dark Background"
        };

        int[] icons = new int[]{
                R.drawable.ic_clear,
                R.drawable.ic_clear,
                R.drawable.ic_clear,
        };

        icons[colorIndex] = R.drawable.ic_tick;

        PopupMenu popupMenu = new PopupMenu(popupContext, view);

        Menu myMenu = popupMenu.getMenu();
        for (int i = 0; i < icons.length; i++) {
            populateMenu(myMenu, i, titles[i], icons[i]);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                colorIndex = item.getItemId();

                sharedPreferences.edit().putInt(COLOR_INDEX_KEY, colorIndex).apply();
                updateBackground();
                say(titles[colorIndex] + " set");
                return true;
            }
        });

        popupMenu.setForceShowIcon(true);
        popupMenu.show();
    }

    public void btnThemeClicked(View view) {

        hideSeekbar();
        showThemePopup(view);
    }

    /**
     * Auto uses the corner color of the bottom-most loaded slot, and white when every slot is
     * empty.
     */
    private void updateBackground() {
        int color = Color.WHITE;
        if (colorIndex == COLOR_WHITE) {
            color = Color.WHITE;

        } else if (colorIndex == COLOR_BLACK) {
            color = Color.BLACK;

        } else {
            if (anyImageLoaded()) {
                color = stickers[getFirstActiveIndex()].getBkgColor();
            }
        }
        bkgFrame.setBackgroundColor(color);
    }

    /**
     * Example: ZOOM_X allows horizontal scaling only, and ZOOM_XY allows both.
     */
    private void updateZoomMode() {
        allowScaleX = mZoomMode == ZOOM_X || mZoomMode == ZOOM_XY;
        allowScaleY = mZoomMode == ZOOM_Y || mZoomMode == ZOOM_XY;
    }

    /**
     * Each new selection starts in ZOOM_XY.
     */
    private void resetZoomMode() {
        mZoomMode = ZOOM_XY;
        updateZoomMode();
    }

    private void showZoomModePopup(View view) {

        String[] titles = new String[]{
                "Zoom Auto",
                "Zoom Width",
                "Zoom Height",
        };

        String[] msgs = new String[]{
                "Pinch Zoom Auto Mode",
                "Pinch Zoom Width only",
                "Pinch Zoom Height only",
        };

        PopupMenu popup = new PopupMenu(popupContext, view);
        Menu mMenu = popup.getMenu();
        for (int i = 0; i < titles.length; i++) {
            populateMenu(mMenu, i, titles[i], zoom_icons[i]);
        }

        int rotationIcon = allowRotation ? R.drawable.ic_check_box_on : R.drawable.ic_check_box_off;
        // ROTATE_MODE_ID lies outside the zoom ids 0..2, which also index msgs. The rotation toggle
        // returns before mZoomMode is touched.
        populateMenu(mMenu, ROTATE_MODE_ID, "Allow Rotate", rotationIcon);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == ROTATE_MODE_ID) {
                    allowRotation = !allowRotation;
                    say("Rotation " + (allowRotation ? "enabled" : "disabled"));
                    return true;
                }
                mZoomMode = item.getItemId();
                updateZoomMode();
                // The zoom mode changes only the static flags, but every slot is refreshed.
                applySettings();
                say(msgs[mZoomMode]);
                return true;
            }
        });
        popup.setForceShowIcon(true);
        popup.show();
    }

    public void btnZoomModeClicked(View view) {
        hideSeekAndActionBar();
        showZoomModePopup(view);
    }

    public void btnFlipClicked(View view) {
        MaskedImageView image = getActiveView();
        if (!image.isLoaded()) {
            showLoadImageMessage();
            return;
        }

        toggleFlipMode();
    }

    /**
     * Flips the active slot. Settings.apply turns the flag into an extra -180 degrees around the Y
     * axis.
     */
    private void toggleFlipMode() {
        Settings settings = getActiveSettings();
        if (settings == null) return;
        settings.isFlipped = !settings.isFlipped;
        applySettings();
    }

    /**
     * Black and white and sepia exclude each other: switching one on switches the other off.
     */
    private void toggleGrayMode() {
        Settings settings = getActiveSettings();
        if (settings == null) return;
        settings.isGray = !settings.isGray;
        if (settings.isGray) settings.isSepia = false;
        applySettings();
    }

    private void toggleSepiaMode() {
        Settings settings = getActiveSettings();
        if (settings == null) return;
        settings.isSepia = !settings.isSepia;
        if (settings.isSepia) settings.isGray = false;
        applySettings();
    }

    private void toggleMonochromeMode() {
        Settings settings = getActiveSettings();
        if (settings == null) return;
        settings.isMonochrome = !settings.isMonochrome;
        applySettings();
        say("Only for Transparent Images");
    }
    
    private void toggleInvertMode()
    {
        Settings settings = getActiveSettings();
        
        if (settings == null)
            return;
        
        settings.isInvert = !settings.isInvert;
        applySettings();
    }
    
    private boolean isVisible(View view)
    {
        return view.getVisibility() == View.VISIBLE;
    }
    
    private void showActionBar()
    {
        btnMenu.setImageResource(R.drawable.ic_down);
        showViews(layoutActionBar);
    }
    
    private void hideActionBar()
    {
        hideViews(layoutActionBar);
    }
    
    /**
     * Returns the open slider to its default value and moves the seekbar to match.
     */
    public void btnUndoSettingClicked(View view)
    {
        Settings settings = getActiveSettings();
        if (settings == null)
            return;
        
        if (selectedSetting != -1) {
            Values values = settings.getValuesFor(selectedSetting);
            values.reset();
            seekBar.setProgress(values.val);
            updateProgressValue();
            applySettings();
        }
    }
    
    public void btnCloseSeekbarClicked(View view)
    {
        hideSeekbar();
        showActionBar();
    }
    
    /**
     * Removes the listener as well, so later seekbar changes cannot reach the Values that was
     * open.
     */
    private void hideSeekbar()
    {
        selectedSetting = -1;
        seekBar.setOnSeekBarChangeListener(null);
        layoutSeek.setVisibility(View.GONE);
    }
    
    /**
     * Toggles the action bar and keeps the arrow icon in step. Nothing opens while every slot is
     * empty.
     */
    public void btnMenuClicked(View view)
    {
        if (!anyImageLoaded()) {
            hideSeekAndActionBar();
            showLoadImageMessage();
            return;
        }
        
        hideSeekbar();
        
        if (isVisible(layoutActionBar)) {
            hideActionBar();
            btnMenu.setImageResource(R.drawable.ic_up);
        } else
            showActionBar();
    }
    
    /**
     * Each selection resets the zoom mode to ZOOM_XY. If the index cannot be read, slot 0 becomes
     * active.
     */
    private void selectImage(MaskedImageView view)
    {
        resetZoomMode();
        try {
            activeIndex = view.getIndex();
        } catch (Exception ignored) {
            activeIndex = 0;
        }
        
        updateStickerButton();
    }
    
    /**
     * Turns a tap in the web view into an image load, and returns true when the web view should
     * close. The checks run in order: Bing result links carry the image in rurl, DuckDuckGo
     * proxies in u, then Google thumbnails and data URIs, then any image hit, then links with a
     * media extension. Anything else is checked in the background by its Content-Type.
     */
    private boolean processLink(WebView.HitTestResult result)
    {
        if (result == null)
            result = mWebView.getHitTestResult();
        
        String url = result.getExtra();
        
        if (url == null)
            return false;
        
        if (url.startsWith("https://www.bing.com/")) {
            Uri uri = Uri.parse(url);
            String target = uri.getQueryParameter("rurl");
            if (target != null && target.startsWith("http")) {
                fetchPhoto(target);
                return true;
            }
        }
        
        if (url.startsWith("https://external-content.duckduckgo.com")) {
            Uri uri = Uri.parse(url);
            String target = uri.getQueryParameter("u");
            if (target != null && target.startsWith("http")) {
                fetchPhoto(target);
                // In a GIF search, a target that is not GIF or WebP still loads, but the web view
                // stays open.
                return target.endsWith(".gif") || target.endsWith(".webp") || !mIsGifSearch;
            }
        }
        
        final boolean isGoogleThumbnail = url.startsWith("https://encrypted-") && url.contains(".gstatic.com");
        
        if (isGoogleThumbnail || url.startsWith("data:image/")) {
            fetchPhoto(url);
            // These images close the web view only in a photo search.
            return !mIsGifSearch;
        }
        
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            fetchPhoto(url);
            return true;
        }
        
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        
        if (ext.isEmpty())
            return false;
        
        // The extension must match one entry of this pipe-separated list as a whole.
        if (Arrays.asList("gif|webp|png|jpg|jpeg|mp4".split("\\|")).contains(ext.toLowerCase(Locale.ROOT))) {
            fetchPhoto(url);
            return true;
        }
        
        // For any other link, a background thread asks the server for the Content-Type and loads
        // the link on the UI thread when it is an image or video. False is returned right away, so
        // the page stays open.
        final String linkUrl = url;
        
        // Ask the server for the content type of the link
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    URL url = new URL(linkUrl);
                    URLConnection connection = url.openConnection();
                    
                    // Only the connect timeout is set; getHeaderField sends the request.
                    connection.setConnectTimeout(2000);
                    String contentType = connection.getHeaderField("Content-Type");
                    if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
                    
                    if (contentType != null && (contentType.startsWith("image/") || contentType.startsWith("video/"))) {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                fetchPhoto(linkUrl);
                            }
                        });
                    }
                } catch (IOException ignored) {
                }
            }
        }).start();
        
        return false;
    }
    
    private MaskedImageView getActiveView()
    {
        return stickers[activeIndex];
    }
    
    private Settings getActiveSettings()
    {
        return mSettings[activeIndex];
    }
    
    /**
     * Sets up the web view the first time it is needed. Pull-to-refresh reloads the page,
     * JavaScript is on, every link loads inside this view, the refresh spinner follows page
     * loading, long-pressed images open the context menu path, and a gesture detector runs
     * processLink on taps.
     */
    private void setupWebView()
    {
        mWebView = findViewById(R.id.webView);
        refreshLayout = findViewById(R.id.refreshLayout);
        
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                mWebView.reload();
            }
        });
        
        WebSettings webSettings = mWebView.getSettings();
        
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        
        registerForContextMenu(mWebView);
        
        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                if (newProgress == 100) {
                    stopRefreshAnim();
                    
                    if (isFirstSiteLoad) {
                        isFirstSiteLoad = false;
                        say("Tap photo to load it.");
                    }
                }
                
                super.onProgressChanged(view, newProgress);
            }
        });
        
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // The request-based callback hands off to the string-based one below.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // The link loads in place and true is returned, so navigation never leaves this
                // web view.
                view.loadUrl(url);
                return true;
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                startRefreshAnim();
            }
            
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                stopRefreshAnim();
                
                if (isFirstSiteLoad) {
                    isFirstSiteLoad = false;
                    say("Tap photo to load it.");
                }
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                stopRefreshAnim();
            }
        });
        
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                if (processLink(null)) {
                    hideWebView();
                    return true;
                }
                return super.onSingleTapConfirmed(e);
            }
            
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                if (processLink(null)) {
                    hideWebView();
                    return true;
                }
                return super.onDoubleTap(e);
            }
            
            @Override
            public void onLongPress(MotionEvent e)
            {
                if (processLink(null)) {
                    hideWebView();
                    super.onLongPress(e);
                }
            }
        });
        
        mWebView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning the detector's result lets the web view handle any event the detector
                // did not consume itself.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }
    
    private void startRefreshAnim()
    {
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }
    }
    
    private void stopRefreshAnim()
    {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }
    
    /**
     * Only the web view is registered for a context menu. A long press on an image or an image
     * link goes to processLink.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        WebView.HitTestResult result = mWebView.getHitTestResult();
        
        if (result != null && result.getExtra() != null) {
            final int type = result.getType();
            if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                processLink(result);
            }
        }
    }
    
    /**
     * Steps back in the page history, or closes the web view when there is nothing to go back to.
     */
    public void imgBackClicked(View view)
    {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            hideWebView();
        }
    }
    
    public void imgRefreshClicked(View view)
    {
        mWebView.reload();
    }
    
    private void hideWebView()
    {
        hideViews(R.id.layoutWebView);
    }
    
    private void showWebView()
    {
        showViews(R.id.layoutWebView);
    }
    
    public void imgCloseClicked(View view)
    {
        hideWebView();
    }
    
    /**
     * Short Snackbar anchored on the content area.
     */
    void say(CharSequence text)
    {
        Snackbar.make(layoutContent, text, Snackbar.LENGTH_SHORT).show();
    }
    
    void showViews(View... views)
    {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }
    
    void showViews(int... ids)
    {
        for (int id : ids) {
            findViewById(id).setVisibility(View.VISIBLE);
        }
    }
    
    void hideViews(View... views)
    {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }
    
    void hideViews(int... ids)
    {
        for (int id : ids) {
            findViewById(id).setVisibility(View.GONE);
        }
    }
    
    void showViewsIf(boolean condition, int... ids)
    {
        for (int id : ids) {
            findViewById(id).setVisibility(condition ? View.VISIBLE : View.GONE);
        }
    }
    
    void showViewsIf(boolean condition, View... views)
    {
        for (View view : views) {
            view.setVisibility(condition ? View.VISIBLE : View.GONE);
        }
    }
    
    private boolean isVisible(int id)
    {
        return findViewById(id).getVisibility() == View.VISIBLE;
    }
    
    /**
     * Adjustment state for one slot: 13 sliders with indices 0 to 12 and five mode flags. apply
     * turns them into a color filter, an image matrix for skew, rotations for pitch, yaw and flip,
     * and an image alpha.
     */
    private class Settings
    {
        /**
         * Counts up while the fields below initialize, so each slider's index equals its position
         * in allValues.
         */
        private int nextIndex = 0;
        
        /**
         * Example: brightness runs 0 to 200, starts at 100 and shows -100 to 100.
         */
        public Values brightness = new Values(nextIndex++, "Brightness", R.drawable.ic_brightness, R.string.group_light, 200, 100, -100);
        public Values contrast = new Values(nextIndex++, "Contrast", R.drawable.ic_contrast, R.string.group_light, 300, 100, -100);
        public Values saturation = new Values(nextIndex++, "Saturation", R.drawable.ic_saturation, R.string.group_light, 200, 100, -100);
        public Values warmth = new Values(nextIndex++, "Warmth", R.drawable.ic_warmth, R.string.group_light, 200, 100, -100);
        
        /**
         * Hue runs 0 to 360 with default 180, shown as -180 to 180; the channel sliders default to
         * 0.
         */
        public Values hue = new Values(nextIndex++, "Hue", R.drawable.ic_hue, R.string.group_color, 360, 180, -180);
        public Values red = new Values(nextIndex++, "Red", R.drawable.ic_red, R.string.group_color, 360, 0, 0);
        public Values green = new Values(nextIndex++, "Green", R.drawable.ic_green, R.string.group_color, 360, 0, 0);
        public Values blue = new Values(nextIndex++, "Blue", R.drawable.ic_blue, R.string.group_color, 360, 0, 0);
        
        public Values skewPitch = new Values(nextIndex++, "Skew Pitch", R.drawable.ic_skew_pitch, R.string.group_shape, 360, 180, -180); // (- .. +)
        public Values skewYaw = new Values(nextIndex++, "Skew Yaw", R.drawable.ic_skew_yaw, R.string.group_shape, 360, 180, -180);       // (- .. +)
        public Values skewWidth = new Values(nextIndex++, "Skew Width", R.drawable.ic_skew_width, R.string.group_shape, 200, 100, -100);
        public Values skewHeight = new Values(nextIndex++, "Skew Height", R.drawable.ic_skew_height, R.string.group_shape, 200, 100, -100);
        
        /**
         * Transparency runs 0 to 255. apply sets the image alpha to 255 minus this value, so the
         * default 0 is fully opaque.
         */
        public Values transparency = new Values(nextIndex++, "Transparency", R.drawable.ic_transparency, R.string.group_none, 255, 0);
        
        private Values[] allValues = new Values[]{
        // Keep this order!
        brightness, contrast, saturation, warmth, hue, red, green, blue, skewPitch, skewYaw, skewWidth, skewHeight, transparency
        };
        
        public boolean isFlipped = false;
        public boolean isGray = false;
        public boolean isSepia = false;
        public boolean isInvert = false;
        public boolean isMonochrome = false;
        
        public Settings()
        {
            resetAll();
        }
        
        public void reset(Values... valuesToReset)
        {
            for (Values values : valuesToReset) {
                values.reset();
            }
        }
        
        public void resetHues()
        {
            reset(hue, red, green, blue);
        }
        
        public void resetLight()
        {
            reset(brightness, contrast, saturation, warmth, transparency);
            
            isGray = false;
            isSepia = false;
        }
        
        public void resetColors()
        {
            reset(hue, red, green, blue);
            isInvert = false;
        }
        
        public void resetSkew()
        {
            reset(skewPitch, skewYaw, skewWidth, skewHeight);
        }
        
        /**
         * Besides the sliders and flags, this also turns the shared static gesture switches back
         * on.
         */
        public void resetAll()
        {
            reset(allValues);
            
            isFlipped = false;
            isSepia = false;
            isGray = false;
            isInvert = false;
            isMonochrome = false;
            
            allowScaleX = true;
            allowScaleY = true;
            allowRotation = true;
            
            updateZoomMode();
        }
        
        /**
         * Valid indices are 0 to 12, the positions in allValues.
         */
        public Values getValuesFor(int index)
        {
            return allValues[index];
        }
        
        /**
         * True only when every given slider is at its default; an empty list gives true.
         */
        public boolean areDefaults(Values... values)
        {
            for (Values it : values) {
                if (!it.isDefault()) {
                    return false;
                }
            }
            return true;
        }
        
        public void apply(ImageView target)
        {
            if (target == null)
                return;
            
            target.setColorFilter(ColorFilterGenerator.adjustColor(
                    brightness.val,
                    contrast.val,
                    saturation.val,
                    hue.val,
                    red.val,
                    green.val,
                    blue.val,
                    warmth.val,
                    isGray,
                    isSepia,
                    isInvert,
                    isMonochrome));
            
            // Skew
            Matrix matrix = new Matrix();
            float sx, sy;
            
            // Slider 0..200 with offset -100 becomes a skew factor from -1 to 1; for example val
            // 150 gives 0.5 and the default 100 gives 0. FIT_XY ignores the image matrix, so while
            // skewed the matrix fits the image to the view's size itself and then skews it.
            sx = 0.01f * (skewWidth.val + skewWidth.offset);
            sy = 0.01f * (skewHeight.val + skewHeight.offset);
            
            Drawable drawable = target.getDrawable();
            if (drawable != null)
                matrix.setScale(target.getLayoutParams().width / (float) drawable.getIntrinsicWidth(),
                        target.getLayoutParams().height / (float) drawable.getIntrinsicHeight());
            matrix.postSkew(sx, sy); // -1 .. 1
            target.setScaleType(sx == 0 && sy == 0 ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.MATRIX);
            target.setImageMatrix(matrix);
            
            // Pitch
            float pitch = (skewPitch.val + skewPitch.offset);
            
            target.setRotationX(pitch);
            
            // Yaw
            float yaw = (skewYaw.val + skewYaw.offset);
            
            // A flip adds -180 degrees to the yaw, which mirrors the slot around its vertical
            // axis.
            float offset = isFlipped ? -180 : 0;
            
            if (isFlipped) {
                // The pivot is moved to the view's centre only while the slot has no in-plane
                // rotation.
                if (target.getRotation() == 0) {
                    target.setPivotX(target.getWidth() / 2);
                    target.setPivotY(target.getHeight() / 2);
                }
            }
            
            target.setRotationY(yaw + offset);
            
            // Transparency
            target.setImageAlpha(255 - transparency.val);
        }
        
        /**
         * Adds one item for each slider in the group, using its index as the item id. Monochrome
         * hides the light and color sliders, and sepia or black and white leave only brightness
         * and contrast in the light group. The selected slider's title is colored; outside the
         * color group its icon is tinted as well.
         */
        public void populateMenu(Menu menu, String group, int selected)
        {
            int color = 0;
            
            for (Values values : allValues) {
                if (getString(values.group).equals(group)) {
                    boolean isLightMode = group.equals(getString(R.string.group_light));
                    boolean isColorMode = group.equals(getString(R.string.group_color));
                    
                    if ((isLightMode || isColorMode) && isMonochrome)
                        continue;
                    
                    if (isLightMode && (isSepia || isGray) && !values.is(brightness) && !values.is(contrast))
                        continue;
                    
                    SpannableString spannableString = new SpannableString(values.title);
                    
                    if (values.index == selected) {
                        color = ContextCompat.getColor(context, R.color.colorPrimary);
                        spannableString.setSpan(new ForegroundColorSpan(color), 0, values.title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    
                    MenuItem item;
                    
                    item = menu.add(1, values.index, values.index, spannableString);
                    if (!group.equals(getString(R.string.group_color)) && values.index == selected) {
                        item.setIcon(getTintedIconDrawable(values.icon, color));
                    } else {
                        item.setIcon(values.icon);
                    }
                }
            }
        }
    }
}
