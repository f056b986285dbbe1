package com.meldatia.app.animplay;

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
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.integration.webp.decoder.WebpDecoder;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class MainActivity extends InAppAdActivity {

    Context context = this;

    private MaskedImageView[] stickers;
    private int[] slot_icons = {R.drawable.slot_1, R.drawable.slot_2, R.drawable.slot_3, R.drawable.slot_4};
    private ArrayList<Integer> sticker_order = new ArrayList<>();

    private boolean isFirstLoad = true;

    private class Values {
        public int index;
        public String title;
        public int icon;
        public int group;
        public int max;
        public int val;
        public int def;
        public int offset = 0;

        /**
         * The initial value also becomes the default, which reset and isDefault compare against.
         */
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
         * Identity is decided by index alone; the title and the other fields are not compared.
         */
        public boolean is(Values values) {
            return values.index == index;
        }

        public void reset() {
            val = def;
        }

        /**
         * Clamps to the range 0 to max. With a max of 100, set(150) stores 100 and set(-5) stores
         * 0.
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
         * The offset shifts only the displayed number. For example, a val of 50 with an offset of
         * -50 displays "0".
         */
        public String formattedVal() {
            return "" + (val + offset);
        }

        public boolean isDefault() {
            return val == def;
        }
    }

    private SharedPreferences sharedPreferences;

    private SeekBar seekBar;

    private ImageView btnMenu;

    private int selectedSetting;

    /**
     * -1 means no slot has been chosen yet.
     */
    private int selectedSlotIndex = -1;

    private ImageView imgHelp, imgSettingIcon;

    private WebView mWebView;
    private RelativeLayout layoutImages;
    private View layoutSeek;


    /**
     * Resolves each img src in the help HTML by drawable name. The name must match an existing
     * drawable, because an unknown name yields id 0, which getDrawable does not accept.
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
     * Order matters here: the mask, old image and URI are replaced first, then the type-specific
     * setup, then positioning, selection and a full settings reset, so a new image never inherits
     * the previous image's edits.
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
            // When the delays could not be read, assume 50 ms per frame. For example, 24 frames
            // give a duration of 1200.
            if (activeView.duration <= 0) {
                activeView.duration = gifDrawable.getFrameCount() * 50;
            }
            if (activeView.maxDelay <= 0) {
                activeView.maxDelay = 50;
            }

        } else if (drawable instanceof WebpDrawable) {

            updateBaseBackground(activeView, drawable);

            WebpDrawable webpDrawable = (WebpDrawable) drawable;
            webpDrawable.setLoopCount(GifDrawable.LOOP_FOREVER);

            webpDrawable.start();

            activeView.extension = "webp";
            // This branch never calls updateDuration, so whatever duration the view already holds
            // is kept when it is positive; otherwise frames times 50 is used.
            if (activeView.duration <= 0) {
                activeView.duration = webpDrawable.getFrameCount() * 50;
            }
            if (activeView.maxDelay <= 0) {
                activeView.maxDelay = 50;
            }

        } else {

            updateBaseBackground(activeView, drawable);
            activeView.setImageDrawable(drawable);


            String ext = getMimeType(context, uri);
            activeView.extension = ext;

                // A duration of 0 is what this method sets for anything that is neither GIF nor
                // WebP.
                activeView.duration = 0;

            // The convert dialog is offered for every drawable that is not a GIF or WebP drawable,
            // including plain photos.
            showConvertVideoDialog(activeView, uri);


        }

        positionImage(activeView, drawable);
        selectImage(activeView);

        // -1 means no setting is selected; showSeekbar hides the seek bar when it sees this value.
        selectedSetting = -1;
        getActiveSettings().resetAll();
        applySettings();

        layoutSeek.setVisibility(View.GONE);

        activeView.setKeepScreenOn(true);

        updateBackground();

        // The help overlay shows only on the first load of this activity instance, and at most
        // three times across runs. The count is saved only while it is 3 or less, so once it stays
        // at 3 every later run computes 4 and returns. This return is safe only because the help
        // block is the last step of the method.
        if (isFirstLoad) {

            isFirstLoad = false;

            int cnt = sharedPreferences.getInt("HELP_SHOWN_COUNT", 0);

            cnt++;

            if (cnt > 3) return;

            sharedPreferences.edit().putInt("HELP_SHOWN_COUNT", cnt).apply();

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
     * Reads the frame delays from the decoder held inside the drawable's state, through the
     * private fields "frameLoader" and "webpDecoder" or "gifDecoder". Any failure, such as a
     * missing field or a null state, is caught and leaves duration and maxDelay at 0, so the
     * caller falls back to its fixed per-frame estimate.
     */
    private void updateDuration(MaskedImageView valv, Drawable drawable) {

        try {

            Drawable.ConstantState state = drawable.getConstantState();

            Field field = state.getClass().getDeclaredField("frameLoader");
            field.setAccessible(true);

            // reads the decoder through the drawable's frame loader

            final Object object = field.get(state);

            if (drawable instanceof WebpDrawable) {
                field = object.getClass().getDeclaredField("webpDecoder");
            } else {
                field = object.getClass().getDeclaredField("gifDecoder");
            }

            field.setAccessible(true);
            final Object gifDecoder = field.get(object);

            int numberOfFrames;

            if (drawable instanceof WebpDrawable) {
                numberOfFrames = ((WebpDecoder) gifDecoder).getFrameCount();
            } else {
                numberOfFrames = ((StandardGifDecoder) gifDecoder).getFrameCount();
            }

            int duration = 0;
            int maxDelay = 0;
            // Duration is the sum of all delays and maxDelay is the longest one. For example,
            // delays 100, 40 and 60 give a duration of 200 and a maxDelay of 100.
            for (int i = 0; i < numberOfFrames; i++) {
                int delay;
                if (drawable instanceof WebpDrawable) {
                    delay = ((WebpDecoder) gifDecoder).getDelay(i);
                } else {
                    delay = ((StandardGifDecoder) gifDecoder).getDelay(i);
                }

                duration += delay;
                if (delay > maxDelay) maxDelay = delay;
            }

            valv.duration = duration;
            valv.maxDelay = maxDelay;

        } catch (Exception e) {

            e.printStackTrace();
            valv.duration = 0;
            valv.maxDelay = 0;
        }
    }

    /**
     * Never returns null or empty. A null scheme or a resolver failure ends up in the fallback,
     * which gives "png" only for a "data:image/png;" URI and "jpg" for everything else.
     */
    public static String getMimeType(Context context, Uri uri) {
        String extension;

        try {

            // Content URIs carry no usable file name, so their extension comes from the MIME type
            // the resolver reports; other URIs take it from the URL text.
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

    private interface OnSlotSelected {
        void onSlotSelected(int index);
    }

    /**
     * Each button stands for a display position. sticker_order maps that position to a sticker
     * index, and the callback receives the sticker index, not the position.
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

        // Each thumbnail is 30% of the shorter screen side; on a 1080x1920 screen that is 324 px
        // square.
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
                    if (onSlotSelected != null) onSlotSelected.onSlotSelected(sticker_order.get(index));
                    dialog.dismiss();
                }
            });

            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // The clip text holds the dragged button's position, which the drop handler
                    // parses back with Integer.parseInt.
                    ClipData clipData = ClipData.newPlainText("", "" + index);

                    View.DragShadowBuilder shadowBuilder = new MyDragShadowBuilder(view, 1.2f);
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
                        // later DROP event; all other event types return false.
                        case DragEvent.ACTION_DRAG_STARTED:
                            break;

                        case DragEvent.ACTION_DROP:

                            // the dragged slot's position travels as the clip text
                            int from = Integer.parseInt(dragEvent.getClipData().getItemAt(0).getText().toString());
                            int to = index;

                            // A swap changes only which sticker each position shows. Both buttons
                            // are redrawn, and then the view stacking is rebuilt to match.
                            if (to != from) {
                                Collections.swap(sticker_order, to, from);
                                updateSlot((ImageView) layout.findViewById(btns[to]), to);
                                updateSlot((ImageView) layout.findViewById(btns[from]), from);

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
     * Shows the sticker's thumbnail when it has one; otherwise it falls back to the numbered slot
     * icon, which is indexed by sticker and not by position.
     */
    private void updateSlot(ImageView img, int index) {

        int resIndex = sticker_order.get(index);

        Bitmap thumb = stickers[resIndex].getThumb();
        if (thumb != null) {
            img.setImageBitmap(thumb);
        } else {
            img.setImageResource(slot_icons[resIndex]);
        }
    }

    /**
     * Calling bringToFront in list order leaves the last entry of sticker_order on top of the
     * stack.
     */
    private void updateStickerOrder() {

        for (int i = 0; i < sticker_order.size(); i++) {

            int resIndex = sticker_order.get(i);

            stickers[resIndex].bringToFront();
        }

        layoutImages.invalidate();
    }

    /**
     * Intents without a MIME type are ignored. Any exception is swallowed, so a malformed share
     * simply does nothing.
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

                        // Only http, https and data URLs are accepted. The text branch never sets
                        // uri, so execution then reaches the null-uri return below.
                        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("data:")) {

                            showSlotPicker(new OnSlotSelected() {
                                @Override
                                public void onSlotSelected(int index) {

                                    selectedSlotIndex = index;

                                    // The web view is created lazily, the first time it is needed.
                                    boolean showSearch = (mWebView == null);

                                    if (showSearch) setupWebView();

                                    String lc = url.toLowerCase(Locale.ROOT);
                                    // URLs ending in an image extension are fetched directly; any
                                    // other URL is opened in the web view.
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
     * Settings can be chosen only once the active view has an image loaded; otherwise a message is
     * shown.
     */
    private void selectSetting(int index) {

        MaskedImageView activeView = getActiveView();

        if (activeView.isLoaded()) {

            Settings settings = getActiveSettings();

            selectedSetting = index;

            showSeekbar();
            hideActionBar();

        } else {
            showLoadImageMessage();
        }
    }

    /**
     * SRC_IN keeps the source's alpha and replaces its color, so only the icon shape takes the
     * tint.
     */
    private Drawable getTintedIconDrawable(int drawRes, int color) {

        Bitmap bmpSrc = BitmapFactory.decodeResource(getResources(), drawRes);

        Paint p = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        p.setColorFilter(filter);

        Bitmap result = Bitmap.createBitmap(bmpSrc.getWidth(), bmpSrc.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(result);
        tempCanvas.drawBitmap(bmpSrc, 0, 0, p);

        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), result);

        return bitmapDrawable;
    }

    public static Bitmap tintImage(Bitmap bitmap, int color) {
        Paint paint = new Paint();

        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);

        canvasResult.drawBitmap(bitmap, 0, 0, paint);

        return bitmapResult;
    }

    private void showSeekbar() {

        // The old listeners are removed before setMax and setProgress, and the new one is attached
        // only afterwards, so loading a value into the bar never triggers applySettings.
        seekBar.setOnSeekBarChangeListener(null);
        imgSettingIcon.setOnClickListener(null);

        if (selectedSetting == -1 || getActiveView() == null) {

            hideSeekbar();

        } else {

            Settings settings = getActiveSettings();

            Values values = settings.getValuesFor(selectedSetting);

            int drawRes = values.icon;

            imgSettingIcon.setImageResource(drawRes);
            imgSettingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Settings without a group open the transparency action. Grouped settings pass
                    // the group name and the setting index to the popup through view tags.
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

                    // The hue and the three color channels are reset first and the moved value is
                    // assigned afterwards, so the value under the user's finger survives the
                    // reset.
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

            btnMenu.setImageResource(R.drawable.ic_down);

            updateProgressValue();
        }
    }

    private void highlight(boolean avail, ImageView ... imageViews) {

        for (ImageView imageView : imageViews) {
            if (avail) {
                imageView.setColorFilter(ContextCompat.getColor(context, R.color.highlight));
            } else {
                imageView.clearColorFilter();
            }
        }
    }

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

        // If the package info cannot be read, the help text is shown without the version footer.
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

        int hrStyle = getResources().getDimensionPixelSize(R.dimen.hr_stroke_width);

        Spanned result = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY, new MyImageGetter(), new HtmlTagHandler(hrStyle));

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("HOW TO USE")
                .setMessage(result)
                .setPositiveButton("CLOSE", null)
                .show();

        // The message view is looked up after show(); the try keeps the dialog usable even if
        // resizing the text fails.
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
}
