/*
 * Shows a settings screen for the recents panel: a spacer row, two switches stored in
 * Settings.System, and, while the privacy switch is on, one row per app. Each app row's switch
 * adds or removes that package from a privacy list. onCreate builds placeholder rows and starts a
 * background load, in which RecentOptsListHelper fills mAppList and icons are pre-cached in
 * IconCache. The UI thread then appends app rows and starts listening for list changes, while
 * IconLoadTask fetches other icons off the UI thread. The selection lives in selectedPackages and
 * is saved through WhiteListHelper on pause and when the recents panel shows.
 */
package com.vivo.upslide.recents.settings;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BbkMoveBoolButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vivo.common.BbkTitleView;
import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.recents.misc.WhiteListHelper;
import com.vivo.upslide.search.DefaultSearchSource;
import com.vivo.upslide.search.SearchItemData;
import com.vivo.upslide.search.SearchSource;
import com.vivo.upslide.utils.IconBitmapUtils;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class RecentSettingsActivity extends ListActivity implements AbsListView.OnScrollListener {

    private ListView listView;
    private SettingsAdapter adapter;
    private RecentOptsListHelper settingsManager;
    private WhiteListHelper whiteListHelper;
    private RecentsManager recentsManager;
    private List<String> whiteList;
    private HashSet<String> selectedPackages;
    /**
     * Toggling the switch of one of these packages also refreshes the whole list; nothing else
     * here treats them differently.
     */
    private static final List<String> preselectedPackages = new ArrayList<>(
            Arrays.asList("com.tencent.mm", "com.tencent.mobileqq", "com.taobao.taobao"));

    // entries of this screen offered to the settings search
    public static final SearchSource.Provider SEARCH_INDEX_PROVIDER = new DefaultSearchSource() {
        @Override
        public List<SearchItemData> getRawData(Context context, boolean enabled) {
            // Returns three entries: the screen itself and its two switches. All share the same
            // screen title and all open this activity by class name and action.
            List<SearchItemData> result = new ArrayList<>();
            Resources res = context.getResources();
            SearchItemData settingItem = new SearchItemData(context);
            settingItem.title = res.getString(R.string.vivo_recent_setting_title);
            settingItem.screenTitle = res.getString(R.string.vivo_recent_setting_title);
            settingItem.className = "com.vivo.upslide.recents.settings.RecentSettingsActivity";
            settingItem.intentAction = "com.vivo.upslide.recents.settings.RecentSettingsActivity";
            settingItem.intentTargetPackage = "com.vivo.upslide";
            result.add(settingItem);
            SearchItemData privacyItem = new SearchItemData(context);
            privacyItem.title = res.getString(R.string.vivo_recent_privacy_setting);
            privacyItem.screenTitle = res.getString(R.string.vivo_recent_setting_title);
            privacyItem.className = "com.vivo.upslide.recents.settings.RecentSettingsActivity";
            privacyItem.intentAction = "com.vivo.upslide.recents.settings.RecentSettingsActivity";
            privacyItem.intentTargetPackage = "com.vivo.upslide";
            result.add(privacyItem);
            SearchItemData dynamicItem = new SearchItemData(context);
            dynamicItem.title = res.getString(R.string.vivo_recent_privacy_dynamic_setting);
            dynamicItem.screenTitle = res.getString(R.string.vivo_recent_setting_title);
            dynamicItem.className = "com.vivo.upslide.recents.settings.RecentSettingsActivity";
            dynamicItem.intentAction = "com.vivo.upslide.recents.settings.RecentSettingsActivity";
            dynamicItem.intentTargetPackage = "com.vivo.upslide";
            result.add(dynamicItem);
            return result;
        }
    };

    private RecentContentListener contentListener;
    private PackageManager packageManager;
    private Context appContext;
    private IconCache iconCache;
    /**
     * Holds the latest background load, either the first load or a reload; onDestroy cancels it
     * only while it is still running.
     */
    private AsyncTask<Void, Void, String> loadTask;
    /**
     * Keys of the fixed rows in list order; a key's index is its row position, which getView
     * matches through indexOfKey.
     */
    private ArrayList<String> itemKeys = new ArrayList<>();
    /**
     * Replaced by buildItemKeys with the fixed row count, 3, before any placeholder list is sized
     * from it.
     */
    private int itemCount = 10;
    private LinearLayout loadingView = null;
    /**
     * Shown in app rows until the real icon is cached; it is built again in preloadIcons on the
     * loading thread.
     */
    private Bitmap defaultIcon = null;
    /**
     * Both flags default to on and are read from Settings.System in loadPrivacySettings; the
     * switches in getView update them.
     */
    private boolean isPrivacySettingOn = true;
    private boolean isDynamicSettingOn = true;
    /**
     * privacyItems holds the fixed rows plus one row per app. dynamicItems holds only the spacer
     * and the privacy switch, so turning privacy off hides the dynamic switch and every app row.
     */
    private ArrayList<RecentAppHolder> privacyItems;
    private ArrayList<RecentAppHolder> dynamicItems;
    /**
     * Set once the helper listener is registered after the first load, so it is registered only
     * once and unregistered in onDestroy.
     */
    private boolean isListenerRegistered = false;
    /**
     * Lets a load that finishes after onDestroy skip registering the listener.
     */
    private boolean isDestroyed = false;
    /**
     * Maximum number of icons pre-cached; it is lowered to the app count when the list is shorter
     * and keeps that lower value for later reloads.
     */
    private int iconLimit = 35;

    /**
     * Reacts to changes reported by RecentOptsListHelper by rebuilding the rows in the background;
     * before the adapter exists there is nothing to rebuild.
     */
    private class RecentContentListener implements RecentOptsListHelper.OnAppListChangedListener {
        @Override
        public void onChanged() {
            if (null != adapter) {
                UpSlideLog.logDebug("RecentSettingsActivity", "onRecentContentChange");
                reloadRecentItemsAsync();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_settings);

        appContext = getApplicationContext();
        settingsManager = new RecentOptsListHelper(appContext);
        contentListener = new RecentContentListener();

        packageManager = appContext.getPackageManager();
        Drawable defaultIconDrawable = packageManager.getDefaultActivityIcon();
        // Uses the same redraw call and device feature flag as loadBitmap uses for app icons, here
        // for the placeholder icon.
        defaultIcon = IconBitmapUtils.createRedrawIconBitmap2(appContext,
                defaultIconDrawable, !SystemFeatures.isInModelsSetD());

        whiteList = new ArrayList<>();
        selectedPackages = new HashSet<>();
        whiteListHelper = WhiteListHelper.getInstance(appContext);
        // The privacy list saved by WhiteListHelper seeds selectedPackages, which the app switches
        // then edit.
        whiteList = whiteListHelper.getAllPrivacyPackages();
        loadSelectedPackages();
        recentsManager = RecentsManager.getInstance(appContext);
        BbkTitleView bbk = (BbkTitleView) findViewById(R.id.recent_settings_title);
        bbk.setCenterText(getResources().getString(R.string.vivo_recent_setting_title));
        bbk.initLeftButton("",
                BbkTitleView.TITLE_BTN_BACK,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        bbk.showLeftButton();
        bbk.setLeftButtonEnable(true);
        bbk.setOnTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // scroll back to the top; in holding mode use the hidden springBack instead
                try {
                    Class<AbsListView> cls = AbsListView.class;
                    // getIsHoldingMode and springBack are looked up by reflection on AbsListView;
                    // if either is missing or throws, the catch scrolls to the top the normal way.
                    Method getIsHoldingMode = cls.getDeclaredMethod("getIsHoldingMode");
                    getIsHoldingMode.setAccessible(true);
                    Object obj = getIsHoldingMode.invoke(listView);
                    String result = ((Boolean) obj).toString();
                    // The Boolean is compared through its string form, so only an exact false
                    // takes the plain scroll path.
                    if ("false".equals(result)) {
                        // A zero-length smooth scroll stops any running fling before the jump to
                        // the first row.
                        listView.smoothScrollBy(0, 0);
                        listView.setSelection(0);
                    } else {
                        Method springBackMethod = cls.getDeclaredMethod("springBack");
                        springBackMethod.setAccessible(true);
                        springBackMethod.invoke(listView);
                    }
                } catch (Exception e) {
                    listView.smoothScrollBy(0, 0);
                    listView.setSelection(0);
                }
            }
        });

        listView = getListView();
        listView.setDividerHeight(0);
        loadingView = (LinearLayout) this.findViewById(R.id.loading);
        iconCache = IconCache.getInstance();
        // Must run before initAdapter, which picks the shown list from isPrivacySettingOn; the
        // loading view is shown only when app rows will appear.
        loadPrivacySettings();
        if (isPrivacySettingOn) {
            loadingView.setVisibility(View.VISIBLE);
        }
        // Sets itemCount to 3 (spacer plus two switches), which initAdapter uses to size the
        // placeholder lists.
        buildItemKeys();
        initAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        // Loads apps and icons off the UI thread; app rows are appended and the change listener
        // registered only when that load finishes.
        loadDataAsync();
    }

    /**
     * Copies whiteList into selectedPackages, dropping duplicates and discarding any edits made
     * since the last save.
     */
    private void loadSelectedPackages() {

        selectedPackages.clear();
        for (int i = 0; i < whiteList.size(); i++) {
            selectedPackages.add(whiteList.get(i));
        }

    }

    /**
     * Replaces whiteList with the current selection, in HashSet iteration order rather than the
     * order in which packages were chosen.
     */
    private void saveWhiteList() {
        whiteList.clear();
        whiteList.addAll(selectedPackages);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (iconCache != null) {
            // Once iconCache is null, IconLoadTask.run returns before caching or posting, so tasks
            // that finish later do nothing.
            iconCache.clearCache();
            iconCache.shutdownExecutor();
            iconCache = null;
        }
        // A load that has already finished or has not yet started is left alone.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        if (isListenerRegistered) {
            settingsManager.removeListener(contentListener);
            settingsManager.unregister();
            isListenerRegistered = false;
        }
        // Checked by the first load's onDataLoaded, so a load finishing after this point does not
        // register the listener again.
        isDestroyed = true;
        settingsManager.releaseIcons();
        settingsManager = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While the screen is started, showing the recents panel first saves the current
        // selection, so the saved list matches the switches; onStop removes this listener.
        recentsManager.setPanelListener(new RecentsManager.PanelListener() {
            @Override
            public void onPanelShow() {
                saveWhiteList();
                whiteListHelper.saveSelfPrivacyList(whiteList);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPrivacySettingOn) {
            // Rebinds the adapter to the list that matches the privacy flag, because a reload may
            // have replaced both lists.
            adapter.items = privacyItems;
        } else {
            adapter.items = dynamicItems;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rereads the saved list to pick up any change made while the screen was stopped, then
        // redraws the switches from it.
        whiteList = whiteListHelper.getAllPrivacyPackages();
        loadSelectedPackages();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // App switches only edit selectedPackages in memory, except that unchecking also calls
        // closePrivacyForPackageByUser at once; the full selection is written here each time the
        // screen leaves the foreground.
        saveWhiteList();
        whiteListHelper.saveSelfPrivacyList(whiteList);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops saving on panel show once the screen is no longer visible.
        recentsManager.clearPanelListener();
    }

    private void loadPrivacySettings() {
        ContentResolver resolver = appContext.getContentResolver();
        // A value that was never written counts as 1, so both switches start on.
        isPrivacySettingOn =
                1 == Settings.System.getInt(resolver, "recent_privacy_setting", 1);
        isDynamicSettingOn =
                1 == Settings.System
                        .getInt(resolver, "recent_dynamic_privacy_setting", 1);
        UpSlideLog.logDebug("RecentSettingsActivity", "isPrivacySettingOn = " + isPrivacySettingOn
                + " isDynamicSettingOn = " + isDynamicSettingOn);
    }

    private void buildItemKeys() {
        // The key order fixes row positions: 0 is the spacer, 1 the privacy switch and 2 the
        // dynamic switch.
        itemKeys.clear();
        // add a top divider
        itemKeys.add("topDivider");
        // add two settings options
        itemKeys.add("privacySetting");
        itemKeys.add("dynamicSetting");
        itemCount = itemKeys.size();
    }

    private void initAdapter() {
        // Creates itemCount empty holders for privacyItems (3) and one fewer for dynamicItems (2),
        // so app rows added later to privacyItems start at position 3.
        privacyItems = new ArrayList<>();
        for (int i = 0; i < itemCount; i++) {
            RecentAppHolder aItem = new RecentAppHolder(null);
            privacyItems.add(aItem);
        }
        UpSlideLog.logInfo("RecentSettingsActivity", "items=" + privacyItems.size());
        dynamicItems = new ArrayList<>();
        for (int i = 0; i < itemCount - 1; i++) {
            RecentAppHolder aItem = new RecentAppHolder(null);
            dynamicItems.add(aItem);
        }
        if (isPrivacySettingOn) {
            adapter = new SettingsAdapter(privacyItems);
        } else {
            adapter = new SettingsAdapter(dynamicItems);
        }
    }

    private void loadRecentItems() {
        // Appends one row per app to privacyItems after the placeholders; dynamicItems gets none.
        for (int i = 0; i < settingsManager.mAppList.size(); i++) {
            RecentAppInfo appInfo = settingsManager.mAppList.get(i);
            RecentAppHolder aItem = new RecentAppHolder(appInfo);
            privacyItems.add(aItem);
        }
        // The adapter is refreshed only when it shows privacyItems; otherwise its rows have not
        // changed.
        if (isPrivacySettingOn) {
            adapter.items = privacyItems;
            adapter.notifyDataSetChanged();
        }
    }

    private int indexOfKey(String key) {
        // An unknown key gives -1, which never equals a row position.
        return itemKeys.indexOf(key);
    }

    /**
     * Rebuilds the item lists after the app list has changed.
     */
    private void reloadRecentItemsAsync() {
        // Rebuilds both lists from the already updated mAppList and hands the shown one to the
        // adapter, as loadRecentItems does.
        loadTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... params) {
                // Unlike the first load, mAppList is not reloaded here; only icons for its current
                // contents are pre-cached.
                loadData();
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                onDataLoaded(result);
            }

            protected void loadData() {
                preloadIcons();
            }

            protected void onDataLoaded(String query) {
                // New lists replace the old ones, so the adapter keeps drawing the old list until
                // items is reassigned below.
                resetItems();
                for (int i = 0; i < settingsManager.mAppList.size(); i++) {
                    RecentAppInfo appInfo = settingsManager.mAppList.get(i);
                    RecentAppHolder aItem = new RecentAppHolder(appInfo);
                    privacyItems.add(aItem);
                }
                adapter.items = isPrivacySettingOn ? privacyItems : dynamicItems;
                adapter.notifyDataSetChanged();
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same placeholder setup as initAdapter, but without creating an adapter.
     */
    private void resetItems() {
        privacyItems = new ArrayList<>();
        for (int i = 0; i < itemCount; i++) {
            RecentAppHolder aItem = new RecentAppHolder(null);
            privacyItems.add(aItem);
        }
        UpSlideLog.logInfo("RecentSettingsActivity", "items=" + privacyItems.size());
        dynamicItems = new ArrayList<>();
        for (int i = 0; i < itemCount - 1; i++) {
            RecentAppHolder aItem = new RecentAppHolder(null);
            dynamicItems.add(aItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Maps the scroll state to the sortKey given to new IconLoadTasks: 0 while flinging, 1
        // while dragging, 2 when idle.
        if (SCROLL_STATE_FLING == scrollState) {
            adapter.setDisplayMode(0);
        } else if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            adapter.setDisplayMode(1);
        } else {
            adapter.setDisplayMode(2);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

    }

    private void loadDataAsync() {
        loadTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... params) {
                loadData();
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                onDataLoaded(result);
            }

            protected void loadData() {
                // Runs on a pool thread: loads the app list, then caches up to iconLimit icons
                // synchronously, so the first rows can show real icons as soon as they are added.
                settingsManager.loadAppList();
                preloadIcons();
            }

            protected void onDataLoaded(String query) {
                // Runs on the UI thread after the load, so rows are appended and the loading view
                // is hidden there.
                loadRecentItems();
                loadingView.setVisibility(View.GONE);
                // Registering only after the first load means change callbacks arrive only once
                // mAppList has been filled.
                if (!isListenerRegistered && !isDestroyed) {
                    settingsManager.register();
                    settingsManager.addListener(contentListener);
                    isListenerRegistered = true;
                }
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void preloadIcons() {
        // A local reference keeps the whole loop on one helper even if onDestroy nulls
        // settingsManager in the meantime.
        final RecentOptsListHelper manager = settingsManager;
        if (null == manager || null == manager.mAppList) {
            return;
        }
        Drawable defaultIconDrawable = packageManager.getDefaultActivityIcon();
        defaultIcon = IconBitmapUtils.createRedrawIconBitmap2(appContext,
                defaultIconDrawable, !SystemFeatures.isInModelsSetD());
        int size = manager.mAppList.size();
        UpSlideLog.logInfo("RecentSettingsActivity", "initCatchBitmap" + size);
        // Example: with 20 apps iconLimit becomes 20 and stays 20, so a later reload with 40 apps
        // pre-caches only the first 20.
        if (size < iconLimit) {
            iconLimit = size;
        }
        for (int i = 0; i < iconLimit; i++) {
            RecentAppInfo appInfo = manager.mAppList.get(i);
            // The icon is loaded on the calling thread through cacheIcon; the sortKey 2 and the
            // null view play no part on this path.
            IconLoadTask bitmapLoad =
                    new IconLoadTask(2,
                            appInfo.getPackageName(), appInfo.getUid(), appInfo.isDual(),
                            appInfo.getActivityInfo(), null);
            // The cache key is the package name followed by the uid; for example "com.example.app"
            // with uid 10123 gives "com.example.app10123", the same key getView puts on icon
            // views.
            if (IconCache.getInstance().getBitmapFromCache(appInfo.getPackageName() + appInfo.getUid()) == null) {
                bitmapLoad.cacheIcon();
            }
        }
    }

    private void switchItemSource(boolean isPrivacySettingOn) {
        // Only swaps the list; the caller must call notifyDataSetChanged afterwards.
        if (isPrivacySettingOn) {
            adapter.items = privacyItems;
        } else {
            adapter.items = dynamicItems;
        }
    }

    private void trackEvent(HashMap<String, String> dataMap) {
        // Reports a switch change through CollectDataHelper under fixed event identifiers, with
        // the option name and the new status in dataMap.
        CollectDataHelper.getInstance(getApplicationContext())
                .collect("1063", "106347", dataMap);
    }

    /**
     * Cached views of an app row, stored as the row's tag; spacer and switch rows have no tag,
     * which is how getView recognises a reusable app row.
     */
    private static class ViewHolder {
        TextView label;
        IconImageView icon;
    }

    /**
     * Draws whichever list items points at: position 0 is the spacer, positions below itemCount
     * are switch rows, and the rest are app rows.
     */
    public class SettingsAdapter extends BaseAdapter {
        private List<RecentAppHolder> items;
        private LayoutInflater inflater;
        /**
         * Last scroll-state priority (0 fling, 1 drag, 2 idle), passed to each new IconLoadTask.
         */
        private int displayMode = 2;
        /**
         * The row being bound by the current getView call; these fields are overwritten on every
         * call.
         */
        private RecentAppHolder currentItem;
        private RecentAppInfo currentInfo;
        private TextView titleView;
        private TextView summaryView;
        final int TYPE_SETTING = 0;
        final int TYPE_APP = 1;

        public SettingsAdapter(List<RecentAppHolder> items) {
            this.items = items;
            inflater =
                    (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setDisplayMode(int mode) {
            displayMode = mode;
        }

        @Override
        public int getItemViewType(int position) {
            // With itemCount 3, positions 1 and 2 are switch rows, while 0 and 3 or higher are app
            // rows; position 0 is drawn as the spacer before this is consulted.
            if (position >= itemCount || position < 1) {
                return TYPE_APP;
            }
            return TYPE_SETTING;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ContentResolver resolver = appContext.getContentResolver();
            // Position 0 always gets a newly created spacer instead of the recycled view.
            if (position == 0) {
                // shrink placeholder
                TextView divider = new TextView(appContext);
                view = divider;
                divider.setHeight(getResources().getDimensionPixelOffset(
                        R.dimen.vivo_preference_divider_height));
            } else {
                currentItem = (RecentAppHolder) getItem(position);
                int viewType = getItemViewType(position);
                if (viewType == TYPE_SETTING) {
                    // Switch rows are inflated anew on each bind and convertView is dropped, so
                    // their listeners are set up fresh every time.
                    view =
                            inflater.inflate(R.layout.vivo_recent_opts_list_check_item,
                                    null);
                    // Setting a listener, even an empty one, makes the check view clickable.
                    view.findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    titleView = (TextView) view.findViewById(R.id.appLabel);
                    summaryView = (TextView) view.findViewById(R.id.summary_ex);
                    summaryView.setTextColor(0xff8a8a8a);
                    if (position == indexOfKey("privacySetting")) {
                        BbkMoveBoolButton cb = (BbkMoveBoolButton) view.findViewById(R.id.cb);
                        cb.setChecked(isPrivacySettingOn);
                        cb.setOnBBKCheckedChangeListener(new BbkMoveBoolButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(BbkMoveBoolButton buttonView,
                                                         boolean isChecked) {
                                isPrivacySettingOn = isChecked;
                                Settings.System.putInt(resolver,
                                        "recent_privacy_setting",
                                        isPrivacySettingOn ? 1 : 0);
                                HashMap<String, String> dataMap = new HashMap<>();
                                dataMap.put("option",
                                        "privacySetting");
                                dataMap.put("status", isChecked ? "1" : "0");
                                trackEvent(dataMap);
                                // Swapping lists changes the row count at once: off leaves 2 rows,
                                // on restores the switch rows plus every app row.
                                switchItemSource(isChecked);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        titleView.setText(R.string.vivo_recent_privacy_setting);
                        summaryView.setText(R.string.vivo_recent_privacy_setting_tip);
                        View arrow = view.findViewById(R.id.arrow);
                        if (!isPrivacySettingOn) {
                            arrow.setVisibility(View.GONE);
                        }
                    } else if (position == indexOfKey("dynamicSetting")) {
                        BbkMoveBoolButton cb = (BbkMoveBoolButton) view.findViewById(R.id.cb);
                        cb.setChecked(isDynamicSettingOn);
                        cb.setOnBBKCheckedChangeListener(new BbkMoveBoolButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(BbkMoveBoolButton buttonView,
                                                         boolean isChecked) {
                                // Unlike the privacy switch, this one leaves the shown rows
                                // unchanged.
                                isDynamicSettingOn = isChecked;
                                Settings.System.putInt(resolver,
                                        "recent_dynamic_privacy_setting",
                                        isDynamicSettingOn ? 1 : 0);
                                HashMap<String, String> dataMap = new HashMap<>();
                                dataMap.put("option",
                                        "dynamicSetting");
                                dataMap.put("status", isChecked ? "1" : "0");
                                trackEvent(dataMap);
                            }
                        });
                        titleView.setText(R.string.vivo_recent_privacy_dynamic_setting);
                        summaryView.setText(R.string.vivo_recent_privacy_dynamic_setting_tip);
                        view.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
                    }
                } else if (viewType == TYPE_APP) {

                    ViewHolder holder;
                    boolean newView = false;

                    // A null view, or one without a tag (a spacer or switch row), cannot be reused
                    // as an app row, so a new one is inflated.
                    if (view == null || view.getTag() == null) {
                        view = inflater.inflate(R.layout.vivo_recent_opts_list_item,
                                null);
                        if (!newView) {
                            holder = new ViewHolder();
                        } else {
                            holder = null;
                        }
                        holder.icon = (IconImageView) view.findViewById(R.id.icon);
                        holder.label = (TextView) view.findViewById(R.id.item_label);
                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) view.getTag();
                    }
                    view.findViewById(R.id.content)
                            .setOnClickListener(null);
                    currentInfo = currentItem.getInfo();
                    IconLoadTask bitmapLoad =
                            new IconLoadTask(displayMode, currentInfo.getPackageName(),
                                    currentInfo.getUid(), currentInfo.isDual(),
                                    currentInfo.getActivityInfo(), holder.icon);
                    // Tagging the icon with the cache key before loading lets IconLoadTask check
                    // that the view still shows this app when the bitmap arrives.
                    holder.icon.setTag(currentInfo.getPackageName() + currentInfo.getUid());
                    Bitmap thumbnail =
                            iconCache.getBitmapFromCache(currentInfo.getPackageName()
                                    + currentInfo.getUid());
                    // On a cache miss the placeholder is shown and the load is queued on
                    // IconCache's executor with the current scroll priority.
                    if (null == thumbnail) {
                        holder.icon.setImageBitmap(defaultIcon);
                        iconCache.getExecutor().execute(bitmapLoad);
                    } else if (null != thumbnail && !thumbnail.isRecycled()) {
                        holder.icon.setImageBitmap(thumbnail);
                    }
                    holder.label.setText(currentInfo.getLabel());
                    if (null != view.findViewById(R.id.divider)) {
                        // The last row hides its divider; other rows show it, which resets reused
                        // rows.
                        if (position == getCount() - 1) {
                            view.findViewById(R.id.divider).setVisibility(View.GONE);
                        } else {
                            view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                        }
                    }
                    final String packageName = currentInfo.getPackageName();
                    BbkMoveBoolButton cb = (BbkMoveBoolButton) view.findViewById(R.id.cb);
                    // Clearing the listener before setChecked keeps a reused row's old listener
                    // from firing for its previous package.
                    cb.setOnBBKCheckedChangeListener(null);
                    cb.setChecked(selectedPackages.contains(packageName));
                    cb.setOnBBKCheckedChangeListener(new BbkMoveBoolButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(BbkMoveBoolButton buttonView,
                                                     boolean isChecked) {
                            if (null == selectedPackages || null == packageName) {
                                return;
                            }
                            // Checking only updates selectedPackages; unchecking also tells
                            // WhiteListHelper at once. Both reach storage through the save in
                            // onPause.
                            if (isChecked) {
                                if (!selectedPackages.contains(packageName)) {
                                    selectedPackages.add(packageName);
                                    UpSlideLog.logDebug("RecentSettingsActivity",
                                            "add to mSelfPrivacyHash, pkgname = " + packageName);
                                }
                            } else {
                                if (selectedPackages.contains(packageName)) {
                                    selectedPackages.remove(packageName);
                                    whiteListHelper.closePrivacyForPackageByUser(packageName);
                                }
                            }
                            // Only rows of the preselected packages trigger a refresh of the whole
                            // list.
                            if (preselectedPackages.contains(packageName)) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    UpSlideLog.logError("RecentSettingsActivity",
                            "Can't get list item! position = " + position + "; type = "
                                    + viewType);
                    view = null;
                }
            }
            return view;
        }
    }

    /**
     * Loads one app icon into IconCache under the package name plus activityIndex (the uid from
     * the callers here). run() also shows the icon in iconView, while cacheIcon() only caches it;
     * tasks order by sortKey, highest first.
     */
    public class IconLoadTask implements Comparable, Runnable {
        private String packageName;
        private int activityIndex;
        private boolean needsBadge;
        private ActivityInfo activityInfo;
        private IconImageView iconView;
        private int sortKey;

        public IconLoadTask(int sortKey, String packageName, int activityIndex, boolean needsBadge,
                            ActivityInfo activityInfo, IconImageView iconView) {
            this.sortKey = sortKey;
            this.packageName = packageName;
            this.activityIndex = activityIndex;
            this.needsBadge = needsBadge;
            this.activityInfo = activityInfo;
            this.iconView = iconView;
        }

        @Override
        public void run() {
            // Runs on the executor thread; the bitmap is cached only if the view still carries
            // this task's key, so a view reused for another app drops the result.
            final Bitmap bitmap =
                    loadBitmap(appContext, packageManager, activityInfo, needsBadge);
            final String key = packageName + activityIndex;
            if (bitmap != null && key.equals(iconView.getTag())) {
                if (null != iconCache) {
                    iconCache.addBitmapToCache(key, bitmap);
                } else {
                    return;
                }
                // The UI runnable checks the tag and the recycled state again, since the view may
                // be rebound or the cache cleared between posting and running.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null == iconCache || iconView == null) {
                            return;
                        }
                        final Bitmap realBitmap = iconCache.getBitmapFromCache(key);
                        if (key.equals(iconView.getTag()) && null != realBitmap
                                && !realBitmap.isRecycled()) {
                            iconView.setImageBitmap(realBitmap);
                        }
                    }
                });
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public int compareTo(Object another) {
            return compareSortKey((IconLoadTask) another);
        }

        public int compareSortKey(IconLoadTask another) {
            // A higher sortKey compares as smaller: a task with 2 against one with 0 returns -1,
            // so it comes first in ascending order.
            return sortKey < another.sortKey ? 1 : (sortKey > another.sortKey ? -1 : 0);
        }

        /**
         * Synchronous variant used by preloadIcons; it needs no view and makes no UI update.
         */
        public void cacheIcon() {
            Bitmap bitmap = loadBitmap(appContext, packageManager, activityInfo, needsBadge);
            if (null != bitmap && null != iconCache) {
                iconCache.addBitmapToCache(packageName + activityIndex, bitmap);
            }
        }

        /**
         * load the application icon bitmap
         *
         * @param context        the context used to draw the icon
         * @param packageManager the package manager used to load the icon
         * @param activityInfo   the activity information for current application
         * @param needBadge      whether need add the badge to icon or not
         * @return the bitmap contains the icon, return null if failed
         */
        private Bitmap loadBitmap(Context context, PackageManager packageManager,
                                  ActivityInfo activityInfo, boolean needBadge) {
            Bitmap bitmap = null;
            // A null activityInfo gives a null bitmap, so callers keep the placeholder.
            if (activityInfo == null) {
                return bitmap;
            }
            Drawable icon = activityInfo.loadIcon(packageManager);
            if (icon != null) {
                // The calendar app's icon is rebuilt from its own resources by icon resource id
                // instead of being redrawn from the drawable.
                if ("com.bbk.calendar".equals(activityInfo.packageName)) {
                    Resources res = null;
                    try {
                        res = packageManager.getResourcesForApplication(activityInfo.applicationInfo);
                    } catch (PackageManager.NameNotFoundException e) {
                        // If its resources cannot be found, the loaded drawable is cast to
                        // BitmapDrawable and used as it is.
                        return ((BitmapDrawable) icon).getBitmap();
                    }
                    if (activityInfo.applicationInfo.icon != 0) {
                        bitmap = IconBitmapUtils.createIconBitmap2(context,
                                icon, res, activityInfo.applicationInfo.icon,
                                !SystemFeatures.isInModelsSetD());
                    } else {
                        bitmap = ((BitmapDrawable) icon).getBitmap();
                    }
                } else {
                    bitmap = IconBitmapUtils.createRedrawIconBitmap2(context, icon,
                            !SystemFeatures.isInModelsSetD());
                    // needsBadge comes from the app's isDual flag; the redrawn bitmap is wrapped
                    // and passed to getUserBadgedIcon with the helper's mUserHandle.
                    if (needBadge) {
                        Drawable badgeDrawable = new BitmapDrawable(
                                appContext.getResources(), bitmap);
                        icon = packageManager.getUserBadgedIcon(badgeDrawable,
                                settingsManager.mUserHandle);
                        // we get a drawable instead of a bitmap,
                        // so the drawable has to be turned into a bitmap
                        if (null != icon) {
                            bitmap = ((BitmapDrawable) icon).getBitmap();
                        }
                    }
                }
            }
            return bitmap;
        }
    }
}
