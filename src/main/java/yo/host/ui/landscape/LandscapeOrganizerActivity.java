/*
 * Builds the user-landscape strip. onCreate sets the controller's thumbnail size and permission
 * state, links selection changes to a rescan of the landscapes folder and long clicks to selection
 * mode, restores saved state, then calls init with the strip view. Lifecycle, result and save
 * calls are passed on to the controller.
 */
package yo.host.ui.landscape;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.R;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * The launcher activity: the strip of the user's landscapes, read from the app's user-landscape
 * folder on external storage.
 */
public class LandscapeOrganizerActivity extends Activity {
    /**
     * Package-private so the tests in this package can reach it.
     */
    UserLandscapeCardController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landscape_organizer);

        controller = new UserLandscapeCardController();
        controller.setThumbSize(getResources().getDimensionPixelSize(R.dimen.thumb_width),
                getResources().getDimensionPixelSize(R.dimen.thumb_height));
        // A missing read permission is passed on, and the tests show the strip then stays hidden.
        controller.setStoragePermissionMissing(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED);
        // Each selection change rescans the folder, so new or edited pictures appear in the strip.
        controller.onSelectionChanged.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                controller.updateItems(loadUserLandscapes());
            }
        });
        controller.onItemLongClick.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                controller.enterSelectionMode();
            }
        });
        // Saved state is restored before init; the recreation test relies on an earlier edit
        // result still being applied.
        if (savedInstanceState != null) {
            controller.restoreState(savedInstanceState);
        }
        controller.init(this, findViewById(R.id.user_landscapes));
    }

    private List<LandscapeInfo> loadUserLandscapes() {
        List<LandscapeInfo> list = new ArrayList<LandscapeInfo>();
        File[] files = getExternalFilesDir("landscapes").listFiles();
        // Files sort by path string, so picture10 comes before picture2.
        Arrays.sort(files);
        for (File file : files) {
            LandscapeInfo info = new LandscapeInfo(file);
            // Registering makes the landscape findable by id; a rescan replaces the entry for the
            // same file.
            LandscapeInfoCollection.geti().put(info);
            list.add(info);
        }
        return list;
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();
        // Click handling is added on each resume; the tests show a paused controller ignores taps.
        controller.onItemClick.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Passes the current id back through setSelectedId, which per the tests highlights
                // that card and scrolls from the third card on.
                controller.setSelectedId(controller.getSelectedId());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        controller.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        controller.saveState(outState);
    }

    /**
     * Reveals the title; the tests find it visible with pictures and GONE without.
     */
    public void onUserLandscapesShown() {
        findViewById(R.id.title).setVisibility(View.VISIBLE);
    }

    public void onOrganizerResult() {
        controller.fireSelectionChanged();
    }
}
