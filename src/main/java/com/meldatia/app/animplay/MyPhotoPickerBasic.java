/*
 * Lets an AppCompatActivity get one image, either chosen with the system content picker or
 * captured by a camera app into a new file in the app's private "pictures" folder. The image comes
 * back through OnPhotoReadyListener as a PickerResult holding a URI and an Error. The constructor
 * registers both result launchers and a saved-state entry, so it must run while the activity is
 * being created and after its state is restored. pickPhoto records the listener and the target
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
import android.widget.ImageView;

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

public class MyPhotoPickerBasic
{
    /**
     * Status carried by each result; among the ERR_ constants below, only ERR_NONE has isSuccess
     * true.
     */
    public static class Error
    {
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
     * Not static, so each instance belongs to a picker; every failure result built here has a null
     * photoUri.
     */
    public class PickerResult
    {
        private Uri photoUri;
        private Error error;

        public PickerResult(Uri uri, Error error)
        {
            this.photoUri = uri;
            this.error = error;
        }

        public Uri getPhotoUri()
        {
            return photoUri;
        }

        public Error getError()
        {
            return error;
        }
    }

    /**
     * Static fields initialize in text order, so these three are set before the constants use
     * them: ERR_NONE gets code 0, ERR_CANCELLED 1, ERR_PHOTO_PICKER_MISSING 2 and
     * ERR_CAMERA_APP_MISSING 3.
     */
    private static int nextErrorCode = 0;
    private static boolean failure = false;
    private static boolean success = true;
    /**
     * Content URI of the file the camera app writes into; set by pickPhoto, read when the camera
     * result returns, and null after a picker launch.
     */
    private Uri cameraUri;
    /**
     * SavedStateRegistry rejects a second provider under the same key, so only one picker of this
     * class can be built per activity.
     */
    private static final String CAMERA_URI_KEY = "MyPhotoPickerBasic.cameraUri";
    public static final Error ERR_NONE = new Error(nextErrorCode++, success, "");
    public static final Error ERR_CANCELLED = new Error(nextErrorCode++, failure, "Cancelled");
    public static final Error ERR_PHOTO_PICKER_MISSING = new Error(nextErrorCode++, failure, "Unable to open Photo Picker");
    public static final Error ERR_CAMERA_APP_MISSING = new Error(nextErrorCode++, failure, "Unable to open Camera App");
    private OnPhotoReadyListener onPhotoReadyListener;

    public interface OnPhotoReadyListener
    {
        void onPhotoReady(PickerResult result);
    }

    private ActivityResultLauncher<String> mGetContent;
    private ActivityResultLauncher<Uri> mTakePicture;
    private AppCompatActivity context;

    public MyPhotoPickerBasic(@NonNull AppCompatActivity context, boolean isClearPicturesFolder)
    {
        this.context = context;

        // Runs before anything is registered, so files from earlier captures are gone before a new
        // capture can start.
        if(isClearPicturesFolder)
            clearPicturesFolder(context);   // Clear pictures Folder

        // A single cancelled result is shared by every cancel from either launcher.
        PickerResult result = new PickerResult(null, ERR_CANCELLED);

        // AndroidX throws IllegalStateException if registerForActivityResult is called once the
        // activity has started; GetContent delivers null when the user backs out, which maps to
        // the cancelled result.
        mGetContent = context.registerForActivityResult(new ActivityResultContracts.GetContent(), uri ->
        {
            if(onPhotoReadyListener == null)
            {
                return;
            }
                
            if(uri == null)
                onPhotoReadyListener.onPhotoReady(result);
            else
                onPhotoReadyListener.onPhotoReady(new PickerResult(uri, ERR_NONE));
        });

        // The contract returns only a flag, so the URI handed back is the cameraUri field, which
        // the saved state keeps if the activity is re-created while the camera app is in front.
        mTakePicture = context.registerForActivityResult(new TakePicture(), success ->
        {
            if(onPhotoReadyListener == null)
            {
                return;
            }

            if(!success)
            {
                onPhotoReadyListener.onPhotoReady(result);
            }
            else
            {
                onPhotoReadyListener.onPhotoReady(new PickerResult(cameraUri, ERR_NONE));
            }
        });

        // The camera app's target is kept when the activity is re-created while the app is open.
        context.getSavedStateRegistry().registerSavedStateProvider(CAMERA_URI_KEY, () ->
        {
            Bundle state = new Bundle();
            state.putParcelable(CAMERA_URI_KEY, cameraUri);
            return state;
        });
        // Restored state exists only on re-creation, and consumeRestoredStateForKey gives it out
        // once and then returns null for this key.
        Bundle restored = context.getSavedStateRegistry().consumeRestoredStateForKey(CAMERA_URI_KEY);
        if(restored != null)
            cameraUri = restored.getParcelable(CAMERA_URI_KEY);
    }

    public void setOnPhotoReadyListener(OnPhotoReadyListener onPhotoReadyListener)
    {
        this.onPhotoReadyListener = onPhotoReadyListener;
    }

    public static void clearPicturesFolder(@NonNull Context context)
    {
        // Deletes only the folder's direct entries; a missing folder does nothing, and File.delete
        // leaves any non-empty subdirectory in place.
        File dir = new File(context.getFilesDir(), "pictures");

        if (!dir.exists() || !dir.isDirectory())
            return;

        // Delete all files inside the directory.
        File[] entries = dir.listFiles();
        for(File file : entries)
            file.delete();
    }

    // Opens the camera app or the photo picker and reports the result to the listener
    public void pickPhoto(boolean isCamera, OnPhotoReadyListener onPhotoReadyListener)
    {
        // Replaces any listener from setOnPhotoReadyListener, and this one also receives the
        // result of a launch that is still pending.
        this.onPhotoReadyListener = onPhotoReadyListener;

        if(isCamera)
        {
            cameraUri = getCameraUri(context);
            // getCameraUri returns null when the file or URI can't be made, and requireNonNull
            // then throws; launch also throws when no activity handles the capture. Both cases are
            // reported at once as ERR_CAMERA_APP_MISSING.
            try
            {
                // Without an output file the camera is not started, and the error is reported.
                mTakePicture.launch(Objects.requireNonNull(cameraUri));
            }
            catch (Exception e)
            {
                if(onPhotoReadyListener != null)
                    onPhotoReadyListener.onPhotoReady(new PickerResult(null, ERR_CAMERA_APP_MISSING));
            }
        }
        else
        {
            // Cleared so that no earlier camera file is tied to this launch.
            cameraUri = null;
            try
            {
                // The MIME filter limits the picker to images; a missing handler throws and is
                // reported below.
                mGetContent.launch("image/*");
            }
            catch (Exception e)
            {
                if(onPhotoReadyListener != null)
                    onPhotoReadyListener.onPhotoReady(new PickerResult(null, ERR_PHOTO_PICKER_MISSING));
            }
        }
    }

    private static Uri getCameraUri(Context context)
    {
        // Create an image file in our own directory
        File dir = new File(context.getFilesDir(), "pictures");
        // An existing folder is fine; if creation fails, createNewFile throws and the method
        // returns null.
        dir.mkdir();

        // Create a file for storing an image
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        // The milliseconds in the name keep two captures made in the same second from sharing a
        // file.
        String filename = sdf.format(new Date());

        File file = new File(dir, filename + ".jpg");

        try
        {
            file.createNewFile();
            file.deleteOnExit();

            // getUriForFile throws unless the app declares a FileProvider with this authority and
            // a path covering the folder; the catch then turns that into a null return.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);

            // grant permission to intent for camera app to write the file
            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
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

            // This intent is never launched; it only finds every activity that can take a picture,
            // so each one's package is granted write access before the contract sends its own
            // intent.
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
    public static class TakePicture extends ActivityResultContract<Uri, Boolean>
    {
        @CallSuper
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, @NonNull Uri input)
        {
            // Setting EXTRA_OUTPUT makes the camera app write the full image to the file instead
            // of returning it in the result.
            return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, input);
        }

        @Override
        public final Boolean parseResult(int resultCode, @Nullable Intent intent)
        {
            // Only RESULT_OK counts; the result intent is ignored because the image is already in
            // the output file.
            return (resultCode == Activity.RESULT_OK);
        }

        @Override
        public final ActivityResultContract.SynchronousResult<Boolean> getSynchronousResult(@NonNull Context context, @NonNull Uri input)
        {
            // Returning null means there is no shortcut result, so every launch starts the camera
            // app.
            return null;
        }
    }

    public void showPhoto(@NonNull Uri uri)
    {
        ImageView imageView = new ImageView(context);
        imageView.setImageURI(uri);
        // The dialog belongs to the picker's activity and shows the image at the given URI.
        new AlertDialog.Builder(context).setView(imageView).show();       // Show the file as a popup dialog
    }
}
