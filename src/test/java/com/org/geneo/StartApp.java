package com.org.geneo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on its Robolectric host, which runs only under JUnit (see README): it does what Android
 * and the user would do, and prints the URL that the WebView opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts the app as the launcher does and answers its permission prompt with Allow or Deny. */
    static MainActivity start(boolean allow) {
        // TedPermission reads its context from this provider; the authority must be the
        // applicationId plus ".tedpermissionprovider".
        Robolectric.setupContentProvider(TedPermissionProvider.class, "com.org.geneo.tedpermissionprovider");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Robolectric's WebView never calls the page-load callbacks by itself.
        shadowOf((WebView) main.findViewById(R.id.webview)).performSuccessfulPageLoadClientCallbacks();
        Application app = RuntimeEnvironment.getApplication();
        // Null, and an exception on the next line, if the app has not asked for permissions.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        String[] permissions = prompt.getStringArrayExtra("permissions");
        if (allow) {
            // Granted before the prompt starts, so it finds them already held.
            shadowOf(app).grantPermissions(permissions);
        }
        TedPermissionActivity dialog = Robolectric.buildActivity(TedPermissionActivity.class, prompt).setup().get();
        if (!allow) {
            dialog.onRequestPermissionsResult(10, permissions, new int[permissions.length]);
        }
        // Runs the callbacks the answer posted, including the WebView's first load.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void start() {
        MainActivity main = start(true);
        System.out.println("WebView opened " + shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
