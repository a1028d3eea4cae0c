/*
 * Routes Cordova plugin actions to Facebook login, logout, link sharing and photo sharing, and
 * passes activity results back to the SDK session and to the share helper. Each execute call
 * builds a fresh share helper and session helper tied to the current callback context, so each
 * action reports to the JavaScript call that started it.
 */
package com.zalvovio.facebook;

import android.content.Intent;

import com.facebook.Session;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FacebookPlugin extends CordovaPlugin {

    private static final List<String> _permissions = Arrays.asList("publish_actions");
    private CallbackContext _callbackContext = null;
    private FacebookSession _fbSession = null;
    private FacebookShare _fbShare = null;

    public FacebookPlugin() {
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Registers this plugin for activity results so that the login and native share dialogs
        // can deliver their outcomes to onActivityResult.
        cordova.setActivityResultCallback(this);
        _callbackContext = callbackContext;
        // The share is built before the session because the session constructor takes the share,
        // which it later uses to run pending photo shares.
        _fbShare = new FacebookShare(cordova.getActivity(), _callbackContext, _fbSession, args);
        _fbSession = new FacebookSession(cordova.getActivity(), _callbackContext, _fbShare);
        if (action.equals("login")) {
            _fbSession.login();
        } else if (action.equals("logout")) {
            _fbSession.logout();
        } else if (action.equals("share")) {
            _fbShare.share();
        } else if (action.equals("sharePhoto")) {
            _fbShare.sharePhoto();
        } else {
            // Returning false tells Cordova the action is unknown.
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(cordova.getActivity(), requestCode, resultCode, data);
        }
        // A native share dialog's result goes to the share that presented it.
        _fbShare.onActivityResult(requestCode, resultCode, data);
    }

}
