/*
 * Lets an AppCompatActivity get one video, either chosen with the system content picker or
 * recorded by a camera app into a new .mp4 in the app's private "videos" folder. The video comes
 * back through OnVideoReadyListener as a PickerResult holding a URI and an Error. The constructor
 * registers both result launchers and a saved-state entry, so it must run while the activity is
 * being created and after its state is restored. pickVideo records the listener and the target
 * file, then launches one of them. Results arrive later in the registered lambdas, which read the
 * listener and cameraUri fields at that moment, so the values from the latest call are used.
 */
package com.meldatia.app.animplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class MyVideoPickerBasic {
    /**
     * Status carried by each result; among the ERR_ constants, only ERR_NONE has isSuccess true.
     */
    public static class Error {
        private int code;
        private boolean success;
        private String message;

        public Error(int code, boolean success, String message)
        {
            this.code = code;
            this.success = success;
            this.message = message;
        }

        public int getCode()
        {
            return code;
        }

        public boolean isSuccess()
        {
            return success;
        }

        public String getMessage()
        {
            return message;
        }
    }

    /**
     * Inner class tied to this picker; every failure result built here has a null videoUri.
     */
    public class PickerResult
    {
        private Uri videoUri;
        private Error error;

        public PickerResult(Uri videoUri, Error error)
        {
            this.videoUri = videoUri;
            this.error = error;
        }

        public Uri getVideoUri() { return videoUri; }
        public Error getError() { return error; }
    }

    /**
     * Static initializers run in text order, so the constants receive codes 0 to 3: ERR_NONE,
     * ERR_CANCELLED, ERR_VIDEO_PICKER_MISSING, ERR_CAMERA_APP_MISSING.
     */
    private static int nextErrorCode = 0;
    private static boolean failure = false;
    private static boolean success = true;
    public static final Error ERR_NONE = new Error(nextErrorCode++, success, "");
    public static final Error ERR_CANCELLED = new Error(nextErrorCode++, failure, "Cancelled");
    public static final Error ERR_VIDEO_PICKER_MISSING = new Error(nextErrorCode++, failure, "Unable to open Video Picker");
    public static final Error ERR_CAMERA_APP_MISSING = new Error(nextErrorCode++, failure, "Unable to open Camera App");
    /**
     * Target file of a camera recording; set by pickVideo, read when the camera result returns,
     * and null after a picker launch.
     */
    private Uri cameraUri;
    /**
     * SavedStateRegistry rejects a second provider under the same key, so one picker of this class
     * per activity.
     */
    private static final String CAMERA_URI_KEY = "MyVideoPickerBasic.cameraUri";
    private OnVideoReadyListener onVideoReadyListener;

    public interface OnVideoReadyListener
    {
        void onVideoReady(PickerResult result);
    }

    private ActivityResultLauncher<String> mGetContent;
    private ActivityResultLauncher<Uri> mTakeVideo;
    private AppCompatActivity context;

    public MyVideoPickerBasic(@NonNull AppCompatActivity context, boolean isClearVideoFolder)
    {
        this.context = context;

        // Clearing happens before any launcher exists, so no recording of this picker can be
        // deleted while it is under way.
        if(isClearVideoFolder)
            clearVideosFolder(context);

        this.context = context;
        // A single cancelled result is shared by every cancel from either launcher.
        PickerResult result = new PickerResult(null, ERR_CANCELLED);

        // Registration must happen before the activity has started, or AndroidX throws
        // IllegalStateException; a null URI means the user backed out.
        mGetContent = context.registerForActivityResult(new ActivityResultContracts.GetContent(), uri ->
        {
            if(onVideoReadyListener == null)
            {
                return;
            }

            if(uri == null)
                onVideoReadyListener.onVideoReady(result);
            else
                onVideoReadyListener.onVideoReady(new PickerResult(uri, ERR_NONE));
        });

        // The contract gives only a flag, so a successful recording is reported with the cameraUri
        // field, which the saved state carries across activity re-creation.
        mTakeVideo = context.registerForActivityResult(new CaptureVideo(), success ->
        {
            if(onVideoReadyListener == null)
            {
                return;
            }

            if(!success)
            {
                onVideoReadyListener.onVideoReady(result);
            }
            else
            {
                onVideoReadyListener.onVideoReady(new PickerResult(cameraUri, ERR_NONE));
            }
        });

        // The camera app's target is kept when the activity is re-created while the app is open.
        context.getSavedStateRegistry().registerSavedStateProvider(CAMERA_URI_KEY, () ->
        {
            Bundle state = new Bundle();
            state.putParcelable(CAMERA_URI_KEY, cameraUri);
            return state;
        });
        // Non-null only when the activity is re-created; the state for this key can be consumed
        // once.
        Bundle restored = context.getSavedStateRegistry().consumeRestoredStateForKey(CAMERA_URI_KEY);
        if(restored != null)
            cameraUri = restored.getParcelable(CAMERA_URI_KEY);
    }

    public void setOnVideoReadyListener(OnVideoReadyListener onVideoReadyListener)
    {
        this.onVideoReadyListener = onVideoReadyListener;
    }

    public static void clearVideosFolder(@NonNull Context context)
    {
        // Removes only direct entries; a missing folder is a no-op, and a non-empty subdirectory
        // survives File.delete.
        File dir = new File(context.getFilesDir(), "videos");

        if (!dir.exists() || !dir.isDirectory())
            return;

        // Delete all files inside the directory.
        File[] entries = dir.listFiles();
        for(File file : entries)
            file.delete();
    }

    // Opens the camera app or the video picker and reports the result to the listener
    public void pickVideo(boolean isCamera, MyVideoPickerBasic.OnVideoReadyListener onVideoReadyListener)
    {
        // Overrides setOnVideoReadyListener's listener, and this one receives the result of a
        // launch still pending.
        this.onVideoReadyListener = onVideoReadyListener;

        if(isCamera)
        {
            cameraUri = getCameraUri(context);
            // A null cameraUri makes requireNonNull throw, and launch throws when no activity can
            // record video; either is reported immediately as ERR_CAMERA_APP_MISSING.
            try
            {
                // Without an output file the camera is not started, and the error is reported.
                mTakeVideo.launch(Objects.requireNonNull(cameraUri));
            }
            catch (Exception e)
            {
                if(onVideoReadyListener != null)
                    onVideoReadyListener.onVideoReady(new PickerResult(null, ERR_CAMERA_APP_MISSING));
            }
        }
        else
        {
            // Cleared so that no earlier recording file is tied to this launch.
            cameraUri = null;
            try
            {
                // The MIME filter limits the picker to videos; a missing handler throws and is
                // reported below.
                mGetContent.launch("video/*");
            }
            catch (Exception e)
            {
                if(onVideoReadyListener != null)
                    onVideoReadyListener.onVideoReady(new PickerResult(null, ERR_VIDEO_PICKER_MISSING));
            }
        }
    }

    private static Uri getCameraUri(Context context)
    {
        // Create a video file in our own directory
        File dir = new File(context.getFilesDir(), "videos");
        // An existing folder is fine; if it can't be made, createNewFile throws and null is
        // returned.
        dir.mkdir();

        // Create a file for storing a video
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        // Millisecond precision keeps two recordings made in the same second apart.
        String filename = sdf.format(new Date());

        File file = new File(dir, filename + ".mp4");

        try
        {
            file.createNewFile();
            file.deleteOnExit();

            // The app must declare a FileProvider with this authority covering the videos folder;
            // otherwise getUriForFile throws and the catch returns null.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);

            // grant permission to intent for camera app to write the file
            Intent intentCamera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            String packageName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                intentCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                intentCamera.setClipData(ClipData.newUri(context.getContentResolver(), packageName, uri));
                intentCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // The intent only serves this query; each package that can record is granted write
            // access to the URI before the contract's own intent is sent.
            List<ResolveInfo> resolvedIntentActivities = context.getPackageManager().queryIntentActivities(intentCamera, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities)
            {
                String cameraPackageName = resolvedIntentInfo.activityInfo.packageName;
                context.grantUriPermission(cameraPackageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return uri;
        }
        catch (Exception exc)
        {
            return null;
        }
    }

    // Contract returning whether the camera app reported success
    public class CaptureVideo extends ActivityResultContract<Uri, Boolean>
    {
        @CallSuper
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, @NonNull Uri input)
        {
            // EXTRA_OUTPUT tells the camera app to record into the prepared file.
            return new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, input);
        }

        @Override
        public final Boolean parseResult(int resultCode, @Nullable Intent intent)
        {
            // Only RESULT_OK counts, because the video is already in the output file.
            return (resultCode == Activity.RESULT_OK);
        }

        @Override
        public final ActivityResultContract.SynchronousResult<Boolean> getSynchronousResult(@NonNull Context context, @NonNull Uri input)
        {
            // Returning null means there is no shortcut, so every launch starts the camera app.
            return null;
        }
    }

    public void showVideo(@NonNull Uri uri)
    {
        VideoView videoView = new VideoView(context);
        videoView.setVideoURI(uri);
        new AlertDialog.Builder(context).setView(videoView).show();       // Show the file as a popup dialog
        // VideoView plays once the URI is prepared, so this start takes effect after loading
        // finishes.
        videoView.start();
    }
}
