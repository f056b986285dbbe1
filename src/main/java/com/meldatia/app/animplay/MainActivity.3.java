package com.meldatia.app.animplay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class MainActivity extends InAppAdActivity {

    /**
     * These are static, so all instances share them. positionImage sets all three back to true.
     */
    public static boolean allowRotation = true;
    public static boolean allowScaleX = true;
    public static boolean allowScaleY = true;

    Context context = this;

    private RelativeLayout layoutContent;
    private MaskedImageView[] stickers;

    private boolean isSampleImage = false;
    private String PHOTO_SEARCH_PROVIDER_KEY = "PHOTO_SEARCH_PROVIDER";
    private String GIF_SEARCH_PROVIDER_KEY = "GIF_SEARCH_PROVIDER";

    private ActivityResultLauncher<String> mGetContent;
    private MyPhotoPickerBasic myPhotoPicker;
    private MyVideoPickerBasic myVideoPicker;
    /**
     * -1 means no sticker slot is selected.
     */
    private int selectedSlotIndex = -1;
    private int lastClickedIndex;
    private String lastSearchPhoto;
    private String lastSearchGIF;
    private boolean mIsGifSearch;
    private String lastUrl;
    private int activeIndex;

    private WebView mWebView;
    private SharedPreferences sharedPreferences;
    private TextView txtWebViewTitle;

    private void showFilePicker() {
        // A sample image sets this back to true only after it is picked from the gallery. Every
        // other source leaves it false.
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
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                // Converts 8dp to pixels with rounding. At density 2.75 this is (int)(22 + 0.5) =
                // 22.
                int dp8 = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp8);
                tv.setText(items[position].text);

                int color = Color.WHITE; // deselect
                // Highlights the source picked last time. lastClickedIndex starts at 0, so "Sample
                // Images" is highlighted on the first open.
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

                        // Options are dispatched by icon id rather than list position, so each
                        // icon must stay unique. Although gallery and folder are separate if
                        // statements, only one branch runs.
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
                            // Non-Pro users get an upsell dialog instead of the camera.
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

    private void takePicture() {
        myPhotoPicker.pickPhoto(true, new MyPhotoPickerBasic.OnPhotoReadyListener() {
            @Override
            public void onPhotoReady(MyPhotoPickerBasic.PickerResult result) {
                MyPhotoPickerBasic.Error error = result.getError();
                // A cancelled capture is silent. Only other errors are shown.
                if (error == MyPhotoPickerBasic.ERR_NONE) {
                    loadPhoto(result.getPhotoUri());
                } else if (error != MyPhotoPickerBasic.ERR_CANCELLED) {
                    say(error.getMessage());
                }
            }
        });
    }

    private void captureVideo() {
        myVideoPicker.pickVideo(true, new MyVideoPickerBasic.OnVideoReadyListener() {
            @Override
            public void onVideoReady(MyVideoPickerBasic.PickerResult result) {
                MyVideoPickerBasic.Error error = result.getError();
                if (error == MyVideoPickerBasic.ERR_NONE) {
                    Uri videoUri = result.getVideoUri();
                    loadPhoto(videoUri);
                } else if (error != MyVideoPickerBasic.ERR_CANCELLED) {
                    say(error.getMessage());
                }
            }
        });
    }

    private void selectOption(int index, TextView... txtOptions) {
        // Every option gets a tag, and getSelectedOption relies on this because it calls
        // getTag().toString() on each one.
        for (int i = 0; i < txtOptions.length; i++) {
            if (i == index) {
                txtOptions[i].setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                txtOptions[i].setTag("CHECKED");
            } else {
                txtOptions[i].setTextColor(Color.WHITE);
                txtOptions[i].setTag("");
            }
        }
    }

    private int getSelectedOption(TextView... txtOptions) {
        // Returns -1 when no option carries the "CHECKED" tag.
        int result = -1;
        for (int i = 0; i < txtOptions.length; i++) {
            if (txtOptions[i].getTag().toString().equals("CHECKED")) {
                result = i;
                break;
            }
        }
        return result;
    }

    private void showSearchDialog(final boolean isGifSearch) {
        mIsGifSearch = isGifSearch;

        @SuppressLint("InflateParams")
        final View layout = View.inflate(context, R.layout.search_dialog, null);
        final EditText etSearch = (EditText) layout.findViewById(R.id.etSearch);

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
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Forwards the keyboard search action to the Search button. Returning false leaves
                // the key event to default handling.
                layout.findViewById(R.id.btnSearch).performClick();
                return false;
            }
        });

        final int[] txtIds = new int[]{
                R.id.txtOpt0, R.id.txtOpt1, R.id.txtOpt2, R.id.txtOpt3, R.id.txtOpt4, R.id.txtOpt5
        };

        // 1. Web image searchers
        final String[] searchProviders1 = new String[]{"Bing", "Google", "Yahoo", "DDGo"};
        final String[] searchProvidersUrl1 = new String[]{
                "https://www.bing.com/images/search?q=<EQ>",
                "https://www.google.com/search?tbm=isch&q=<EQ>",
                "https://images.search.yahoo.com/search/images?p=<EQ>",
                "https://duckduckgo.com/?iax=images&ia=images&q=<EQ>"
        };

        // 2. Web gif searchers
        final String[] searchProviders2 = new String[]{"Bing", "Google", "Giphy", "Tenor", "DDGo"};
        final String[] searchProvidersUrl2 = new String[]{
                "https://www.bing.com/images/search?qft=%20filterui%3Aphoto-animatedgif&q=<EQ>",
                "https://www.google.com/search?tbm=isch&tbs=itp:animated&q=<EQ>",
                "https://giphy.com/search/<DQ>",
                "https://tenor.com/search/<DQ>-gifs",
                "https://duckduckgo.com/?q=<EQ>&t=h_&iax=images&ia=images&iaf=type%3Agif",
        };

        final String title = isGifSearch ? "Search Animated GIFs" : "Search Photos";
        final String[] searchProviders = isGifSearch ? searchProviders2 : searchProviders1;
        final String[] searchProvidersUrl = isGifSearch ? searchProvidersUrl2 : searchProvidersUrl1;
        final String searchProviderKey = isGifSearch ? GIF_SEARCH_PROVIDER_KEY : PHOTO_SEARCH_PROVIDER_KEY;

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final TextView[] txtOptions = new TextView[txtIds.length];
        for (int i = 0; i < txtIds.length; i++) {
            txtOptions[i] = (TextView) layout.findViewById(txtIds[i]);
            // There are six option views. Any beyond the provider count are hidden and get no
            // click listener.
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

        // The GIF list has 5 providers and the photo list has 4, so an index saved by one mode can
        // be out of range for the other. It is reset to the first provider.
        int selectedOption = sharedPreferences.getInt(searchProviderKey, 0);
        if (selectedOption > searchProviders.length - 1) {
            selectedOption = 0;
        }

        selectOption(selectedOption, txtOptions);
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
                // differs from the one selected when the dialog opened, or the text differs from
                // the last search of this mode (photo or GIF).
                boolean isNewWebView = (mWebView == null);
                if (isNewWebView) {
                    setupWebView();
                }

                // This is never -1 here. selectOption at dialog open tags every option, hidden
                // ones included, with exactly one marked "CHECKED".
                int selectedOption = getSelectedOption(txtOptions);

                boolean isValidRefresh = false;
                if (!isNewWebView) {
                    if (selectedOption == selectedOptionFinal) {
                        String lastSearch = isGifSearch ? lastSearchGIF : lastSearchPhoto;
                        // Don't refresh if search text is unchanged
                        if (!searchText.equals(lastSearch)) {
                            isValidRefresh = true;
                        }
                    } else {
                        isValidRefresh = true;
                    }
                }
                if (isNewWebView || isValidRefresh) {
                    String url = adjustUrl(searchProvidersUrl[selectedOption], searchText);
                    mWebView.loadUrl(url);
                }

                if (isGifSearch)
                    lastSearchGIF = searchText;
                else
                    lastSearchPhoto = searchText;

                sharedPreferences.edit().putInt(searchProviderKey, selectedOption).apply();
                txtWebViewTitle.setText(searchProviders[selectedOption] + (isGifSearch ? " GIF Search" : " Photo Search"));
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
     * Example "red cat": <EQ> becomes "red+cat" (URLEncoder encodes a space as +), and <DQ>
     * becomes "red-cat", giving giphy.com/search/red-cat and tenor.com/search/red-cat-gifs.
     */
    private String adjustUrl(String url, String searchText) {
        String dashed = searchText.replace(" ", "-");
        String encoded;
        try {
            encoded = URLEncoder.encode(searchText, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            // UTF-8 is a charset every Java platform must support, so this fallback does not run
            // in practice.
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
                    // Set before fetching so that the load runs with the flag already true.
                    isSampleImage = true;
                    fetchPhoto(getAssetFileUri(files[index]));
                    dialog.dismiss();
                }
            });
        }
    }

    private Uri getAssetFileUri(String fileName) {
        // This form of file URI points into the APK's assets folder.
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
                        if (!lowerCaseUrl.startsWith("http")) {
                            url = "https://" + url;
                        }
                        // The extension test uses the lowercased text, so "Photo.JPG" matches. A
                        // URL with a query after the extension, such as "a.jpg?x=1", does not, and
                        // it opens in the WebView instead.
                        if (endsWith(lowerCaseUrl, "png,jpg,jpeg,gif,webp".split(","))) {
                            // Image links are loaded straight into the selected slot. The WebView
                            // title is not changed and the WebView is not shown.
                            fetchPhoto(url);
                        } else {
                            txtWebViewTitle.setText(url.replace("https://", "").replace("http://", ""));
                            mWebView.loadUrl(url);
                            showWebView();
                        }
                    }
                })
                .setNegativeButton("CANCEL", null).show();

        etUrl.setImeOptions(EditorInfo.IME_ACTION_GO);
        etUrl.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        etUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // The keyboard's GO action runs the same handler as the positive button.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
    }

    private boolean endsWith(String str, String... ends) {
        for (String end : ends) {
            // The dot is prepended so that "mypng" does not match "png".
            if (str.endsWith("." + end)) {
                return true;
            }
        }
        return false;
    }

    private Point getScreenSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    private void fetchPhoto(String photoUrl) {
        if (photoUrl != null)
            fetchPhoto(Uri.parse(photoUrl));
    }

    private void fetchPhoto(Uri photoUri) {
        // The video check runs before the slot is cleared, so a rejected video leaves the current
        // image in place. checkIsVideo returns false when the source cannot be opened, so such
        // sources go on to image loading.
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

        // -1 means no slot has been chosen yet, so the first load goes into slot 0.
        if (selectedSlotIndex == -1) {
            selectedSlotIndex = 0;
        }
        // The target slot is fixed here, so the image lands in the slot chosen when the request
        // started. activeIndex, however, reads selectedSlotIndex when loading finishes.
        final MaskedImageView into = stickers[selectedSlotIndex];
        clearImage(into);

        Object gUrl = null;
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
        // Caps decoding at the longest screen side in both orientations, for example 2340 on a
        // 1080x2340 screen.
        int size = Math.max(point.x, point.y);
        RequestBuilder<Drawable> request = Glide.with(context).load(gUrl != null ? gUrl : photoUri).override(size);

        request.into(new CustomTarget<Drawable>() {

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                activeIndex = selectedSlotIndex;
                postLoadPhoto(into, resource, photoUri);
            }
        });
    }

    private boolean checkIsVideo(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        // The constant is compared first because extractMetadata can return null when no video
        // track is reported.
        return "yes".equals(hasVideo);
    }

    private void loadPhoto(Uri uri) {
        // A null result, for example from a picker that returned nothing, is ignored.
        if (uri == null) {
            return;
        }

        fetchPhoto(uri);
    }

    private void positionImage(ImageView imageView, Drawable resource) {
        imageView.setRotation(0f);
        imageView.setRotationY(0f);

        Point pt = getScreenSize();
        int screenWidth = pt.x;
        int screenHeight = pt.y;
        // Uses the content layout's height when it is taller than the screen is wide, otherwise
        // 70% of the screen height. Example: on a 1080x2340 screen whose layout is not measured
        // yet (height 0), the height becomes 1638.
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
        // The pivot is the centre of the intrinsic (unscaled) size, with integer division.
        imageView.setPivotX(gifWidth / 2);
        imageView.setPivotY(gifHeight / 2);

        int width = (int) (gifWidth * runScale);
        int height = (int) (gifHeight * runScale);

        int transX = (screenWidth - width) / 2;
        // Centres the scaled image in the container. For the 1080x810 example in 1638, transX is 0
        // and transY is (1638 - 810) / 2 = 414.
        int transY = (screenHeight - height) / 2;
        imageView.setTranslationX(transX);
        imageView.setTranslationY(transY);

        // These static flags are shared by every instance. Each newly positioned image restores
        // rotation and both scale axes before updateZoomMode reads them.
        allowRotation = allowScaleY = allowScaleX = true;
        updateZoomMode();
        resizeView(imageView, width, height);
        // FIT_XY is needed because resizeView has already set the view to the scaled
        // aspect-correct size.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageDrawable(resource);
        imageView.invalidate();
    }

    private void clearImage(MaskedImageView imageView) {
        imageView.imageUri = null;
        imageView.resetMask();
        imageView.removeCallbacks(null);
        imageView.setTag(R.id.TAG_THUMB, null);
        imageView.setTag(R.id.TAG_BKGCOLOR, 0);
        imageView.setTag(R.id.TAG_SMOOTH, null);
        imageView.setImageDrawable(null);
    }

    public static class Item {
        public final String text;
        public final int icon;

        /**
         * The icon is unboxed on assignment, so passing null throws NullPointerException.
         */
        public Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }
    }
}
