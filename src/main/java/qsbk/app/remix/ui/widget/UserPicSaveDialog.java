/*
 * Bottom dialog that saves a bitmap as a PNG file. Tapping save builds a file path from the
 * current time and writes the bitmap on a new thread, and the dialog hides without waiting. The
 * worker then passes a result toast to postDelayed and asks the media scanner to index the file.
 * On any failure it passes a failure toast instead and deletes whatever was written. Cancel only
 * hides the dialog.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.HeaderHelper;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.remix.R;
import qsbk.app.remix.util.StoragePaths;

public class UserPicSaveDialog extends BaseDialog {
    private Button btnCancel;
    private Button btnSave;
    private HeaderHelper headerHelper;
    /**
     * This bitmap is read only by the worker thread that the save button starts.
     */
    private Bitmap mBitmap;

    public UserPicSaveDialog(Context context, HeaderHelper headerHelper, Bitmap bitmap) {
        super(context);
        this.headerHelper = headerHelper;
        mBitmap = bitmap;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_avatar_save_bottomsheet;
    }

    @Override
    protected void initView() {
        btnSave = (Button) $(R.id.btn_save);
        btnCancel = (Button) $(R.id.sheet_bt_cancel);
    }

    @Override
    protected void initData() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file name is the current time down to the second, followed by ".png", under
                // the storage save root.
                final String timeString = DateFormat.format("yyyyMMddhhmmss", new Date()).toString() + ".png";
                final String mPath = StoragePaths.getSaveRoot() + "/" + timeString;

                // Compression and file writing run off the click thread; the path and name are
                // final so the worker can read them.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            File file = new File(mPath);
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            // PNG is lossless, so the quality value 100 does not change the
                            // output.
                            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            fileOutputStream.flush();
                            fileOutputStream.close();

                            // The success toast is not shown from the worker thread directly; it
                            // is handed to postDelayed from the dialog base class.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.Long(R.string.avatar_save_success);
                                }
                            });

                            sendBroadcastToAlbum(getContext(), file, timeString);
                        } catch (final Throwable e) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.Long(R.string.avatar_save_fail);
                                }
                            });
                            e.printStackTrace();
                            // 保存图片文件失败时，将残留的图片清理掉
                            FileUtils.deleteFileIfExist(mPath);
                        }
                    }
                }).start();
                // hide() runs right after start(), so the dialog closes while the file may still
                // be being written.
                hide();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    @Override
    protected int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    protected boolean cancelOutside() {
        return false;
    }

    @Override
    protected float getDimAmount() {
        return 0.5f;
    }

    private static void sendBroadcastToAlbum(Context context, File file, String timeString) {
        // Nothing is broadcast when the context is null.
        if (null != context) {
            // A media scanner broadcast with the file's URI lets the system gallery pick up the
            // saved picture.
            Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            Uri localUri = Uri.fromFile(file);
            localIntent.setData(localUri);
            context.sendBroadcast(localIntent);
        }
    }
}
