/*
 * Hosts the app store's main screen. Three tab fragments (recommend, category, mine) share one
 * container, and a tab switch shows one and hides the others. The search box debounces input and
 * always sends the search to the category tab, and toolbar buttons toggle the theme and sync
 * backend settings. While the activity is in the foreground, a heartbeat on the main looper
 * reposts itself; onResume starts it and onPause stops it. On creation the activity checks once
 * for a forced self-update. When one is found it is kept in pendingForceUpdate, and a dialog that
 * cannot be cancelled comes back on each resume until the download is installed.
 */
package com.lanvalin.appstore;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * onCreate creates all three fragments through initFragments, and they live as long as the
     * activity; tab changes only show or hide them, so each fragment keeps its own state.
     */
    private RecommendFragment recommendFragment;
    private CategoryFragment categoryFragment;
    private MineFragment mineFragment;

    /**
     * Switches to the mine tab first, then passes the menu index to that fragment; the null check
     * covers a call made before initFragments has run.
     */
    public void openMineMenu(int index) {
        switchTab(2);
        if (mineFragment != null) {
            mineFragment.selectMenu(index);
        }
    }

    /**
     * Same pattern as openMineMenu: switchTab(1) first, then the category is passed to the
     * category fragment.
     */
    public void openCategory(String category) {
        switchTab(1);
        if (categoryFragment != null) {
            categoryFragment.selectCategory(category);
        }
    }

    private TextView tabRecommend, tabCategory, tabMine;
    private EditText searchEditText;
    private ImageView searchClearBtn;
    private ImageView railHome, railCategory, railMine;
    /**
     * True only from a recreation (savedInstanceState present) until the next onResume, so text
     * the system restores into the search box is wiped instead of searched.
     */
    private boolean suppressRestoredSearch;
    /**
     * Blocks a second sync while one is running; only finishSync resets it.
     */
    private boolean syncingSettings;
    /**
     * Runnables run on the main looper, so debounced searches execute on the UI thread and may
     * touch views directly.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable searchRunnable;
    private static final long SEARCH_DEBOUNCE_MS = 350;
    /**
     * 0 recommend, 1 category, 2 mine; performSearch reads it so it does not switch tabs again
     * when the category tab is already shown.
     */
    private int currentTabIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        suppressRestoredSearch = savedInstanceState != null;
        // The theme is applied before setContentView, and the chosen style also decides which of
        // the two layouts is inflated.
        ThemeManager.applyTheme(this);
        if (ThemeManager.isModern(this)) {
            setContentView(R.layout.activity_main_modern);
        } else {
            setContentView(R.layout.activity_main);
        }

        ApiService.initDeviceSn(getApplicationContext());
        initViews();
        initFragments();
        // Tab 0 is shown on every creation, including recreation after a theme toggle.
        switchTab(0);
        setupThemeSwitch();
        setupSyncButton();
        checkForceUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From here on, edits to the search box count as real user input again.
        suppressRestoredSearch = false;
        startHeartbeat();
        // Shows the forced-update prompt again when the user returns, for example after leaving
        // the installer without installing.
        resumePendingForceUpdate();
    }

    @Override
    protected void onPause() {
        // Drops any queued debounced search so it cannot fire after the activity leaves the
        // foreground.
        cancelPendingSearch();
        stopHeartbeat();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cancelPendingSearch();
        stopHeartbeat();
        // Stops listening for download broadcasts, because the receiver refers to this activity
        // and its dialog.
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    /**
     * 定时心跳上报设备在线状态（仅前台运行）：
     *  · 在线管理开关开启：约 1.5 分钟上报一次
     *  · 开关关闭：低频心跳（30 分钟）
     * 上报失败静默忽略，不影响界面使用。
     */
    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the current heartbeat task, or null when stopped; the same instance reposts itself on
     * every tick.
     */
    private Runnable heartbeatRunnable;

    private void startHeartbeat() {
        // Cancels any earlier runnable, so repeated onResume calls never leave two heartbeat loops
        // running.
        stopHeartbeat();
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Report failures are swallowed, so the loop always reaches the reschedule
                    // below.
                    ApiService.reportDevice(getApplicationContext(), false, null);
                } catch (Throwable ignored) {}
                // The switch is re-read on every tick, so a change takes effect from the next
                // interval.
                long interval = ApiService.isChannelEnabledCached(getApplicationContext())
                        ? ApiService.HEARTBEAT_INTERVAL_ENABLED_MS
                        : ApiService.HEARTBEAT_INTERVAL_DISABLED_MS; // 开关开启 90 秒 / 关闭 30 分钟
                // stopHeartbeat ends this chain by removing the runnable from the handler before
                // its next tick.
                heartbeatHandler.postDelayed(this, interval);
            }
        };
        // 心跳到点则立即发送；未到点则约 5 秒后首次执行
        long delay = ApiService.isHeartbeatDue(getApplicationContext()) ? 0 : 5_000;
        heartbeatHandler.postDelayed(heartbeatRunnable, delay);
    }

    private void stopHeartbeat() {
        if (heartbeatRunnable != null) {
            // Setting the field to null marks the loop as stopped, so a second call does nothing.
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
            heartbeatRunnable = null;
        }
    }

    /**
     * 应用自身强制更新：启动后静默检查一次，仅当返回 force=true 且有更新时弹强更。
     */
    private SelfUpdateInfo.Data pendingForceUpdate;
    /**
     * The one dialog used for the forced update (confirm, install or progress); checking isShowing
     * on it keeps the flows from stacking dialogs.
     */
    private AlertDialog forceUpdateDialog;
    /**
     * Set when a forced-update download starts and cleared by unregisterDownloadReceiver;
     * resumePendingForceUpdate treats a non-null value as "download running".
     */
    private BroadcastReceiver downloadReceiver;

    private void checkForceUpdate() {
        // 无网络时直接跳过,不发网络请求
        if (!ApiService.isNetworkAvailable(getApplicationContext())) return;
        // 静默检查：仅强制更新才打扰
        ApiService.checkSelfUpdate(getApplicationContext(), new ApiService.ApiCallback<SelfUpdateInfo>() {
            @Override
            public void onSuccess(SelfUpdateInfo result) {
                // The result is handled on the UI thread because it builds dialogs; the
                // isFinishing check skips it if the activity is closing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        SelfUpdateInfo.Data data = result.getData();
                        // Only a forced update that has a download URL is acted on; optional
                        // updates are ignored here.
                        if (data != null && data.hasUpdate()
                                && data.isForce() && !data.getUrl().isEmpty()) {
                            // Kept in a field so onResume can bring the prompt back after the user
                            // leaves the app.
                            pendingForceUpdate = data;
                            resumePendingForceUpdate();
                        }
                    }
                });
            }
            @Override
            public void onError(String message) {
                // 检查失败静默忽略，不打扰用户
            }
        });
    }

    /**
     * 有待处理的强更时(回前台/检查到强更后)恢复下载或安装引导。
     * 若 APK 已下载就绪则直接弹安装提示，否则弹"立即更新"下载提示。
     */
    private void resumePendingForceUpdate() {
        if (pendingForceUpdate == null || isFinishing()) return;
        // A running download already has its progress dialog showing, so nothing else is shown.
        if (downloadReceiver != null) return; // 下载进行中
        if (forceUpdateDialog != null && forceUpdateDialog.isShowing()) return;
        // The file name comes from the version name, so an APK for this version that is already on
        // disk is offered for install instead of being downloaded again.
        String fileName = DownloadHelper.buildSelfUpdateFileName(pendingForceUpdate.getVersionName());
        if (DownloadService.getDownloadedApkFile(getApplicationContext(), fileName) != null) {
            showForceInstallDialog(fileName);
        } else {
            showForceUpdateDialog();
        }
    }

    private void showForceUpdateDialog() {
        if (isFinishing()) return;
        if (forceUpdateDialog != null && forceUpdateDialog.isShowing()) return;
        // Captured so the button acts on the update that was pending when this dialog was built.
        final SelfUpdateInfo.Data data = pendingForceUpdate;
        forceUpdateDialog = new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage(buildUpdateMessage(data) + "\n\n本次为强制更新，需更新后才能继续使用。")
                .setCancelable(false)
                .setPositiveButton("立即更新", (d, w) -> {
                    startForceUpdateDownload(data);
                })
                .create();
        forceUpdateDialog.show();
    }

    private void showForceInstallDialog(final String fileName) {
        if (isFinishing()) return;
        if (forceUpdateDialog != null && forceUpdateDialog.isShowing()) return;
        forceUpdateDialog = new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage(buildUpdateMessage(pendingForceUpdate)
                        + "\n\n安装包已下载完成，请立即安装。")
                .setCancelable(false)
                .setPositiveButton("立即安装", (d, w) ->
                        DownloadHelper.installByFileName(MainActivity.this, fileName))
                .create();
        forceUpdateDialog.show();
    }

    /**
     * Tolerates a null data object. For example, version "2.1" with changelog "  fix  " gives
     * "版本：2.1", a blank line, "更新内容：" and then "fix"; a blank changelog leaves out the whole
     * section.
     */
    private String buildUpdateMessage(SelfUpdateInfo.Data data) {
        StringBuilder sb = new StringBuilder();
        sb.append("版本：").append(data == null ? "" : data.getVersionName());
        String changelog = data == null ? "" : data.getChangelog().trim();
        if (!changelog.isEmpty()) {
            sb.append("\n\n更新内容：\n").append(changelog);
        }
        return sb.toString();
    }

    /**
     * 强制更新：直接后台下载安装包，完成后由广播接收方弹出安装页面；期间阻塞弹窗。
     */
    private void startForceUpdateDownload(SelfUpdateInfo.Data data) {
        final String taskId = DownloadHelper.startSelfUpdateDownload(
                getApplicationContext(), data.getUrl(), data.getVersionName());
        // A null task id means the download did not start; the toast explains this and the confirm
        // dialog comes back so the user can retry.
        if (taskId == null) {
            Toast.makeText(this, "下载启动失败，请稍后重试", Toast.LENGTH_SHORT).show();
            // 启动失败：回到"立即更新"确认框，允许重试（不锁死）
            showForceUpdateDialog();
            return;
        }
        // 切换为下载中的阻塞弹窗（隐藏"立即更新"按钮，仅显示进度）
        if (forceUpdateDialog != null && forceUpdateDialog.isShowing()) forceUpdateDialog.dismiss();
        // This dialog has no buttons and cannot be cancelled, so the user waits until the receiver
        // below reports completion or failure.
        forceUpdateDialog = new AlertDialog.Builder(this)
                .setTitle("正在更新")
                .setMessage("正在下载新版本 " + data.getVersionName() + " …")
                .setCancelable(false)
                .create();
        forceUpdateDialog.show();

        // 监听本次下载的完成 / 进度 / 失败（完成或失败后即注销）
        unregisterDownloadReceiver();
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String completedId = intent.getStringExtra("completed_app_id");
                // Broadcasts without an id, or for other downloads, are ignored.
                if (completedId == null || !completedId.equals(taskId)) return;
                String action = intent.getAction();
                if ("com.example.appstore.DOWNLOAD_PROGRESS".equals(action)) {
                    // 下载进度更新：把百分比显示到弹窗
                    int progress = intent.getIntExtra("progress", 0);
                    if (forceUpdateDialog != null && forceUpdateDialog.isShowing()) {
                        forceUpdateDialog.setMessage(
                                "正在下载新版本 " + data.getVersionName() + "：" + progress + "%");
                    }
                    return; // 进度不拉起安装，保持阻塞弹窗
                }
                // Both completion and failure end the watch. The receiver is removed first, which
                // also clears downloadReceiver, so the "download running" check does not block the
                // resumePendingForceUpdate call below.
                unregisterDownloadReceiver();
                if (forceUpdateDialog != null && forceUpdateDialog.isShowing()) {
                    forceUpdateDialog.dismiss();
                }
                if ("com.example.appstore.DOWNLOAD_COMPLETE".equals(action)) {
                    String fileName = intent.getStringExtra("completed_filename");
                    if (fileName != null) {
                        // Installation is started by file name. pendingForceUpdate stays set, so
                        // the prompt returns on the next resume if the update has not been
                        // installed.
                        DownloadHelper.installByFileName(MainActivity.this, fileName);
                    }
                } else {
                    String errorMsg = intent.getStringExtra("error_message");
                    Toast.makeText(MainActivity.this,
                            "下载失败" + (errorMsg != null ? "：" + errorMsg : ""),
                            Toast.LENGTH_LONG).show();
                    // 失败时恢复强更引导，允许用户重试（不锁死）
                    resumePendingForceUpdate();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.appstore.DOWNLOAD_PROGRESS");
        filter.addAction("com.example.appstore.DOWNLOAD_COMPLETE");
        filter.addAction("com.example.appstore.DOWNLOAD_FAILED");
        try {
            // From API 33 a receiver registered at runtime must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(downloadReceiver, filter);
            }
        } catch (Throwable ignored) {}
    }

    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            // Exceptions from unregistering are ignored, and the field is cleared either way, so
            // later calls do nothing.
            try { unregisterReceiver(downloadReceiver); } catch (Throwable ignored) {}
            downloadReceiver = null;
        }
    }

    private void cancelPendingSearch() {
        // Removes the queued debounced search, if any, and forgets it.
        if (searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
            searchRunnable = null;
        }
    }

    private void initViews() {
        tabRecommend = findViewById(R.id.tabRecommend);
        tabCategory = findViewById(R.id.tabCategory);
        tabMine = findViewById(R.id.tabMine);
        searchEditText = findViewById(R.id.searchEditText);
        searchClearBtn = findViewById(R.id.searchClearBtn);

        tabRecommend.setOnClickListener(v -> switchTab(0));
        tabCategory.setOnClickListener(v -> switchTab(1));
        tabMine.setOnClickListener(v -> switchTab(2));

        // 左侧导航点击（现代模式）
        railHome = findViewById(R.id.railHome);
        railCategory = findViewById(R.id.railCategory);
        railMine = findViewById(R.id.railMine);
        // Rail icons exist only in the modern layout; the other two are assumed present whenever
        // railHome is.
        if (railHome != null) {
            railHome.setOnClickListener(v -> switchTab(0));
            railCategory.setOnClickListener(v -> switchTab(1));
            railMine.setOnClickListener(v -> switchTab(2));
        }

        // Runs after searchClearBtn has been looked up, because setupSearch wires its click
        // listener.
        setupSearch();
    }

    private void updateRail(int index) {
        // The classic layout has no rail, so there is nothing to update.
        if (railHome == null) return;
        // 选中项加选中底 + 白色图标，其余透明 + 灰色图标
        railHome.setBackgroundResource(index == 0 ? R.drawable.bg_rail_selected : 0);
        railCategory.setBackgroundResource(index == 1 ? R.drawable.bg_rail_selected : 0);
        railMine.setBackgroundResource(index == 2 ? R.drawable.bg_rail_selected : 0);
        // The selected icon is tinted white and the other two grey.
        railHome.setColorFilter(index == 0 ? 0xFFFFFFFF : 0xFF8A9099);
        railCategory.setColorFilter(index == 1 ? 0xFFFFFFFF : 0xFF8A9099);
        railMine.setColorFilter(index == 2 ? 0xFFFFFFFF : 0xFF8A9099);
    }

    private void setupSearch() {
        if (searchEditText == null) return;

        // Search, Done and Go IME actions, or a hardware Enter key-down, run the search at once
        // instead of waiting for the debounce; returning true marks the event as handled.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean isSearchAction = actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO;
            boolean isEnter = event != null
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (isSearchAction || isEnter) {
                performSearch(searchEditText.getText().toString());
                return true;
            }
            return false;
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s == null ? "" : s.toString();
                // Clearing non-empty restored text calls this method again with an empty string,
                // which takes the else branch and hides the clear button; neither pass schedules a
                // search.
                if (suppressRestoredSearch) {
                    // 状态恢复时系统可能回填旧输入，这里拦截并清空
                    if (!query.isEmpty()) {
                        searchEditText.setText("");
                    } else if (searchClearBtn != null) {
                        searchClearBtn.setVisibility(View.GONE);
                    }
                    return;
                }
                // 控制清除按钮显示
                if (searchClearBtn != null) {
                    searchClearBtn.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                }
                // 实时搜索：输入中防抖执行
                scheduleSearch(query);
            }
        });

        if (searchClearBtn != null) {
            searchClearBtn.setOnClickListener(v -> {
                // setText fires afterTextChanged, which schedules a debounced search;
                // performSearch then cancels that one and searches at once with an empty keyword.
                searchEditText.setText("");
                performSearch("");
            });
        }
    }

    private void scheduleSearch(final String query) {
        if (searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }
        // The lambda captures the query, so each pending search uses the text from the keystroke
        // that scheduled it.
        searchRunnable = () -> performSearch(query);
        searchHandler.postDelayed(searchRunnable, SEARCH_DEBOUNCE_MS);
    }

    private void performSearch(String query) {
        // Cancelling first stops an immediate search from being followed by an older debounced
        // one.
        cancelPendingSearch();
        if (isFinishing()) return;

        // A null or whitespace-only query becomes an empty keyword, which is still passed to the
        // fragment.
        String keyword = query == null ? "" : query.trim();
        // Every search, including an empty one, ends up on the category tab.
        if (currentTabIndex != 1) {
            switchTab(1);
        }
        if (categoryFragment != null) {
            categoryFragment.applySearch(keyword);
        }
    }

    private void initFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // 重建 Activity 时，系统可能恢复旧 Fragment 实例；先全部移除，再统一重新创建。
        List<Fragment> restored = new ArrayList<>(fm.getFragments());
        if (!restored.isEmpty()) {
            FragmentTransaction removeTx = fm.beginTransaction();
            for (Fragment f : restored) {
                removeTx.remove(f);
            }
            // Committed synchronously, so the removals are done before the new fragments are
            // added.
            removeTx.commitNowAllowingStateLoss();
        }

        recommendFragment = RecommendFragment.newInstance();
        categoryFragment = CategoryFragment.newInstance();
        mineFragment = MineFragment.newInstance();

        // All three fragments are added once and the two non-default ones hidden, so switchTab
        // never has to create fragments.
        fm.beginTransaction()
                .add(R.id.contentFrame, recommendFragment)
                .add(R.id.contentFrame, categoryFragment)
                .add(R.id.contentFrame, mineFragment)
                .hide(categoryFragment)
                .hide(mineFragment)
                .commitNowAllowingStateLoss();
    }

    private void switchTab(int index) {
        currentTabIndex = index;

        // 清除所有选中状态
        boolean modern = ThemeManager.isModern(this);
        // Every tab is first reset to the unselected look; the modern style uses translucent white
        // and the classic style uses theme colors.
        int normalTextColor = modern ? 0xCCFFFFFF : getResources().getColor(R.color.textSecondary);
        tabRecommend.setTextColor(normalTextColor);
        tabCategory.setTextColor(normalTextColor);
        tabMine.setTextColor(normalTextColor);

        tabRecommend.setTextSize(18);
        tabCategory.setTextSize(18);
        tabMine.setTextSize(18);

        tabRecommend.setTypeface(null, Typeface.NORMAL);
        tabCategory.setTypeface(null, Typeface.NORMAL);
        tabMine.setTypeface(null, Typeface.NORMAL);

        tabRecommend.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tabCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tabMine.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // 设置选中状态
        Fragment showFragment;
        TextView activeTab;
        int selectedTextColor = modern ? 0xFFFFFFFF : getResources().getColor(R.color.textPrimary);
        int selectedIndicator = modern ? R.drawable.tab_indicator_white : R.drawable.tab_indicator;
        // Any index other than 0 or 2 falls through to the category tab.
        switch (index) {
            case 0:
                showFragment = recommendFragment;
                activeTab = tabRecommend;
                break;
            case 2:
                showFragment = mineFragment;
                activeTab = tabMine;
                break;
            default:
                showFragment = categoryFragment;
                activeTab = tabCategory;
                break;
        }

        activeTab.setTextColor(selectedTextColor);
        activeTab.setTextSize(18);
        activeTab.setTypeface(null, Typeface.BOLD);
        activeTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, selectedIndicator);

        // 更新左侧导航选中态
        updateRail(index);

        // 硬切换到目标 fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Adds any fragment that is not attached, then hides every fragment except the target. The
        // commit runs asynchronously and is allowed even after state has been saved.
        if (!recommendFragment.isAdded()) ft.add(R.id.contentFrame, recommendFragment);
        if (!categoryFragment.isAdded()) ft.add(R.id.contentFrame, categoryFragment);
        if (!mineFragment.isAdded()) ft.add(R.id.contentFrame, mineFragment);
        if (showFragment != recommendFragment) ft.hide(recommendFragment);
        if (showFragment != categoryFragment) ft.hide(categoryFragment);
        if (showFragment != mineFragment) ft.hide(mineFragment);
        ft.show(showFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * 主题切换入口：顶栏小图标按钮，点一下切换主题风格，并立即生效。
     */
    private void setupThemeSwitch() {
        View btn = findViewById(R.id.btnThemeSwitch);
        if (btn == null) return; // 布局中无此按钮
        // 现代风格下图标着灰色
        if (ThemeManager.isModern(this) && btn instanceof ImageView) {
            ((ImageView) btn).setColorFilter(0xFF8A9099);
        }
        btn.setOnClickListener(v -> {
            // toggle returns the new style; recreate then rebuilds the activity, which inflates
            // the matching layout and takes the restored-state path of onCreate.
            int style = ThemeManager.toggle(this);
            Toast.makeText(this, "已切换为" + ThemeManager.getStyleName(style),
                    Toast.LENGTH_SHORT).show();
            recreate(); // 重建 Activity 使新风格布局与配色立即生效
        });
    }

    /**
     * 同步按钮：从后台拉取系统维护公告，并立即上报一次设备以获取管控开关状态。
     */
    private void setupSyncButton() {
        View btn = findViewById(R.id.btnSyncSettings);
        if (btn == null) return;
        btn.setOnClickListener(v -> syncBackendSettings());
    }

    private void syncBackendSettings() {
        if (syncingSettings) return;
        // 无网络时直接提示并返回,不发网络请求
        if (!ApiService.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, "网络不可用，同步失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // finishSync alone clears this flag, and every path below reaches it: both announcement
        // outcomes go on to the device report, and both report outcomes call finishSync.
        syncingSettings = true;
        setSyncButtonBusy(true);
        Toast.makeText(this, "正在同步后台设置...", Toast.LENGTH_SHORT).show();
        // 1) 拉取系统维护公告
        ApiService.getAnnouncementList(new ApiService.ApiCallback<NoticeListResponse>() {
            @Override
            public void onSuccess(NoticeListResponse result) {
                runOnUiThread(() -> syncAfterNotice(result));
            }
            @Override
            public void onError(String error) {
                // A failed announcement fetch does not stop the sync; the device report still
                // runs.
                runOnUiThread(() -> syncAfterNotice(null));
            }
        });
    }

    private void syncAfterNotice(NoticeListResponse result) {
        // 2) 应用系统维护公告到首页
        if (result != null && recommendFragment != null) {
            recommendFragment.applyNoticeResult(result);
        }
        // 3) 立即上报一次设备，获取后台管控开关状态
        ApiService.reportDevice(getApplicationContext(), true, new ApiService.ApiCallback<DeviceReportResponse>() {
            @Override
            public void onSuccess(DeviceReportResponse result) {
                // A null response is treated as a failure.
                runOnUiThread(() -> finishSync(result != null));
            }
            @Override
            public void onError(String error) {
                runOnUiThread(() -> finishSync(false));
            }
        });
    }

    private void finishSync(boolean ok) {
        syncingSettings = false;
        setSyncButtonBusy(false);
        if (!ok) {
            Toast.makeText(this, "同步失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        Context ctx = getApplicationContext();
        // The toast shows the cached managed and channel flags as they stand after the report
        // above.
        boolean managed = ApiService.isManagedCached(ctx);
        boolean enabled = ApiService.isChannelEnabledCached(ctx);
        Toast.makeText(this, "同步完成：" + (managed ? "已纳管" : "未纳管") + " · "
                        + (enabled ? "管控已开启" : "管控未开启"),
                Toast.LENGTH_LONG).show();
        // 同步完成后刷新首页分区并重拉首页数据
        if (recommendFragment != null) {
            // Refreshes the home page's device rows from the cache, then reloads the recommend
            // data, so both reflect the flags just synced.
            recommendFragment.refreshDeviceRowsFromCache();
            recommendFragment.reloadRecommendData();
        }
        // 立即刷新我的页内容
        if (mineFragment != null) {
            mineFragment.refreshCurrentContent();
        }
    }

    private void setSyncButtonBusy(boolean busy) {
        View btn = findViewById(R.id.btnSyncSettings);
        if (btn == null) return;
        // While busy, the button is disabled and dimmed to 40% opacity.
        btn.setEnabled(!busy);
        btn.setAlpha(busy ? 0.4f : 1f);
    }

}
