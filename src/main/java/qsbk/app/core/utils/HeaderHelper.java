/*
 * Starts the camera or the gallery for an avatar picture and keeps the camera's target URI so the
 * result handler can read it. getPicFromCapture first inserts an image row into MediaStore and
 * passes that row's URI as EXTRA_OUTPUT. The URI is kept in mCapturedUri, saved by
 * onSaveInstanceState and read back by the next helper's constructor, so a recreated screen still
 * finds the photo. When no app handles an intent, a toast is shown and nothing starts.
 */
package qsbk.app.core.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import qsbk.app.core.R;

/**
 * Gets a picture for an avatar: from the camera (result code REQUEST_CAPTURE, the photo is at
 * getCapturedUri()) or from the gallery (REQUEST_CONTENT, the picture is the result's data).
 */
public class HeaderHelper {
    /**
     * Request codes passed to startActivityForResult, so the screen's onActivityResult can tell
     * the two sources apart.
     */
    public static final int REQUEST_CAPTURE = 0;
    public static final int REQUEST_CONTENT = 1;
    private static final String KEY_CAPTURED_URI = "header_captured_uri";

    private final Activity mActivity;
    private Uri mCapturedUri;

    public HeaderHelper(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
        // The URI is parsed only when a string was saved; otherwise it stays null until a capture
        // starts.
        if (savedInstanceState != null && savedInstanceState.getString(KEY_CAPTURED_URI) != null) {
            mCapturedUri = Uri.parse(savedInstanceState.getString(KEY_CAPTURED_URI));
        }
    }

    /** Keeps the camera's target for the helper that a recreated screen builds. */
    public void onSaveInstanceState(Bundle outState) {
        if (mCapturedUri != null) {
            outState.putString(KEY_CAPTURED_URI, mCapturedUri.toString());
        }
    }

    public Uri getCapturedUri() {
        return mCapturedUri;
    }

    public void getPicFromCapture() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "avatar_" + System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            // The row is inserted before the camera starts, so the camera writes into it; a
            // failing insert leaves the URI null, and the toast below is shown instead.
            mCapturedUri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            mCapturedUri = null;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (mCapturedUri == null || intent.resolveActivity(mActivity.getPackageManager()) == null) {
            ToastUtils.Short(R.string.core_net_no_camera);
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedUri);
        mActivity.startActivityForResult(intent, REQUEST_CAPTURE);
    }

    public void getPicFromContent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
            ToastUtils.Short(R.string.core_net_no_gallery);
            return;
        }
        mActivity.startActivityForResult(intent, REQUEST_CONTENT);
    }
}
