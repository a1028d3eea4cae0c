/*
 * Drives Facebook login and logout through the SDK's active session and reports the signed-in
 * user, with its access token, back to the JavaScript caller. The login method reuses an open
 * active session or opens a new one for reading with email and birthday permissions. State changes
 * of that new session flow through statusCallback into onSessionStateChange, which fetches the
 * user, runs a pending share, or reports failure. A pending-action marker carries intent across
 * these asynchronous callbacks, such as telling a later close that a logout was requested.
 */
package com.zalvovio.facebook;

import android.app.Activity;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSession {
    private Activity _activity = null;
    private CallbackContext _callbackContext = null;
    private Session _session = null;

    private FacebookShare _fbShare = null;

    private enum PendingAction {
        NONE,
        LOGOUT,
        SHARE,
        SHARE_PHOTO
    }

    /**
     * Reset to NONE when an authorization error, a completed logout or a handled share consumes
     * it. While it is set, a cancel or authorization error reports "Authorization Error" instead
     * of "cancel".
     */
    public PendingAction _pendingAction = PendingAction.NONE;

    private Session.StatusCallback statusCallback =
        new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onSessionStateChange(session, state, exception);
            }
    };

    FacebookSession(Activity act, CallbackContext cbc, FacebookShare fbShare){
        _activity = act;
        _callbackContext = cbc;
        _session = Session.getActiveSession();
        _fbShare = fbShare;
    }

    /**
     * Makes the new session the active one before opening it, so later getActiveSession calls,
     * including the token lookup in sendUserObject, see it. The open result arrives asynchronously
     * through statusCallback.
     */
    public Session createNewSession() {
        Session session = new Session.Builder(_activity).build();
        Session.setActiveSession(session);
        session.openForRead(new Session.OpenRequest(_activity)
            .setCallback(statusCallback)
            .setPermissions(Arrays.asList("email", "user_birthday")));
        return session;
    }

    /**
     * Fetches the current user asynchronously for an already open session and hands the result,
     * which may be null, to sendUserObject.
     */
    public void getUserObject(Session session){
        Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                sendUserObject(user);
            }
        }).executeAsync();
    }

    public void login() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            getUserObject(session);
        } else {
            createNewSession();
        }
    }

    public void logout() {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }

        Session.setActiveSession(null);
        // Set after the session is cleared, so it affects only state callbacks delivered
        // afterwards; success is reported right away in any case.
        _pendingAction = PendingAction.LOGOUT;
        _callbackContext.success("Logged out");
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (_pendingAction != PendingAction.NONE && (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
            _callbackContext.error("Authorization Error");
            _pendingAction = PendingAction.NONE;
        } else if (exception instanceof FacebookOperationCanceledException) {
            _callbackContext.error("cancel");
        } else if (state.isOpened()) {
            // A token update on an already open session runs the pending share instead of fetching
            // the user again.
            if(state == SessionState.OPENED_TOKEN_UPDATED){
                handlePendingAction();
            } else {
                 Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        sendUserObject(user);
                    }
                });
                    Request.executeBatchAsync(request);
                }

        } else if (session.isClosed()) {
            // A close that follows logout is reported as success; any other close, such as a
            // failed open, is reported as a login failure.
            if(_pendingAction == PendingAction.LOGOUT){
                _pendingAction = PendingAction.NONE;
                _callbackContext.success("Success");
            } else {
                _callbackContext.error("Login Failed, possible hash error");
            }
        }
    }

    /**
     * Both share kinds clear the marker after forwarding, but FacebookShare acts only on
     * "SHARE_PHOTO".
     */
    private void handlePendingAction() {
        if (this._pendingAction == PendingAction.SHARE) {
            this._fbShare.handlePendingAction("SHARE");
            this._pendingAction = PendingAction.NONE;
        } else if (this._pendingAction == PendingAction.SHARE_PHOTO) {
            this._fbShare.handlePendingAction("SHARE_PHOTO");
            this._pendingAction = PendingAction.NONE;
        }
    }

    private void sendUserObject(GraphUser user) {
        if(user != null){
            JSONObject json = user.getInnerJSONObject();
            // The token comes from whichever session is active when the reply arrives, not from
            // the session the request was made with.
            String sessionToken = Session.getActiveSession().getAccessToken();

            try {
                json.put("accessToken", sessionToken);
            } catch (JSONException e) {
                _callbackContext.error("Could not retrieve user");
                e.printStackTrace();
            }

            _callbackContext.success(user.getInnerJSONObject());
        } else {
            _callbackContext.error("Could not retrieve user");
        }
    }
}
