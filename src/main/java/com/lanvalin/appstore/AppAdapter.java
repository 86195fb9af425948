/*
 * Binds a list of App objects to RecyclerView rows, each showing a name, a stats line, an icon and
 * one action button. The button's label and colour come from a fixed order of checks: a tracked
 * download in progress, then the installed package's version, then a downloaded APK on disk.
 * Download progress lives in a map keyed by "id_version" strings. The public progress methods
 * change that map and call notifyDataSetChanged, so every visible row rebinds. Row taps go
 * straight to the listener; button taps go through handleButtonClick, which checks the installed
 * state again at the moment of the tap.
 */
package com.lanvalin.appstore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {

    /**
     * The caller's list is stored by reference, so changes to it show up only after the caller
     * notifies the adapter.
     */
    private List<App> appList;
    private OnAppClickListener listener;
    /**
     * Maps a getKey string to a percent from 0 to 99. While a key is present, that row hides the
     * button and shows the progress bar instead.
     */
    private Map<String, Integer> downloadingProgress = new HashMap<>();
    
    /**
     * onDownloadClick serves both a first download and an update of an installed app;
     * onInstallClick is used only when an APK is already on disk.
     */
    public interface OnAppClickListener {
        void onAppClick(App app);
        void onDownloadClick(App app);
        void onInstallClick(App app);
    }

    public AppAdapter(List<App> appList, OnAppClickListener listener) {
        this.appList = appList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        // position comes from RecyclerView and stays within getItemCount, which is the size of
        // this same list.
        App app = appList.get(position);

        holder.tvName.setText(app.getName());

        // Show version on the stats line when available; otherwise only downloads and size
        String version = app.getVersion();
        // A blank or whitespace-only version is treated like a missing one. For example, version "
        // 1.2" with 500 downloads and size "12MB" gives "版本 1.2 | 500次安装 | 12MB".
        if (version != null && !version.trim().isEmpty()) {
            holder.tvStats.setText("版本 " + version.trim() + " | " + app.getDownloads() + "次安装 | " + app.getSize());
        } else {
            holder.tvStats.setText(app.getDownloads() + "次安装 | " + app.getSize());
        }

        boolean isModern = ThemeManager.isModern(holder.itemView.getContext());
        if (isModern) {
            holder.itemView.setBackgroundResource(R.drawable.bg_modern_card);
            // Converts 14dp to pixels; at a density of 2.0 this gives 28px of padding on every
            // side.
            int cardPadding = (int) (14f * holder.itemView.getContext().getResources().getDisplayMetrics().density);
            holder.itemView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
            holder.tvName.setTextColor(0xFF1F2329);
            holder.tvName.setTypeface(null, android.graphics.Typeface.BOLD);
            holder.tvName.setTextSize(15);
            holder.tvStats.setTextColor(0xFF8A9099);
            holder.tvStats.setTextSize(12);
            holder.btnInstall.setBackgroundResource(R.drawable.bg_modern_primary_btn);
            holder.btnInstall.setTextColor(0xFFFFFFFF);
        }

        // Prefer the installed app's icon; fall back to the remote icon or the launcher icon.
        Drawable installedIcon = getInstalledAppIcon(holder.itemView.getContext(), app.getPackageName());
        // A recycled row may still have a remote load for its previous app pending.
        Picasso.get().cancelRequest(holder.ivIcon);
        // A locally installed package's real icon takes priority over the remote icon URL.
        if (installedIcon != null) {
            holder.ivIcon.setImageDrawable(installedIcon);
        } else if (app.getIcon() != null && !app.getIcon().isEmpty()) {
            // Picasso loads the image asynchronously and shows the launcher icon if the load
            // fails.
            Picasso.get()
                    .load(app.getIcon())
                    .error(R.mipmap.ic_launcher)
                    .into(holder.ivIcon);
        } else {
            holder.ivIcon.setImageResource(R.mipmap.ic_launcher);
        }
        
        // 设置点击监听器
        holder.itemView.setOnClickListener(v -> listener.onAppClick(app));
        
        // 更新按钮状态（带进度条）
        updateButtonState(holder, app);
        
        // 设置按钮点击监听器
        holder.btnInstall.setOnClickListener(v -> {
            // The click handler captures this bind's app, so a recycled row acts on whichever app
            // was bound to it last.
            handleButtonClick(holder.itemView.getContext(), app);
        });
    }
    
    /**
     * Chooses exactly one of five states, in priority order: downloading, installed and current,
     * installed but older, APK downloaded, not present. The first branch to match wins.
     */
    private void updateButtonState(AppViewHolder holder, App app) {
        String key = getKey(app);
        
        // 检查是否正在下载
        if (downloadingProgress.containsKey(key)) {
            // Unboxing is safe here because containsKey was checked and the map only ever receives
            // int values.
            int progress = downloadingProgress.get(key);
            holder.btnInstall.setVisibility(View.GONE);
            holder.downloadProgressLayout.setVisibility(View.VISIBLE);
            holder.tvProgress.setText(progress + "%");
            updateProgressView(holder, progress);
            return;
        }

        boolean isModern = ThemeManager.isModern(holder.itemView.getContext());
        PackageInfo installedInfo = AppInstallUtils.resolveInstalledPackageInfo(holder.itemView.getContext(), app);
        // hasUpdate can be true only when a package is installed and the store's version is newer
        // than the installed versionName.
        boolean hasUpdate = installedInfo != null
                && AppInstallUtils.isNewerVersion(app.getVersion(), installedInfo.versionName);

        if (installedInfo != null && !hasUpdate) {
            holder.btnInstall.setVisibility(View.VISIBLE);
            holder.downloadProgressLayout.setVisibility(View.GONE);
            holder.btnInstall.setText("已安装");
            if (isModern) {
                holder.btnInstall.setBackgroundResource(R.drawable.bg_modern_outline_btn);
                holder.btnInstall.setTextColor(0xFF8A9099);
            } else {
                holder.btnInstall.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.success));
            }
            // An installed app needs no progress tracking, so any leftover entry for it is
            // dropped.
            downloadingProgress.remove(key);
        } else if (installedInfo != null) {
            holder.btnInstall.setVisibility(View.VISIBLE);
            holder.downloadProgressLayout.setVisibility(View.GONE);
            holder.btnInstall.setText("更新");
            if (isModern) {
                holder.btnInstall.setBackgroundResource(R.drawable.bg_modern_primary_btn);
                holder.btnInstall.setTextColor(0xFFFFFFFF);
            } else {
                holder.btnInstall.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.danger));
            }
            downloadingProgress.remove(key);
        } else if (isApkDownloaded(holder.itemView.getContext(), app)) {
            holder.btnInstall.setVisibility(View.VISIBLE);
            holder.downloadProgressLayout.setVisibility(View.GONE);
            holder.btnInstall.setText("安装");
            if (isModern) {
                holder.btnInstall.setBackgroundResource(R.drawable.bg_modern_primary_btn);
                holder.btnInstall.setTextColor(0xFFFFFFFF);
            } else {
                holder.btnInstall.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.warning));
            }
            downloadingProgress.remove(key);
        } else {
            holder.btnInstall.setVisibility(View.VISIBLE);
            holder.downloadProgressLayout.setVisibility(View.GONE);
            holder.btnInstall.setText("下载");
            if (isModern) {
                holder.btnInstall.setBackgroundResource(R.drawable.bg_modern_primary_btn);
                holder.btnInstall.setTextColor(0xFFFFFFFF);
            } else {
                holder.btnInstall.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.danger));
            }
        }
    }
    
    /**
     * Follows the same branch order as updateButtonState but resolves the installed package again,
     * so a change since the last bind still routes correctly. The downloading state is not checked
     * here because the button is hidden while a download runs.
     */
    private void handleButtonClick(Context context, App app) {
        PackageInfo installedInfo = AppInstallUtils.resolveInstalledPackageInfo(context, app);
        boolean hasUpdate = installedInfo != null
                && AppInstallUtils.isNewerVersion(app.getVersion(), installedInfo.versionName);

        // An installed app that is already current does nothing when tapped.
        if (installedInfo != null && !hasUpdate) {
            return;
        }

        if (installedInfo != null) {
            listener.onDownloadClick(app);
        } else if (isApkDownloaded(context, app)) {
            listener.onInstallClick(app);
        } else {
            listener.onDownloadClick(app);
        }
    }
    
    /**
     * downloadId has to match getKey for the row to find it. For example, 45 stores 45 and the row
     * shows "45%"; 100 or more removes the entry, so the row falls back to the installed and
     * downloaded checks.
     */
    public void updateDownloadProgress(String downloadId, int progress) {
        if (progress >= 100) {
            downloadingProgress.remove(downloadId);
        } else {
            downloadingProgress.put(downloadId, progress);
        }
        notifyDataSetChanged();
    }
    
    /**
     * This method, setInstallComplete and setDownloadFailed all just drop the entry and refresh;
     * the row's next state comes entirely from the package and file checks.
     */
    public void setDownloadComplete(String downloadId) {
        downloadingProgress.remove(downloadId);
        notifyDataSetChanged();
    }
    
    public void setInstallComplete(String downloadId) {
        downloadingProgress.remove(downloadId);
        notifyDataSetChanged();
    }
    
    public void setDownloadFailed(String downloadId) {
        downloadingProgress.remove(downloadId);
        notifyDataSetChanged();
    }
    
    /**
     * For example, id 7 with version "2.0" gives "7_2.0"; a null version gives "7_null".
     */
    private String getKey(App app) {
        return app.getId() + "_" + app.getVersion();
    }
    
    private boolean isApkDownloaded(Context context, App app) {
        // For example, name "Notes" and version "1.3" gives "Notes_1.3.apk"; the check only finds
        // a file saved under exactly this name.
        String filename = app.getName() + "_" + app.getVersion() + ".apk";
        return DownloadService.isApkDownloaded(context, filename);
    }

    private Drawable getInstalledAppIcon(Context context, String packageName) {
        // Returning null for a missing name or an uninstalled package lets onBindViewHolder fall
        // back to the remote or launcher icon.
        if (packageName == null || packageName.isEmpty()) return null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            return ai.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    
    private void updateProgressView(AppViewHolder holder, int progress) {
        ViewGroup.LayoutParams params = holder.progressView.getLayoutParams();
        // The value is raw pixels, not scaled by screen density.
        int maxWidth = 70; // 进度条最大宽度（像素）
        // Scales linearly and truncates; for example, 45% gives 70 * 45 / 100 = 31.5, stored as
        // 31px.
        int width = (int) (maxWidth * progress / 100f);
        params.width = width;
        holder.progressView.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        // The row count always matches the current size of the shared list.
        return appList.size();
    }

    /**
     * Looks up each child view once per inflated row so that rebinding avoids repeated
     * findViewById calls.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName, tvStats;
        Button btnInstall;
        LinearLayout downloadProgressLayout;
        TextView tvProgress;
        View progressView;

        public AppViewHolder(@NonNull View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            tvName = itemView.findViewById(R.id.tvName);
            tvStats = itemView.findViewById(R.id.tvStats);
            btnInstall = itemView.findViewById(R.id.btnInstall);
            downloadProgressLayout = itemView.findViewById(R.id.downloadProgressLayout);
            tvProgress = itemView.findViewById(R.id.tvProgress);
            progressView = itemView.findViewById(R.id.progressView);
        }
    }
}
