/*
 * Run the three setters before execute. doInBackground uses the info and thumb dir on a worker
 * thread, and onPostExecute hands the written file to the listener on the main thread. If the
 * picture can't be decoded or the write fails, the result is null and the listener is not called.
 */
package yo.lib.system.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import yo.lib.skyeraser.core.ThumbFileResolver;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Builds a landscape's thumbnail file: execute(localPath, width, height) crops the picture from
 * its centre to width x height and writes it to the thumb dir.
 */
public class LandscapeThumbLoadTask extends AsyncTask<String, Void, File> {
    public interface OnThumbResultListener {
        void onThumbFileReady(File thumbFile);
    }

    private LandscapeInfo info;
    private File thumbDir;
    private OnThumbResultListener listener;

    public void setLandscapeInfo(LandscapeInfo info) {
        this.info = info;
    }

    public void setThumbDir(File thumbDir) {
        this.thumbDir = thumbDir;
    }

    public void setThumbResultListener(OnThumbResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected File doInBackground(String... params) {
        Bitmap picture = BitmapFactory.decodeFile(params[0]);
        // decodeFile yields null for a missing or non-image file.
        if (picture == null) return null;
        // Width and height arrive as strings. extractThumbnail scales to cover them and crops the
        // centre: 400x300 to 120x80 scales to 120x90 and drops 5 rows at top and bottom.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(picture, Integer.parseInt(params[1]),
                Integer.parseInt(params[2]));
        File file = ThumbFileResolver.getThumbFile(thumbDir, info);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    @Override
    protected void onPostExecute(File thumbFile) {
        if (thumbFile != null) listener.onThumbFileReady(thumbFile);
    }
}
