/*
 * Captures the WebView's drawing cache as a bitmap and saves it as a low-quality JPEG named
 * screen.jpg in a phaeps folder on external storage, overwriting the last one. Flags in the shared
 * Status decide whether a capture may run. The writing flag stays set during the write and is
 * cleared on both success and failure. If a forced send was requested, a successful write stores
 * the internal post-screenshot command in Status and clears the request.
 */
package telnovel.phaeps.classes.ui;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import telnovel.phaeps.classes.Config;
import telnovel.phaeps.classes.Logger;
import telnovel.phaeps.classes.Status;

import java.io.File;
import java.io.FileOutputStream;

public class Screenshot {
    protected Logger logger;
    protected Status status;

    public Screenshot(Logger logger, Status status) {
        this.logger = logger;
        this.status = status;
    }

    public void writeScreenshot(WebView view) {
        this.logger.d("screenshot should be written now...");
        this.logger.d("* getHasErrors: " + this.status.getHasErrors());
        this.logger.d("* getIsWritingScreenshot: " + this.status.getIsWritingScreenshot());
        this.logger.d("* getIsSendingScreenshot: " + this.status.getIsSendingScreenshot());
        this.logger.d("* getIsConnected: " + this.status.getIsConnected());
        this.logger.d("* null: " + view);

        // Captures only with no errors, no write or send in progress, a connection and a laid-out
        // view (one of zero size has no drawing cache). The writing flag set below keeps captures
        // from overlapping.
        if (this.status.getHasErrors() == false
                && this.status.getIsWritingScreenshot() == false
                && this.status.getIsSendingScreenshot() == false
                && this.status.getIsConnected() == true
                && view != null && view.getWidth() > 0 && view.getHeight() > 0) {

            this.status.setIsWritingScreenshot(true);
            Bitmap rawBitmap;

            view.setDrawingCacheEnabled(true);
            // Lays the view out at its current size from the origin so the drawing cache covers
            // the whole view.
            view.layout(0, 0, view.getWidth(), view.getHeight());
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            view.buildDrawingCache(true);

            // The bitmap is taken before the drawing cache is disabled on the next line.
            rawBitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            // Builds the folder path from the external storage root plus "/phaeps"; the result of
            // mkdirs is not checked, so if the folder can't be made the stream constructor throws
            // and the catch below handles it.
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/phaeps";
            File f = new File(filePath);

            if (!f.exists()) {
                f.mkdirs();
            }

            FileOutputStream out = null;
            try {
                File imageFile = new File(f, "screen.jpg");
                out = new FileOutputStream(imageFile);
                // JPEG quality 30 on the 0 to 100 scale trades image detail for a small file.
                rawBitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
                out.flush();
                out.close();
                this.logger.d("screenshot written...");
                // The writing flag is cleared only after the stream is closed, so a send started
                // on that flag sees a complete file.
                this.status.setIsWritingScreenshot(false);
                if (this.status.getForceSendScreenshot()) {
                    this.status.setCoreControlCommand(Config.PHAEPS_CORE_CONTROL_HASH_INTERNAL_POSTSCREENSHOT);
                    this.status.setForceSendScreenshot(false);
                }
            } catch (Exception ex) {
                logger.e("exception caught while writing screenshot: " + ex.getMessage());
                this.status.setIsWritingScreenshot(false);
                // Closes the stream on failure and ignores any second error, so the original
                // exception is the one logged.
                try { if (out != null) out.close(); } catch (Exception e) { }
            }

            // Frees the bitmap's pixel memory on both the success and the failure path; the bitmap
            // is not used after this.
            rawBitmap.recycle();
        } else {
            // Only errors and a null view are logged here; a busy writer or sender, a disconnected
            // status or a zero-size view skip the capture silently apart from the debug lines
            // above.
            if (this.status.getHasErrors()) {
                logger.e("phaeps.core in recovery mode: won't check screenshots now...");
            }

            if (view == null) {
                logger.e("phaeps mainview returned null: seems like a bug to me...");
            }
        }
    }

    /**
     * Returns the OK constant without reading any file or status.
     */
    public int checkLastScreenshot() {
        return Config.PHAEPS_SCREENSHOT_OK;
    }
}
