package com.meldatia.app.animplay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.integration.webp.decoder.WebpDecoder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.waynejo.androidndkgif.GifEncoder;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MainActivity extends InAppAdActivity {

	private RelativeLayout layoutImages;
	private RelativeLayout layoutProgress;
	private ProgressBar progressBar;
	private MaskedImageView[] stickers;
	boolean isInterrupted = false;
	private boolean isColorInvertMode;
	Paint paint, clearPaint;
	Context context = this;
	Context popupContext = new ContextThemeWrapper(context, R.style.PopupMenuTheme);
	private int selectedSlotIndex = -1;
	private Bitmap watermark = null;
	private ArrayList<FrameInfo> frames;


	// decodes the next frame, stores it for the reverse pass and encodes it
	private void addForwardFrame(final Handler handler, final MaskedImageView iv, final boolean isWebP, final Object decoder,
			final GifEncoder encoder, final int frameCount, final File outFile) {
		GifDecoder gifDecoder = isWebP ? (WebpDecoder) decoder : (StandardGifDecoder) decoder;
		final int total = gifDecoder.getFrameCount();
		// The forward pass fills 0–50% of the bar, e.g. frame 5 of 10 gives 25.
		progressBar.setProgress(frameCount * 50 / total);
		Bitmap nextFrame = gifDecoder.getNextFrame();
		int delay = gifDecoder.getDelay(frameCount);
		gifDecoder.advance();
		if (isInterrupted) {
			encoder.close();
			hideViews(layoutProgress);
			setForceScreenOn(false);
			return;
		}
		// Each frame is also written to a file so the reverse pass can reload it from disk.
		File frameFile = saveFrame(nextFrame, "frame_" + frameCount);
		frames.add(new FrameInfo(frameFile, delay));
		encoder.encodeFrame(nextFrame, delay);
		if (frameCount + 1 < total) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					addForwardFrame(handler, iv, isWebP, decoder, encoder, frameCount + 1, outFile);
				}
			});
		} else {
			// all frames added, now play them backwards
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The reverse pass starts at the index just encoded and runs down to 0.
					addReverseFrame(handler, iv, total, encoder, frameCount, outFile);
				}
			});
		}
	}

	private void addReverseFrame(final Handler handler, final MaskedImageView iv, final int total, final GifEncoder encoder,
			final int frameCount, final File outFile) {
		// The reverse pass fills 50–100%, e.g. with total 10, index 9 gives (1 + 10) × 50 / 10 =
		// 55 and index 0 gives 100.
		progressBar.setProgress((total - frameCount + total) * 50 / total);
		// Relies on frames holding forward frame i at list index i.
		FrameInfo info = frames.get(frameCount);
		Bitmap bitmap = BitmapFactory.decodeFile(info.file.getAbsolutePath());
		if (isInterrupted) {
			encoder.close();
			hideViews(layoutProgress);
			setForceScreenOn(false);
			return;
		}
		encoder.encodeFrame(bitmap, info.delay);
		if (frameCount - 1 >= 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					addReverseFrame(handler, iv, total, encoder, frameCount - 1, outFile);
				}
			});
		} else {
			encoder.close();
			hideViews(layoutProgress);
			setForceScreenOn(false);
			Uri uri = Uri.fromFile(outFile);
			selectedSlotIndex = iv.getIndex();
			fetchPhoto(uri);
		}
	}

	private void showTolerancePopup(View view) {
		
		String[] titles = {"Max Tolerance", "20% Tolerance", "16% Tolerance", "12% Tolerance", "10% Tolerance", "8% Tolerance", "6% Tolerance", "4% Tolerance", "2% Tolerance", "1% Tolerance", "Zero Tolerance"};
		final int[] tolerances = {30, 20, 16, 12, 10, 8, 6, 4, 2, 1, 0};
		
		// get selected index (color selector)
		int selectedIndex = -1;
		// If the current tolerance is not one of these values, selectedIndex stays -1 and no item
		// shows the done icon.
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
            	// The menu item id is used as the index into tolerances, so populateMenu must give
            	// item i the id i.
            	ColorSelectorView.gTolerance = tolerances[id];
            	return true;
            }
        });
        popupMenu.setForceShowIcon(true);
        popupMenu.show();
    }


	public void removeBackground(final ImageView iv, final Bitmap bitmap, final List<ColorPointer> colorPointers) {
		if (null == bitmap) return;
		if (null == colorPointers || colorPointers.isEmpty()) {
			iv.setImageBitmap(bitmap);
			return;
		}
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		final int data[] = getBitmapRows(bitmap);
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		final Handler handler = new Handler(Looper.getMainLooper());
		isInterrupted = false;
		showProgressBar();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				
				// Progress is posted about 100 times in all, e.g. 1,000,000 pixels gives a step of
				// 10,000; under 100 pixels the step is 1.
				final int stepSize = Math.max(1, data.length / 100);
				final boolean[] mask;
				if(isColorInvertMode) mask = new boolean[data.length]; else mask = null;
				
				for (int i = 0; i < data.length; i++) {
					for(ColorPointer colorPointer : colorPointers) {
						double diff = colorPointer.getTolerance() == 0 ? 0 : ColorDifference.Calculate(data[i], colorPointer.getColor());
						boolean isClose = diff <= colorPointer.getTolerance();
						// The pointer loop breaks on the first match, so mask[i] ends true if any
						// pointer matched and false otherwise.
						if(isColorInvertMode) mask[i] = isClose;
						if(!isClose) continue;
						// otherwise
						if(!isColorInvertMode) data[i] = 0x00000000;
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
						if(!mask[i]) data[i] = 0x00000000;
						if(isInterrupted) break;
					}
				}
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						hideViews(layoutProgress);
						setForceScreenOn(false);
						// After an interrupt the partly processed data is dropped and the image
						// view keeps its old bitmap.
						if(!isInterrupted) iv.setImageBitmap(Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888));
					}
				});
			}
		});
	}


	public void btnStopConvertingClicked(View view) {
		isInterrupted = true;
	}

	private Bitmap getSnapshot(View view) {
		view.buildDrawingCache();
		Bitmap src = view.getDrawingCache();
		if (src == null) return null;
		// Copies the drawing cache into a bitmap of its own, because the cache bitmap is released
		// by destroyDrawingCache below.
		Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(src, 0, 0, null);
		view.destroyDrawingCache();
		return dest;
	}

	long lastCaptureTime;
	int totalTime;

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
			duration = 0; interval = 50; // (approx 20fps)
		} if(duration == 0) {showExportPhotoDialog(view); return;}

		
		// snapshot form view (cropped)
		Bitmap snapshot = getSnapshot(view);
		if(snapshot == null) {say("Unable to Export Video");return;}
		
		
		
		Point screen = getScreenSize();
		// The GIF is fitted within half the screen, at least 320×480; a 1080×1920 screen gives
		// 540×960.
		int screenWidth = Math.max(320, screen.x/2);
		int screenHeight = Math.max(480, screen.y/2);
		
		
		File shareDir = new File(getFilesDir(), "share");
		shareDir.mkdir();
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date());
		final File destVideoFile = new File(shareDir, "AnimPlay_" + timeStamp + ".gif");
		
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
		
		final Bitmap frame = Bitmap.createBitmap(maxSize.x, maxSize.y, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(frame);
		
		final Rect dest = new Rect(0, 0, maxSize.x - 1, maxSize.y - 1);
		// This handler is bound to the calling thread's looper, so every capture runs on that
		// thread.
		final Handler handler = new Handler();
		
		showProgressBar();
		initPaints();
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
	
	private void initPaints() {
		// The paint null check guards both paints, since they are always created together.
		if(paint != null) return;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clearPaint = new Paint();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}
	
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

		// Each step posts the next to the same handler instead of looping, so the UI thread keeps
		// drawing the animated views between captures; the stop button works by setting
		// isInterrupted.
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
						// Every frame is stamped with the nominal interval, not the real elapsed
						// time, so the GIF runs frames × interval milliseconds however late each
						// capture happened.
						gifEncoder.encodeFrame(frame, interval);
						totalTime += interval;
						lastCaptureTime = currentTime;
						if (totalTime >= duration) {
							isInterrupted = true;
						} else {
							// For example, totalTime 1500 of duration 3000 gives 50.
							final int progress = (int)(totalTime*100/duration);
							progressBar.setProgress(progress);
						}
					}
				}
				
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


	public void addWatermark(Bitmap src, Canvas canvas) {
		if(watermark == null) watermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
		
		int width = src.getWidth();
	    int height = src.getHeight();
	    // The watermark is scaled to 10% of the smaller side and placed at the bottom right; a
	    // 540×960 frame gives a watermark 54 pixels tall.
	    double factor = Math.min(width, height) * 0.1; // 10% of smaller dimension
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	    float scale = (float) (factor/watermark.getHeight());
	    Matrix matrix = new Matrix();  matrix.postScale(scale, scale);
	    RectF scaledRect = new RectF(0, 0, watermark.getWidth(), watermark.getHeight());
	    matrix.mapRect(scaledRect); // compute scaled rectangle
	    matrix.postTranslate(width-scaledRect.width(), height-scaledRect.height()); // translate to right and bottom
	    canvas.drawBitmap(watermark, matrix, paint);
	}


	private long getMaxDuration(MaskedImageView... slots) {
		long max = 0;
		for (MaskedImageView maskedImageView : slots) {
			long value = maskedImageView.duration;
			if(value > max) max = value;
		} return max;
	}
	
	private int getMaxDelay(MaskedImageView... slots) {
		int max = 0;
		for (MaskedImageView maskedImageView : slots) {
			int value = maskedImageView.maxDelay;
			if (value > max) max = value;
		} return max;
	}
	
	
	
	private static String milliToString(long millis) {
		// Minutes wrap at 60, e.g. 75,300 ms gives "01:15.3".
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
		long deciSecond = (millis / 100) % 10;
		return String.format("%02d:%02d.%d", minutes, seconds, deciSecond);
	}
	
	
	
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
				
				// The cast assumes Glide decoded the file as an animated GIF, which holds for the
				// .gif written by the encoder.
				GifDrawable gifDrawable = (GifDrawable) resource;
				gifDrawable.setLoopCount(GifDrawable.LOOP_FOREVER);
				gifDrawable.start();
			}
		});
	}
	
	
	
	private Rect getCropRect(Bitmap snapshot, RectF percents) {
		int w = snapshot.getWidth(); int h = snapshot.getHeight();
		// A null percent rect means the whole bitmap; right and bottom are clamped to the last
		// pixel index.
		if(percents == null) return new Rect(0, 0, w-1, h-1);
		else return new Rect(
				Math.max(0, (int)(percents.left * w)),
				Math.max(0, (int)(percents.top * h)),
				Math.min(w-1, (int)(percents.right * w)),
				Math.min(h-1, (int)(percents.bottom * h)));
	}

	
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


	private void showExportPhotoDialog(View view) {
		Bitmap snapshot = getSnapshot(view);
		if(snapshot == null) return;
		final Bitmap cropedBitmap = applyCrop(snapshot, getPercentCropRect(snapshot));
		
		ImageView iv = new ImageView(context); iv.setImageBitmap(cropedBitmap);
		new AlertDialog.Builder(context)
		.setTitle("Share Photo").setView(iv)
		.setPositiveButton("SHARE", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				File tmp = saveImage(cropedBitmap);
				sendFile(tmp);
				tmp.deleteOnExit();
			}
		})
		.setNeutralButton("OPEN", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				File tmp = saveImage(cropedBitmap);
				openFile(tmp);
			}
		})
		.setNegativeButton("CANCEL", null)
		.show();
	}

	
	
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
	
	public static Bitmap loadLargeBitmapFromView(View v)
	{
	    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);

	    // get the contents of v rendered into the canvas c
	    v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
	    v.draw(c);
	    return b;
	}

	
	
	// bounds of the non-transparent pixels plus a 10% margin, as fractions of the bitmap size
	private RectF getPercentCropRect(Bitmap snapshot) {
		int w = snapshot.getWidth();
		int h = snapshot.getHeight();
		int pixels[] = new int[w*h];
		
		snapshot.getPixels(pixels, 0, w, 0, 0, w, h);
		float L = w - 1, T = h - 1, R = 0, B = 0;

		// Only pixels equal to 0 (fully transparent black) are skipped; a transparent pixel with
		// nonzero color bits still counts as content.
		for (int i = 0; i < pixels.length; i++) {if(pixels[i] == 0) continue;
			int x = i%w, y = i/w;
			
			if(x < L) L = x;
			if(x > R) R = x;
			
			if(y < T) T = y;
			if(y > B) B = y;
		}


		RectF bounds = new RectF(L, T, R, B);
		// For example, a 100×100 bitmap with content in x 20–79 gives a bounds width of 59 and a
		// margin of 5.9, so L becomes 14.1 and the left fraction 0.141.
		float margin = Math.min(bounds.width(), bounds.height()) * 0.1f;

		L = Math.max(0, L - margin);
		T = Math.max(0, T - margin);
		R = Math.min(w - 1, R + margin);
		B = Math.min(h - 1, B + margin);
		
		// The result is in fractions of the bitmap size, so it can be applied to another snapshot
		// of the same view.
		return new RectF(L / w, T / h, R / w, B / h);
	}
}
