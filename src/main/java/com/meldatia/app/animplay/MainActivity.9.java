package com.meldatia.app.animplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.snackbar.Snackbar;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class MainActivity extends InAppAdActivity
{
    Context context = this;
    private LinearLayout layoutActionBar;
    private View layoutSeek;
    private RelativeLayout layoutContent;
    private ImageView btnMenu;
    private SeekBar seekBar;
    private WebView mWebView;
    private int activeIndex;
    private MaskedImageView[] stickers;
    Settings[] mSettings;
    private SwipeRefreshLayout refreshLayout;
    
    private boolean isFirstSiteLoad = true;
    private int selectedSetting;
    private boolean mIsGifSearch;
    
    /**
     * Static, so shared by every sticker and activity instance; Settings.resetAll turns all three
     * back on.
     */
    public static boolean allowScaleX = true;
    public static boolean allowScaleY = true;
    public static boolean allowRotation = true;
    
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
    
    public void btnUndoSettingClicked(View view)
    {
        Settings settings = getActiveSettings();
        if (settings == null)
            return;
        
        // selectedSetting is -1 whenever no slider is open, so undo does nothing then.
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
    
    private void hideSeekbar()
    {
        // The listener is removed before the slider is reused, so later setProgress calls fire no
        // stale change events.
        selectedSetting = -1;
        seekBar.setOnSeekBarChangeListener(null);
        layoutSeek.setVisibility(View.GONE);
    }
    
    public void btnMenuClicked(View view)
    {
        // With no image loaded there is nothing to adjust, so both bars are hidden and the user is
        // prompted instead.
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
    
    private void selectImage(MaskedImageView view)
    {
        resetZoomMode();
        // Falls back to the first sticker when the view cannot report its index.
        try {
            activeIndex = view.getIndex();
        } catch (Exception ignored) {
            activeIndex = 0;
        }
        
        updateStickerButton();
    }
    
    /**
     * Returns true when the tapped link was handed to fetchPhoto and the web view may close.
     * Returns false when nothing was found, or when the photo is still being fetched and the page
     * should stay open.
     */
    private boolean processLink(WebView.HitTestResult result)
    {
        if (result == null)
            result = mWebView.getHitTestResult();
        
        String url = result.getExtra();
        
        if (url == null)
            return false;
        
        // Bing result links carry the real image address in the rurl query parameter; only http(s)
        // targets are fetched.
        if (url.startsWith("https://www.bing.com/")) {
            Uri uri = Uri.parse(url);
            String target = uri.getQueryParameter("rurl");
            if (target != null && target.startsWith("http")) {
                fetchPhoto(target);
                return true;
            }
        }
        
        // DuckDuckGo proxies images and passes the source in the u parameter. During a GIF search
        // the page stays open unless the target ends in .gif or .webp.
        if (url.startsWith("https://external-content.duckduckgo.com")) {
            Uri uri = Uri.parse(url);
            String target = uri.getQueryParameter("u");
            if (target != null && target.startsWith("http")) {
                fetchPhoto(target);
                return target.endsWith(".gif") || target.endsWith(".webp") || !mIsGifSearch;
            }
        }
        
        // Google thumbnails from encrypted-*.gstatic.com hosts and inline data: images are
        // fetched, but the page stays open during a GIF search.
        final boolean isGoogleGif = url.startsWith("https://encrypted-") && url.contains(".gstatic.com");
        
        if (isGoogleGif || url.startsWith("data:image/")) {
            fetchPhoto(url);
            return !mIsGifSearch;
        }
        
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            fetchPhoto(url);
            return true;
        }
        
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        
        if (ext.isEmpty())
            return false;
        
        // The extension is looked up in this pipe-separated list rather than compared as a whole.
        if ("gif|webp|png|jpg|jpeg|mp4".contains(ext.toLowerCase(Locale.ROOT))) {
            fetchPhoto(url);
            return true;
        }
        
        final String url__ = url;
        
        // Ask the server for the content type of the link
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    URL url = new URL(url__);
                    URLConnection connection = url.openConnection();
                    
                    connection.setConnectTimeout(2000);
                    String contentType = connection.getHeaderField("Content-Type");
                    
                    if (contentType != null && (contentType.startsWith("image/") || contentType.startsWith("video/"))) {
                        // fetchPhoto touches views, so the result is posted back to the UI thread.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                fetchPhoto(url__);
                            }
                        });
                    }
                } catch (IOException ignored) {
                }
            }
        }).start();
        
        return false;
    }
    
    /**
     * activeIndex must lie within both stickers and mSettings; neither accessor checks bounds.
     */
    private MaskedImageView getActiveView()
    {
        return stickers[activeIndex];
    }
    
    private Settings getActiveSettings()
    {
        return mSettings[activeIndex];
    }
    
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
                // Progress 100 and onPageFinished can both arrive for one load. isFirstSiteLoad
                // makes the hint show only once.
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
                // Both overloads keep every navigation inside this WebView instead of opening
                // another app.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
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
                // The press is passed on only after a photo was picked.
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
                // Returning the detector's result lets taps not consumed as photo picks reach the
                // WebView for normal scrolling and clicks.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }
    
    private void startRefreshAnim()
    {
        // The checks avoid restarting or re-stopping the spinner when several page callbacks
        // arrive in a row.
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
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        WebView.HitTestResult result = mWebView.getHitTestResult();
        
        if (result != null && result.getExtra() != null) {
            final int type = result.getType();
            // Only image hits are handled here. Other long-pressed content gets no menu entries
            // from this method.
            if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                processLink(result);
            }
        }
    }
    
    public void imgBackClicked(View view)
    {
        // Back steps through page history first and closes the browser only when there is none
        // left.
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
    
    private class MyImageGetter implements Html.ImageGetter
    {
        
        @Override
        public Drawable getDrawable(String source)
        {
            int id;
            
            // source is a drawable resource name in this package. Bounds must be set, since Html
            // draws an image inside its bounds and an unbounded drawable shows nothing.
            id = getResources().getIdentifier(source, "drawable", getPackageName());
            
            Drawable d = getResources().getDrawable(id);
            
            if (d != null) {
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }
            
            return d;
        }
    }
    
    public void imgCloseClicked(View view)
    {
        hideWebView();
    }
    
    public static class Item
    {
        public final String text;
        public final int icon;
        
        /**
         * icon is unboxed on assignment, so a null Integer throws here.
         */
        public Item(String text, Integer icon)
        {
            this.text = text;
            this.icon = icon;
        }
    }
    
    private interface OnSlotSelected
    {
        void onSlotSelected(int slot);
    }
    
    void say(CharSequence text)
    {
        // layoutContent anchors the snackbar, so it must be set before the first message.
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
    
    private class Values
    {
        public int index;
        public int max;
        public int def;
        public int val;
        public int icon;
        public String title;
        public int offset;
        public int group;
        
        public Values(int id, String title, int icon, int group, int max, int def, int offset)
        {
            this.index = id;
            this.title = title;
            this.icon = icon;
            this.group = group;
            this.max = max;
            this.def = def;
            this.val = def;
            this.offset = offset;
        }
        
        public Values(int id, String title, int icon, int group, int max, int def)
        {
            this(id, title, icon, group, max, def, 0);
        }
        
        public boolean is(Values other)
        {
            return other.index == this.index;
        }
        
        public void reset()
        {
            val = def;
        }
        
        /**
         * Clamps into 0..max; val never goes negative, and the offset is added only for display.
         */
        public void set(int value)
        {
            if (value < 0)
                this.val = 0;
            else if (value > max)
                this.val = max;
            else
                this.val = value;
        }
        
        /**
         * Shows the value shifted by offset. Brightness 100 with offset -100 shows "0"; hue 0..360
         * shows -180..180.
         */
        public String formattedVal()
        {
            return "" + (val + offset);
        }
        
        public boolean isDefault()
        {
            return val == def;
        }
    }
    
    private class Settings
    {
        /**
         * Field initializers run in textual order, so nextIndex numbers the values 0 (brightness)
         * to 12 (transparency). getValuesFor and the menu item ids rely on each value's index
         * matching its position in allValues.
         */
        private int nextIndex = 0;
        
        public Values brightness = new Values(nextIndex++, "Brightness", R.drawable.ic_brightness, R.string.group_light, 200, 100, -100);
        public Values contrast = new Values(nextIndex++, "Contrast", R.drawable.ic_contrast, R.string.group_light, 300, 100, -100);
        public Values saturation = new Values(nextIndex++, "Saturation", R.drawable.ic_saturation, R.string.group_light, 200, 100, -100);
        public Values warmth = new Values(nextIndex++, "Warmth", R.drawable.ic_warmth, R.string.group_light, 200, 100, -100);
        
        public Values hue = new Values(nextIndex++, "Hue", R.drawable.ic_hue, R.string.group_color, 360, 180, -180);
        public Values red = new Values(nextIndex++, "Red", R.drawable.ic_red, R.string.group_color, 360, 0, 0);
        public Values green = new Values(nextIndex++, "Green", R.drawable.ic_green, R.string.group_color, 360, 0, 0);
        public Values blue = new Values(nextIndex++, "Blue", R.drawable.ic_blue, R.string.group_color, 360, 0, 0);
        
        public Values skewPitch = new Values(nextIndex++, "Skew Pitch", R.drawable.ic_skew_pitch, R.string.group_shape, 360, 180, -180); // (- .. +)
        public Values skewYaw = new Values(nextIndex++, "Skew Yaw", R.drawable.ic_skew_yaw, R.string.group_shape, 360, 180, -180);       // (- .. +)
        public Values skewWidth = new Values(nextIndex++, "Skew Width", R.drawable.ic_skew_width, R.string.group_shape, 200, 100, -100);
        public Values skewHeight = new Values(nextIndex++, "Skew Height", R.drawable.ic_skew_height, R.string.group_shape, 200, 100, -100);
        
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
        
        /**
         * Constructing a Settings also resets the static scale and rotation flags and calls
         * updateZoomMode. Creating settings for one sticker therefore affects all of them.
         */
        public Settings()
        {
            resetAll();
        }
        
        public void reset(Values... allValues)
        {
            for (Values values : allValues) {
                values.reset();
            }
        }
        
        public void resetHues()
        {
            reset(hue, red, green, blue);
        }
        
        /**
         * Transparency counts as a light setting here, and gray and sepia are cleared with it.
         * Invert is left alone and is cleared by resetColors.
         */
        public void resetLight()
        {
            reset(brightness, contrast, saturation, warmth, transparency);
            
            isGray = false;
            isSepia = false;
        }
        
        /**
         * Same values as resetHues, but also turns invert off.
         */
        public void resetColors()
        {
            reset(hue, red, green, blue);
            isInvert = false;
        }
        
        public void resetSkew()
        {
            reset(skewPitch, skewYaw, skewWidth, skewHeight);
        }
        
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
        
        public Values getValuesFor(int index)
        {
            return allValues[index];
        }
        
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
            Matrix matrix = target.getImageMatrix();
            float sx, sy;
            
            // Slider 0..200 with offset -100 becomes a skew factor from -1 to 1; for example val
            // 150 gives 0.5 and the default 100 gives 0. setSkew replaces the whole matrix, so any
            // earlier scale or translate on it is dropped.
            sx = 0.01f * (skewWidth.val + skewWidth.offset);
            sy = 0.01f * (skewHeight.val + skewHeight.offset);
            
            matrix.setSkew(sx, sy); // -1 .. 1
            target.setImageMatrix(matrix);
            
            // Pitch
            float pitch = (skewPitch.val + skewPitch.offset);
            
            target.setRotationX(pitch);
            
            // Yaw
            float yaw = (skewYaw.val + skewYaw.offset);
            
            // A flip is a further 180-degree turn about Y added to the yaw. The pivot is centred
            // only while the view has no Z rotation.
            float offset = isFlipped ? -180 : 0;
            
            if (isFlipped) {
                if (target.getRotation() == 0) {
                    target.setPivotX(target.getWidth() / 2);
                    target.setPivotY(target.getHeight() / 2);
                }
            }
            
            target.setRotationY(yaw + offset);
            
            // Transparency
            target.setImageAlpha(255 - transparency.val);
        }
        
        public void populateMenu(Menu menu, String group, int selected)
        {
            int color = 0;
            
            for (Values values : allValues) {
                if (getString(values.group).equals(group)) {
                    boolean isLightMode = group.equals(getString(R.string.group_light));
                    boolean isColorMode = group.equals(getString(R.string.group_color));
                    
                    // Monochrome hides both the light and colour groups. Gray or sepia leaves only
                    // brightness and contrast in the light group.
                    if ((isLightMode || isColorMode) && isMonochrome)
                        continue;
                    
                    if (isLightMode && (isSepia || isGray) && !values.is(brightness) && !values.is(contrast))
                        continue;
                    
                    SpannableString spannableString = new SpannableString(values.title);
                    
                    // The selected entry gets the primary colour as text colour. Its icon is
                    // tinted the same way, except in the colour group, which keeps its own icons.
                    if (values.index == selected) {
                        color = ContextCompat.getColor(context, R.color.colorPrimary);
                        spannableString.setSpan(new ForegroundColorSpan(color), 0, values.title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    
                    MenuItem item;
                    
                    // Item id and order are both the value index, so a menu selection maps
                    // straight back through getValuesFor.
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
