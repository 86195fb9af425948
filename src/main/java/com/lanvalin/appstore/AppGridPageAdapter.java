/*
 * Splits an app list into pages of four for a horizontal pager, so each pager item is one page of
 * four slots. A RecommendAdapter built over the same flat list creates and binds each slot's view
 * by its index in that list. Any change in that inner adapter, and each download-state call,
 * rebinds every page. bindDots is a separate static helper that draws the page indicator.
 */
package com.lanvalin.appstore;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 将一组 App 按 4 个一页切分，用于横向分页；每页的 4 个槽位由 RecommendAdapter 负责创建和绑定。
 */
public class AppGridPageAdapter extends RecyclerView.Adapter<AppGridPageAdapter.PageHolder> {

    /**
     * Equal to the number of entries in SLOT_IDS; the two must change together.
     */
    public static final int PAGE_SIZE = 4;

    // 每页 4 个槽位的 ID
    private static final int[] SLOT_IDS = {
        R.id.appSlot1,
        R.id.appSlot2,
        R.id.appSlot3,
        R.id.appSlot4
    };

    /**
     * Both lists are fixed at construction; for example 10 apps give pages of 4, 4 and 2, while
     * flatItems holds all 10.
     */
    private final List<List<App>> pages = new ArrayList<>();
    private final List<Object> flatItems = new ArrayList<>();
    /**
     * Never attached to a RecyclerView; used only to create and bind slot views for flat indexes.
     */
    private final RecommendAdapter binder;

    public AppGridPageAdapter(List<App> apps, RecommendAdapter.OnAppClickListener listener) {
        if (apps != null) {
            for (int i = 0; i < apps.size(); i++) {
                flatItems.add(apps.get(i));
            }
            // 切页
            for (int i = 0; i < apps.size(); i += PAGE_SIZE) {
                List<App> chunk = new ArrayList<>();
                for (int j = i; j < Math.min(i + PAGE_SIZE, apps.size()); j++) {
                    chunk.add(apps.get(j));
                }
                pages.add(chunk);
            }
        }
        // 复用 RecommendAdapter，但传入打平的 list —— 外层负责按页切，内层负责绑定
        this.binder = new RecommendAdapter(flatItems, listener);
        // 绑定器的数据变更通知转给本适配器
        this.binder.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { notifyDataSetChanged(); }
            @Override public void onItemRangeChanged(int p, int c) { notifyDataSetChanged(); }
            @Override public void onItemRangeChanged(int p, int c, Object payload) { notifyDataSetChanged(); }
            @Override public void onItemRangeInserted(int p, int c) { notifyDataSetChanged(); }
            @Override public void onItemRangeRemoved(int p, int c) { notifyDataSetChanged(); }
        });
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** 透传到内部的 RecommendAdapter，避免重复实现下载进度 UI */
    public void updateDownloadProgress(String appKey, int progress) {
        binder.updateDownloadProgress(appKey, progress);
        refresh();
    }

    public void setDownloadComplete(String appKey) {
        binder.setDownloadComplete(appKey);
        refresh();
    }

    public void setDownloadFailed(String appKey) {
        binder.setDownloadFailed(appKey);
        refresh();
    }

    public int getPageCount() { return pages.size(); }

    @Override
    public int getItemCount() { return pages.size(); }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app_page, parent, false);
        return new PageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        List<App> page = pages.get(position);
        // Page 2 covers flat indexes 8 to 11.
        int globalOffset = position * PAGE_SIZE;

        for (int slot = 0; slot < SLOT_IDS.length; slot++) {
            FrameLayout container = holder.itemView.findViewById(SLOT_IDS[slot]);
            if (container == null) continue;
            // A recycled page still holds the previous slot views, so they are removed and a new
            // view is created for each bind.
            container.removeAllViews();
            if (slot >= page.size()) {
                // Empty slots on the last page stay invisible rather than gone, so the cards keep
                // the same positions as on full pages.
                container.setVisibility(View.INVISIBLE);
                continue;
            }
            container.setVisibility(View.VISIBLE);
            int globalIndex = globalOffset + slot;
            // 让 RecommendAdapter 在槽位容器里创建并绑定条目视图
            RecyclerView.ViewHolder sub = binder.createViewHolder(container, binder.getItemViewType(globalIndex));
            binder.onBindViewHolder(sub, globalIndex);
            container.addView(sub.itemView);
        }
    }

    // 点状指示器绑定工具
    public static void bindDots(LinearLayout dotsLayout, int pageCount, int currentPage) {
        if (dotsLayout == null) return;
        dotsLayout.removeAllViews();
        if (pageCount <= 1) return;

        Context ctx = dotsLayout.getContext();
        float density = ctx.getResources().getDisplayMetrics().density;

        if (pageCount > 5) {
            // 分页多于 5 页时用 "x/y" 文本
            TextView tv = new TextView(ctx);
            tv.setText((currentPage + 1) + "/" + pageCount);
            tv.setTextSize(12);
            tv.setTextColor(0xFF9E9E9E);
            dotsLayout.addView(tv);
            return;
        }

        for (int i = 0; i < pageCount; i++) {
            View dot = new View(ctx);
            // Dots are 7dp with 4dp side margins; at density 2.0 that gives 14px dots and 8px
            // margins.
            int size = (int) (7 * density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            int margin = (int) (4 * density);
            lp.setMargins(margin, 0, margin, 0);
            dot.setLayoutParams(lp);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(i == currentPage ? 0xFF2E7D32 : 0xFFD6D6D6);
            dot.setBackground(gd);
            dotsLayout.addView(dot);
        }
    }

    /**
     * Keeps no slot references; onBindViewHolder looks up the slots on each bind.
     */
    static class PageHolder extends RecyclerView.ViewHolder {
        PageHolder(@NonNull View itemView) { super(itemView); }
    }
}
