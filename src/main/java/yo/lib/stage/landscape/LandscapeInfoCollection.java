/*
 * A single process-wide map from landscape id to info, reached through geti; put replaces any info
 * with the same id, and get returns null for an unknown id.
 */
package yo.lib.stage.landscape;

import java.util.HashMap;
import java.util.Map;

/**
 * The landscapes the app knows, by id.
 */
public class LandscapeInfoCollection {
    private static final LandscapeInfoCollection instance = new LandscapeInfoCollection();

    private final Map<String, LandscapeInfo> infos = new HashMap<String, LandscapeInfo>();

    public static LandscapeInfoCollection geti() {
        return instance;
    }

    public LandscapeInfo get(String id) {
        return infos.get(id);
    }

    public void put(LandscapeInfo info) {
        infos.put(info.getId(), info);
    }
}
