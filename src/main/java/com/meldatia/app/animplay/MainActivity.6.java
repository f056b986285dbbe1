package com.meldatia.app.animplay;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.integration.webp.decoder.WebpDecoder;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.waynejo.androidndkgif.GifEncoder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends InAppAdActivity {

    Context context = this, popupContext;

    private RelativeLayout layoutMain, layoutProgress;
    private ProgressBar progressBar;

    String[] speedTitles;
    private int[] speedVals;

    private int W;

    private int speedIndex, selectedSlotIndex = -1;

    private boolean isRemoveColorDialogOn, isColorInvertMode;
    private ArrayList<FrameInfo> frames;
    boolean isInterrupted;

    {
        // This runs after the field initializer above, because initializers run in textual order.
        // By then context already holds this.
        popupContext = new ContextThemeWrapper(context, R.style.PopupMenuTheme);
    }

    /**
     * A static image (BitmapDrawable) is processed in one step. An animated one is reloaded
     * through Glide so its frames can be stepped.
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
                        String filename = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date());
                        final File videoFile = new File(videoDir, "AnimPlay_" + filename + ".gif");
                        final GifEncoder gifEncoder = new GifEncoder();
                        try {
                            gifEncoder.init(width, height, videoFile.getAbsolutePath(), GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);
                        } catch (FileNotFoundException e) {
                            return;
                        }

                        try {
                            // Reach the animation's internal frame decoder through reflection
                            Drawable.ConstantState constantState = resource.getConstantState();
                            // These fields are private members of Glide's drawable classes,
                            // reached by name. If a name is absent, getDeclaredField throws and
                            // the catch block below closes the encoder and hides the progress
                            // layout.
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

                            // Reset before the chain starts, so an interrupt left over from an
                            // earlier run does not stop this one.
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
     * Encodes one frame with matching colors made transparent, then posts itself for the next
     * index. Precondition: frameCount > 0, since it divides the progress percentage.
     */
    private void addFrame(Handler handler, MaskedImageView imgView, boolean isWebp, Object frameDecoder, GifEncoder gifEncoder, int index, File videoFile, List<ColorPointer> colors) {
        int frameCount = isWebp ? ((WebpDecoder) frameDecoder).getFrameCount() : ((StandardGifDecoder) frameDecoder).getFrameCount();

        progressBar.setProgress(index * 100 / frameCount);

        Bitmap frame = isWebp ? ((WebpDecoder) frameDecoder).getNextFrame() : ((StandardGifDecoder) frameDecoder).getNextFrame();
        // The delay is read for this index before advance() moves the decoder on.
        int delay = isWebp ? ((WebpDecoder) frameDecoder).getDelay(index) : ((StandardGifDecoder) frameDecoder).getDelay(index);

        if (isWebp) {
            ((WebpDecoder) frameDecoder).advance();
        } else {
            ((StandardGifDecoder) frameDecoder).advance();
        }

        int width = frame.getWidth();
        int height = frame.getHeight();

        int[] pixels = getBitmapRows(frame);
        // The frame's pixels are already copied into the array, so the bitmap is not touched after
        // this.
        frame.recycle();

        // Pixels between progress posts. For example, 200x100 = 20000 pixels gives a post every
        // 200 pixels, about 100 in all. The max(1, ...) keeps the modulo below from dividing by
        // zero on images under 100 pixels.
        int updateRate = Math.max(1, pixels.length / 100);

        boolean[] isSelected;
        if (isColorInvertMode) {
            // Allocated only in invert mode. Every access below is guarded by isColorInvertMode,
            // so null is never dereferenced.
            isSelected = new boolean[pixels.length];
        } else {
            isSelected = null;
        }
        for (int i = 0; i < pixels.length; i++) {

            for (ColorPointer colorPointer : colors) {
                // With tolerance 0 the distance is never computed and the test becomes 0 <= 0, so
                // every pixel matches that pointer.
                boolean isMatched = (colorPointer.getTolerance() == 0 ? 0 : ColorDifference.Calculate(pixels[i], colorPointer.getColor())) <= colorPointer.getTolerance();
                if (isColorInvertMode) {
                    // The inner loop breaks on the first match, so this ends true if any pointer
                    // matched and false only if none did.
                    isSelected[i] = isMatched;
                }
                if (isMatched) {
                    if (!isColorInvertMode) {
                        // 0 is ARGB with alpha 0, which is fully transparent.
                        pixels[i] = 0;
                    }
                    break;
                }
            }

            if (i % updateRate == 0) {
                // Copied into a local so the Runnable captures the value at this iteration.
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

        // Invert mode keeps only the matched colors and clears everything that matched no pointer.
        if (isColorInvertMode) {
            for (int i = 0; i < pixels.length; i++) {
                if (!isSelected[i]) {
                    pixels[i] = 0;
                }
                if (isInterrupted) {
                    break;
                }
            }
        }

        // An interrupted run closes the encoder and stops, so fetchPhoto is never called with the
        // partial file.
        if (isInterrupted) {
            gifEncoder.close();
            hideViews(layoutProgress);
            setForceScreenOn(false);
            return;
        }

        // createBitmap reads width * height entries from pixels in row order.
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        gifEncoder.encodeFrame(bitmap, delay);

        if (index + 1 < frameCount) {
            final int finalIndex = index;

            // Each frame is handled in its own posted message rather than by a direct call. The
            // stack stays flat, and the main looper can process other messages between frames.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addFrame(handler, imgView, isWebp, frameDecoder, gifEncoder, finalIndex + 1, videoFile, colors);
                }
            });
        } else {
            // The encoder is closed before fetchPhoto reads the file.
            gifEncoder.close();

            hideViews(layoutProgress);
            setForceScreenOn(false);

            Uri uri = Uri.fromFile(videoFile);
            // The source slot is recorded before fetchPhoto is called.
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
     * Writes the bitmap as PNG under files/share. Returns the file, or null if writing throws.
     */
    private File saveFrame(Bitmap bitmap, String filename) {
        File dir = new File(getFilesDir(), "share");
        dir.mkdir();
        File file = new File(dir, filename);
        // Frame names repeat across runs (frame_<index>), so an earlier run's file of the same
        // name is removed first.
        file.delete();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    private void startEditing(MaskedImageView imgView) {
        // Cleared before the static-image check, so old frames are dropped even when editing is
        // refused.
        frames.clear();

        // A static image arrives as a BitmapDrawable and has no frames to edit.
        if (imgView.getDrawable() instanceof BitmapDrawable) {
            say("Not an Animated image!");
            return;
        }


        // Decoding at the drawable's intrinsic size keeps every extracted frame, and the encoder's
        // canvas, at those dimensions.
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
     * Saves each decoded frame to disk with its delay in frames, one posted message per frame. On
     * the last frame it opens the frame editor.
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

        // The check comes after decode and advance. Frames saved before the interrupt stay in
        // frames.
        if (isInterrupted) {
            hideViews(layoutProgress);
            setForceScreenOn(false);
            return;
        }

        // Named by index only, so this run overwrites frames saved by earlier runs.
        String filename = "frame_" + index;
        File file = saveFrame(frame, filename);
        frames.add(new FrameInfo(file, delay));

        if (index + 1 < frameCount) {
            final int finalIndex = index;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    extractFrame(handler, imgView, isWebp, frameDecoder, finalIndex + 1);
                }
            });
        } else {
            hideViews(layoutProgress);
            setForceScreenOn(false);

            // The grid's aspect ratio comes from the last frame. That bitmap is not recycled here,
            // so its size is still readable.
            showEditFramesDialog(imgView, frame.getWidth(), frame.getHeight());
        }
    }

    private void showEditFramesDialog(MaskedImageView imgView, int gifWidth, int gifHeight) {
        GridView gridView = findViewById(R.id.gridFrames);
        int noOfColumns = 2;
        // Example with W = 1080: width = 972. A 400x200 GIF gives 486x243 items and 972/486 = 2
        // columns. A 200x400 GIF gives 243x486 items and 4 columns.
        int width = (W * 9) / 10;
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
        // Every time the editor opens, speed is reset to index 3. updateSpeed clamps it if
        // speedVals is shorter.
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
                // Fewer than two kept frames leaves the editor open with a message.
                if (visibleFrames.size() < 2) {
                    say("Select at least 2 frames");
                    return;
                }

                hideViews(R.id.layoutEditFrames);
                // frames is replaced by the kept subset, and addEditedFrame encodes only these.
                frames = visibleFrames;
                startGeneration(imgView, gifWidth, gifHeight);
            }
        });

        showViews(R.id.layoutEditFrames);
    }

    private void startGeneration(MaskedImageView imgView, final int width, final int height) {
        File videoDir = new File(getFilesDir(), "videos");
        videoDir.mkdir();
        String filename = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date());
        final File videoFile = new File(videoDir, "AnimPlay_" + filename + ".gif");
        final GifEncoder gifEncoder = new GifEncoder();
        try {
            gifEncoder.init(width, height, videoFile.getAbsolutePath(), GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);
        } catch (FileNotFoundException e) {
            // On init failure nothing has been shown yet, so returning here leaves the UI
            // unchanged.
            return;
        }

        showProgressBar();

        addEditedFrame(new Handler(), imgView, gifEncoder, 0, videoFile);
    }

    private void showProgressBar() {
        // Encoding runs over many posted messages, so the screen is kept on until every exit path
        // turns this off.
        setForceScreenOn(true);
        progressBar.setProgress(0);
        showViews(layoutProgress);
    }

    /**
     * Re-encodes the kept frames in order at the selected speed, one posted message per frame.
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

        // speedVals are percentages. A delay of 100 at speedVal 200 (2x) becomes 50, and at 50
        // (0.5x) it becomes 200. Integer division can reach 0, hence the floor of 1.
        int updatedDelay = frame.delay * 100 / speedVals[speedIndex];
        gifEncoder.encodeFrame(bitmap, updatedDelay < 1 ? 1 : updatedDelay);

        if (index + 1 < frames.size()) {
            final int finalIndex = index;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    addEditedFrame(handler, imgView, gifEncoder, finalIndex + 1, videoFile);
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


    public void showSpeedPopup(final View v) {
        if (!anyImageLoaded()) {
            showLoadImageMessage();
            return;
        }

        // One icon per speed title, in the same order.
        int total = speedTitles.length;
        final int[] icons = new int[total];

        for (int i = 0; i < total; i++) {
            // The tick marks the current speed, and every other entry shows the clear icon.
            icons[i] = speedIndex == i ? R.drawable.ic_tick : R.drawable.ic_clear;
        }

        PopupMenu aPopupMenu = new PopupMenu(popupContext, v);
        Menu menu = aPopupMenu.getMenu();

        for (int i = 0; i < speedTitles.length; i++) {
            populateMenu(menu, i, speedTitles[i], icons[i]);
        }

        // Without an active view the menu is built but never shown.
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
                // The item id is used directly as the speed index. This relies on the ids being
                // the i passed to populateMenu; updateSpeed clamps out-of-range values.
                speedIndex = id;
                updateSpeed();

                return true;
            }
        });

        aPopupMenu.setForceShowIcon(true);
        aPopupMenu.show();
    }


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
                // Ids 0, 1 and 2 follow the order of titles above. Any other id inverts.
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

    private void updateSpeed() {
        // speedIndex is kept within 0 .. speedVals.length - 1 before indexing.
        if (speedIndex < 0) {
            speedIndex = 0;
        }
        if (speedIndex >= speedVals.length) {
            speedIndex = speedVals.length - 1;
        }

        // Percent to multiplier, e.g. 150 displays as "Speed: 1.5x".
        float multiplier = speedVals[speedIndex] * 0.01f;
        TextView txtSpeed = findViewById(R.id.txtSpeed);
        txtSpeed.setText("Speed: " + (multiplier) + "x");
    }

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
                        String filename = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date());
                        final File videoFile = new File(videoDir, "AnimPlay_" + filename + ".gif");
                        final GifEncoder gifEncoder = new GifEncoder();
                        try {
                            gifEncoder.init(width, height, videoFile.getAbsolutePath(), GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);
                        } catch (FileNotFoundException e) {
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

                            // Reset before the chain starts, so an earlier interrupt does not stop
                            // this run.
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
}
