/*
 * Robolectric tests of the organizer. setUp grants storage permission, pictures are written as
 * 400x300 PNGs, and start() builds the activity and settles until thumbnails show. Card helpers
 * idle the main looper before finding a view holder. State is read from the controller, the
 * strip's views and Picasso's memory cache. Editor results arrive either from the started editor
 * activity or as hand-built intents passed to onActivityResult.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import rs.lib.AppConfig;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.app.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.ThumbFileResolver;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * The app's jobs, each through the organizer activity over pictures written into the
 * user-landscape folder.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerActivityTest {
    private Application app;
    private File folder;
    /**
     * The latest activity; start() replaces it, and the list and controller helpers read from it.
     */
    private ActivityController<LandscapeOrganizerActivity> organizer;
    /**
     * Counters fed by listeners added in editFirstPicked; JUnit creates a fresh instance per test,
     * so they start at 0.
     */
    private int editDone;
    private int dataChanged;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With the permission granted the strip shows; one test denies it to check the hidden
        // case.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The same folder that loadUserLandscapes scans.
        folder = app.getExternalFilesDir("landscapes");
    }

    @After
    public void tearDown() {
        // The flag is static and outlives each test, so it is reset here.
        AppConfig.limitedMode = false;
    }

    private File writePicture(String name) throws Exception {
        File file = new File(folder, name + ".png");
        // A black 400x300 picture; an existing file with the same name is overwritten.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private void writePictures(int count) throws Exception {
        for (int i = 0; i < count; i++) writePicture("picture" + i);
    }

    private String id(int i) {
        // Builds the same file URI that LandscapeInfo uses as its id.
        return Uri.fromFile(new File(folder, "picture" + i + ".png")).toString();
    }

    private LandscapeOrganizerActivity start() {
        // setup() runs create through resume and makes the activity visible.
        organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class).setup();
        settle();
        return organizer.get();
    }

    private UserLandscapeCardController controller() {
        return organizer.get().controller;
    }

    private RecyclerView list() {
        return organizer.get().findViewById(R.id.list);
    }

    /** Runs the main looper, with Picasso's and the thumb tasks' threads, until every card shows a thumbnail. */
    private void settle() {
        // At most 300 rounds of a 10 ms sleep plus 50 ms of looper time: about 3 s of real time
        // and 15 s of clock. It stops early once thumbnails show and asserts nothing itself.
        for (int i = 0; i < 300 && !thumbsShown(); i++) {
            try {
                // The sleep gives the worker threads real time; idleFor then runs what they posted
                // to the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private boolean thumbsShown() {
        for (int i = 0; i < list().getChildCount(); i++) {
            ImageView picture = list().getChildAt(i).findViewById(R.id.picture);
            // A card counts as shown once its bitmap is 120 px wide, the thumb width implied by
            // the 60 px half-thumb in the scroll test. With no cards the check passes at once.
            if (((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() != 120) return false;
        }
        return true;
    }

    private View card(int position) {
        // Runs pending layout first. findViewHolderForAdapterPosition gives null for a card that
        // is not laid out, and the helper then throws.
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        card(position).performClick();
    }

    private void longPress(int position) {
        card(position).performLongClick();
    }

    private boolean highlighted(int position) {
        // An activated selector marks the picked card.
        return card(position).findViewById(R.id.selector).isActivated();
    }

    private boolean checked(int position) {
        // A visible tint marks a checked card in selection mode.
        return card(position).findViewById(R.id.tint).getVisibility() == View.VISIBLE;
    }

    private int memoryCacheSize() {
        // Bytes held in Picasso's memory cache.
        return Picasso.with(app).getSnapshot().size;
    }

    /** Starts the organizer over two pictures, picks and checks the first and opens it in the editor. */
    private LandscapeOrganizerActivity editFirstPicked() throws Exception {
        writePictures(2);
        LandscapeOrganizerActivity activity = start();
        // The tap picks card 0 and the long press checks it, so card 0 is both selected and the
        // first checked.
        tap(0);
        longPress(0);
        // Added after start, so the counters see only edit results.
        controller().onEditDone.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                editDone++;
            }
        });
        controller().onDataChanged.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                dataChanged++;
            }
        });
        controller().editFirstSelected();
        return activity;
    }

    private Intent editorResult(String id, boolean hasChanges) {
        Intent data = new Intent().setData(Uri.parse(id));
        // Mirrors the editor's reply: the landscape id as data, and extra_has_changes only when
        // there are changes.
        return hasChanges ? data.putExtra("extra_has_changes", true) : data;
    }

    @Test
    public void showsUserLandscapesWithTheirThumbnails() throws Exception {
        writePictures(3);
        LandscapeInfo first = new LandscapeInfo(new File(folder, "picture0.png"));
        File existingThumb = new ThumbFileResolver(app).getThumbFile(first);
        // A 60x40 thumb written ahead for picture0; the test expects its bytes untouched and a
        // thumb built for picture2.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", existingThumb);
        byte[] existing = Files.readAllBytes(existingThumb.toPath());

        LandscapeOrganizerActivity activity = start();

        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title).getVisibility());
        assertEquals(3, list().getAdapter().getItemCount());
        assertTrue(thumbsShown());
        assertEquals(3, list().getChildCount());
        assertArrayEquals(existing, Files.readAllBytes(existingThumb.toPath()));
        assertTrue(new ThumbFileResolver(app).getThumbFile(new LandscapeInfo(new File(folder, "picture2.png"))).isFile());
    }

    @Test
    public void keepsTheStripHiddenWithoutPicturesPermissionOrInLimitedMode() throws Exception {
        // With no pictures, the strip and the title stay GONE.
        LandscapeOrganizerActivity activity = start();
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.title).getVisibility());

        writePictures(1);
        // A picture exists, but without read permission the strip stays GONE.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start();
        assertEquals(View.GONE, list().getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Limited mode hides the whole user_landscapes container, even with permission and a
        // picture.
        AppConfig.limitedMode = true;
        activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.user_landscapes).getVisibility());
    }

    @Test
    public void tapPicksAndHighlightsALandscape() throws Exception {
        writePictures(3);
        start();

        // Only card 1 gets highlighted; card 0 does not.
        tap(1);

        assertEquals(id(1), controller().getSelectedId());
        assertTrue(highlighted(1));
        assertFalse(highlighted(0));
    }

    @Test
    public void setSelectedIdScrollsFromTheThirdCardOn() throws Exception {
        writePictures(5);
        start();
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();

        // Card 1 is picked without scrolling, so card 0 is still the first fully visible card.
        controller().setSelectedId(id(1));
        assertTrue(highlighted(1));
        assertEquals(0, layout.findFirstCompletelyVisibleItemPosition());

        controller().setSelectedId(id(2));
        // half a thumb in (60 px), then the card's 4 px margin
        assertEquals(64, card(2).getLeft());

        // Picking the last card scrolls until it is fully visible; card(4) idles so the scroll is
        // laid out.
        controller().setSelectedId(id(4));
        card(4);
        assertEquals(4, layout.findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void longPressChecksAndTapsToggleInSelectionMode() throws Exception {
        writePictures(3);
        start();

        // A long press enters selection mode with card 0 checked. Taps then toggle, and tapping
        // card 2 twice leaves it unchecked.
        longPress(0);
        assertTrue(checked(0));
        tap(1);
        assertTrue(checked(1));
        tap(2);
        tap(2);
        assertFalse(checked(2));
        assertEquals(2, controller().getSelectedInfos().size());
        // Checked infos keep the order they were checked in: card 0, then card 1.
        assertEquals(id(1), controller().getSelectedInfos().get(1).getId());

        // After clearing, a tap picks instead of checking, so selection mode has ended.
        controller().clearSelection();
        assertFalse(checked(0));
        assertTrue(controller().getSelectedInfos().isEmpty());
        tap(2);
        assertFalse(checked(2));
        assertEquals(id(2), controller().getSelectedId());
    }

    @Test
    public void removesCheckedLandscapesFromTheStrip() throws Exception {
        writePictures(3);
        start();
        longPress(0);
        tap(2);

        // Removing cards 0 and 2 leaves only picture1 in the strip.
        controller().removeItems(controller().getSelectedInfos());

        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(id(1), controller().getItems().get(0).landscape.getId());
    }

    @Test
    public void editResultDropsTheThumbnailAndReloads() throws Exception {
        LandscapeOrganizerActivity activity = editFirstPicked();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // editFirstSelected starts the editor with request code 6 and the id of the first checked
        // landscape.
        assertEquals(6, started.requestCode);
        assertEquals(SkyEraserActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(id(0), started.intent.getDataString());
        // The editor activity finishes at once with RESULT_OK, the same id and extra_has_changes
        // true.
        Activity editor = Robolectric.buildActivity(SkyEraserActivity.class, started.intent).setup().get();

        int cached = memoryCacheSize();
        // Written before the result arrives, so the reload shows three cards.
        writePicture("picture2");
        shadowOf(activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        // The changed landscape's thumbnail leaves the memory cache, and onEditDone fires once.
        assertTrue(memoryCacheSize() < cached);
        assertEquals(1, editDone);
        settle();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(id(0), controller().getSelectedId());

        tap(1);
        // editSelectedWithResult edits the picked card, card 1, with request code 5.
        controller().editSelectedWithResult();
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, started.requestCode);
        assertEquals(id(1), started.intent.getDataString());
    }

    @Test
    public void editResultsAreHandledByRequestCodeAndChanges() throws Exception {
        editFirstPicked();
        writePicture("picture2");

        // None of these reload or fire onEditDone: code 6 cancelled with changes, and OK without
        // changes on codes 6 and 5.
        controller().onActivityResult(6, Activity.RESULT_CANCELED, editorResult(id(0), true));
        controller().onActivityResult(6, Activity.RESULT_OK, editorResult(id(0), false));
        controller().onActivityResult(5, Activity.RESULT_OK, editorResult(id(0), false));
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(0, editDone);

        // On code 5, a result with changes reloads even when cancelled, and onEditDone fires.
        controller().onActivityResult(5, Activity.RESULT_CANCELED, editorResult(id(0), true));
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(1, editDone);

        writePicture("picture3");
        // An unrelated request code with null data still triggers a reload, to four cards.
        controller().onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void editIntoANewIdMovesTheSelection() throws Exception {
        editFirstPicked();

        // A result naming another id moves the selection there and fires onDataChanged instead of
        // onEditDone.
        controller().onActivityResult(6, Activity.RESULT_OK, editorResult(id(1), true));

        assertEquals(id(1), controller().getSelectedId());
        assertEquals(1, dataChanged);
        assertEquals(0, editDone);
        assertTrue(highlighted(1));
    }

    @Test
    public void editResultAfterRecreationIsApplied() throws Exception {
        writePictures(2);
        LandscapeOrganizerActivity activity = start();
        longPress(1);
        controller().editFirstSelected();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The result goes to the recreated activity, whose controller restored its state from the
        // bundle.
        organizer.recreate();
        settle();
        writePicture("picture2");
        shadowOf(organizer.get()).receiveResult(started, Activity.RESULT_OK, editorResult(id(1), true));

        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void pauseClearsThumbnailsFromMemoryTenMinutesLater() throws Exception {
        int before = memoryCacheSize();
        writePictures(2);
        start();
        int loaded = memoryCacheSize();
        assertTrue(loaded > before);

        organizer.pause();
        // Nine minutes after the pause the cache is unchanged; at ten it is back to its size
        // before the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertEquals(loaded, memoryCacheSize());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(before, memoryCacheSize());
    }

    @Test
    public void newOrganizerCancelsThePendingClear() throws Exception {
        writePictures(2);
        start();
        // Leaves the organizer paused, so the delayed clear is pending when the new one starts.
        organizer.pause().resume().pause();
        int loaded = memoryCacheSize();

        start();
        // Eleven minutes pass, beyond the ten-minute delay, and the cache does not shrink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));

        assertEquals(loaded, memoryCacheSize());
    }

    @Test
    public void thumbnailsBuiltAroundAPauseShowAfterResume() throws Exception {
        writePictures(2);
        // Paused straight after setup, so thumbnails finish loading while paused and must still
        // show after resume.
        organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class).setup().pause();
        settle();
        organizer.resume();
        settle();
        assertEquals(2, list().getChildCount());
        assertTrue(thumbsShown());

        writePicture("picture2");
        // Fires the same rescan that onOrganizerResult uses; card(2) lays out the new card before
        // settling.
        controller().fireSelectionChanged();
        card(2);
        settle();
        assertEquals(3, list().getChildCount());
        assertTrue(thumbsShown());
    }

    @Test
    public void pauseDropsClickListenersAndKeepsLongClick() throws Exception {
        writePictures(3);
        start();
        organizer.pause();

        // While paused, a tap no longer picks, yet a long press still checks and later taps
        // toggle.
        tap(1);
        assertFalse(highlighted(1));

        longPress(0);
        tap(2);
        assertTrue(checked(0));
        assertTrue(checked(2));
    }
}
