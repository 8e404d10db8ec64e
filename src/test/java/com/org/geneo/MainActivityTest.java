/*
 * Robolectric tests that start MainActivity through StartApp.start, then drive the WebView's
 * client, its chrome client and the "Android" JavaScript interface, and check the URLs loaded, the
 * intents started, the dialogs, the toasts and the analytics events. Three shadows replace
 * FirebaseAnalytics.logEvent and the two Play Core factories. Shadow methods have no link to the
 * test instance, so they share state with the tests through the static fields. setUp resets the
 * events and the update manager before each test. reviewManager is set only by
 * appReviewIsRequestedAndLaunched.
 */
package com.org.geneo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.R.id;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Analytics.class, MainActivityTest.UpdateFactory.class,
        MainActivityTest.ReviewFactory.class})
public class MainActivityTest {
    // The start of the exit prompt's message, matched by dialog().
    static final String EXIT = "Are you sure you want to exit?";
    // Maps each event name to its params. A second logEvent with the same name replaces the first
    // bundle, so tests see only the last params logged under each name.
    static final Map<String, Bundle> events = new HashMap<>();
    // Static so that the shadow's static create can return it. setUp replaces it before each test.
    static AppUpdateManager updateManager;
    static ReviewManager reviewManager;

    /** Observes what the app hands to FirebaseAnalytics, whose SDK sends nothing that a test can see. */
    @Implements(FirebaseAnalytics.class)
    public static class Analytics {
        @Implementation
        public void logEvent(String name, Bundle params) {
            // The real logEvent does not run, so the Bundle the app built is kept exactly as it
            // was passed.
            events.put(name, params);
        }
    }

    /** Hands the app Play Core's fake update manager in place of the Play Store. */
    @Implements(AppUpdateManagerFactory.class)
    public static class UpdateFactory {
        @Implementation
        public static AppUpdateManager create(Context context) {
            // Returns the same instance on every call, so a test can drive the very fake that the
            // app registered its listeners on.
            return updateManager;
        }
    }

    @Implements(ReviewManagerFactory.class)
    public static class ReviewFactory {
        @Implementation
        public static ReviewManager create(Context context) {
            // Gives whatever the test stored, which is null unless the test set reviewManager
            // before start().
            return reviewManager;
        }
    }

    MainActivity main;
    WebView web;
    MainActivity.WebAppInterface bridge;

    @Before
    public void setUp() {
        // Static fields outlive each test instance. Without this, an event logged by an earlier
        // test could satisfy a later containsKey check.
        events.clear();
        // A fresh fake stops update state, such as setUpdateAvailable, from carrying over between
        // tests.
        updateManager = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
    }

    private void start() {
        // true answers the permission prompt with Allow, so the portal page loads.
        main = StartApp.start(true);
        web = main.findViewById(R.id.webview);
        // The cast fails if the object registered under "Android" has another type.
        bridge = (MainActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
    }

    private String lastUrl() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private String route(String url) {
        // Requires the app to claim the URL. The result is whatever the app then loaded, or the
        // earlier URL if it only started an intent.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        return lastUrl();
    }

    private Intent nextStarted() {
        // Removes the intent from Robolectric's queue, so each call sees the next one, or null
        // when none is left.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as the work posted by dialog buttons and
        // by other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on screen, once its message is seen to start with the given text. */
    private static AlertDialog dialog(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the opening of the message has to match.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith(message));
        return dialog;
    }

    @Test
    public void startWithPermissionsOpensThePortal() {
        start();
        assertEquals("https://www.edu-portal.example/pwa?appversion=1.2.2", lastUrl());
    }

    @Test
    public void deniedPermissionsShowTheDeniedMessageThenAToast() {
        StartApp.start(false);
        // Denying brings up the explanation dialog. Its negative button leads to a toast listing
        // the denied permissions, with CAMERA first.
        dialog("If you reject permission").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission Denied\n[android.permission.CAMERA"));
    }

    @Test
    public void storedSignInOpensTheAutoLoginOnTheNextStart() {
        start();
        bridge.storeData("A1", "K1");
        // A second start() builds a new activity, so the IDs can only come from storage that
        // outlived the first one. A1 and K1 become asmid=A1&ukey=K1 ahead of appversion.
        start();
        assertEquals("https://student.edu-portal.example/portal_live/portalx_login.aspx?asmid=A1&ukey=K1"
                + "&appversion=1.2.2", lastUrl());
    }

    @Test
    public void linksAreRoutedByKind() {
        start();
        route("tel:12345");
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        route("mailto:help@edu-portal.example");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:help@edu-portal.example", mail.getDataString());
        // On login pages the app appends appversion, using ? when there is no query and & after an
        // existing one, as the next line shows.
        assertEquals("https://x.example/student_login.aspx?appversion=1.2.2", route("https://x.example/student_login.aspx"));
        assertEquals("https://x.example/geneox_login?s=1&appversion=1.2.2", route("https://x.example/geneox_login?s=1"));
        // This page loads unchanged but logs a Signup event.
        assertEquals("https://x.example/congratulations.php", route("https://x.example/congratulations.php"));
        assertEquals("user Signup", events.get("Signup").getString("data"));
        // route asserts true here too, so the app claims and loads even plain pages itself.
        assertEquals("https://x.example/page", route("https://x.example/page"));
    }

    @Test
    public void refreshReloadsExceptARunningMeeting() {
        start();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe);
        // SwipeRefreshLayout has no getter for its listener, so it is read from the library's
        // private field. A rename in the library breaks this line.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        refresh.onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(events.containsKey("onReload_device_details"));
        web.loadUrl("https://x.example/JoinMeeting.aspx");
        swipe.setRefreshing(true);
        // On a JoinMeeting page a refresh does not reload: the count stays at 1, but the spinner
        // is still turned off.
        refresh.onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void backAsksBeforeLeavingThePortalAndElseGoesBack() {
        start();
        // On the portal with no history, back asks before exiting. The negative button keeps both
        // the dialog and the activity from lasting: the dialog closes and the activity stays.
        main.onBackPressed();
        AlertDialog exit = dialog(EXIT);
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exit.isShowing() || main.isFinishing());

        web.loadUrl("https://x.example/lesson");
        shadowOf(web).setCanGoBack(true);
        // With history, back goes back in the WebView and shows no dialog.
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        main.onBackPressed();
        dialog(EXIT).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void fileInputStartsTheChooserAndHandsThePickedFileToThePage() {
        start();
        List<Uri[]> picked = new ArrayList<>();
        // FileChooserParams is abstract, so this one gives fixed answers, and its intent is a
        // GET_CONTENT for any type.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // picked::add is the ValueCallback. A true result means the app has taken the callback and
        // will answer it later.
        assertTrue(chrome.onShowFileChooser(web, picked::add, params));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri file = Uri.parse("content://media/external/images/1");
        // The result goes to the activity's onActivityResult, which hands the page an array
        // holding the one picked Uri.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get(0)[0]);

        // Makes startActivity throw when no activity resolves the intent. The app then returns
        // false and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(web, picked::add, params));
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeOpensBrowserGoesToLoginAndSharesToFacebook() throws InterruptedException {
        start();
        bridge.redirectToBrowser("https://x.example/notes");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://x.example/notes", browser.getDataString());

        // The bridge method runs off the main thread, as JavaScript calls do. join and then idle
        // let the work it posts to the main looper run, which reloads the portal.
        Thread javaBridge = new Thread(bridge::gotoPrevious);
        javaBridge.start();
        javaBridge.join();
        idle();
        assertEquals("https://www.edu-portal.example/pwa?appversion=1.2.2", lastUrl());

        bridge.shareFB("Quiz", "I scored 9", "https://x.example/badge.png");
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("Quiz", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text and the link are joined by a newline.
        assertEquals("I scored 9\nhttps://x.example/badge.png", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void appReviewIsRequestedAndLaunched() {
        List<Activity> launched = new ArrayList<>();
        // Records the activity the app launches the flow with, then keeps the fake's own
        // behaviour.
        reviewManager = new FakeReviewManager(RuntimeEnvironment.getApplication()) {
            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                launched.add(activity);
                return super.launchReviewFlow(activity, info);
            }
        };
        start();
        bridge.showAppReview();
        // Lets the review-info task's listener run, which is where the launch happens.
        idle();
        assertEquals(main, launched.get(0));
    }

    @Test
    public void pageEventsReachAnalytics() {
        start();
        bridge.logEventFromWeb("quiz_done");
        // The app puts the int 101 under "data" for events from the page.
        assertEquals(101, events.get("quiz_done").getInt("data"));
    }

    @Test
    public void availableUpdateStartsAndDownloadedUpdateOffersInstall() {
        FakeAppUpdateManager fake = (FakeAppUpdateManager) updateManager;
        // 23 is the version code the fake offers. On start the app opens the immediate flow.
        fake.setUpdateAvailable(23);
        start();
        assertTrue(fake.isImmediateFlowVisible());

        // The Play Store's part: the user leaves that flow, then takes a flexible update that downloads.
        fake.userRejectsUpdate();
        // 0 is AppUpdateType.FLEXIBLE, and the last argument is the request code.
        fake.startUpdateFlowForResult(fake.getAppUpdateInfo().getResult(), 0, main, 1);
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        // downloadCompletes tells the app's install-state listener. Idling lets the snackbar
        // appear.
        idle();
        // id here is the Material library's R.id, which holds the snackbar's views.
        assertEquals("New app is ready!", ((TextView) main.findViewById(id.snackbar_text)).getText().toString());
        // The snackbar action asks the fake to complete the update, which shows its install
        // splash.
        main.findViewById(id.snackbar_action).performClick();
        assertTrue(fake.isInstallSplashScreenVisible());
    }

    @Test
    public void pageMediaGoesFullScreenAndIsGranted() {
        start();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View video = new View(main);
        boolean[] hidden = {false};
        // onShowCustomView must attach the view to the decor view. onHideCustomView must detach it
        // and call the callback, as the asserts below check.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(main.getWindow().getDecorView(), video.getParent());
        assertNotNull(chrome.getDefaultVideoPoster());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        // Pages from the portal's origin get the camera and microphone.
        assertTrue(cameraAndMicGranted("https://www.edu-portal.example"));
    }

    @Test
    public void pagesOutsideThePortalGetNoBridgeCameraOrMic() {
        start();
        web.loadUrl("https://x.example/page");
        idle();
        bridge.storeData("X", "Y");
        bridge.redirectToBrowser("https://x.example/other");
        bridge.logEventFromWeb("spam");
        // On a page outside the portal, storeData is ignored, so the stored ID stays empty.
        assertEquals("", new SharedPrefDB(main).getStrAsmId());
        assertNull(nextStarted());
        assertFalse(events.containsKey("spam"));
        assertFalse(cameraAndMicGranted("https://x.example"));
    }

    /** Asks for the camera and microphone as a page from the given origin: true if granted, false if denied. */
    private boolean cameraAndMicGranted(String origin) {
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        List<Boolean> answer = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return asked; }
            // Checks for the very array asked for, so a grant of a copy or a subset counts as
            // false.
            public void grant(String[] resources) { answer.add(resources == asked); }
            public void deny() { answer.add(false); }
        });
        // Throws if the chrome client neither granted nor denied before returning.
        return answer.get(0);
    }
}
