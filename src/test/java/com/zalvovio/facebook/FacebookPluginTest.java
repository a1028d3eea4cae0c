/*
 * Drives the FacebookPlugin Cordova plug-in end to end under Robolectric. Each test starts a real
 * CordovaActivity, takes the bridge secret and the JavaScript interface out of its web view, and
 * sends actions through ExposedJsApi.exec as page script would. Answers are polled from the
 * bridge's message queue while the main looper is idled, so results posted from other threads get
 * delivered. Dialogs that the SDK opens are driven by posting their page's form to the local HTTPS
 * server named in Settings.setFacebookDomain, then handing the redirect it returns to the dialog's
 * WebViewClient. The shared calls counter must stay in step with the callback ids that tests
 * hard-code.
 */
package com.zalvovio.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.sun.net.httpserver.HttpServer;
import com.zalvovio.facebook.stubs.FacebookServer;
import com.zalvovio.facebook.stubs.ShadowRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * ShadowRequest replaces the SDK's Request.createConnection; com.facebook must be listed as
 * instrumented or Robolectric would load the SDK classes unchanged and the shadow would never
 * apply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRequest.class, instrumentedPackages = "com.facebook")
public class FacebookPluginTest {

    /** Cordova's own activity, started the way an app's main activity starts it. */
    public static class Host extends CordovaActivity {
        @Override
        public void onCreate(Bundle state) {
            // init() must come after super.onCreate: it builds appView, which startHost then
            // reaches by reflection; without it appView stays null.
            super.onCreate(state);
            init();
        }
    }

    /** Serves files by their path, as a photo app's content provider would. */
    public static class Photos extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The URI's path is taken as a local file path, so a URI with authority photos and
            // path /tmp/x.png opens /tmp/x.png; the mode argument is ignored and the file is
            // always read-only.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The protocol versions that the Facebook app's platform provider lists. */
    public static class Versions extends Photos {
        /**
         * Registered in the share test under the Facebook app's platform provider authority, so
         * the SDK's query for supported protocol versions gets these two rows in a single version
         * column.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            versions.addRow(new Object[] {20130618});
            versions.addRow(new Object[] {20141218});
            return versions;
        }
    }

    /**
     * Form-encoded user fields for the login page; the server decodes them, so Graph /me later
     * returns id 7, a plus sign becomes a space, and post ids start with 7_.
     */
    private static final String ANN = "id=7&name=Ann+Lee&email=ann%40example.com";

    private FacebookServer facebook;
    private Host host;
    private ExposedJsApi js;
    /**
     * Bridge secret from the gap_init prompt; every exec and retrieveJsMessages call must pass it
     * or the bridge rejects the call.
     */
    private int secret;
    /**
     * Last callback number used; each call or login pre-increments it, so the first one in a test
     * is cb1.
     */
    private int calls;

    @Before
    public void startHost() throws Exception {
        // Session keeps the active session and staticContext in static fields, which outlive one
        // test in the same JVM; both are nulled so no test starts with an earlier test's session.
        Session.setActiveSession(null);
        ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
        // The server starts before setFacebookDomain because its domain carries the port picked at
        // bind time.
        facebook = new FacebookServer();
        Settings.setFacebookDomain(facebook.domain());
        // setup() runs create, start and resume, so Host.onCreate has called init() before the
        // reflection below.
        host = Robolectric.buildActivity(Host.class).setup().get();
        Object engine = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(host, "appView"), "getEngine");
        CordovaBridge bridge = ReflectionHelpers.getField(engine, "bridge");
        // The gap_init prompt makes the bridge generate a new secret and return it as text; the 0
        // selects bridge mode 0.
        secret = Integer.parseInt(bridge.promptOnJsPrompt("https://localhost/index.html", "", "gap_init:0"));
        // _cordovaNative is the name under which the engine registers ExposedJsApi with the
        // WebView.
        js = (ExposedJsApi) shadowOf((WebView) ReflectionHelpers.getField(engine, "webView")).getJavascriptInterface("_cordovaNative");
    }

    @After
    public void stopServer() {
        facebook.stop();
    }

    /** Calls the plug-in as cordova.js does and waits for its answer, e.g. "S01 cb1 sLogged out". */
    private String call(String action, String args) throws Exception {
        // Answers come back in Cordova's encoding: S or F for success, 0 for not keeping the
        // callback, the status (1 OK, 7 invalid action, 9 error), the callback id, then a type
        // letter such as s for string or n for number before the payload.
        String id = "cb" + ++calls;
        // exec may already return queued messages, so they seed the wait instead of being lost.
        return answer(id, js.exec(secret, "FacebookPlugin", action, id, args));
    }

    private String answer(String id, String messages) throws Exception {
        // Polls up to 500 times at 20 ms, about 10 s; the id is matched with a space on both sides
        // so cb1 never matches cb12. If the answer never arrives, the last batch is used and the
        // comparison fails, or it throws if that batch is null.
        for (int i = 0; i < 500 && (messages == null || !messages.contains(" " + id + " ")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            messages = js.retrieveJsMessages(secret, false);
        }
        // The bridge prefixes each message with its length and a space, so dropping through the
        // first space turns 19 S01 cb2 sLogged out into S01 cb2 sLogged out; this assumes the
        // answer is the only message in the batch.
        return messages.substring(messages.indexOf(' ') + 1);
    }

    /** Posts a form, as the browser would, to the stand-in's page that a dialog loads; gives its redirect. */
    private String browse(String dialogUrl, String form) throws Exception {
        // Only the dialog URL's path is kept, on the m. host of the local domain; the parameters
        // travel in the posted form instead.
        URL url = new URL("https://m." + facebook.domain() + Uri.parse(dialogUrl).getPath());
        HttpURLConnection page = (HttpURLConnection) url.openConnection();
        // The redirect target uses the fbconnect scheme, which must be read from Location rather
        // than followed.
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        page.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Reading the header sends the POST and waits for the response.
        return page.getHeaderField("Location");
    }

    private static WebView dialogPage() {
        // getWebView is called on the SDK's most recent dialog by reflection.
        return ReflectionHelpers.callInstanceMethod(ShadowDialog.getLatestDialog(), "getWebView");
    }

    /**
     * Asks to log in, runs the LoginActivity that this starts, hands its login dialog the redirect
     * that the login page gives the posted user (or the given one), and routes its result back.
     */
    private String login(String user, String redirect) throws Exception {
        String id = "cb" + ++calls;
        // exec is called directly instead of through call(), because LoginActivity has to be run
        // before waiting for the answer.
        String messages = js.exec(secret, "FacebookPlugin", "login", id, "[]");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // Granted before LoginActivity is built so that its permission check passes under
        // Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started.intent);
        // LoginActivity finishes without logging in when it has no calling package, so the host's
        // package is set before setup().
        shadowOf(controller.get()).setCallingPackage(host.getPackageName());
        ShadowActivity loginActivity = shadowOf(controller.setup().get());
        WebView page = dialogPage();
        // With no user, the given redirect goes straight to the dialog's client; otherwise the
        // user's fields are posted to the page the dialog loaded, and the server's redirect
        // carries a freshly issued token.
        page.getWebViewClient().shouldOverrideUrlLoading(page, user == null ? redirect : browse(shadowOf(page).getLastLoadedUrl(), user));
        // Hands LoginActivity's result to the host as Android would after it finishes, which
        // reaches the plug-in's activity-result handling.
        shadowOf(host).receiveResult(started.intent, loginActivity.getResultCode(), loginActivity.getResultIntent());
        return answer(id, messages);
    }

    private static JSONObject user(String answer) throws Exception {
        // A success answer for any callback id starts with S01 cb; the user JSON begins at the
        // first brace.
        assertEquals("S01 cb", answer.substring(0, 6));
        return new JSONObject(answer.substring(answer.indexOf('{')));
    }

    @Test
    public void logoutClosesAndClearsTheSession() throws Exception {
        // Login takes cb1 and logout cb2.
        login(ANN, null);
        assertEquals("S01 cb2 sLogged out", call("logout", "[]"));
        assertNull(Session.getActiveSession());
        js.exec(secret, "FacebookPlugin", "login", "cb3", "[]");
        // A new login must start LoginActivity again, which shows that logout left no token that
        // could reopen the session silently.
        assertNotNull("the token stayed cached", shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertEquals("F07 cb1 sInvalid action", call("poke", "[]"));
    }

    @Test
    public void loginSendsUserAndReusesOpenSession() throws Exception {
        JSONObject first = user(login(ANN, null));
        assertEquals("Ann Lee", first.getString("name"));
        assertEquals(Session.getActiveSession().getAccessToken(), first.getString("accessToken"));

        // With the session still open, a second login answers the same user and starts no
        // activity.
        assertEquals(first.toString(), user(call("login", "[]")).toString());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void loginCancelledFailedOrWithUnknownTokenAnswersError() throws Exception {
        // The three redirects are a cancel, a success carrying an error parameter, and a token
        // that the server never issued, so Graph /me answers 400 and the user cannot be fetched.
        assertEquals("F09 cb1 scancel", login(null, "fbconnect://cancel"));
        assertEquals("F09 cb2 sLogin Failed, possible hash error", login(null, "fbconnect://success?error=server_error"));
        assertEquals("F09 cb3 sCould not retrieve user", login(null, "fbconnect://success#access_token=never-issued&expires_in=3600"));
    }

    @Test
    public void shareLinkPostsStoryThroughFeedDialog() throws Exception {
        login(ANN, null);
        // The five arguments in order become the feed dialog's name, caption, description, link
        // and picture parameters, as the loop below checks.
        JSONArray story = new JSONArray(new String[] {"Trip", "Caption", "Description", "https://example.com/trip", "https://example.com/trip.png"});
        String messages = js.exec(secret, "FacebookPlugin", "share", "cb2", story.toString());
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = dialogPage();
        Uri feed = Uri.parse(shadowOf(page).getLastLoadedUrl());
        String[] keys = {"name", "caption", "description", "link", "picture"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(story.getString(i), feed.getQueryParameter(keys[i]));
        }
        // The encoded query, which carries the access token, is posted as the form; the server
        // stores the post as id 7_1, from user id 7 and the first post count.
        page.getWebViewClient().shouldOverrideUrlLoading(page, browse(feed.toString(), feed.getEncodedQuery()));
        assertEquals("S01 cb2 s7_1", answer("cb2", messages));
        assertEquals("Posted story, id: 7_1", ShadowToast.getTextOfLatestToast());
        assertEquals("https://example.com/trip", facebook.post("7_1").get("link"));

        messages = js.exec(secret, "FacebookPlugin", "share", "cb3", story.toString());
        shadowOf(Looper.getMainLooper()).idle();
        page = dialogPage();
        // A success redirect without post_id counts as cancelled.
        page.getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success");
        assertEquals("F09 cb3 sCanceled", answer("cb3", messages));
        assertEquals("Publish cancelled", ShadowToast.getTextOfLatestToast());
    }

    /** The Facebook app's share dialog, as a debuggable app sees it on an emulator, gives back the call when posted. */
    @Test
    public void shareLinkThroughFacebookAppAnswersItsResult() throws Exception {
        // A generic brand with the debuggable flag lets the SDK's app-signature check accept the
        // package below without a Facebook signature.
        ShadowBuild.setBrand("generic");
        host.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ComponentName app = new ComponentName("com.facebook.katana", "com.facebook.katana.Share");
        IntentFilter platform = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        platform.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity and its platform intent filter let the share intent resolve to the Facebook
        // app.
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(app, platform);
        Robolectric.setupContentProvider(Versions.class, "com.facebook.katana.provider.PlatformProvider");
        String[] answers = {"S01 cb1 sOK", "F09 cb2 serror"};
        for (int i = 0; i < answers.length; i++) {
            String id = "cb" + ++calls;
            String messages = js.exec(secret, "FacebookPlugin", "share", id, "[\"Trip\",\"\",\"\",\"https://example.com/trip\",\"\"]");
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            // The first round returns RESULT_OK with the intent as data and answers OK; the second
            // is cancelled with no data and answers error.
            shadowOf(host).receiveResult(started.intent, i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, i == 0 ? started.intent : null);
            assertEquals(answers[i], answer(id, messages));
        }
    }

    @Test
    public void shareWithMissingArgFails() throws Exception {
        // Four arguments instead of five.
        assertEquals("F09 cb1 sFailed to share", call("share", "[\"Trip\",\"Caption\",\"Description\",\"https://example.com\"]"));
    }

    @Test
    public void sharePhotoWithoutFacebookAppAnswers404Or500() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 PNG, written to a temp file for the content URI and served over HTTP for the
        // web URL.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), png.toByteArray());
        Robolectric.setupContentProvider(Photos.class, "photos");
        // Port 0 binds any free loopback port; paths other than /photo.png get the server's
        // default 404.
        HttpServer photos = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        photos.createContext("/photo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        photos.start();
        String site = "http://localhost:" + photos.getAddress().getPort();
        try {
            // Both photos load, then the plug-in answers 404 because no Facebook app is set up;
            // the missing URL fails to download and answers 500.
            assertEquals("F09 cb1 n404", call("sharePhoto", "[\"" + site + "/photo.png\"]"));
            assertEquals("F09 cb2 n404", call("sharePhoto", "[\"content://photos" + file.getPath() + "\"]"));
            assertEquals("F09 cb3 n500", call("sharePhoto", "[\"" + site + "/missing.png\"]"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            photos.stop(0);
        }
    }
}
