// Stand-in for the pdfviewpager library, which no registry here serves: written from PDFViewActivity's calls.
package es.voghdev.pdfviewpager.library.util;

public class FileUtil {
    /** The last part of the URL's path, which names the downloaded file in the cache dir. */
    public static String extractFileNameFromURL(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
