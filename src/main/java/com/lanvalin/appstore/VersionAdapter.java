/*
 * Shows a list of App versions in a RecyclerView, one item_version row per entry with version,
 * size, date and a download button. The adapter stores the caller's list and listener by
 * reference, so later list changes show only after the caller notifies the adapter. A click on a
 * row's button hands that row's App back through OnVersionClickListener.
 */
package com.lanvalin.appstore;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class VersionAdapter extends RecyclerView.Adapter<VersionAdapter.VersionViewHolder> {
    
    private List<App> versions;
    private OnVersionClickListener listener;
    
    public interface OnVersionClickListener {
        void onVersionClick(App version);
    }
    
    public VersionAdapter(List<App> versions, OnVersionClickListener listener) {
        this.versions = versions;
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public VersionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_version, parent, false);
        return new VersionViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull VersionViewHolder holder, int position) {
        // version is captured by a new click listener on every bind, so a recycled holder always
        // reports the App it was last bound to.
        App version = versions.get(position);
        
        // Only the version gets the 版本 prefix; size and creation date are shown exactly as App
        // returns them.
        holder.tvVersion.setText("版本 " + version.getVersion());
        holder.tvSize.setText(version.getSize());
        holder.tvDate.setText(version.getCreatedAt());
        
        holder.btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onVersionClick(version);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        // Row count follows the list's current size, read on each call.
        return versions.size();
    }
    
    public static class VersionViewHolder extends RecyclerView.ViewHolder {
        TextView tvVersion;
        TextView tvSize;
        TextView tvDate;
        Button btnDownload;
        
        public VersionViewHolder(@NonNull View itemView) {
            super(itemView);
            // The views are looked up once per holder and reused on every rebind, which avoids
            // calling findViewById while scrolling.
            tvVersion = itemView.findViewById(R.id.tvVersion);
            tvSize = itemView.findViewById(R.id.tvSize);
            tvDate = itemView.findViewById(R.id.tvDate);
            btnDownload = itemView.findViewById(R.id.btnDownload);
        }
    }
}
