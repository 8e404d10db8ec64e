/*
 * Downloads the PDF whose URL comes in the "fileUrl" extra and shows it page by page. onCreate
 * starts RemotePDFViewPager with this activity as its DownloadFile.Listener. onSuccess then builds
 * the adapter and swaps the viewer into relPDFViewer. onDestroy closes the adapter.
 */
package com.org.geneo;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import es.voghdev.pdfviewpager.library.RemotePDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;
import es.voghdev.pdfviewpager.library.remote.DownloadFile;
import es.voghdev.pdfviewpager.library.util.FileUtil;

public class PDFViewActivity extends AppCompatActivity implements DownloadFile.Listener {
    private static final String TAG = PDFViewActivity.class.getSimpleName();
    PDFPagerAdapter adapter;
    DownloadFile.Listener listener;
    RelativeLayout relPDFViewer;
    RemotePDFViewPager remotePDFViewer;
    String strUrl;
    Integer pageNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p_d_f_view);
        this.relPDFViewer = (RelativeLayout) findViewById(R.id.relPDFViewer);
        this.listener = this;
        this.strUrl = getIntent().getStringExtra("fileUrl");
        this.remotePDFViewer = new RemotePDFViewPager(this, this.strUrl, this.listener);
    }

    @Override
    public void onSuccess(String url, String destinationPath) {
        // The adapter opens the file by the name taken from the URL, not from destinationPath.
        this.adapter = new PDFPagerAdapter(this, FileUtil.extractFileNameFromURL(url));
        this.remotePDFViewer.setAdapter(this.adapter);
        // Anything placed in the layout beforehand is cleared before the pager is added full size.
        this.relPDFViewer.removeAllViews();
        this.relPDFViewer.addView(this.remotePDFViewer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is null when no download succeeded.
        if (this.adapter != null) {
            this.adapter.close();
        }
    }

    @Override
    public void onFailure(Exception e) {
        // On failure only a toast is shown and the layout is left as it was.
        Toast.makeText(this, "Failed to download", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgressUpdate(int progress, int total) {
    }
}
