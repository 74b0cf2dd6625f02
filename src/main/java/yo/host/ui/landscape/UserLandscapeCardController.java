/*
 * Drives a horizontal RecyclerView of the user's landscape cards inside the organizer activity.
 * init builds the list, Picasso and the thumbnail resolver; updateItems turns LandscapeInfo
 * objects into CardItems; each bind wires clicks and calls loadThumb. loadThumb asks Picasso for
 * the cached thumbnail file and, if that fails, createThumbnail runs a LandscapeThumbLoadTask
 * whose result rebinds the card. Edits launch SkyEraserActivity for a result, and onActivityResult
 * invalidates the edited thumbnail. Pausing starts a static 10-minute timer that invalidates
 * Picasso entries for all cards, and the next init cancels it. setThumbSize must be called before
 * cards are created or loaded, because both read thumbSize.
 */
package yo.host.ui.landscape;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.AppConfig;
import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.geom.Size;
import rs.lib.locale.Translator;
import rs.lib.util.Check;
import rs.lib.util.Timer;

import yo.app.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.ThumbFileResolver;
import yo.lib.skyeraser.ui.animation.ViewAnimation;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LandscapeThumbLoadTask;
import yo.lib.ui.RoundedTransformation;

public class UserLandscapeCardController {
    protected CardAdapter adapter;
    protected LinearLayoutManager layoutManager;

    private LandscapeOrganizerActivity activity;
    /**
     * Signals dispatch null; listeners learn what happened by querying the controller, e.g.
     * getSelectedId or getSelectedInfos.
     */
    public Signal onItemClick = new Signal();
    
    public Signal onEditDone = new Signal();
    public Signal onDataChanged = new Signal();
    public Signal onSelectionChanged = new Signal();
    public Signal onItemsLoaded = new Signal();
    public Signal onItemLongClick = new Signal();
    public Signal onSelectionToggled = new Signal();

    private Picasso picasso;
    private RoundedTransformation thumbTransform;
    /**
     * Absolute thumbnail file paths passed to loadThumb, each kept once.
     */
    private ArrayList<String> requestedPaths;
    /**
     * Running thumbnail tasks keyed by the landscape's local path, not the thumbnail path; a key
     * is present from createThumbnail until the task reports its file.
     */
    private Map<String, LandscapeThumbLoadTask> thumbTasks;
    private ThumbFileResolver fileResolver;

    /**
     * Id of the highlighted landscape; set by taps, setSelectedId or an edit result that carries a
     * new id.
     */
    private String selectedId;

    /**
     * True between onPause and onResume; while set, finished thumbnails skip their rebind and
     * onResume refreshes the whole list instead.
     */
    private boolean paused;
    /**
     * Landscape being edited, set before SkyEraserActivity is launched and read back in
     * onActivityResult.
     */
    private LandscapeInfo selectedInfo;
    private Size thumbSize;
    private int thumbRadius;

    /**
     * Absolute paths of thumbnails built by createThumbnail; removeFromCache drops entries.
     */
    private List<String> thumbPaths = new ArrayList<>();
    /**
     * Static, so a timer started when one controller pauses can still be found and cancelled by
     * the next controller's init.
     */
    private static Timer disposeTimer;

    private boolean enabled;
    private boolean selectionMode;
    protected RecyclerView recyclerView;
    private boolean storagePermissionMissing;


    public UserLandscapeCardController () {
        thumbTasks = new ConcurrentHashMap<String, LandscapeThumbLoadTask>();
    }
    
    public void scrollToSelected() {
      // Returns -1 when nothing is selected or the id is not in the list; that case is caught by
      // the check below.
      int position = this.findSelectedPosition();
      // The first two cards need no scroll, so positions 0 and 1 and the not-found value -1 return
      // here.
      if(position < 2) return;
      // The last card is scrolled to without an offset.
      if(position == this.adapter.getItemCount() - 1) {
        recyclerView.scrollToPosition(position);
        return;
      }
      LinearSmoothScroller scroller = new LinearSmoothScroller(this.activity);
      scroller.setTargetPosition(position);
      // Puts the card's start edge half a thumbnail width from the list's start edge; with a 200
      // px width the card at position 5 lands 100 px in.
      layoutManager.scrollToPositionWithOffset(position, Math.round(this.thumbSize.width/2));
    }

    private int findSelectedPosition() {
        if (selectedId == null) return -1;
        
        // Linear scan that returns the first card whose id equals selectedId exactly.
        List<CardItem> items = adapter.items;
        
        for(int i = 0; i < items.size(); i++) {
            CardItem item = items.get(i);
            if (item.landscape.getId().equals(selectedId))
                return i;
        }
        return -1;
    }


    public void init (LandscapeOrganizerActivity activity, ViewGroup rootView) {
        this.activity = activity;

        // In limited mode the method returns before adapter, Picasso and the resolver exist, which
        // is why onPause, onResume and setSelectedId guard against a null adapter.
        if (AppConfig.limitedMode) {
            rootView.setVisibility(View.GONE);
            return;
        }

        // Stops a cache-clearing timer left by an earlier pause, so returning within ten minutes
        // keeps the Picasso entries.
        if (disposeTimer != null) {
            DebugLog.log("UserLandscapeCardController", "init: removing dispose timer");
            disposeTimer.stop();
            disposeTimer.onTick.removeAll();
            disposeTimer = null;
        }

        // The static listener keeps the application context rather than the activity, so
        // clearCache can build a ThumbFileResolver after this activity is gone.
        DisposeListener.appContext = activity.getApplicationContext();
        recyclerView = rootView.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);
        adapter = new CardAdapter();
        recyclerView.setAdapter(adapter);

        picasso = Picasso.with(activity);

        fileResolver = new ThumbFileResolver(activity);

        requestedPaths = new ArrayList<String>();

        // A 5 dp corner radius converted to pixels for the rounded thumbnail transform.
        thumbRadius = LayoutUtils.convertDipToPixels(activity, 5);
        thumbTransform = new RoundedTransformation(thumbRadius, 0);

        // check storage permission on M and up
        if (hasStoragePermission()) {
            // Listeners of onSelectionChanged react to this dispatch; without permission the list
            // stays hidden until updateItems receives items.
            fireSelectionChanged();
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    public void onPause () {
        paused = true;

        // Only these four signals lose their listeners; onSelectionChanged, onItemLongClick and
        // onSelectionToggled keep theirs.
        onItemClick.removeAll();
        onEditDone.removeAll();
        onItemsLoaded.removeAll();
        onDataChanged.removeAll();

        // The timer starts only when there are cards whose thumbnails can be invalidated.
        if (adapter != null && !adapter.items.isEmpty()) {
            startDisposeTimer();
        }
    }

    public void onResume () {
        // Cards whose thumbnails were built while paused are bound again.
        if (paused && adapter != null) adapter.notifyDataSetChanged();
        paused = false;
    }

    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Code 5 comes from editSelectedWithResult and is handled whatever the result code; code 6
        // comes from editFirstSelected and needs RESULT_OK.
        if (requestCode == 5) {
            if (data != null && data.getBooleanExtra("extra_has_changes", false)) {
                // The returned id is applied only when the edited landscape is the highlighted
                // one, compared without case.
                boolean updateSelected = (selectedId != null && selectedId.equalsIgnoreCase(selectedInfo.getId()));
                if (updateSelected)
                    applyEditedData(data);

                // Invalidating Picasso and dropping the cached path and task lets the next bind
                // load the edited thumbnail afresh, or rebuild it if loading fails.
                resetItemCache(selectedInfo);
                removeFromCache(selectedInfo);
                
                selectedInfo = null;
                fireSelectionChanged();
            }
        } else if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getBooleanExtra("extra_has_changes", false)) {
                boolean updateSelected = (selectedId != null && selectedId.equalsIgnoreCase(selectedInfo.getId()));
                if (updateSelected)
                    applyEditedData(data);

                resetItemCache(selectedInfo);
                removeFromCache(selectedInfo);
                
                selectedInfo = null;
                fireSelectionChanged();
            }
        } else if (requestCode == 7) {
            // Code 7 is forwarded to the activity.
            activity.onOrganizerResult();
        }
    }

    private void applyEditedData (Intent data) {
        // The result's data URI is read as a landscape id.
        String id = data.getData().toString();
        // A different id becomes the new selection and raises onDataChanged; the same id only
        // raises onEditDone.
        if (!id.equals(selectedId)) {
            selectedId = id;
            onDataChanged.dispatch(null);
        } else {
            onEditDone.dispatch(null);
        }
    }

    public void saveState (Bundle bundle) {
        if (selectedInfo != null)
            bundle.putString("extra_last_selected_item_id", selectedInfo.getId());
    }

    public void restoreState (Bundle savedInstanceState) {
        // The id is resolved through LandscapeInfoCollection, so the restored selectedInfo is
        // whatever that collection holds for it.
        if (savedInstanceState.containsKey("extra_last_selected_item_id")) {
            String id = savedInstanceState.getString("extra_last_selected_item_id");
            selectedInfo = LandscapeInfoCollection.geti().get(id);
        }
    }

    /**
     * Schedule item-cache clearing after some period
     */
    private void startDisposeTimer () {
        DebugLog.log("UserLandscapeCardController", "startDisposeTimer: ...");
        List<CardItem> items = adapter.items;
        // A timer from an earlier pause of this organizer goes, so init can cancel the one pending.
        if (disposeTimer != null) disposeTimer.dispose();
        // Ten minutes after the pause the listener runs clearCache.
        disposeTimer = new Timer(TimeUnit.MINUTES.toMillis(10), 1);
        // The listener holds the current items list object; a later updateItems assigns a new list
        // that this timer will not see.
        DisposeListener onTick = new DisposeListener(picasso, items);
        disposeTimer.onTick.add(onTick);
        disposeTimer.start();
    }

    /**
     * After editing landscape, previous version of thumbnail should be removed
     * Same as {@code clearCache} but for one item
     */
    private void resetItemCache (LandscapeInfo info) {
        Logger.log("UserLandscapeCardController", "resetItemCache: %s", info.getLocalPath());
        // Invalidates Picasso's entry for this landscape's thumbnail file so the pre-edit image is
        // not served from memory.
        ThumbFileResolver resolver = new ThumbFileResolver(activity);
        File file = resolver.getThumbFile(info);
        picasso.invalidate(file);
    }

    /**
     * Check storage permission on Android M and up or ignore
     * @return {@code true} if success
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected boolean hasStoragePermission () {
        // Returns false only when the missing flag is set, the device runs M or later and
        // READ_EXTERNAL_STORAGE is not granted.
        return !storagePermissionMissing || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Forget the cached thumbnail path and the pending load task of an item
     * @param info LandscapeInfo of modified item
     */
    public void removeFromCache (LandscapeInfo info) {
        File file = fileResolver.getThumbFile(info);
        String path = info.getLocalPath();
        // The two caches use different keys: the thumbnail's absolute path here and the
        // landscape's local path for tasks.
        thumbPaths.remove(file.getAbsolutePath());
        thumbTasks.remove(path);
    }

    public void fireSelectionChanged() {
        onSelectionChanged.dispatch(null);
    }

    /**
     * Populate list with items using LandscapeInfo data
     * @param list landscapes to rebuild from
     */
    protected void updateItems(List<LandscapeInfo> list) {
        List<CardItem> items = new ArrayList<CardItem>(list.size() + 1);

        // and finally, populate list
        for(int i = 0; i < list.size(); i++) {
            CardItem item = new CardItem();
            item.landscape = list.get(i);
            // Highlighting uses an exact id match against selectedId.
            item.highlighted = item.landscape.getId().equals(selectedId);
            items.add(item);
        }

        // Replaces the list object, so references held earlier, such as a pending dispose
        // listener, keep the old list.
        adapter.items = items;


        adapter.notifyDataSetChanged();
        if (adapter.items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);

        } else {
            // A list hidden earlier, for example for missing permission or an empty result, is
            // animated in and the activity is told user landscapes are now shown.
            if (recyclerView.getVisibility() == View.GONE) {
                new ViewAnimation(recyclerView).start();
                activity.onUserLandscapesShown();
            }
            scrollToSelected();
        }

        // Dispatched for both empty and non-empty results.
        onItemsLoaded.dispatch(null);
    }

    public void setThumbSize (int w, int h) {
        this.thumbSize = new Size(w, h);
    }

    /**
     * Get infos for selected items
     * @return collection of infos
     */
    public List<LandscapeInfo> getSelectedInfos () {
        return adapter.getCheckedInfos();
    }

    /**
     * Exit selection mode
     */
    public void clearSelection() {
        // Unchecks every card and rebinds the list before leaving selection mode.
        adapter.clearChecked();
        selectionMode = false;
    }

    /**
     * Remove infos from adapter by checking {@code equals}
     * This does not remove items from LandscapeInfoCollection though
     * @param infos list of infos to remove
     */
    public void removeItems(List<LandscapeInfo> infos) {
        // Only the adapter list changes; the removal is not reported through any signal.
        adapter.removeInfos(infos);
    }

    /**
     * Start selection mode
     * In selection mode, long tap to select item is disabled
     */
    public void enterSelectionMode() {
        // After this, taps toggle the checked flag and raise onSelectionToggled instead of
        // onItemClick.
        selectionMode = true;
    }

    public void loadThumb (final int position, final ImageView view, final LandscapeInfo info) {
        final String path = info.getLocalPath();
        final File file = fileResolver.getThumbFile(info);
        final String target = "file://" + file.getAbsolutePath();

        // The placeholder is set at once so a recycled view never shows the previous card's image
        // while loading.
        view.setImageResource(R.drawable.landscape_thumb_placeholder);

        if (requestedPaths.indexOf(file.getAbsolutePath()) == -1) {
            requestedPaths.add(file.getAbsolutePath());
        }

        // While a task for this landscape is running the load is skipped; the task's result
        // rebinds the card, which then loads the new file.
        boolean taskCreated = thumbTasks.get(path) != null;
        if (!taskCreated) {
            // Loads the thumbnail file, center-cropped to the rounded thumb size, e.g. 160.4 by
            // 90.6 becomes 160 by 91, with rounded corners.
            picasso.load(target)
                .placeholder(R.drawable.landscape_thumb_placeholder)
                .centerCrop()
                .resize(Math.round(thumbSize.width), Math.round(thumbSize.height))
                .transform(thumbTransform)
                .into(view, new Callback() {
                    public void onSuccess () {
                        // nothing to do
                    }

                    // A failed load, such as a thumbnail file that does not exist yet, starts
                    // building one.
                    public void onError () {
                        createThumbnail(position, info);
                    }
            });
        } else {
            Logger.log("UserLandscapeCardController", "loadThumb: load task already exists. Skipping");
        }
    }

    private void createThumbnail (final int position, final LandscapeInfo info) {
        // Must run on the main thread, which matches the Picasso callback that calls it, so the
        // map check and the put below happen in order.
        Check.mainThread();
        final String path = info.getLocalPath();
        // loadThumb only reaches here when no task exists for this path.
        Check.isTrue(!thumbTasks.containsKey(path), "Error");
        Logger.log("UserLandscapeCardController", "createThumbnail: %s", path);
        LandscapeThumbLoadTask loadTask = new LandscapeThumbLoadTask();
        loadTask.setLandscapeInfo(info);
        loadTask.setThumbResultListener(new LandscapeThumbLoadTask.OnThumbResultListener() {
             public void onThumbFileReady (File thumbFile) {
                 Logger.log("UserLandscapeCardController", "onThumbFileReady: %s", thumbFile);
                 // Removing the task lets the rebind below reach Picasso, which now finds the
                 // file.
                 thumbTasks.remove(path);
                 thumbPaths.add(thumbFile.getAbsolutePath());
                 // When paused the card is refreshed by onResume.
                 if (paused) return;
                 // Rebinds the position captured when the card was bound.
                 adapter.notifyItemChanged(position);
             }
        });
        loadTask.setThumbDir(fileResolver.getThumbDir());
        // Stored before execute, so a rebind while the task runs sees it and skips loading.
        thumbTasks.put(path, loadTask);
        // Width and height are passed as rounded pixel strings matching the Picasso resize.
        loadTask.execute(path, String.valueOf(Math.round(thumbSize.width)), String.valueOf(Math.round(thumbSize.height)));
    }

    public void setSelectedId(String id) {
        selectedId = id;
        if(adapter != null) {
            // Before init the adapter is null and only the id is stored; updateItems applies it
            // later.
            adapter.setHighlightedId(selectedId);
        }
    }

    public String getSelectedId() {
        return selectedId;
    }

    public List<CardItem> getItems() {
        // Returns the adapter's live list, not a copy.
        return adapter.items;
    }

    public void editFirstSelected() {
        // Needs at least one checked card, otherwise get(0) throws; only the first in list order
        // is edited.
        List<CardItem> items = adapter.getCheckedItems();
        CardItem item = items.get(0);

        selectedInfo = item.landscape;
        Intent intent = SkyEraserActivity.createIntent(activity, selectedInfo.getId());
        // Request code 6 is matched in onActivityResult together with RESULT_OK.
        activity.startActivityForResult(intent, 6);
    }
    
    public void editSelectedWithResult() {
        List<CardItem> items = adapter.getCheckedItems();
        CardItem item = items.get(0);

        selectedInfo = item.landscape;
        // Request code 5 is matched in onActivityResult without a result-code check.
        SkyEraserActivity.startForResult(activity, selectedInfo.getId(), 5);
    }


    /**
     * Holds one card's views; bind resets and rewires them on every bind because holders are
     * recycled.
     */
    private class CardViewHolder extends RecyclerView.ViewHolder {
        private final ImageView picture;
        private final TextView label;

        // selection
        private final View selector;
        private final View tint;


        public CardViewHolder(View view) {
            super(view);
            this.picture = view.findViewById(R.id.picture);
            this.label = view.findViewById(R.id.text);
            this.selector = view.findViewById(R.id.selector);
            this.tint = view.findViewById(R.id.tint);
        }

        public void bind(final int position, final CardItem item) {
            // The browse card shows a folder icon and a translated label instead of a thumbnail.
            if(item.browse) {
                ViewCompat.setBackground(this.picture, ContextCompat.getDrawable(this.itemView.getContext(), R.drawable.ic_browse_landscape));

                this.picture.setImageResource(R.drawable.ic_folder_white);
                this.picture.setScaleType(ImageView.ScaleType.CENTER);
                label.setText(Translator.translate("Browse"));
                label.setVisibility(View.VISIBLE);
            }
            else {
                this.picture.setBackgroundColor(Color.TRANSPARENT);

                this.picture.setImageResource(R.drawable.landscape_thumb_placeholder);
                label.setVisibility(View.GONE);
            }

            // Browse and locked cards get no focus, click or long-click handling and load no
            // thumbnail.
            boolean actionable = !item.browse && !item.locked;

            // reset
            itemView.setOnFocusChangeListener(null);
            itemView.setOnClickListener(null);

            if(item.browse) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            else {
                itemView.setOnClickListener(null);
            }
            // The selector shows the highlighted card; the tint marks a checked card in selection
            // mode.
            selector.setActivated(item.highlighted);
            tint.setVisibility(item.checked ? View.VISIBLE : View.INVISIBLE);

            if (!actionable) return;

            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    view.setSelected(hasFocus);
                }
            });

            // Debug builds label each card with its manifest name.
            if(DebugLog.isDebug) {
                label.setVisibility(View.VISIBLE);
                label.setText(item.landscape.getManifest().getName());
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In selection mode a tap toggles the check and rebinds only this card.
                    if (selectionMode) {
                        item.checked = !item.checked;
                        adapter.notifyItemChanged(position);
                        onSelectionToggled.dispatch(null);
                    } else {
                        // Outside selection mode a tap selects the landscape; listeners read it
                        // through getSelectedId.
                        selectedId = item.landscape.getId();
                        onItemClick.dispatch(null);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning false in selection mode leaves the long press unhandled.
                    if (selectionMode) return false;

                    // Checks the card but does not turn on selectionMode; enterSelectionMode must
                    // be called for later taps to toggle.
                    item.checked = true;
                    adapter.notifyItemChanged(position);
                    onItemLongClick.dispatch(null);
                    return true;
                }
            });

            loadThumb(position, picture, item.landscape);
        }
    }

    private class CardAdapter extends RecyclerView.Adapter<CardViewHolder> {
        private List<CardItem> items = new ArrayList<CardItem>();

        @Override
        public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.landscape_organizer_user_landscape_item, parent, false);

            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Each card is sized to the rounded thumbnail size, so thumbSize must be set before
            // the first card is created.
            lp.width = Math.round(thumbSize.width);
            lp.height = Math.round(thumbSize.height);

            return new CardViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
            CardItem item = items.get(position);
            holder.bind(position, item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Unselect all markers
         */
        public void clearChecked() {
            for (CardItem item : items) {
                item.checked = false;
            }
            notifyDataSetChanged();
        }

        /**
         * Return all items that are currently checked
         * @return collection of items
         */
        public List<CardItem> getCheckedItems() {
            List<CardItem> list = new ArrayList<CardItem>();
            for(CardItem item : items) {
                if(item.checked) {
                    list.add(item);
                }
            }
            return list;
        }

        /**
         * Get infos for all checked items
         * @return collection of infos
         */
        public List<LandscapeInfo> getCheckedInfos() {
            List<LandscapeInfo> list = new ArrayList<>();
            for (CardItem item : items) {
                if(item.checked) {
                    list.add(item.landscape);
                }
            }
            return list;
        }

        public void removeInfos(List<LandscapeInfo> collection) {
            // For each info the first equal card is removed; items [A, B, A] with [A] become [B,
            // A], and [A, A] removes both.
            for (int i = 0; i < collection.size(); i++) {
                for (int j = 0; j < items.size(); j++) {
                    if (items.get(j).landscape.equals(collection.get(i))) {
                        items.remove(j);
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }

        public void setHighlightedId(String id) {
            // Every card's highlight is recomputed; scrolling happens only when some card has the
            // id.
            boolean found = false;
            for (CardItem item : items) {
                item.highlighted = item.landscape.getId().equals(id);
                if (!found && item.highlighted)
                    found = item.highlighted;
            }
            notifyDataSetChanged();
            if (found)
                scrollToSelected();
        }
    }

    /**
     * Per-card state: browse marks the folder card, highlighted the selected landscape, checked a
     * selection-mode mark, and locked blocks actions.
     */
    protected static class CardItem {
        public boolean browse;
        public LandscapeInfo landscape;
        public boolean highlighted;
        public boolean checked;
        public boolean locked;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    protected static class DisposeListener implements EventListener {
        /**
         * Set by init, so clearCache can run even after the activity that started the timer has
         * been destroyed.
         */
        private static Context appContext;
        private final Picasso picasso;
        private final List<CardItem> items;

        public DisposeListener (Picasso picasso, List<CardItem> items) {
            this.picasso = picasso;
            this.items = items;
        }

        @Override
        public void onEvent (Event event) {
            clearCache(appContext ,picasso, items);
        }

    }

    private static void clearCache (Context context, Picasso picasso, List<CardItem> items) {
        DebugLog.logFormat("UserLandscapeCardController", "clearCache: items %d", items.size());
        // The static timer is disposed and cleared first, so a later pause starts a fresh one and
        // init finds nothing to cancel.
        disposeTimer.dispose();
        disposeTimer = null;

        if (!items.isEmpty()) {
            ThumbFileResolver fileResolver = new ThumbFileResolver(context);
            for (int i = 0; i < items.size(); i++) {
                CardItem item = items.get(i);
                File thumbFile = fileResolver.getThumbFile(item.landscape);
                // Uses the same file URL form as loadThumb, so each card's Picasso entry is
                // invalidated.
                picasso.invalidate("file://" + thumbFile.getAbsolutePath());
            }
        }
        DebugLog.log("UserLandscapeCardController", "clearCache: finished");
    }

    /**
     * Read by hasStoragePermission; it must be set before init to affect whether the list is shown
     * at start.
     */
    public void setStoragePermissionMissing(boolean value) {
        storagePermissionMissing = value;
    }
}
