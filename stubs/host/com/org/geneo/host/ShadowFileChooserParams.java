// Host stand-in: Robolectric has no WebView provider, so FileChooserParams.parseResult throws there.
// This shadow gives the picked Uri on RESULT_OK, else null.
package com.org.geneo.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[] {data.getData()};
    }
}
