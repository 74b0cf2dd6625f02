package yo.lib.stage.landscape;

import android.net.Uri;

import java.io.File;

/**
 * A landscape picture of the user's; its id is the picture's file URI.
 */
public class LandscapeInfo {
    private final String id;
    private final String localPath;
    private final LandscapeManifest manifest;

    public LandscapeInfo(File file) {
        id = Uri.fromFile(file).toString();
        localPath = file.getAbsolutePath();
        manifest = new LandscapeManifest(file.getName().replaceFirst("\\.[^.]*$", ""));
    }

    public String getId() {
        return id;
    }

    public String getLocalPath() {
        return localPath;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }
}
