package com.meldatia.app.animplay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends InAppAdActivity {

    Context context = this;
    Context popupContext = new ContextThemeWrapper(context, R.style.PopupMenuTheme);

    private AdAppInfoWeb adAppInfoWeb;
    Settings[] mSettings;
    private MaskedImageView[] stickers;
    private View bkgFrame;
    private TextView txtSeek;
    private ImageView btnMenu;
    private RelativeLayout layoutProgress;
    private LinearLayout layoutWebView;
    private SharedPreferences sharedPreferences;

    int colorIndex;
    int COLOR_WHITE, COLOR_BLACK;
    boolean isInterrupted, doubleBackToExitPressedOnce;
    private String PLAYED_COUNT_KEY;
    private int activeIndex;
    private int selectedSetting;
    private boolean isCropDialogOn;
    private boolean isRemoveColorDialogOn;
    /**
     * These flags are static, so they keep their values when recreate() rebuilds the activity for
     * Restart App or Delete All. Instance fields such as mZoomMode start over.
     */
    public static boolean allowRotation = true, allowScaleX = true, allowScaleY = true;
    private int mZoomMode;
    private int ZOOM_XY, ZOOM_X, ZOOM_Y;
    final int[] zoom_icons;

    private void sendFile(File file) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        if (!isPRO) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Made with studio.example/animplay");
        }
        // Resolution is checked before the FileProvider URI is built, so nothing is granted when
        // no app can receive the share.
        if (sendIntent.resolveActivity(getPackageManager()) == null) {
            say("No app to share media!");
            return;
        }

        // The authority must match the FileProvider declared for this package, and the file must
        // lie under a path that provider exposes.
        Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        sendIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
        // Read permission is granted so the receiving app can open the content URI.
        if (photoURI != null) {
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        try {
            startActivity(Intent.createChooser(sendIntent, "Send Photo via"));

        } catch (Exception e) {
            say("No app to to share media!");
        }
    }

    private File saveImage(Bitmap bitmap) {
        File imageFolder = new File(this.getFilesDir(), "share");
        // mkdir() returns false when the folder already exists, and that result is ignored.
        imageFolder.mkdir();  // make directory path
        // The millisecond timestamp gives saves made in different milliseconds distinct names.
        String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date());
        File file = new File(imageFolder, "AnimPlay_" + currentDateTimeString + ".png");

        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            return file;

        } catch (Exception e) {
            // On any failure the error is printed and the method returns null, so callers must
            // handle a null file.
            e.printStackTrace();
        }
        return null;
    }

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

        // The Reset All icon is taken from a four-entry array by activeIndex, so activeIndex must
        // stay in 0..3 whenever this popup opens.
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

                // Cases 0..4 match the order of menuItemNames, because populateMenu gets the loop
                // index as the item id.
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
                    // The image is repositioned after skew and flip are cleared, so the layout is
                    // computed from the reset shape.
                    case 2: {
                        // Reset shape
                        settings.resetSkew();
                        settings.isFlipped = false;
                        positionImage(image, image.getDrawable());
                        break;
                    }

                    case 3: {
                        // Reset crop
                        image.resetMask();
                        break;
                    }

                    // Repositioning happens before resetAll, and applySettings below then applies
                    // the reset values to every sticker.
                    case 4: {
                        // Reset All
                        positionImage(image, image.getDrawable());
                        settings.resetAll();
                        image.resetMask();
                        break;
                    }
                }
                applySettings();
                hideSeekbar();
                return true;
            }
        });
        popup.setForceShowIcon(true);
        popup.show();
    }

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
        // The last entry, Upgrade Pro, is left out of the loop and added below only for non-PRO
        // users. Its id stays 4, so menuIconIds[itemId] still points at the cart icon.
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

                // Item ids equal array indices, so the switch keys on the icon rather than the
                // position. Only Edit and Reverse need a loaded image; Theme, Help and Upgrade
                // work with none.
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

    private void showDeleteConfirmDialog(final MaskedImageView into) {

        final Bitmap bmp = into.getThumb();
        // With no thumbnail, no dialog is shown and nothing is deleted.
        if (bmp == null) return;

        LinearLayout dialogView = (LinearLayout) View.inflate(context, R.layout.delete_dialog, null);
        final ImageView imageView = (ImageView) dialogView.findViewById(R.id.imgPreview);

        imageView.setImageBitmap(bmp);
        Point screen = getScreenSize();
        // The preview is fitted into half the screen on each side. For example, a 1080x1920 screen
        // gives a 540x960 box.
        Point boxSize = getBestFit(bmp, screen.x / 2, screen.y / 2);
        resizeView(imageView, boxSize.x, boxSize.y);

        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_delete)
                .setTitle("Confirm Delete")
                .setView(dialogView)
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // After a delete, the active index moves to the first remaining sticker.
                        // The background is then refreshed because Auto Background takes its
                        // colour from that sticker.
                        clearImage(into);
                        activeIndex = getFirstActiveIndex();
                        selectImage(getActiveView());
                        updateBackground();
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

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
     * Back is handled in priority order. A visible progress layout is only flagged as interrupted,
     * then the crop dialog, the remove-colour dialog and the web view each close before any exit
     * path runs.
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
            // The exit dialog needs adAppInfoWeb, which is why this branch checks it for null
            // first.
            if (!isPRO && adAppInfoWeb != null) {
                showExitDialog();
            } else {
                if (doubleBackToExitPressedOnce) {
                    finishAndRemoveTask();
                    System.exit(0);
                    return;
                }

                // A second back press within 2000 ms exits. After that the handler clears the
                // flag, so the next press asks again.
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

    private void showExitDialog() {

        final View exitView = View.inflate(context, R.layout.exit_dialog, null);
        final ImageView imgExitLogo = (ImageView) exitView.findViewById(R.id.imgExitLogo);
        ImageView imgExitCancel = (ImageView) exitView.findViewById(R.id.imgExitCancel);
        ImageView imgExit = (ImageView) exitView.findViewById(R.id.imgExit);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int smallestRes = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // The logo gets 80% of the shorter screen side. For 1080 px that is 864 wide and
        // 864*309/528 = 505 high after integer division.
        int width = smallestRes * 8 / 10;
        // keep the ad image's 528x309 aspect ratio
        int height = width * 309 / 528;
        resizeView(imgExitLogo, width, height);
        // A width of 0 leaves the layout width unchanged, and the height becomes 1/8 of the
        // shorter side, which is 135 px for 1080.
        resizeView(imgExitCancel, 0, smallestRes / 8);
        resizeView(imgExit, 0, smallestRes / 8);

        if (adAppInfoWeb.getAdBmp() != null) {
            imgExitLogo.setImageBitmap(adAppInfoWeb.getAdBmp());
        } else {
            imgExitLogo.setImageResource(adAppInfoWeb.getImage());
        }

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(exitView).show();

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
                // The size is recomputed once the dialog is laid out, using the view's real width.
                // With a width of 960, padding is 30, the logo is 900 wide and 900*309/528 = 526
                // high.
                int width = exitView.getWidth();
                int padding = width / 32;
                int newWidth = width - padding * 2;
                int newHeight = newWidth * 309 / 528;
                resizeView(imgExitLogo, newWidth, newHeight);
                ((LinearLayout) imgExitLogo.getParent()).setPadding(padding, padding, padding, padding);
            }
        });
    }

    @Override
    void resizeView(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Non-positive sizes keep the existing layout value, so callers can pass 0 to change only
        // one dimension.
        if (width > 0) {
            layoutParams.width = width;
        }
        if (height > 0) {
            layoutParams.height = height;
        }
        view.setLayoutParams(layoutParams);
    }

    public void openLink(String url) {

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The intent is limited to the com.android.vending package. If no activity can handle
            // it, the exception is ignored and nothing opens.
            browserIntent.setPackage("com.android.vending");
            context.startActivity(browserIntent);
        } catch (Exception e) {
        }
    }

    private int getPlayedCount() {
        return sharedPreferences.getInt(PLAYED_COUNT_KEY, 0);
    }

    private void incrementPlayedCount() {
        // commit() writes synchronously, so the new count is stored before this returns.
        sharedPreferences.edit().putInt(PLAYED_COUNT_KEY, getPlayedCount() + 1).commit();
    }

    private void updateProgressValue() {
        Settings settings = getActiveSettings();
        if (settings == null) return;
        String value = settings.getValuesFor(selectedSetting).formattedVal();
        txtSeek.setText(value);
    }

    private void applySettings() {
        // mSettings[i] belongs to stickers[i], so stickers must be at least as long as mSettings.
        for (int i = 0; i < mSettings.length; i++) {
            mSettings[i].apply(stickers[i]);
        }
    }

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

        // colorIndex must be 0..2 here, since it marks the current choice with a tick. Item ids
        // are these indices, and the choice is saved under COLOR_INDEX.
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

                sharedPreferences.edit().putInt("COLOR_INDEX", colorIndex).apply();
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

    private void updateBackground() {
        int color = Color.WHITE;
        if (colorIndex == COLOR_WHITE) {
            color = Color.WHITE;

        } else if (colorIndex == COLOR_BLACK) {
            color = Color.BLACK;

        } else {
            // In Auto mode, the first active sticker's background colour is used. With no image
            // loaded, the background stays white.
            if (anyImageLoaded()) {
                int index = getFirstActiveIndex();
                color = stickers[index].getBkgColor();
            }
        }
        bkgFrame.setBackgroundColor(color);
    }

    private void updateZoomMode() {
        // ZOOM_XY enables scaling on both axes. Any other mode enables only its own axis.
        allowScaleX = mZoomMode == ZOOM_X || mZoomMode == ZOOM_XY;
        allowScaleY = mZoomMode == ZOOM_Y || mZoomMode == ZOOM_XY;
    }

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

        int setRotation = allowRotation ? R.drawable.ic_check_box_on : R.drawable.ic_check_box_off;
        // Id 106 lies outside the zoom ids 0..2, which also index msgs. The rotation toggle
        // returns before mZoomMode is touched.
        populateMenu(mMenu, 106, "Allow Rotate", setRotation);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == 106) {
                    allowRotation = !allowRotation;
                    say("Rotation " + (allowRotation ? "enabled" : "disabled"));
                    return true;
                }
                mZoomMode = item.getItemId();
                updateZoomMode();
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
        // Flipping needs a loaded image. Otherwise the user is asked to load one.
        if (!image.isLoaded()) {
            showLoadImageMessage();
            return;
        }

        toggleFlipMode();
    }

    private void toggleFlipMode() {
        Settings settings = getActiveSettings();
        if (settings == null) return;
        settings.isFlipped = !settings.isFlipped;
        applySettings();
    }

    private void toggleGrayMode() {
        Settings settings = getActiveSettings();
        if (settings == null) return;
        settings.isGray = !settings.isGray;
        // Gray and sepia exclude each other, so turning one on turns the other off.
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
        // This hint shows on both enabling and disabling.
        say("Only for Transparent Images");
    }
}
