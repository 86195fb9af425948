/*
 * Shows a category list beside a paged two-column grid of apps, both loaded through ApiService.
 * Category clicks, applySearch, selectCategory and the prev/next buttons update currentCategory,
 * currentSearch and currentPage and then call loadAppList. That call cancels any earlier list
 * request and ignores callbacks from superseded ones by comparing request keys. loadCategories
 * fills the category list and applies a category that was requested before it could be
 * highlighted. Receivers registered in onStart and removed in onStop feed download progress,
 * completion, failure and package changes into the adapter.
 */
package com.lanvalin.appstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class CategoryFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView categoryRecyclerView;
    private TextView pageInfo;
    private Button prevBtn, nextBtn;
    
    private AppAdapter adapter;
    private CategoryAdapter categoryAdapter;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final List<App> appList = new ArrayList<>();
    /**
     * Also shared with categoryAdapter and refilled in place; index 0 is "全部" only when
     * contentAllowed.
     */
    private final List<String> categories = new ArrayList<>();
    /**
     * One-based; prev/next change it before loading, and a successful response may overwrite it
     * with the server's page.
     */
    private int currentPage = 1;
    /**
     * At least 1 after any successful response, so nextBtn stays disabled until the server reports
     * more pages.
     */
    private int totalPages = 1;
    /**
     * Empty means no category filter; "全部" is mapped to empty before it is stored.
     */
    private String currentCategory = "";
    private String currentSearch = "";
    /** Category requested before it could be highlighted — applied after loadCategories. */
    private String pendingCategory = null;
    
    private BroadcastReceiver downloadProgressReceiver;
    private BroadcastReceiver downloadCompleteReceiver;
    private BroadcastReceiver downloadFailedReceiver;
    private BroadcastReceiver packageChangedReceiver;
    private TextView emptyText;
    /**
     * The in-flight list request, cancelled whenever a new one starts or the view is destroyed.
     */
    private Call currentListCall;
    /**
     * True between issuing a request and handling its non-stale result; with pendingKey it
     * suppresses repeated identical requests.
     */
    private volatile boolean listLoading = false;
    /** Key of the last issued loadAppList; stale callbacks compare against this. */
    private volatile String pendingKey = "";

    private View emptyView;
    /** If false, "全部" row is hidden. */
    private boolean contentAllowed = true;
    /** If true, channel is not opened for this device; empty state uses block notice. */
    private boolean blockedByChannel = false;

    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // Row clicks open AppDetailActivity with appId and appName extras; the download and
        // install buttons go to downloadApp and installApp.
        adapter = new AppAdapter(appList, new AppAdapter.OnAppClickListener() {
            @Override
            public void onAppClick(App app) {
                Intent intent = new Intent(getActivity(), AppDetailActivity.class);
                intent.putExtra("appId", app.getId());
                intent.putExtra("appName", app.getName());
                startActivity(intent);
            }
            
            @Override
            public void onDownloadClick(App app) {
                downloadApp(app);
            }
            
            @Override
            public void onInstallClick(App app) {
                installApp(app);
            }
        });
        recyclerView.setAdapter(adapter);
        
        categoryRecyclerView = view.findViewById(R.id.categoryRecyclerView);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        categoryAdapter = new CategoryAdapter(categories, new CategoryAdapter.OnCategoryClickListener() {
            @Override
            public void onCategoryClick(String category, int position) {
                // Switching category keeps the current search term, so both filters apply
                // together.
                currentCategory = category.equals("全部") ? "" : category;
                currentPage = 1;
                categoryAdapter.setSelectedPosition(position);
                loadAppList(1, currentCategory, currentSearch);
            }
        });
        categoryRecyclerView.setAdapter(categoryAdapter);
        
        pageInfo = view.findViewById(R.id.pageInfo);
        prevBtn = view.findViewById(R.id.prevBtn);
        nextBtn = view.findViewById(R.id.nextBtn);
        emptyView = view.findViewById(R.id.emptyView);
        emptyText = view.findViewById(R.id.emptyText);
        
        prevBtn.setOnClickListener(v -> {
            if (currentPage > 1) {
                currentPage--;
                loadAppList(currentPage, currentCategory, currentSearch);
            }
        });
        
        nextBtn.setOnClickListener(v -> {
            if (currentPage < totalPages) {
                currentPage++;
                loadAppList(currentPage, currentCategory, currentSearch);
            }
        });
        
        // Both requests start together; the first list load does not wait for categories, and uses
        // whatever selectCategory or applySearch stored before the view existed.
        loadCategories();
        loadAppList(1, currentCategory, currentSearch);
        
        return view;
    }
    
    /** Clears category and reloads with search term. */
    public void applySearch(String keyword) {
        currentSearch = keyword == null ? "" : keyword.trim();
        currentCategory = "";
        currentPage = 1;
        pendingCategory = null;
        if (categoryAdapter != null) {
            categoryAdapter.setSelectedPosition(0);
        }
        // Before the view is created the new state is only stored; onCreateView's first
        // loadAppList then reads it from the fields.
        if (adapter == null || pageInfo == null || emptyView == null) {
            return;
        }
        loadAppList(1, currentCategory, currentSearch);
    }

    public void selectCategory(String name) {
        String n = name == null ? "" : name.trim();
        if ("全部".equals(n)) {
            n = "";
        }
        currentSearch = "";
        currentPage = 1;

        // Stored even when the panel is missing, so the first load in onCreateView already filters
        // by it.
        currentCategory = n;
        if (categoryAdapter == null) {
            // Category panel not ready; applied after categories load.
            pendingCategory = n;
            return;
        }

        int idx = n.isEmpty() ? 0 : categories.indexOf(n);
        if (!n.isEmpty() && idx < 0) {
            // Category list not loaded/returned yet; still filter by category string.
            pendingCategory = n;
            loadAppList(1, n, "");
            return;
        }
        pendingCategory = null;
        // Selecting a category clears any search, unlike a click in the category list.
        categoryAdapter.setSelectedPosition(idx);
        loadAppList(1, n, "");
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Receivers live only between onStart and onStop, so events arriving while the screen is
        // stopped are missed; onResume rebinds every row to catch up.
        registerBroadcastReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Rebinds every row so anything the adapter derives per app, such as install state, is
            // recomputed on return.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops work for a view that is gone, and resetting pendingKey makes any late
        // callback stale, since every request key contains "|" and never equals "".
        if (currentListCall != null) {
            currentListCall.cancel();
            currentListCall = null;
        }
        listLoading = false;
        pendingKey = "";
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceivers();
    }
    
    private void registerBroadcastReceivers() {
        downloadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Progress is keyed by the "completed_app_id" extra; a missing progress extra
                // counts as 0.
                String appId = intent.getStringExtra("completed_app_id");
                int progress = intent.getIntExtra("progress", 0);
                if (adapter != null && appId != null) {
                    adapter.updateDownloadProgress(appId, progress);
                }
            }
        };
        
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String appId = intent.getStringExtra("completed_app_id");
                String fileName = intent.getStringExtra("completed_filename");
                if (adapter != null && appId != null) {
                    adapter.setDownloadComplete(appId);
                }
                // Completion both marks the row done and starts installing the downloaded file by
                // name.
                if (fileName != null && getActivity() != null) {
                    DownloadHelper.installByFileName(getActivity(), fileName);
                }
                if (getActivity() != null) {
                    // The 8000 ms delay gives the install time to finish before rows are rebound
                    // to show the new state.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }, 8000);
                }
            }
        };
        
        downloadFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String appId = intent.getStringExtra("completed_app_id");
                if (adapter != null && appId != null) {
                    adapter.setDownloadFailed(appId);
                }
                String errorMessage = intent.getStringExtra("error_message");
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "下载失败: " + errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        };
        
        // RECEIVER_NOT_EXPORTED keeps the three download actions to broadcasts sent from within
        // this app; all registrations share one try, so a failure stops the rest.
        try {
            ContextCompat.registerReceiver(getActivity(), downloadProgressReceiver, 
                new IntentFilter("com.example.appstore.DOWNLOAD_PROGRESS"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), downloadCompleteReceiver, 
                new IntentFilter("com.example.appstore.DOWNLOAD_COMPLETE"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), downloadFailedReceiver, 
                new IntentFilter("com.example.appstore.DOWNLOAD_FAILED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

            packageChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (getActivity() == null || adapter == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: URI, so the filter must declare this scheme or
            // it never matches.
            filter.addDataScheme("package");
            // System package broadcasts come from outside the app, so this one uses the plain
            // registerReceiver.
            getActivity().registerReceiver(packageChangedReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void unregisterBroadcastReceivers() {
        // Each unregister has its own try, so one that was never registered does not prevent the
        // others.
        try {
            getActivity().unregisterReceiver(downloadProgressReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getActivity().unregisterReceiver(downloadCompleteReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getActivity().unregisterReceiver(downloadFailedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Null when registration failed before this receiver was created.
            if (packageChangedReceiver != null) {
                getActivity().unregisterReceiver(packageChangedReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void downloadApp(App app) {
        String downloadId = DownloadHelper.startDownload(getActivity(), app);
        if (downloadId != null && adapter != null) {
            // Setting progress to 1 shows the row as downloading before the first progress
            // broadcast arrives.
            adapter.updateDownloadProgress(downloadId, 1);
        }
    }
    
    private void installApp(App app) {
        DownloadHelper.installDownloaded(getActivity(), app);
    }
    
    private void loadCategories() {
        ApiService.getCategoryList(new ApiService.ApiCallback<CategoryResponse>() {
            @Override
            public void onSuccess(final CategoryResponse response) {
                if (getActivity() == null) {
                    return;
                }
                // Fields and adapters are only touched on the UI thread, whatever thread the
                // callback arrives on.
                getActivity().runOnUiThread(() -> {
                    // Category panel not set up; skip update.
                    if (categoryAdapter == null) {
                        return;
                    }
                    // showAll decides whether "全部" is prepended; without it the list holds only
                    // server categories.
                    contentAllowed = response.isShowAll();
                    blockedByChannel = response.isBlocked();
                    categories.clear();
                    if (contentAllowed) {
                        categories.add("全部");
                    }
                    if (response.getData() != null) {
                        categories.addAll(response.getData());
                    }
                    categoryAdapter.notifyDataSetChanged();

                    // A category requested earlier wins over the default selection and triggers
                    // its own reload with the current search.
                    if (pendingCategory != null) {
                        String pending = pendingCategory;
                        pendingCategory = null;
                        currentCategory = pending;
                        currentPage = 1;
                        int idx = pending.isEmpty() ? 0 : categories.indexOf(pending);
                        if (!categories.isEmpty()) {
                            // An unknown pending name highlights row 0 but still filters by that
                            // name, since loadAppList receives pending itself.
                            categoryAdapter.setSelectedPosition(idx >= 0 ? idx : 0);
                        }
                        loadAppList(1, pending, currentSearch);
                    } else if (!categories.isEmpty()) {
                        // Default pick the first item ("全部" when allowed).
                        categoryAdapter.setSelectedPosition(0);
                    }

                    // The list's empty text may have been set before blockedByChannel was known,
                    // so it is refreshed here.
                    if (categories.isEmpty()) {
                        updateEmptyText(currentSearch, currentCategory);
                    }
                });
            }
            
            @Override
            public void onError(final String error) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() ->
                    Toast.makeText(getActivity(), "加载分类失败: " + error, Toast.LENGTH_SHORT).show());
            }
        });
    }
    
    private void loadAppList(int page, String category, String search) {
        if (getActivity() == null) {
            return;
        }
        // Offline: only a toast is shown and no request is made, so the list and page label keep
        // their old values.
        if (!ApiService.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_SHORT).show();
            return;
        }

        // For example page 2 of "Games" with no search gives "2|Games|".
        final String requestKey = page + "|" + category + "|" + search;
        // Repeated clicks for a request already in flight are ignored; a different key cancels the
        // old call instead.
        if (listLoading && requestKey.equals(pendingKey)) {
            return;
        }
        if (currentListCall != null) {
            currentListCall.cancel();
            currentListCall = null;
        }
        listLoading = true;
        pendingKey = requestKey;

        currentListCall = ApiService.getAppList(page, category, search, new ApiService.ApiCallback<AppListResponse>() {
            // A callback is stale once a newer loadAppList, or onDestroyView, has changed
            // pendingKey.
            private boolean isStale() {
                return !requestKey.equals(pendingKey);
            }

            @Override
            public void onSuccess(final AppListResponse response) {
                // Checked here and again on the UI thread, because a newer request can start
                // between the two.
                if (isStale()) {
                    return;
                }
                if (getActivity() == null) {
                    // With the activity gone nothing is shown, but the flag is cleared so
                    // identical requests are not blocked later.
                    listLoading = false;
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    if (isStale()) {
                        return;
                    }
                    // A stale callback leaves listLoading alone, as the newer request owns it.
                    listLoading = false;
                    appList.clear();
                    if (response.getData() != null) {
                        appList.addAll(response.getData());
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    
                    // The server's page wins when positive; otherwise the requested page is kept,
                    // e.g. page 0 from the server keeps the requested 3.
                    currentPage = response.getPage() > 0 ? response.getPage() : page;
                    // A reported 0 pages becomes 1, so the label reads "1/1" and both buttons are
                    // disabled.
                    totalPages = Math.max(1, response.getTotalPages());
                    pageInfo.setText("第 " + currentPage + "/" + totalPages + " 页");
                    
                    prevBtn.setEnabled(currentPage > 1);
                    nextBtn.setEnabled(currentPage < totalPages);
                    
                    boolean isEmpty = appList.isEmpty();
                    emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                    recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                    
                    // Uses this request's search and category, not the fields, which may already
                    // hold newer values.
                    updateEmptyText(search, category);
                });
            }
            
            @Override
            public void onError(final String error) {
                if (isStale()) {
                    return;
                }
                if (getActivity() == null) {
                    listLoading = false;
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    if (isStale()) {
                        return;
                    }
                    listLoading = false;
                    Toast.makeText(getActivity(), "加载失败: " + error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
    
    /**
     * Picks one message in order of precedence: channel block, then search term, then category,
     * then the generic empty message.
     */
    private void updateEmptyText(String search, String category) {
        if (emptyText == null) {
            return;
        }
        if (blockedByChannel) {
            emptyText.setText("当前设备未开放应用内容\n请联系管理员");
        } else if (search != null && !search.isEmpty()) {
            emptyText.setText("未找到与「" + search + "」相关的应用");
        } else if (category != null && !category.isEmpty()) {
            emptyText.setText("该分类下暂无应用");
        } else {
            emptyText.setText("暂无应用");
        }
    }
}
