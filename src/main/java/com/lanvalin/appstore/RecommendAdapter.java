/*
 * Renders a mixed list in which each String becomes a section header row and any other item
 * becomes an app row, with App items bound to a name, a stats line, an icon and an action button.
 * App rows use the modern card layout or the classic one, depending on the modernCard flag at the
 * time each holder is created. The button label comes from, in order, the in-memory download
 * progress map, the installed package's version and an already-downloaded APK. The public progress
 * methods change that map and redraw every row, and button taps go through the same checks to pick
 * the download or install callback.
 */
package com.lanvalin.appstore;

import android.content.Context;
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

public class RecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_APP = 1;

    /**
     * Maps getKey's "id_version" strings to percentages. Entries only exist while progress is
     * below 100, so a key's presence alone means "downloading".
     */
    private Map<String, Integer> downloadingProgress = new HashMap<>();

    private List<Object> items;
    private OnAppClickListener listener;
    private boolean modernCard = false;

    public interface OnAppClickListener {
        void onAppClick(App app);
        void onDownloadClick(App app);
        void onInstallClick(App app);
    }

    public RecommendAdapter(List<Object> items, OnAppClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Only affects holders created after the call, because onCreateViewHolder reads the flag when
     * choosing the layout. Rows that already exist keep their layout until they are recreated.
     */
    public void setModernCard(boolean modernCard) {
        this.modernCard = modernCard;
    }

    @Override
    public int getItemViewType(int position) {
        // Any non-String item reports the app type. Only App instances are bound in
        // onBindViewHolder, so another object gets an app row that is left unfilled.
        Object item = items.get(position);
        if (item instanceof String) {
            return VIEW_TYPE_HEADER;
        }
        return VIEW_TYPE_APP;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_section_header, parent, false);
            return new HeaderViewHolder(v);
        } else {
            int layoutId = modernCard ? R.layout.item_modern_app_card : R.layout.item_app;
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
            return new AppViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);

        if (item instanceof String) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText((String) item);
        } else if (item instanceof App) {
            AppViewHolder appHolder = (AppViewHolder) holder;
            App app = (App) item;

            appHolder.tvName.setText(app.getName());
            if (modernCard) {
                String version = app.getVersion();
                // For modern cards, a blank or whitespace-only version falls back to the size
                // text, or to an empty string when the size is null.
                if (version == null || version.trim().isEmpty()) {
                    appHolder.tvStats.setText(app.getSize() == null ? "" : app.getSize());
                } else {
                    appHolder.tvStats.setText("版本 " + version.trim());
                }
            } else {
                appHolder.tvStats.setText(buildClassicStats(app));
            }

            // Classic rows shown under the modern theme are restyled on every bind. The 14 is in
            // dp, so at a density of 2.0 the padding becomes 28 px on each side.
            if (!modernCard && ThemeManager.isModern(appHolder.itemView.getContext())) {
                appHolder.itemView.setBackgroundResource(R.drawable.bg_modern_card);
                int pad = (int) (14 * appHolder.itemView.getContext().getResources().getDisplayMetrics().density);
                appHolder.itemView.setPadding(pad, pad, pad, pad);
                appHolder.tvName.setTextColor(0xFF1F2329);
                appHolder.tvName.setTypeface(null, android.graphics.Typeface.BOLD);
                appHolder.tvName.setTextSize(15);
                appHolder.tvStats.setTextColor(0xFF8A9099);
                appHolder.tvStats.setTextSize(12);
                appHolder.btnInstall.setBackgroundResource(R.drawable.bg_modern_primary_btn);
                appHolder.btnInstall.setTextColor(0xFFFFFFFF);
            }

            Drawable installedIcon = getInstalledAppIcon(appHolder.itemView.getContext(),
                    app.getPackageName());
            // A recycled row may still have a remote load for its previous app pending.
            Picasso.get().cancelRequest(appHolder.ivIcon);
            // The icon of the installed package takes precedence over the remote URL. The launcher
            // icon is used when neither is available, and also when the Picasso load fails.
            if (installedIcon != null) {
                appHolder.ivIcon.setImageDrawable(installedIcon);
            } else if (app.getIcon() != null && !app.getIcon().isEmpty()) {
                Picasso.get()
                        .load(app.getIcon())
                        .error(R.mipmap.ic_launcher)
                        .into(appHolder.ivIcon);
            } else {
                appHolder.ivIcon.setImageResource(R.mipmap.ic_launcher);
            }

            // The row tap always opens the app through the listener. Only the button goes through
            // the state checks.
            appHolder.itemView.setOnClickListener(v -> listener.onAppClick(app));

            updateButtonState(appHolder, app);

            appHolder.btnInstall.setOnClickListener(v -> {
                handleButtonClick(appHolder.itemView.getContext(), app);
            });
        }
    }

    /**
     * Joins the stats with " | ". For example, version " 2.0 ", 120 downloads and size "15MB" give
     * "版本 2.0 | 120次安装 | 15MB". Without a version the first segment is dropped, and a null size
     * leaves an empty final segment.
     */
    private static String buildClassicStats(App app) {
        String version = app.getVersion();
        boolean hasVersion = version != null && !version.trim().isEmpty();
        String sizeText = app.getSize() == null ? "" : app.getSize();
        if (hasVersion) {
            return "版本 " + version.trim() + " | " + app.getDownloads() + "次安装 | " + sizeText;
        }
        return app.getDownloads() + "次安装 | " + sizeText;
    }

    /**
     * Picks exactly one of five states: downloading, installed and current, installed but older,
     * APK downloaded, or not yet downloaded. The first one that matches wins, so an entry in the
     * progress map hides the button even when the package is already installed.
     */
    private void updateButtonState(AppViewHolder holder, App app) {
        String key = getKey(app);

        if (downloadingProgress.containsKey(key)) {
            int progress = downloadingProgress.get(key);
            holder.btnInstall.setVisibility(View.GONE);
            holder.downloadProgressLayout.setVisibility(View.VISIBLE);
            holder.tvProgress.setText(progress + "%");
            updateProgressView(holder, progress);
            return;
        }

        PackageInfo installedInfo = AppInstallUtils.resolveInstalledPackageInfo(
                holder.itemView.getContext(), app);
        // hasUpdate is false whenever nothing is installed. That lets the next two branches tell
        // "installed and current" apart from "installed but older".
        boolean hasUpdate = installedInfo != null
                && AppInstallUtils.isNewerVersion(app.getVersion(), installedInfo.versionName);

        if (installedInfo != null && !hasUpdate) {
            holder.btnInstall.setVisibility(View.VISIBLE);
            holder.downloadProgressLayout.setVisibility(View.GONE);
            holder.btnInstall.setText("已安装");
            if (modernCard) {
                holder.btnInstall.setBackgroundResource(R.drawable.bg_modern_outline_btn);
                holder.btnInstall.setTextColor(0xFF8A9099);
            } else {
                holder.btnInstall.setTextColor(holder.itemView.getContext().getResources()
                        .getColor(R.color.success));
            }
            // Once the package is found installed, any leftover progress entry for this key is
            // dropped. A later bind will then not show a stale progress bar.
            downloadingProgress.remove(key);
            return;
        }

        if (installedInfo != null) {
            holder.btnInstall.setVisibility(View.VISIBLE);
            holder.downloadProgressLayout.setVisibility(View.GONE);
            holder.btnInstall.setText("更新");
            if (modernCard) {
                holder.btnInstall.setBackgroundResource(R.drawable.bg_modern_primary_btn);
                holder.btnInstall.setTextColor(0xFFFFFFFF);
            } else {
                holder.btnInstall.setTextColor(holder.itemView.getContext().getResources()
                        .getColor(R.color.danger));
            }
            downloadingProgress.remove(key);
            return;
        }

        // Only reached when no matching package is installed. A finished APK on disk turns the
        // button into an install action instead of a download.
        if (isApkDownloaded(holder.itemView.getContext(), app)) {
            holder.btnInstall.setVisibility(View.VISIBLE);
            holder.downloadProgressLayout.setVisibility(View.GONE);
            holder.btnInstall.setText("安装");
            if (modernCard) {
                holder.btnInstall.setBackgroundResource(R.drawable.bg_modern_primary_btn);
                holder.btnInstall.setTextColor(0xFFFFFFFF);
            } else {
                holder.btnInstall.setTextColor(holder.itemView.getContext().getResources()
                        .getColor(R.color.warning));
            }
            downloadingProgress.remove(key);
            return;
        }

        holder.btnInstall.setVisibility(View.VISIBLE);
        holder.downloadProgressLayout.setVisibility(View.GONE);
        holder.btnInstall.setText("下载");
        if (modernCard) {
            holder.btnInstall.setBackgroundResource(R.drawable.bg_modern_primary_btn);
            holder.btnInstall.setTextColor(0xFFFFFFFF);
        } else {
            holder.btnInstall.setTextColor(holder.itemView.getContext().getResources()
                    .getColor(R.color.danger));
        }
    }

    /**
     * Mirrors updateButtonState without consulting the progress map. While a download runs, the
     * button is GONE and cannot be tapped. An installed, current app does nothing on tap, and an
     * older installed one starts a download, the same as an app that is not installed.
     */
    private void handleButtonClick(Context context, App app) {
        PackageInfo installedInfo = AppInstallUtils.resolveInstalledPackageInfo(context, app);
        boolean hasUpdate = installedInfo != null
                && AppInstallUtils.isNewerVersion(app.getVersion(), installedInfo.versionName);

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
     * A value of 100 or more removes the entry instead of storing it, so the row falls back to the
     * installed, downloaded or download state. notifyDataSetChanged rebinds every row, not just
     * the one whose key changed.
     */
    public void updateDownloadProgress(String appKey, int progress) {
        if (progress >= 100) {
            downloadingProgress.remove(appKey);
        } else {
            downloadingProgress.put(appKey, progress);
        }
        notifyDataSetChanged();
    }

    /**
     * Complete and failed do the same thing here. The state a row then shows is worked out again
     * from the installed package and the APK file.
     */
    public void setDownloadComplete(String appKey) {
        downloadingProgress.remove(appKey);
        notifyDataSetChanged();
    }

    public void setDownloadFailed(String appKey) {
        downloadingProgress.remove(appKey);
        notifyDataSetChanged();
    }

    /**
     * A null version becomes the text "null", so id 7 with no version gives "7_null". Keys passed
     * to the progress methods only match a row when they use this same "id_version" form.
     */
    private String getKey(App app) {
        return app.getId() + "_" + app.getVersion();
    }

    /**
     * The file name is built from name and version, so "Maps" at "1.2" is looked up as
     * "Maps_1.2.apk". Two apps with the same name and version map to the same file.
     */
    private boolean isApkDownloaded(Context context, App app) {
        String apkFileName = app.getName() + "_" + app.getVersion() + ".apk";
        return DownloadService.isApkDownloaded(context, apkFileName);
    }

    /**
     * Returns null for a null or empty package name, or when the package is not installed, which
     * lets the caller fall back to the remote or default icon.
     */
    private Drawable getInstalledAppIcon(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            android.content.pm.ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return appInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The bar width is set in raw pixels, up to 70, using integer division. Progress 45 gives
     * 70*45/100 = 31 px. Stored progress never reaches 100, so the bar stops short of full width.
     */
    private void updateProgressView(AppViewHolder holder, int progress) {
        int maxWidth = 70;
        int width = (maxWidth * progress) / 100;

        ViewGroup.LayoutParams params = holder.progressView.getLayoutParams();
        params.width = width;
        holder.progressView.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }

    /**
     * Both app layouts must supply every one of these ids, because binding uses the fields without
     * null checks.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        TextView tvStats;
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
