/*
 * Publishes either a link story or a photo to Facebook, preferring the native share dialogs and
 * falling back to the web feed dialog for links. Arguments come from the JavaScript call as a
 * positional JSONArray, and outcomes are reported through the stored callback context, sometimes
 * with a toast. When a native dialog is presented, the helper and callback created for it are kept
 * in fields. This lets onActivityResult, called by the plugin, route the dialog's result back to
 * them; a later share replaces both.
 */
package com.zalvovio.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class FacebookShare {

    private Activity _activity = null;
    private CallbackContext _callbackContext = null;
    private FacebookSession _fbSession = null;
    private JSONArray _args = null;
    private Boolean _canPresentShareDialogWithPhotos = null;
    private UiLifecycleHelper _uiHelper = null;
    private FacebookDialog.Callback _dialogCallback = null;

    FacebookShare(Activity act, CallbackContext cbc, FacebookSession session, JSONArray args){
        _activity = act;
        _callbackContext = cbc;
        _fbSession = session;
        _args = args;
    }

    /**
     * Runs a share held back by the session; only "SHARE_PHOTO" does anything, and any other
     * string, including "SHARE", is ignored.
     */
    public void handlePendingAction(String action){
        if(action.equals("SHARE_PHOTO")) {
            sharePhoto();
        }
    }


    public void share() {
        try{
                // Arguments are read by position as name, caption, description, link and picture.
                // A missing index makes getString throw a JSONException, which the outer catch
                // reports as "Failed to share".
                final String name = _args.getString(0);
                final String caption = _args.getString(1);
                final String description = _args.getString(2);
                final String link = _args.getString(3);
                final String picture = _args.getString(4);

            // The native dialog is used only when the SDK reports that the share dialog feature is
            // available; otherwise the web feed dialog path below runs.
            boolean canPresentShareDialog = FacebookDialog.canPresentShareDialog(_activity.getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
            if (canPresentShareDialog) {
                // A new helper is created for each share, with no session callback; here it only
                // matches the dialog's later activity result to _dialogCallback.
                _uiHelper = new UiLifecycleHelper(_activity, null);
                _dialogCallback = new FacebookDialog.Callback() {
                    @Override
                    public void onError(FacebookDialog.PendingCall pendingCall, Exception exception, Bundle data) {
                        _callbackContext.error("error");
                    }

                    @Override
                    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                        Toast.makeText(_activity.getApplicationContext(), "Published", Toast.LENGTH_SHORT).show();
                        _callbackContext.success();
                    }
                };

                FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(_activity)
                        .setLink(link)
                        .setCaption(caption)
                        .setDescription(description)
                        .setPicture(picture)
                        .setName(name)
                        .build();
                    // present launches the dialog activity; tracking the returned pending call is
                    // what lets onActivityResult resolve the outcome.
                    _uiHelper.trackPendingDialogCall(shareDialog.present());
                } else {
                // Without the native share dialog, fall back to the web feed dialog
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Bundle params = new Bundle();
                        try {
                            params.putString("name", name);
                            params.putString("caption", caption);
                            params.putString("description", description);
                            params.putString("link", link);
                            params.putString("picture", picture);
                        }catch (Exception e){

                        }
                        WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(_activity, Session.getActiveSession(), params))
                            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                @Override
                                public void onComplete(Bundle values, FacebookException error) {
                                    // A post_id means the story was posted, and the id is returned
                                    // to the caller. No error but no post_id, or a cancellation
                                    // exception, both report "Canceled". Any other error reports
                                    // "Error posting".
                                    if (error == null) {
                                        final String postId = values.getString("post_id");
                                        if (postId != null) {
                                            Toast.makeText(_activity, "Posted story, id: "+postId, Toast.LENGTH_SHORT).show();
                                            _callbackContext.success(postId);
                                        } else {
                                            Toast.makeText(_activity.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
                                            _callbackContext.error("Canceled");
                                        }
                                    } else if (error instanceof FacebookOperationCanceledException) {
                                        Toast.makeText(_activity.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
                                        _callbackContext.error("Canceled");
                                    } else {
                                        Toast.makeText(_activity.getApplicationContext(), "Error posting", Toast.LENGTH_SHORT).show();
                                        _callbackContext.error("Error posting");
                                    }
                                }
                            })
                            .build();
                        feedDialog.show();
                    }
                });
            }
        }catch (Exception e) {
            _callbackContext.error("Failed to share");
        }
    }

    /**
     * Hands a native dialog's activity result to the helper that tracks it, which reports the
     * outcome through the dialog callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_uiHelper != null) {
            _uiHelper.onActivityResult(requestCode, resultCode, data, _dialogCallback);
        }
    }

    /**
     * Opens the content URI read-only through the content resolver, decodes it, and closes the
     * descriptor. BitmapFactory returns null rather than throwing when the data is not a decodable
     * image.
     */
    private Bitmap getBitmapFromUri(Uri uri)  throws IOException {
         ParcelFileDescriptor parcelFileDescriptor = _activity.getContentResolver().openFileDescriptor(uri, "r");
         FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
         Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
         parcelFileDescriptor.close();

         return image;
    }

    public void sharePhoto() {
        try {
            Bitmap image;
            if(_args.getString(0).contains("content://")){
                Uri uri = Uri.parse(_args.getString(0));
                image = getBitmapFromUri(uri);
            } else {
                URL url = new URL(_args.getString(0));
                InputStream stream = url.openConnection().getInputStream();
                image = BitmapFactory.decodeStream(stream);
                stream.close();
            }

            Log.v("mooverang", "trying to share photo");
            final FacebookDialog.PhotoShareDialogBuilder shareDialog = new FacebookDialog.PhotoShareDialogBuilder(_activity)
            .setApplicationName("mooverang")
            .addPhotos(Arrays.asList(image));
            // There is no web fallback for photos, so when the native photo dialog cannot be
            // presented the caller gets error code 404.
            if(shareDialog.canPresent()){
            Log.v("mooverang", "device can share photo");
            FacebookDialog dialog = shareDialog.build();

            // Replaces any helper and callback left by an earlier share so the next activity
            // result reaches this dialog.
            _uiHelper = new UiLifecycleHelper(_activity, null);
            _dialogCallback = new FacebookDialog.Callback() {
                    @Override
                    public void onError(FacebookDialog.PendingCall pendingCall, Exception exception, Bundle data) {
                        _callbackContext.error(500);
                    }

                    @Override
                    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                        Toast.makeText(_activity.getApplicationContext(), "Published", Toast.LENGTH_SHORT).show();
                        _callbackContext.success();
                    }
                };

            _uiHelper.trackPendingDialogCall(dialog.present());
        } else {
            _callbackContext.error(404);
        }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure reading the argument, parsing the URL, loading the image or presenting
            // the dialog lands here and is reported as 500, the same code the dialog's onError
            // sends.
            _callbackContext.error(500);
        }
    }
}
