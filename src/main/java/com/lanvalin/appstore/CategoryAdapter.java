/*
 * Binds a list of category names to rows, giving the row at selectedPosition the selected
 * background and white text and every other row the normal colors. A click passes the name and
 * position to the listener, and the adapter never moves the highlight on its own. The owner must
 * call setSelectedPosition, which rebinds every row.
 */
package com.lanvalin.appstore;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 分类列表适配器：高亮选中的一行，点击时回报分类名与位置
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private List<String> categories;
    private OnCategoryClickListener listener;
    /**
     * Starts at 0, so the first row stays highlighted until the owner picks another one.
     */
    private int selectedPosition = 0;

    public interface OnCategoryClickListener {
        void onCategoryClick(String category, int position);
    }

    public CategoryAdapter(List<String> categories, OnCategoryClickListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        String category = categories.get(position);
        holder.tvName.setText(category);

        holder.itemView.setBackgroundColor(position == selectedPosition ?
            holder.itemView.getContext().getResources().getColor(R.color.categorySelected) :
            holder.itemView.getContext().getResources().getColor(R.color.categoryNormal));
        holder.tvName.setTextColor(position == selectedPosition ?
            holder.itemView.getContext().getResources().getColor(R.color.white) :
            holder.itemView.getContext().getResources().getColor(R.color.textPrimary));

        holder.itemView.setOnClickListener(v -> listener.onCategoryClick(category, position));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // A full refresh is used because both the previously highlighted row and the newly
        // selected row must be rebound.
        notifyDataSetChanged();
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvCategoryName);
        }
    }
}
