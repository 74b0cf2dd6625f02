/*
 * Maps a landscape to its PNG thumbnail in the app's internal thumbs folder, and creates that
 * folder on each lookup.
 */
package yo.lib.skyeraser.core;

import android.content.Context;

import java.io.File;

import yo.lib.stage.landscape.LandscapeInfo;

public class ThumbFileResolver {
    private final Context context;

    public ThumbFileResolver(Context context) {
        this.context = context;
    }

    public File getThumbDir() {
        File dir = new File(context.getFilesDir(), "thumbs");
        dir.mkdirs();
        return dir;
    }

    public File getThumbFile(LandscapeInfo info) {
        return getThumbFile(getThumbDir(), info);
    }

    /**
     * The landscape's thumbnail in the given folder: one per picture of the user-landscape folder.
     */
    public static File getThumbFile(File thumbDir, LandscapeInfo info) {
        // The name is the picture's file name plus .png, so picture0.png maps to picture0.png.png
        // and pictures with the same name share one thumbnail.
        return new File(thumbDir, new File(info.getLocalPath()).getName() + ".png");
    }
}
