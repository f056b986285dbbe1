package com.meldatia.app.animplay;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.io.File;
import java.util.ArrayList;

public class MainActivity extends InAppAdActivity {

    private static final String COLOR_INDEX_KEY = "COLOR_INDEX";
    /**
     * Static, so these flags are shared by every instance of the activity.
     */
    public static boolean allowRotation = true;
    public static boolean allowScaleX = true;
    public static boolean allowScaleY = true;
    /**
     * These ids share one menu with the setting items, so they must stay distinct from any setting
     * index (see the click handler in showSettingsPopup).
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
     * Wraps the activity with PopupMenuTheme so every popup built from it uses that style.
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
     * One slot icon per sticker, in the same order as stickers.
     */
    private int[] slot_icons = {R.drawable.slot_1, R.drawable.slot_2, R.drawable.slot_3, R.drawable.slot_4};
    private MaskedImageView[] stickers;
    private ArrayList<Integer> sticker_order = new ArrayList<>();
    private boolean isSampleImage = false;
    private int W;
    private float startX;
    private float startY;
    private boolean isFirstLoad = true;
    private ActivityResultLauncher<String> mGetContent;
    private boolean isFirstRun = false;
    private SharedPreferences sharedPreferences;
    private String IS_SMOOTH_KEY = "IS_SMOOTH";
    private String NUM_CROP_POINTS_KEY = "NUM_CROP_POINTS";
    private boolean isFirstSiteLoad = true;
    private String PHOTO_SEARCH_PROVIDER_KEY = "PHOTO_SEARCH_PROVIDER";
    private String GIF_SEARCH_PROVIDER_KEY = "GIF_SEARCH_PROVIDER";
    /**
     * -1 means no slot is selected.
     */
    private int selectedSlotIndex = -1;
    private MyPhotoPickerBasic myPhotoPicker;
    private MyVideoPickerBasic myVideoPicker;
    private boolean isPaused = false;
    private Bitmap watermark = null;
    private int watermarkHeight;
    private final String CROP_FILE_PREFIX = "cropdata_";
    private final int MAX_CROP_HISTORY = 300;
    private Bitmap cropBitmap;
    private boolean isCropDialogOn = false;
    /**
     * crop_titles and crop_icons are parallel arrays and must stay the same length.
     */
    final String[] crop_titles = new String[]{"Box Crop", "Oval Crop", "4 points", "8 points", "12 points", "16 points", "20 points"};
    final int[] crop_icons = new int[]{R.drawable.ic_crop_box, R.drawable.ic_crop_oval, R.drawable.ic_crop_2, R.drawable.ic_crop_3, R.drawable.ic_crop_4, R.drawable.ic_crop_5, R.drawable.ic_crop_6};
    private int lastClickedIndex = -1;
    private String SEARCH_PROVIDER_KEY = "SEARCH_PROVIDER";
    private final String CHECKED_TAG = "CHECKED";
    private String lastSearchPhoto = "";
    private String lastSearchGIF = "";
    private boolean mIsGifSearch = false;
    private String lastUrl = "";

    private final String HELP_SHOWN_COUNT = "HELP_SHOWN_COUNT";
    private int selectedSetting = -1;
    final int GRP_NONE = R.string.group_none;
    final int GRP_LIGHT = R.string.group_light;
    final int GRP_COLOR = R.string.group_color;
    final int GRP_SKEW = R.string.group_shape;

    /**
     * 180000 ms is three minutes.
     */
    private final long MAX_CONVERT_TIME_MS = 180000;
    private boolean isRemoveColorDialogOn = false;
    private boolean isColorInvertMode = true;
    private ArrayList<ColorPointer> eraseColors = new ArrayList<>();
    Settings[] mSettings;//Each MaskedImageView has its own settings
    private ArrayList<FrameInfo> frames = new ArrayList<>();
    /**
     * Parallel to speedVals; speedIndex 3 maps to "Speed 1x" and 100.
     */
    String[] speedTitles = {"Speed 0.25x", "Speed 0.5x", "Speed 0.75x", "Speed 1x", "Speed 1.25x", "Speed 1.5x", "Speed 2x", "Speed 3x", "Speed 4x"};
    /**
     * Percentages of normal speed, e.g. 50 is half speed.
     */
    private int[] speedVals = {25, 50, 75, 100, 125, 150, 200, 300, 400};

    /**
     * Default index 3 is normal speed (100).
     */
    private int speedIndex = 3;
    private final int DEFAULT_FRAME_GAP = 50;
    /**
     * 300000 ms is five minutes.
     */
    private final long MAX_RECORD_TIME_MS = 300000;//Max time in ms to record
    int totalTime = 0;
    boolean isInterrupted = false;
    boolean doubleBackToExitPressedOnce = false;

    private String PLAYED_COUNT_KEY = "PLAYED_COUNT";
    Paint paint, clearPaint;
    private AdAppInfoWeb adAppInfoWeb;
    /**
     * Values for colorIndex, stored under COLOR_INDEX_KEY.
     */
    int COLOR_AUTO = 0;
    int COLOR_WHITE = 1;
    int COLOR_BLACK = 2;
    int colorIndex = COLOR_AUTO;
    /**
     * Values for mZoomMode, also used as indexes into zoom_icons.
     */
    private int ZOOM_XY = 0, ZOOM_X = 1, ZOOM_Y = 2;
    private int mZoomMode = ZOOM_XY;
    final int[] zoom_icons = {R.drawable.ic_zoom_xy, R.drawable.ic_zoom_x, R.drawable.ic_zoom_y};
    private int activeIndex = 0;
    long lastCaptureTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_main);
        initInApp(sharedPreferences, new OnPurchaseStatusChanged() {
            @Override
            public void onPurchaseStatusChanged() {
                // The purchase callback gives no thread guarantee, so the view updates in showAd
                // and updatePro are posted to the UI thread.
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
        W = metrics.widthPixels;
        // Defaults to COLOR_AUTO (0) when no choice has been saved.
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

        stickers = new MaskedImageView[]{findViewById(R.id.imgSticker0), findViewById(R.id.imgSticker1),
                findViewById(R.id.imgSticker2), findViewById(R.id.imgSticker3)};

        // One Settings per sticker, matched by index to the stickers array; both arrays must keep
        // the same length (four).
        mSettings = new Settings[]{new Settings(), new Settings(), new Settings(), new Settings()};
        updateBackground();

        hideActionBar();

        btnMenu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                hideSeekAndActionBar();
                // Long press with no image shows the load prompt; otherwise it also hides the
                // title bar.
                if (!anyImageLoaded())
                    showLoadImageMessage();
                else
                    hideTitleBar();
                return true;
            }
        });


        for (int i = 0; i < stickers.length; i++) {
            // sticker_order starts as 0..3; its first entry is treated as the back-most image.
            sticker_order.add(i);//Add imageviews in sticker group
            final MaskedImageView img = stickers[i];
            img.setTag(R.id.TAG_INDEX, Integer.valueOf(i));
            img.setTag(R.id.TAG_BKGCOLOR, Integer.valueOf(-1));//Initial background color
            img.setOnTouchListener(new MultiTouchListener(context, new MultiTouchListener.OnTouchedListener() {
                @Override
                public void onTouched() {
                    hideViews(imgHelp);
                    // Touching the already active image only hides the help; selecting it again
                    // would reset the seekbar for no change.
                    if (getActiveView() == img) return;
                    selectImage(img);
                    showSeekbar();
                }
            }, new MultiTouchListener.OnDoubleTapListener() {
                @Override
                public void onDoubleTap() {
                    // Double tap toggles depth: the back-most image comes to the front, any other
                    // image is sent to the back.
                    if (img.getIndex() == sticker_order.get(0))//If the double tapped image is at the back, bring it to front
                        bringToFront(img);
                    else
                        sendToBack(img);
                }
            }));
        }

        // AndroidX requires launchers to be registered unconditionally while the activity is being
        // created, so this cannot be moved into a click handler. The returned Uri is handed to
        // loadPhoto as is.
        mGetContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri result) {
                        loadPhoto(result);
                    }
                });

        // Leftover pictures, videos and shared files are removed before the pickers are created.
        cleanFolders();
        myPhotoPicker = new MyPhotoPickerBasic(this, false);
        myVideoPicker = new MyVideoPickerBasic(this, false);
        Point screenSize = getScreenSize();
        // Integer division; on a 1080 px wide screen the start help sits at x = 90.
        findViewById(R.id.imgStartHelp).setX(screenSize.x / 12);

        processPhotoIntent(getIntent());

        // isPRO comes from InAppAdActivity; only non-PRO users load ads and count plays.
        if (!isPRO) {
            adAppInfoWeb = new AdAppInfoWeb();
            adAppInfoWeb.load(context);
            incrementPlayedCount();
            showAd();
        }

        new InAppReviewRequester(context).requestReview();

    }
    private void cleanFolders() {
        MyPhotoPickerBasic.clearPicturesFolder(context);//Clean pictures
        MyVideoPickerBasic.clearVideosFolder(context);//Clean videos folder
        //Clean share folder
        File directory = new File(context.getFilesDir(), "share");
        // Returns quietly when the share folder was never created; only files directly inside it
        // are deleted.
        if(!directory.exists() || !directory.isDirectory())
            return;
        for(File file : directory.listFiles())
            file.delete();
    }

    public void btnCropClicked(View view) {
        MaskedImageView activeView = getActiveView();
        // getActiveView must return a view here; cropping needs a loaded image.
        if (!activeView.isLoaded()) {
            showLoadImageMessage();
            return;
        }
        showCropDialog(false, activeView.isBoxCrop(), activeView.isOvalCrop());
    }

    public void btnTransparencyClicked(View view) {
        if (!getActiveView().isLoaded()) {
            showLoadImageMessage();
            return;
        }
        Settings activeSettings = getActiveSettings();
        // Settings may be null, in which case the tap does nothing.
        if (activeSettings != null)
            selectSetting(activeSettings.transparency.index);
    }

    public void btnEraserClicked(View view) {
        if (!getActiveView().isLoaded()) {
            showLoadImageMessage();
            return;
        }
        showRemoveColorDialog(true);
    }

    private void showTransparencyPopup(View view) {
        String[] titles = {"Transparency", "Color Eraser"};
        int[] icons = {R.drawable.ic_transparency, R.drawable.ic_eraser};
        PopupMenu popup = new PopupMenu(popupContext, view);
        Menu menu = popup.getMenu();
        // Ids 0 and 1 here must match the branches in the click listener below.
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

    private void populateMenu(Menu menu, int itemId, String title, int iconId, int selectedId) {
        Spannable spannable = new SpannableString(title);
        if (itemId == selectedId) {//Highlight the selected item
            int color = ContextCompat.getColor(context, R.color.colorPrimary);
            spannable.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // All items go in group 1 with order equal to the id, so the menu is sorted by id, not by
        // insertion.
        MenuItem item = menu.add(1, itemId, itemId, spannable);
        if (iconId != 0)
            item.setIcon(iconId);
    }

    private void populateMenu(Menu menu, int itemId, String title, int iconId) {
        // -1 means nothing is highlighted, as long as no item uses -1 as its id.
        populateMenu(menu, itemId, title, iconId, -1);
    }

    private void showLoadImageMessage() {
        say("Please load an image first.");
    }

    public void showSettingsPopup(final View view) {
        hideViews(imgHelp);
        if (!getActiveView().isLoaded()) {
            showLoadImageMessage();
            return;
        }
        // The anchor view's tag must be the exact text of one of the group strings, or no
        // group-specific items are added.
        String group = view.getTag().toString();
        Settings activeSettings = getActiveSettings();
        // Monochrome blocks the whole light group, not just Sepia and Black & White.
        if (activeSettings.isMonochrome && group.equals(getString(R.string.group_light))) {
            say("Disabled in Monochrome Mode");
            return;
        }
        PopupMenu popup = new PopupMenu(popupContext, view);
        Menu menu = popup.getMenu();
        // TAG_INDEX is optional on the anchor; -1 is passed when it is absent.
        Object tag = view.getTag(R.id.TAG_INDEX);
        activeSettings.populateMenu(menu, group, tag == null ? -1 : (Integer) tag);
        if (group.equals(getString(R.string.group_light))) {
            if (!activeSettings.isMonochrome) {
                //Sepia and Black & White exclude each other
                boolean noneSelected = !activeSettings.isSepia && !activeSettings.isGray;
                // When one of Sepia or Black & White is on, only that item is offered so it can be
                // switched off; both appear only when neither is on.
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
            // mZoomMode is 0, 1 or 2 and indexes zoom_icons directly.
            populateMenu(menu, ZOOM_MODE_ID, "Zoom Mode", zoom_icons[mZoomMode]);
            populateMenu(menu, FLIP_MODE_ID, "Flip Image",
                    activeSettings.isFlipped ? R.drawable.ic_check_box_on : R.drawable.ic_check_box_off);
        }
        // Mode ids 100 to 106 are handled here; every other id is passed to selectSetting as a
        // setting index, so setting items added by Settings.populateMenu must never use ids in
        // that range.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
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
                    // The zoom mode choice opens a second popup anchored to the same view.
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


}
