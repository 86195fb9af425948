/*
 * Builds the home page in one of two layouts, chosen by ThemeManager.isModern. Classic shows
 * recommended and latest apps as paged grids with dots, and modern shows card lists that three
 * segment buttons switch between. onCreateView wires the pagers and shortcut buttons, fills the
 * device rows from cache, then requests announcements and the first page of apps. Each callback
 * moves to the UI thread and first checks that the fragment still has an activity. Between onStart
 * and onStop, a receiver turns download broadcasts into progress, completion or failure updates on
 * whichever adapters exist.
 */
package com.lanvalin.appstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 首页（推荐）：公告、推荐应用、最新应用、设备信息行与快捷入口
 */
public class RecommendFragment extends Fragment {

    /** 现代风格「工具」分段显示的视图：快捷入口与设备信息行 */
    private static final int[] TOOL_IDS = {
        R.id.quickDevice, R.id.quickUpdate, R.id.quickDownload, R.id.quickTask,
        R.id.rowSn, R.id.rowOs, R.id.rowChannel, R.id.rowBeian
    };

    /**
     * Set in onCreateView; the public refresh methods return early while it is null, so calling
     * them before the view exists does nothing.
     */
    private View root;
    /**
     * Read once per view creation; it decides both the layout and which pair of adapter fields
     * gets filled.
     */
    private boolean modern;
    private RecyclerView noticeRecycler, recommendRecycler, latestRecycler;
    /** 经典风格：四个一页的分页适配器；现代风格：卡片适配器 */
    private AppGridPageAdapter recommendPages, latestPages;
    private RecommendAdapter recommendCards, latestCards;
    /**
     * Created anew in each onStart and unregistered in onStop.
     */
    private BroadcastReceiver downloadReceiver;

    public static RecommendFragment newInstance() {
        return new RecommendFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        modern = ThemeManager.isModern(getActivity());
        // Every id looked up below without a modern check, such as the three pagers and the four
        // shortcuts, must exist in both layouts.
        root = inflater.inflate(modern ? R.layout.fragment_recommend_modern : R.layout.fragment_recommend,
                container, false);
        noticeRecycler = setUpPager(R.id.noticeRecyclerView, R.id.noticeDots);
        recommendRecycler = setUpPager(R.id.recommendRecycler, R.id.recommendDots);
        latestRecycler = setUpPager(R.id.latestRecycler, R.id.latestDots);

        // Each shortcut passes its index, 0 to 3, to MainActivity.openMineMenu; if the host is
        // another type of activity, the tap does nothing.
        root.findViewById(R.id.quickDevice).setOnClickListener(v -> openMineMenu(0));
        root.findViewById(R.id.quickUpdate).setOnClickListener(v -> openMineMenu(1));
        root.findViewById(R.id.quickDownload).setOnClickListener(v -> openMineMenu(2));
        root.findViewById(R.id.quickTask).setOnClickListener(v -> openMineMenu(3));
        if (modern) {
            root.findViewById(R.id.modernMore).setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).openCategory("");
            });
            root.findViewById(R.id.segRecommend).setOnClickListener(v -> showSegment(0));
            root.findViewById(R.id.segLatest).setOnClickListener(v -> showSegment(1));
            root.findViewById(R.id.segTools).setOnClickListener(v -> showSegment(2));
            // Starts on the recommend segment, so at first only that section is visible and the
            // tool rows are hidden.
            showSegment(0);
        }

        // Shows the cached device rows at once, before the announcement reply can refresh the
        // filing number.
        refreshDeviceRowsFromCache();
        ApiService.getAnnouncementList(new ApiService.ApiCallback<NoticeListResponse>() {
            @Override
            public void onSuccess(NoticeListResponse result) {
                // A missing activity means the fragment is detached, so the result is dropped.
                if (getActivity() != null) getActivity().runOnUiThread(() -> applyNoticeResult(result));
            }

            @Override
            public void onError(String message) {
                // 公告拉取失败不影响首页其它内容
            }
        });
        reloadRecommendData();
        return root;
    }

    /** 横向分页列表：一次滑动一页，停下时刷新圆点 */
    private RecyclerView setUpPager(int recyclerId, int dotsId) {
        RecyclerView recycler = root.findViewById(recyclerId);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The snap helper stops each swipe on a single item, so the first visible position is the
        // page index used for the dots.
        new PagerSnapHelper().attachToRecyclerView(recycler);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) bindDots(rv, dotsId);
            }
        });
        return recycler;
    }

    private void bindDots(RecyclerView recycler, int dotsId) {
        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
        // findFirstVisibleItemPosition gives -1 when nothing is shown; the max below clamps that
        // to 0, so an empty list binds 0 dots at index 0.
        int current = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition();
        AppGridPageAdapter.bindDots(root.findViewById(dotsId),
                adapter == null ? 0 : adapter.getItemCount(), Math.max(current, 0));
    }

    private void openMineMenu(int index) {
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).openMineMenu(index);
    }

    /** 现代风格分段：0 推荐 / 1 最新 / 2 工具，只显示所选的一段 */
    private void showSegment(int index) {
        root.findViewById(R.id.recommendSection).setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.latestSection).setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        // For example, index 2 hides both app sections and shows all eight tool views, while index
        // 0 or 1 hides the tools.
        for (int id : TOOL_IDS) {
            root.findViewById(id).setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        }
        // The selected button gets the selected block background and the other two get the plain
        // one.
        int[] segs = {R.id.segRecommend, R.id.segLatest, R.id.segTools};
        for (int i = 0; i < segs.length; i++) {
            root.findViewById(segs[i]).setBackgroundResource(
                    i == index ? R.drawable.bg_modern_block_selected : R.drawable.bg_modern_block);
        }
    }

    /** 显示公告，并刷新随公告返回的备案号 */
    public void applyNoticeResult(NoticeListResponse result) {
        if (root == null || result == null) return;
        // A null list becomes an empty one, so the adapter and dots still bind and any earlier
        // notices are cleared.
        List<NoticeListResponse.Notice> notices = result.getData() == null
                ? new ArrayList<>() : result.getData();
        noticeRecycler.setAdapter(new NoticeAdapter(notices));
        bindDots(noticeRecycler, R.id.noticeDots);
        refreshDeviceRowsFromCache();
    }

    /** 设备信息行：SN、系统版本、纳管与管控状态、备案号（均取本地缓存） */
    public void refreshDeviceRowsFromCache() {
        if (root == null || getActivity() == null) return;
        // The application context is used to read the cached managed and channel flags.
        Context ctx = getActivity().getApplicationContext();
        ((TextView) root.findViewById(R.id.tvSnValue)).setText(ApiService.effectiveSn());
        ((TextView) root.findViewById(R.id.tvOsValue)).setText(DeviceUtils.getOsVersionLabel());
        ((TextView) root.findViewById(R.id.tvChannelValue)).setText(
                (ApiService.isManagedCached(ctx) ? "已纳管" : "未纳管") + " · "
                        + (ApiService.isChannelEnabledCached(ctx) ? "管控已开启" : "管控未开启"));
        // trim turns an all-blank number into an empty string, which then shows the not-configured
        // label.
        String icp = ApiService.getPlatformIcp().trim();
        ((TextView) root.findViewById(R.id.tvBeianValue)).setText(icp.isEmpty() ? "未配置" : icp);
    }

    /** 重新拉取首页应用：推荐按后台顺序，最新按上架时间倒序 */
    public void reloadRecommendData() {
        if (root == null) return;
        // Only page 1 is requested, so both home lists show at most that page's apps.
        ApiService.getAppList(1, null, null, new ApiService.ApiCallback<AppListResponse>() {
            @Override
            public void onSuccess(AppListResponse result) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> showApps(
                        result.getData() == null ? new ArrayList<>() : result.getData()));
            }

            @Override
            public void onError(String message) {
                // 拉取失败保持当前显示
            }
        });
    }

    private void showApps(List<App> apps) {
        if (root == null) return;
        // The latest list is a sorted copy, so the recommend list keeps the server's order. It
        // sorts by created_at text in descending order, and a null value becomes the text "null"
        // through String.valueOf.
        List<App> latest = new ArrayList<>(apps);
        Collections.sort(latest, (a, b) -> String.valueOf(b.getCreatedAt())
                .compareTo(String.valueOf(a.getCreatedAt())));
        // One listener serves both lists, in either layout.
        RecommendAdapter.OnAppClickListener listener = new RecommendAdapter.OnAppClickListener() {
            @Override
            public void onAppClick(App app) {
                Intent intent = new Intent(getActivity(), AppDetailActivity.class);
                intent.putExtra("appId", app.getId());
                intent.putExtra("appName", app.getName());
                startActivity(intent);
            }

            @Override
            public void onDownloadClick(App app) {
                String downloadId = DownloadHelper.startDownload(getActivity(), app);
                // Reporting progress 1 right away makes the card show the download as started
                // before the service's first broadcast arrives.
                if (downloadId != null) onDownloadEvent(DownloadService.ACTION_DOWNLOAD_PROGRESS, downloadId, 1);
            }

            @Override
            public void onInstallClick(App app) {
                DownloadHelper.installDownloaded(getActivity(), app);
            }
        };
        // Modern cards get their own copies of the lists, while classic pages take the lists
        // directly.
        if (modern) {
            recommendCards = new RecommendAdapter(new ArrayList<>(apps), listener);
            latestCards = new RecommendAdapter(new ArrayList<>(latest), listener);
            recommendCards.setModernCard(true);
            latestCards.setModernCard(true);
            recommendRecycler.setAdapter(recommendCards);
            latestRecycler.setAdapter(latestCards);
        } else {
            recommendPages = new AppGridPageAdapter(apps, listener);
            latestPages = new AppGridPageAdapter(latest, listener);
            recommendRecycler.setAdapter(recommendPages);
            latestRecycler.setAdapter(latestPages);
            // Dots are bound here because the scroll listener only rebinds them after a swipe
            // settles.
            bindDots(recommendRecycler, R.id.recommendDots);
            bindDots(latestRecycler, R.id.latestDots);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 与分类页一样监听下载广播，更新卡片上的进度；安装由分类页的完成广播负责拉起
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The app id is read from completed_app_id for all three actions; broadcasts
                // without it are skipped, and progress defaults to 0.
                String appId = intent.getStringExtra("completed_app_id");
                if (appId != null) onDownloadEvent(intent.getAction(), appId, intent.getIntExtra("progress", 0));
            }
        };
        IntentFilter filter = new IntentFilter(DownloadService.ACTION_DOWNLOAD_PROGRESS);
        filter.addAction(DownloadService.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadService.ACTION_DOWNLOAD_FAILED);
        // The receiver is registered as not exported, so only broadcasts from inside this app
        // reach it.
        ContextCompat.registerReceiver(getActivity(), downloadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Exceptions from unregistering are ignored so that onStop always completes.
        try {
            getActivity().unregisterReceiver(downloadReceiver);
        } catch (Exception ignored) {
        }
    }

    private void onDownloadEvent(String action, String appId, int progress) {
        // A null adapter belongs to the layout not in use or to a list not yet loaded, and is
        // skipped.
        for (AppGridPageAdapter pages : new AppGridPageAdapter[]{recommendPages, latestPages}) {
            if (pages == null) continue;
            // Any action other than progress or complete is treated as a failure; besides those
            // two, the filter only admits the failed action.
            if (DownloadService.ACTION_DOWNLOAD_PROGRESS.equals(action)) pages.updateDownloadProgress(appId, progress);
            else if (DownloadService.ACTION_DOWNLOAD_COMPLETE.equals(action)) pages.setDownloadComplete(appId);
            else pages.setDownloadFailed(appId);
        }
        for (RecommendAdapter cards : new RecommendAdapter[]{recommendCards, latestCards}) {
            if (cards == null) continue;
            if (DownloadService.ACTION_DOWNLOAD_PROGRESS.equals(action)) cards.updateDownloadProgress(appId, progress);
            else if (DownloadService.ACTION_DOWNLOAD_COMPLETE.equals(action)) cards.setDownloadComplete(appId);
            else cards.setDownloadFailed(appId);
        }
    }

    /** 公告：一页一条，标题加内容 */
    private static class NoticeAdapter extends RecyclerView.Adapter<RecommendAdapter.HeaderViewHolder> {
        private final List<NoticeListResponse.Notice> notices;

        NoticeAdapter(List<NoticeListResponse.Notice> notices) {
            this.notices = notices;
        }

        @NonNull
        @Override
        public RecommendAdapter.HeaderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_header, parent, false);
            return new RecommendAdapter.HeaderViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecommendAdapter.HeaderViewHolder holder, int position) {
            NoticeListResponse.Notice notice = notices.get(position);
            // Title and content are joined by a full-width colon on one line.
            holder.tvTitle.setText(notice.getTitle() + "：" + notice.getContent());
        }

        @Override
        public int getItemCount() {
            return notices.size();
        }
    }
}
