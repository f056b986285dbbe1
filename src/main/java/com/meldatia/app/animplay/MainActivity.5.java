package com.meldatia.app.animplay;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.waynejo.androidndkgif.GifEncoder;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends InAppAdActivity {

	Context context = this;
	Context popupContext = new ContextThemeWrapper(context, R.style.PopupMenuTheme);
	private ImageView btnSticker;

	private RelativeLayout layoutMain;
	private RelativeLayout layoutImages;
	private MaskedImageView[] stickers;

	private ArrayList<Integer> sticker_order = new ArrayList<Integer>();

	private int selectedSlotIndex = -1;

	private Bitmap cropBitmap;
	private ArrayList<ColorPointer> eraseColors;
	private boolean isRemoveColorDialogOn;

	private RelativeLayout layoutProgress;
	private ProgressBar progressBar;
	private TextureView textureViewRecord;
	private int activeIndex;

	private boolean isColorInvertMode;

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
			// activeIndex indexes a four-entry array, so it must stay within 0..3.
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

	private int getFirstActiveIndex() {
		for (int i = 0; i < sticker_order.size(); i++) {
			int index = sticker_order.get(i);
			if (stickers[index].isLoaded()) {
				return index;
			}
		}
		// Falls back to slot 0 when no sticker is loaded.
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
		// With no active view, the method returns before the popup is shown.
		if (activeView == null) return;
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				// The active view is read again at click time because it may change while the
				// popup is open.
				MaskedImageView activeView = getActiveView();
				if (!activeView.isLoaded()) {
					showLoadImageMessage();
					return true;
				}
				// The cases follow the order of actionTexts and actionImages. Reordering one array
				// needs the others and these cases to match.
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

	private void exportImage() {
		MaskedImageView activeView = getActiveView();
		if (!activeView.isLoaded()) {
			showLoadImageMessage();
			return;
		}
		extractAndSend(activeView.imageUri, activeView.extension);
	}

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
						// The result is ignored; an existing directory is fine.
						shareDir.mkdir();
						// Milliseconds in the name keep exports made within the same second from
						// overwriting each other.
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
	 * The nested finally blocks close the input even when opening the output throws.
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

	private static File downloadFile(String exportUri, File exportFile) {
		try {
			URL u = new URL(exportUri);
			URLConnection uc = u.openConnection();
			int contentLength = uc.getContentLength();
			// The buffer is sized to the exact content length, so an unknown (-1) or empty length
			// returns null. A shorter stream makes readFully throw, which also returns null.
			if (contentLength <= 0) {
				return null;
			}

			InputStream raw = u.openStream();
			DataInputStream in = new DataInputStream(raw);
			// Ensure all the bytes have been read in
			byte[] data = new byte[contentLength];
			in.readFully(data);
			in.close();

			DataOutputStream out = new DataOutputStream(new FileOutputStream(exportFile));
			out.write(data);  // Write the data to the file
			out.flush();
			out.close();
			return exportFile;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void clearTextureView() {
		// The whole surface is cleared to transparent, so a later capture does not read the last
		// video frame.
		Surface surface = new Surface(textureViewRecord.getSurfaceTexture());
		Canvas canvas = surface.lockCanvas(null);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		surface.unlockCanvasAndPost(canvas);
	}

	private void showConvertVideoDialog(final MaskedImageView view, Uri imageUri) {
		MediaMetadataRetriever mediaInfo = null;
		Bitmap mediaVideoBitmap = null;
		try {
			mediaInfo = new MediaMetadataRetriever();
			mediaInfo.setDataSource(context, imageUri);

			// If the retriever fails, the view's current bitmap is used instead. A drawable that
			// is not a BitmapDrawable fails the cast and aborts.
			mediaVideoBitmap = mediaInfo.getFrameAtTime();
			mediaInfo.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) view.getDrawable();
				mediaVideoBitmap = bitmapDrawable.getBitmap();
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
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
		// The GIF fits within the smaller of 320x480 and half the screen. For example, a 1080x1920
		// screen gives a 320x480 bound.
		Point bestFitWithin = getBestFitWithin(videoWidth, videoHeight, Math.min(320, screenSize.x / 2), Math.min(480, screenSize.y / 2));
		final int videoScaledWidth = bestFitWithin.x;
		final int videoScaledHeight = bestFitWithin.y;
		final File dataDir = new File(getFilesDir(), "videos");
		dataDir.mkdir();
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date());
		final File outFile = new File(dataDir, "AnimPlay_" + timeStamp + ".gif");
		final GifEncoder gifEncoder = new GifEncoder();
		try {
			// If the output file cannot be opened, conversion ends before the player is created.
			gifEncoder.init(videoScaledWidth, videoScaledHeight, outFile.getAbsolutePath(), GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);
		} catch (FileNotFoundException e) {
			return;
		}
		try {
			final MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(context, view.imageUri, null);
			mp.setVolume(0, 0);
			mp.setLooping(false);

			resizeView(textureViewRecord, videoScaledWidth, videoScaledHeight);
			mp.setSurface(new Surface(textureViewRecord.getSurfaceTexture()));
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					isInterrupted = true;
				}
			});
			mp.prepare();
			// This is true only when the duration is 0 or negative (length unknown). The player is
			// released before start in that case.
			if (Math.min(3 * 60 * 1000, mp.getDuration()) <= 0) {
				mp.release();
				return;
			}
			mp.start();
			view.extension = "gif";
			showProgressBar();
			selectedSlotIndex = view.getIndex();
			// The flag is reset only after start. Otherwise a stop left over from an earlier run
			// would end the first pass at once.
			isInterrupted = false;
			// The previous frame starts as null, so the first convertFrame pass only captures.
			final Bitmap[] mediaBitmap = {null};
			textureViewRecord.post(new Runnable() {
				@Override
				public void run() {
					long startPosition = mp.getCurrentPosition();
					totalTime = 0;
					lastCaptureTime = System.currentTimeMillis() - 50;
					long videoDuration = Math.min(mp.getDuration(), 3 * 60 * 1000);
					convertFrame(mp, gifEncoder, mediaBitmap[0], startPosition, outFile, videoDuration);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	long lastCaptureTime;
	int totalTime;
	boolean isInterrupted;

	// Encodes the frame captured on the previous pass and schedules the next capture until playback ends
	private void convertFrame(final MediaPlayer mp, final GifEncoder gifEncoder, Bitmap mediaVideoBitmap, final long startPosistion, final File outFile, final long videoDuration) {
		// The shared isInterrupted flag ends the loop. The completion listener sets it, and so do
		// the color dialog's reset, invert and selection handlers. Playback past 3 * 60 * 1000 =
		// 180000 ms also ends it, which caps a GIF at three minutes.
		if (isInterrupted || mp.getCurrentPosition() >= 3 * 60 * 1000) {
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
			// The encoder is closed before fetchPhoto reads outFile, so the GIF is complete when
			// loaded.
			gifEncoder.close();
			hideViews(layoutProgress);
			setForceScreenOn(false);
			fetchPhoto(Uri.fromFile(outFile));
		} else {
			try {
				final long position = mp.getCurrentPosition();
				final Bitmap currentFrame = textureViewRecord.getBitmap();
				// The frame encoded is the one captured on the previous pass. A null or
				// top-left-transparent frame is skipped, so the first pass and a texture wiped by
				// clearTextureView add nothing.
				if (mediaVideoBitmap != null && mediaVideoBitmap.getPixel(0, 0) != Color.TRANSPARENT) {
					// The frame delay is the playback time between two captures. For example,
					// captures at 1200 ms and 1250 ms give a 50 ms frame.
					gifEncoder.encodeFrame(mediaVideoBitmap, (int) (position - startPosistion));
				}
				// Multiplying before dividing keeps the percent from truncating to 0. For example,
				// 45000 of 90000 ms gives 50. Duration is known to be above 0 because setup
				// returns otherwise.
				progressBar.setProgress((int) (100 * position / mp.getDuration()));
				// Each pass reschedules itself on the UI thread, so only one capture and encode
				// run at a time.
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
	 * Pixels are packed ARGB, row-major with stride width, so pixel (x, y) is at y * width + x.
	 * For example, 320x480 gives 153600 ints.
	 */
	private int[] getBitmapRows(Bitmap mediaVideoBitmap) {
		int width = mediaVideoBitmap.getWidth();
		int height = mediaVideoBitmap.getHeight();
		int size = width * height;
		int pixels[] = new int[size];
		mediaVideoBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return pixels;

	}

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
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
				.setTitle("Color Eraser")
				.setIcon(R.drawable.ic_eraser)
				.setMessage(text)
				.setNegativeButton("CLOSE", null);
		alertDialogBuilder.show();
	}

	private void showRemoveColorDialog(boolean defaultTolerance) {
		final MaskedImageView activeView = getActiveView();
		if (!activeView.isLoaded()) {
			showLoadImageMessage();
			return;
		}
		isColorInvertMode = false;
		final Point screenSize = getScreenSize();

		Bitmap activeBitmap = activeView.getThumb();
		// This uses the same 320x480 or half-screen cap as the GIF conversion.
		int maxW = Math.min(320, screenSize.x / 2);
		int maxH = Math.min(480, screenSize.y / 2);
		Point bestFit = getBestFitWithin(activeBitmap.getWidth(), activeBitmap.getHeight(), maxW, maxH);
		cropBitmap = Bitmap.createScaledBitmap(activeBitmap, bestFit.x, bestFit.y, true);

		LinearLayout layoutRemoveColor = (LinearLayout) View.inflate(context, R.layout.remove_color_dialog, null);
		final ImageView imgBase = (ImageView) layoutRemoveColor.findViewById(R.id.imgBase);
		final ColorSelectorView colorSelectorView = (ColorSelectorView) layoutRemoveColor.findViewById(R.id.colorSelectorView);
		final RelativeLayout layoutCropContent = (RelativeLayout) layoutRemoveColor.findViewById(R.id.layoutCropContent);

		imgBase.setImageBitmap(cropBitmap);

		int polyCircleW = getResources().getDimensionPixelSize(R.dimen.polygonViewCircleWidth);
		bestFit = getBestFit(cropBitmap, screenSize.x - polyCircleW, (screenSize.y * 8 / 10) - polyCircleW);
		int bestFitWidth = bestFit.x;
		// Height is derived from width to keep the bitmap's aspect ratio. For example, width 600
		// of a 300x450 fit gives 900.
		int bestFitHeight = bestFitWidth * bestFit.y / bestFit.x;
		resizeView(imgBase, bestFitWidth, bestFitHeight);

		// The selector is larger than the image by the circle width, leaving room for point
		// markers at the edges.
		resizeView(colorSelectorView, bestFitWidth + 2 * polyCircleW, bestFitHeight + polyCircleW);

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
				// Setting isInterrupted also stops a GIF conversion in progress, since
				// convertFrame polls the same flag.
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

		TextView txtMarquee = (TextView) layoutRemoveColor.findViewById(R.id.txtMarquee);

		final ImageView btnInvertSelection = (ImageView) layoutRemoveColor.findViewById(R.id.btnInvertSelection);

		final TextView finalTxtMarquee = txtMarquee;

		btnInvertSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isColorInvertMode = !isColorInvertMode;
				finalTxtMarquee.setText("Tap colors to " + (isColorInvertMode ? "keep" : "remove"));
				btnInvertSelection.setImageResource(isColorInvertMode ? R.drawable.ic_invert_selection : R.drawable.ic_invert_selection_off);
				isInterrupted = true;
				// The 50 ms delay lets a pass already running see the interrupt before a new one
				// starts.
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
			// gTolerance is static, so the reset applies to every ColorSelectorView.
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
		// The preview is mirrored to match a flipped active image.
		layoutCropContent.setRotationY(getActiveSettings().isFlipped ? -180 : 0);
		layoutRemoveColor.bringToFront();
		isRemoveColorDialogOn = true;
	}

	private class MyImageGetter implements Html.ImageGetter {

		@Override
		public Drawable getDrawable(String source) {
			int id;

			// source must name a drawable resource, such as ic_settings_small in the help text.
			id = getResources().getIdentifier(source, "drawable", getPackageName());

			Drawable d = getResources().getDrawable(id);
			if (d != null) {
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			}

			return d;
		}
	}

}
