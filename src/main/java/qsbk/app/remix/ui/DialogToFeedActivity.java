/*
 * Shows a dialog built from the "message", "title" and "id" extras of the launching intent, and
 * opens the feed for that id if the user accepts. onCreate reads the extras and finishes at once
 * if any of them is empty or the id is 0. Otherwise it wires three exits (go, cancel and the back
 * key), and each one dismisses the dialog and finishes the activity, so the activity lasts only as
 * long as the dialog.
 */
package qsbk.app.remix.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import qsbk.app.core.utils.Logger;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.FeedActivity;

/**
 * 点击通知进入对应的视频页
 */
public class DialogToFeedActivity extends FragmentActivity {
    private DialogBuilder dialog;
    private String mMessage,mTitle;
    private long mArticleId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mMessage = intent.getStringExtra("message");
            mTitle = intent.getStringExtra("title");
            // A missing "id" extra reads as 0, which the check below treats as having no target.
            mArticleId = intent.getLongExtra("id",0);
        }
        Logger.d("push","In the dialog: message: "+mMessage+"title: "+mTitle+"id: "+mArticleId);
        // Returning right after finish() stops onCreate before a dialog is built, so a
        // notification without a title, message or id shows nothing.
        if(TextUtils.isEmpty(mMessage)||TextUtils.isEmpty(mTitle)||mArticleId==0){
            finish();
            return;
        }
        dialog=new DialogBuilder(this,R.style.SimpleDialog);
        dialog.message(mMessage).title(mTitle)
                .positiveAction(getString(R.string.dialog_to_feed_go)).positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(DialogToFeedActivity.this,FeedActivity.class);
                // The feed screen gets a Video built only from the id, passed under the "article"
                // key.
                intent.putExtra("article",Video.newInstance(mArticleId));
                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        }).negativeAction(getString(R.string.dialog_to_feed_cancel)).negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        }).cancelable(false).show();
        // This is set after show(). Back dismisses the dialog and finishes the activity, but
        // returning false leaves the key event unconsumed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode==KeyEvent.KEYCODE_BACK){
                    dialog.dismiss();
                    finish();
                }
                return false;
            }
        });
    }
}
