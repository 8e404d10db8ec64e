/*
 * Robolectric tests that open a PDF through the bridge's fnShowPDF, then build PDFViewActivity
 * from the intent MainActivity started. They poll until the viewer gets a child or a toast
 * appears. A JDK HttpServer on a loopback port serves a two-page PDF at one path, and it answers
 * any other path with 404.
 */
package com.org.geneo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PDFViewActivityTest {
    /**
     * Holds two /Type /Page objects with 595 by 842 MediaBoxes. /Type /Pages is the page tree, not
     * a page.
     */
    static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n"
            + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n";
    HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which show() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/notes.pdf", exchange -> {
            // ISO_8859_1 maps each char to one byte, so body.length is the real byte count.
            byte[] body = PDF.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Opens the URL through the page's bridge and waits for PDFViewActivity's download to end. */
    private PDFViewActivity show(String path) throws Exception {
        MainActivity main = StartApp.start(true);
        WebView web = main.findViewById(R.id.webview);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        ((MainActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).fnShowPDF(url);
        Intent intent = shadowOf(main).getNextStartedActivity();
        PDFViewActivity pdf = Robolectric.buildActivity(PDFViewActivity.class, intent).setup().get();
        ViewGroup viewer = pdf.findViewById(R.id.relPDFViewer);
        // Waits at most 100 × 50 ms = 5 s. The download runs on its own thread, so each round
        // sleeps, then runs the callbacks it posted to the main looper.
        for (int i = 0; i < 100 && viewer.getChildCount() == 0 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return pdf;
    }

    @Test
    public void downloadedPdfIsPagedThrough() throws Exception {
        PDFViewActivity pdf = show("/files/notes.pdf");
        ViewPager pager = (ViewPager) ((ViewGroup) pdf.findViewById(R.id.relPDFViewer)).getChildAt(0);
        // One pager item per page of the served PDF.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // The drawn bitmap takes the page width, 595.
        assertEquals(595, ((ImageView) pager.getChildAt(1)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void failedDownloadIsToasted() throws Exception {
        // The server answers 404 for this path, which ends in the failure toast.
        show("/files/missing.pdf");
        assertEquals("Failed to download", ShadowToast.getTextOfLatestToast());
    }
}
