/*
 * Sends a video's title and link either to a Facebook share dialog or to Android's share chooser,
 * using the activity held by this object. The CallbackManager passed in must also receive the
 * activity's results for the dialog's callback to be invoked.
 */
package com.misatix.minecraft.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.misatix.minecraft.R;

/** Shares a video's link to Facebook or through Android's share chooser. */
public class ShareUtils {
    private Activity activity;
    private CallbackManager callbackManager;

    public ShareUtils(Activity activity, CallbackManager callbackManager) {
        this.activity = activity;
        this.callbackManager = callbackManager;
    }

    @SuppressWarnings("deprecation")
    public void shareFacebook(String title, String url) {
        // Initializes the SDK on first use, so the dialog can be built even if the app has not
        // initialized it yet.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
        // The title is attached as the quote shown with the link.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .setQuote(title)
                .build();
        shareDialog.show(content);
    }

    public void share(String title, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The text puts the title and the URL on separate lines, so targets that ignore the
        // subject still get the title.
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
        // createChooser makes Android always ask for the target app, with share_via as the prompt;
        // JobsTest checks for this ACTION_CHOOSER intent.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
    }
}
