package com.meldatia.app.animplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** More -> Edit Animation and Reverse Animation on the monkey.gif sample, and a video converted with Pro. */
public class AnimationTest extends AppTest {

    /**
     * A device draws the playing video into the TextureView; Robolectric draws nothing there. Here
     * each capture is a solid blue frame and takes 100 ms of playback.
     */
    @Implements(TextureView.class)
    public static class ShadowPlayingTextureView extends ShadowTextureView {
        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            bitmap.eraseColor(Color.BLUE);
            return bitmap;
        }
    }

    private void more(String item) {
        activity.btnMoreClicked(activity.findViewById(R.id.btnMore));
        clickPopupItem(item);
    }

    private GridView openEditor(int slotPosition) {
        loadSample(slotPosition, R.id.imgSampleMonkey);
        more("Edit Animation");
        waitFor("frames grid", () -> activity.findViewById(R.id.layoutEditFrames).getVisibility() == View.VISIBLE);
        GridView grid = activity.findViewById(R.id.gridFrames);
        assertEquals(8, grid.getAdapter().getCount());
        return grid;
    }

    private int shownFrames(GridView grid) {
        return ((ImageAdapter) grid.getAdapter()).getVisibleFrames().size();
    }

    private void select(String item) {
        activity.findViewById(R.id.imgSelect).performClick();
        clickPopupItem(item);
    }

    private void waitForGif(int index) {
        waitFor("new GIF in slot " + index, () -> slot(index).imageUri != null
                && slot(index).imageUri.getPath().contains("/files/videos/") && slot(index).getDrawable() != null);
    }

    @Test
    public void editAnimationKeepsShownFramesAtChosenSpeedInSameSlot() {
        GridView grid = openEditor(2);
        grid.performItemClick(null, 0, 0);
        assertEquals(7, shownFrames(grid));
        select("Show All Frames");
        assertEquals(8, shownFrames(grid));
        select("Hide All Frames");
        assertEquals(0, shownFrames(grid));
        activity.findViewById(R.id.imgApplyEdit).performClick();
        settle(2);
        assertEquals("Select at least 2 frames", snackbarText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutEditFrames).getVisibility());
        select("Invert Show/Hide");
        for (int i = 0; i < 3; i++) grid.performItemClick(null, i, i);
        assertEquals(5, shownFrames(grid));

        activity.findViewById(R.id.layoutSpeedBar).performClick();
        clickPopupItem("Speed 2x");
        assertEquals("Speed: 2.0x", ((TextView) activity.findViewById(R.id.txtSpeed)).getText().toString());
        activity.findViewById(R.id.imgApplyEdit).performClick();
        waitForGif(2);

        // 5 of the 8 frames of 100 ms, at twice the speed
        assertEquals(View.GONE, activity.findViewById(R.id.layoutEditFrames).getVisibility());
        assertEquals(5, ((GifDrawable) slot(2).getDrawable()).getFrameCount());
        assertEquals(250, slot(2).duration);
        assertEquals(50, slot(2).maxDelay);
    }

    @Test
    public void closingEditorLeavesSlotAsItWas() {
        GridView grid = openEditor(1);
        Uri uri = slot(1).imageUri;
        Object drawable = slot(1).getDrawable();
        grid.performItemClick(null, 0, 0);
        activity.findViewById(R.id.imgCloseEdit).performClick();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutEditFrames).getVisibility());
        assertEquals(uri, slot(1).imageUri);
        assertSame(drawable, slot(1).getDrawable());
    }

    @Test
    public void reverseAnimationPlaysForwardThenBackwardInSameSlot() {
        loadSample(1, R.id.imgSampleMonkey);
        more("Reverse Animation");
        waitForGif(1);
        assertEquals(16, ((GifDrawable) slot(1).getDrawable()).getFrameCount());
        assertEquals(1600, slot(1).duration);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutProgress).getVisibility());
    }

    @Test
    public void stillImageHasNoFramesToEdit() {
        loadSample(0, R.id.imgSampleBoy);
        more("Edit Animation");
        assertEquals("Not an Animated image!", snackbarText());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutEditFrames).getVisibility());
    }

    @Test
    @Config(shadows = ShadowPlayingTextureView.class)
    public void videoIsConvertedToGifWithPro() throws Exception {
        addProPurchase();
        // The video's first frame is what Glide shows at first; this file holds it as a PNG.
        File video = new File(activity.getFilesDir(), "clip.mp4");
        Bitmap still = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        still.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(video)) {
            still.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(video);
        ShadowMediaMetadataRetriever.addFrame(activity, uri, 1, still);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri, null), new ShadowMediaPlayer.MediaInfo(1000, 0));
        launch(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4"));
        // a device's TextureView has its SurfaceTexture once drawn
        ((TextureView) activity.findViewById(R.id.textureViewRecord)).setSurfaceTexture(new SurfaceTexture(false));
        latestDialog().findViewById(R.id.btn1).performClick();
        waitForGif(0);

        GifDrawable gif = (GifDrawable) slot(0).getDrawable();
        assertTrue(gif.getFrameCount() > 1);
        assertEquals(Color.BLUE, slot(0).getThumb().getPixel(0, 0));
        assertTrue(((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() > 50);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutProgress).getVisibility());
    }
}
