/*
 * Holds a landscape's name, which LandscapeInfo sets to the file name minus its extension.
 */
package yo.lib.stage.landscape;

public class LandscapeManifest {
    private final String name;

    public LandscapeManifest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
