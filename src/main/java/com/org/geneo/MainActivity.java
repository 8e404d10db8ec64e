/*
 * Wraps a web portal in a WebView and links its pages to native Android features. onCreate reads
 * the installed version, starts a Play Core update check, configures the WebView with its two
 * clients and the JavaScript bridge, loads the saved session values, and asks for runtime
 * permissions through TedPermission; onPermissionGranted then picks the starting URL. myWebClient
 * records each page URL in pageUrl and reroutes tel:, mailto: and login links, and WebAppInterface
 * calls are honoured only when isPortal accepts that URL. A file chooser callback waits in
 * uploadMessage until onActivityResult answers it, and bundleFromJson turns small JSON literals
 * into analytics Bundles.
 */
package com.org.geneo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements PermissionListener
{
  /**
   * Request code for the WebView file chooser; onActivityResult routes its answer back to
   * uploadMessage by this value.
   */
  private static final int FILE_CHOOSER_RESULT_CODE = 100;
  /**
   * Request code for the Play immediate update flow; a non-OK result for it ends in the "Cancel"
   * toast in onActivityResult.
   */
  private static final int RC_APP_UPDATE = 101;
  /**
   * Log tag for bundleFromJson's warnings.
   */
  public static final String TAG = "AnalyticsWebInterface";
  /**
   * asm_Id and u_key are read from SharedPrefDB once in onCreate and decide in onPermissionGranted
   * whether the auto-login URL is used; storeData writes new values to the store but not to these
   * fields.
   */
  String asm_Id;
  private FirebaseAnalytics mAnalytics;
  private AppUpdateManager mAppUpdateManager;
  /**
   * Single-Uri callback used only by the pre-Lollipop branch of onActivityResult, which answers it
   * once and clears it.
   */
  private ValueCallback<Uri> mUploadMessage;
  private ReviewManager manager;
  private WebView mywebView;
  private ReviewInfo reviewInfo;
  SharedPrefDB sessionManager;
  SwipeRefreshLayout swipeRefreshLayout;
  String u_key;
  /**
   * Pending callback of the open file chooser; at most one is kept, since onShowFileChooser ends
   * an older one with null before storing the new one.
   */
  public ValueCallback<Uri[]> uploadMessage;
  /**
   * Default version, replaced by the installed package version in onCreate, onPermissionGranted
   * and the login redirect, and sent to the server as appversion.
   */
  String versionName = "1.2.2";
  /**
   * Ends in "appversion=" so the version string is concatenated straight after it.
   */
  String urlLogin = "https://www.edu-portal.example/pwa?appversion=";
  /**
   * Ends in "asmid=", so onPermissionGranted appends the id, then "&ukey=" and "&appversion=".
   */
  String urlAutoLogin = "https://student.edu-portal.example/portal_live/portalx_login.aspx?asmid=";
  // the page in the web view now, set when it starts loading; the bridge reads it on its own thread
  volatile String pageUrl;
  /**
   * Registered with the update manager in onCreate; only the DOWNLOADED state is acted on, by
   * offering the install snackbar.
   */
  private InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {
    @Override
    public void onStateUpdate(InstallState installState) {
      if (installState.installStatus() == InstallStatus.DOWNLOADED) {
        MainActivity.this.showCompletedUpdate();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      // If the package lookup fails, versionName keeps its default "1.2.2".
      this.versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    setContentView(R.layout.activity_main);
    this.mAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
    this.mAppUpdateManager = AppUpdateManagerFactory.create(this);
    // The listener is registered before update info is requested, so download progress of any
    // started update reaches it.
    this.mAppUpdateManager.registerListener(this.installStateUpdatedListener);
    // Asynchronous check; an available update that allows the IMMEDIATE type starts the
    // full-screen flow, whose result returns to onActivityResult under RC_APP_UPDATE.
    this.mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
      @Override
      public void onSuccess(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
          try {
            MainActivity.this.mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, RC_APP_UPDATE);
          } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
          }
        }
      }
    });
    this.mywebView = (WebView) findViewById(R.id.webview);
    this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
    this.mywebView.requestFocus();
    WebSettings webSettings = this.mywebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    this.mywebView.setSoundEffectsEnabled(true);
    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    // Removes the "; wv" marker from the default user agent, so the server sees the string a
    // normal browser on the device would send.
    webSettings.setUserAgentString(webSettings.getUserAgentString().replace("; wv", ""));
    this.mywebView.getSettings().setSupportMultipleWindows(true);
    this.mywebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    this.mywebView.setWebViewClient(new myWebClient());
    // Exposes WebAppInterface to page scripts as window.Android; its methods run off the UI
    // thread, which is why each one checks pageUrl and posts view work with runOnUiThread.
    this.mywebView.addJavascriptInterface(new WebAppInterface(this), "Android");
    webSettings.setDomStorageEnabled(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setSupportZoom(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDisplayZoomControls(false);
    // Lets audio and video start without a user tap.
    webSettings.setMediaPlaybackRequiresUserGesture(false);
    // Restores the back/forward history saved before recreation into the same view held in
    // mywebView.
    if (savedInstanceState != null) {
      ((WebView) findViewById(R.id.webview)).restoreState(savedInstanceState);
    }
    SharedPrefDB sharedPrefDB = new SharedPrefDB(this);
    this.sessionManager = sharedPrefDB;
    this.asm_Id = sharedPrefDB.getStrAsmId();
    this.u_key = this.sessionManager.getStrUKey();
    // Handles fullscreen video, camera and microphone requests from pages, and file inputs.
    this.mywebView.setWebChromeClient(new WebChromeClient() {
      private View mCustomView;
      private WebChromeClient.CustomViewCallback mCustomViewCallback;
      private int mOriginalOrientation;

      @Override
      public Bitmap getDefaultVideoPoster() {
        // A poster is returned only while a fullscreen view is showing; otherwise null is
        // returned.
        if (this.mCustomView == null) {
          return null;
        }
        return BitmapFactory.decodeResource(MainActivity.this.getApplicationContext().getResources(), R.drawable.default_video_poster);
      }

      @Override
      public void onHideCustomView() {
        ((FrameLayout) MainActivity.this.getWindow().getDecorView()).removeView(this.mCustomView);
        this.mCustomView = null;
        MainActivity.this.setRequestedOrientation(this.mOriginalOrientation);
        this.mCustomViewCallback.onCustomViewHidden();
        this.mCustomViewCallback = null;
      }

      @Override
      public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {
        View view = this.mCustomView;
        // A second show request while one view is already fullscreen hides the current view and
        // does not show the new one.
        if (view != null) {
          onHideCustomView();
          return;
        }
        this.mCustomView = paramView;
        // Saved so onHideCustomView can put the orientation back.
        this.mOriginalOrientation = MainActivity.this.getRequestedOrientation();
        this.mCustomViewCallback = paramCustomViewCallback;
        ((FrameLayout) MainActivity.this.getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      }

      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // All requested resources, such as camera and microphone, are granted only to origins
        // isPortal accepts; any other origin is denied outright.
        if (MainActivity.this.isPortal(request.getOrigin().toString())) {
          request.grant(request.getResources());
        } else {
          request.deny();
        }
      }

      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Ends an older pending request with null so that page's input gets an empty answer before
        // the new request takes its place.
        if (MainActivity.this.uploadMessage != null) {
          MainActivity.this.uploadMessage.onReceiveValue(null);
          MainActivity.this.uploadMessage = null;
        }
        MainActivity.this.uploadMessage = filePathCallback;
        // The intent is built from the page's file input, such as its accepted types.
        Intent intent = fileChooserParams.createIntent();
        try {
          MainActivity.this.startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
          return true;
        } catch (ActivityNotFoundException e) {
          MainActivity.this.uploadMessage = null;
          Toast.makeText(MainActivity.this.getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
          return false;
        }
      }
    });
    // On Android 13 and later the media read permissions are requested too; the result comes back
    // through onPermissionGranted or onPermissionDenied.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      TedPermission.create().setPermissionListener(this).setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]").setPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO").check();
    } else {
      TedPermission.create().setPermissionListener(this).setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]").setPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS").check();
    }
    this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // getOriginalUrl gives the URL first requested for the current page, before redirects.
        String currentUrl = MainActivity.this.mywebView.getOriginalUrl();
        // For example, model Pixel 7 on release 14 gives {Model:"Pixel 7",version:14}, stored as a
        // String and an Integer.
        Bundle bundle = MainActivity.this.bundleFromJson("{Model:" + JSONObject.quote(Build.MODEL) + ",version:" + Build.VERSION.RELEASE + "}");
        MainActivity.this.mAnalytics.logEvent("onReload_device_details", bundle);
        if (currentUrl != null && !currentUrl.isEmpty()) {
          // a running meeting must not be reloaded
          if (!currentUrl.contains("JoinMeeting.aspx")) {
            MainActivity.this.mywebView.reload();
            return;
          } else {
            // No reload happens here, so the spinner must be stopped by hand.
            MainActivity.this.swipeRefreshLayout.setRefreshing(false);
            return;
          }
        }
        // Reached when no page is loaded: the event is logged and the spinner stopped.
        MainActivity.this.mAnalytics.logEvent("onReload_null", MainActivity.this.bundleFromJson("{data:'null'}"));
        MainActivity.this.swipeRefreshLayout.setRefreshing(false);
      }
    });
  }

  public class myWebClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap facIcon) {
      super.onPageStarted(view, url, facIcon);
      // Set when loading starts, so bridge calls made by the new page are checked against its own
      // URL.
      MainActivity.this.pageUrl = url;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Stops the pull-to-refresh spinner after every finished load.
      MainActivity.this.swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // tel: links open the dialer; true is returned so the WebView does not try to load the
      // scheme itself.
      if (url.startsWith("tel:")) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        try {
          MainActivity.this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(MainActivity.this.getApplicationContext(), "Cannot Open Link", Toast.LENGTH_LONG).show();
        }
        view.reload();
        return true;
      } else if (url.contains("mailto:")) {
        Context context = view.getContext();
        // Any URL containing "mailto:", not only one starting with it, is handed to a mail app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
          context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(MainActivity.this.getApplicationContext(), "Cannot Open Link", Toast.LENGTH_LONG).show();
        }
        return true;
      } else if (!url.contains("appversion") && (url.contains("student_login") || url.contains("geneox_login"))) {
        // login pages get the installed app version appended
        Log.e("Load_URL: ", url);
        // For example, ".../student_login.aspx?x=1" is loaded again as
        // ".../student_login.aspx?x=1&appversion=1.2.2"; that URL contains "appversion", so on its
        // next pass it skips this branch instead of looping.
        try {
          PackageManager manager = MainActivity.this.getApplicationContext().getPackageManager();
          PackageInfo info = manager.getPackageInfo(MainActivity.this.getApplicationContext().getPackageName(), 0);
          MainActivity.this.versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
        if (url.contains("?")) {
          view.loadUrl(url + "&appversion=" + MainActivity.this.versionName);
        } else {
          view.loadUrl(url + "?appversion=" + MainActivity.this.versionName);
        }
        return true;
      } else if (url.contains("congratulations-pwa.php") || url.contains("congratulations.php")) {
        // Signup confirmation pages log a "Signup" event, then load as usual.
        Log.e("analytics: ", MainActivity.this.mAnalytics.toString());
        MainActivity.this.mAnalytics.logEvent("Signup", MainActivity.this.bundleFromJson("{data:'user Signup'}"));
        view.loadUrl(url);
        return true;
      } else {
        // All other URLs, from any host, load in this same WebView.
        view.loadUrl(url);
        return true;
      }
    }
  }

  /**
   * Picks the first page once permissions are granted.
   */
  @Override
  public void onPermissionGranted() {
    String installedVersion;
    try {
      PackageManager manager = getApplicationContext().getPackageManager();
      PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
      installedVersion = info.versionName;
      this.versionName = installedVersion;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // A non-empty stored asm id or u key selects the auto-login URL, built from the store's
    // current values; for example, id "A1" with an empty key gives urlAutoLogin +
    // "A1&ukey=&appversion=1.2.2". matches("") is true only for the empty string.
    String asmId = this.asm_Id;
    if (asmId != null && !asmId.matches("")) {
      this.mywebView.loadUrl(this.urlAutoLogin + this.sessionManager.getStrAsmId() + "&ukey=" + this.sessionManager.getStrUKey() + "&appversion=" + this.versionName);
      return;
    }
    String uKey = this.u_key;
    if (uKey != null && !uKey.matches("")) {
      this.mywebView.loadUrl(this.urlAutoLogin + this.sessionManager.getStrAsmId() + "&ukey=" + this.sessionManager.getStrUKey() + "&appversion=" + this.versionName);
    } else {
      this.mywebView.loadUrl(this.urlLogin + this.versionName);
    }
  }

  @Override
  public void onPermissionDenied(List<String> deniedPermission) {
    // Only a toast is shown on this path; no page is loaded.
    Toast.makeText(this, "Permission Denied\n" + deniedPermission.toString(), Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onBackPressed() {
    // On login or home pages, back asks to exit; elsewhere it goes back in history when possible,
    // and otherwise asks to exit. Each step logs its own analytics event.
    String currentUrl = this.mywebView.getOriginalUrl();
    Bundle bundleDevice = bundleFromJson("{Model:" + JSONObject.quote(Build.MODEL) + ",version:" + Build.VERSION.RELEASE + "}");
    this.mAnalytics.logEvent("onBackPress_device_details", bundleDevice);
    if (currentUrl != null && !currentUrl.isEmpty()) {
      this.mAnalytics.logEvent("onBackPress", bundleFromJson("{data:" + JSONObject.quote(currentUrl) + "}"));
      // contains() matches anywhere in the URL, so one of these markers inside a query string also
      // counts as a home page.
      if (currentUrl.contains("https://qa.edu-portal.example/pwa") || currentUrl.contains("https://www.edu-portal.example/pwa") || currentUrl.contains("/student_login.aspx")) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to exit?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            MainActivity.this.finish();
          }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
          }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
        return;
      } else if (this.mywebView.canGoBack()) {
        this.mAnalytics.logEvent("onBackPress_In_go_back", bundleFromJson("{data:'true'}"));
        this.mywebView.goBack();
        return;
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to exit?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            MainActivity.this.finish();
          }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
          }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
        return;
      }
    }
    // Reached only when the WebView has no URL.
    this.mAnalytics.logEvent("onBackPress_URL_value", bundleFromJson("{data:'null'}"));
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("Are you sure you want to exit?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.this.finish();
      }
    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
      }
    });
    AlertDialog alert11 = builder.create();
    alert11.show();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // An immediate update already running, for instance one left when the app went to the
    // background, is started again so it can finish.
    this.mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
      @Override
      public void onSuccess(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
          try {
            MainActivity.this.mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, RC_APP_UPDATE);
          } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
          }
        }
      }
    });
  }

  private void showCompletedUpdate() {
    // The snackbar stays until acted on; tapping install calls completeUpdate, which asks Play to
    // install the downloaded update.
    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "New app is ready!", Snackbar.LENGTH_INDEFINITE);
    snackbar.setAction("install", new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        MainActivity.this.mAppUpdateManager.completeUpdate();
      }
    });
    snackbar.show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Tracing the cases: on Lollipop and later a chooser result is answered here, and an update
    // result that is OK needs no action; an update result that is not OK fails this test and
    // reaches the "Cancel" toast below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (requestCode != RC_APP_UPDATE || resultCode == RESULT_OK)) {
      if (requestCode == FILE_CHOOSER_RESULT_CODE) {
        if (this.uploadMessage == null) {
          return;
        }
        // parseResult gives null on cancel, which still ends the page's request.
        this.uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        this.uploadMessage = null;
      }
    } else if (requestCode == FILE_CHOOSER_RESULT_CODE) {
      if (this.mUploadMessage == null) {
        return;
      }
      // Before Lollipop only one Uri is returned, and none on cancel or missing data.
      Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
      this.mUploadMessage.onReceiveValue(result);
      this.mUploadMessage = null;
    } else if (requestCode == RC_APP_UPDATE && resultCode != RESULT_OK) {
      Toast.makeText(this, "Cancel", Toast.LENGTH_LONG).show();
    } else if (requestCode != FILE_CHOOSER_RESULT_CODE) {
      Toast.makeText(getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Requests review info, then launches the in-app review flow with it; the empty success listener
   * means the outcome is not used. Only a failed request shows a toast.
   */
  void activeReviewFlow() {
    this.manager = ReviewManagerFactory.create(this);
    Task<ReviewInfo> request = this.manager.requestReviewFlow();
    request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
      @Override
      public void onComplete(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
          MainActivity.this.reviewInfo = task.getResult();
          Task<Void> flow = MainActivity.this.manager.launchReviewFlow(MainActivity.this, MainActivity.this.reviewInfo);
          flow.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
            }
          });
          return;
        }
        Toast.makeText(MainActivity.this, "Review failed to start", Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Methods callable from page JavaScript as Android.<name>; each returns silently unless isPortal
   * accepts the page now loaded.
   */
  public class WebAppInterface {
    Context mContext;

    WebAppInterface(Context context) {
      this.mContext = context;
    }

    @JavascriptInterface
    public void gotoPrevious() {
      if (!MainActivity.this.isPortal(MainActivity.this.pageUrl)) {
        return;
      }
      // loadUrl must run on the UI thread, while bridge calls arrive on another thread.
      MainActivity.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          MainActivity.this.mywebView.loadUrl(MainActivity.this.urlLogin + MainActivity.this.versionName);
        }
      });
    }

    @JavascriptInterface
    public void fnShowPDF(String fileUrl) {
      if (!MainActivity.this.isPortal(MainActivity.this.pageUrl)) {
        return;
      }
      // Opens PDFViewActivity with the page-supplied URL in the "fileUrl" extra.
      Intent i = new Intent(MainActivity.this, PDFViewActivity.class);
      i.putExtra("fileUrl", fileUrl);
      MainActivity.this.startActivity(i);
    }

    @JavascriptInterface
    public void shareFB(String Title, String description, String imageURL) {
      if (!MainActivity.this.isPortal(MainActivity.this.pageUrl)) {
        return;
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      // The share intent is limited to one named app package.
      intent.setPackage("com.facebook.katana");
      intent.putExtra(Intent.EXTRA_SUBJECT, Title);
      // The shared text is the description and the image URL on separate lines.
      intent.putExtra(Intent.EXTRA_TEXT, description + "\n" + imageURL);
      MainActivity.this.startActivity(intent);
    }

    @JavascriptInterface
    public void showAppReview() {
      if (!MainActivity.this.isPortal(MainActivity.this.pageUrl)) {
        return;
      }
      MainActivity.this.activeReviewFlow();
    }

    @JavascriptInterface
    public void redirectToBrowser(String urlToOpen) {
      if (!MainActivity.this.isPortal(MainActivity.this.pageUrl)) {
        return;
      }
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // The URL is handed to whichever app handles ACTION_VIEW for it.
      intent.setData(Uri.parse(urlToOpen));
      MainActivity.this.startActivity(intent);
    }

    @JavascriptInterface
    public void storeData(String asmId, String ukey) {
      if (!MainActivity.this.isPortal(MainActivity.this.pageUrl)) {
        return;
      }
      // Saved for the next launch; asm_Id and u_key in this instance keep their onCreate values.
      MainActivity.this.sessionManager.setStrAsmId(asmId);
      MainActivity.this.sessionManager.setStrUKey(ukey);
    }

    @JavascriptInterface
    public void logEventFromWeb(String strEventName) {
      if (!MainActivity.this.isPortal(MainActivity.this.pageUrl)) {
        return;
      }
      // Every web event carries the same parameter, data=101 as an Integer; only the name comes
      // from the page.
      Bundle eventData = MainActivity.this.bundleFromJson("{data:101}");
      MainActivity.this.mAnalytics.logEvent(strEventName, eventData);
    }
  }

  // only the portal's own https pages get the bridge, the camera and the microphone
  boolean isPortal(String url) {
    // Null becomes Uri.EMPTY, whose scheme and host are null, so it is rejected; a host such as
    // "myedu-portal.example" also fails, as the suffix check needs the leading dot.
    Uri uri = url == null ? Uri.EMPTY : Uri.parse(url);
    String host = uri.getHost();
    return "https".equals(uri.getScheme()) && host != null && (host.equals("edu-portal.example") || host.endsWith(".edu-portal.example"));
  }

  /**
   * Android's org.json parser accepts unquoted keys and single-quoted strings, so "{data:'null'}"
   * gives data="null". Only String, Integer and Double values are copied; others, such as Boolean
   * or a Long from a large number, are skipped with a warning, and bad JSON gives an empty Bundle.
   */
  private Bundle bundleFromJson(String data) {
    if (TextUtils.isEmpty(data)) {
      return new Bundle();
    }
    Bundle bundle = new Bundle();
    try {
      JSONObject jsonObject = new JSONObject(data);
      Iterator<String> keys = jsonObject.keys();
      while (keys.hasNext()) {
        String k = keys.next();
        Object v = jsonObject.get(k);
        if (v instanceof String) {
          bundle.putString(k, (String) v);
        } else if (v instanceof Integer) {
          bundle.putInt(k, ((Integer) v).intValue());
        } else if (v instanceof Double) {
          bundle.putDouble(k, ((Double) v).doubleValue());
        } else {
          Log.w(TAG, "Value for key " + k + " not one of [String, Integer, Double]");
        }
      }
      return bundle;
    } catch (JSONException e) {
      Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", e);
      return new Bundle();
    }
  }
}
