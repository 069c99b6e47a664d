/*
 * Shows a caller's List<Item> in a RecyclerView. onCreateViewHolder inflates item_row, and each
 * ViewHolder looks up tv_item once and listens for clicks on its whole row. onBindViewHolder
 * writes the item's getItem() text into a holder, which may be a reused one. The click listener is
 * stored on the adapter and read only when a click happens, so it can be set or replaced after
 * rows already exist.
 */
package com.cyrotix.odaru.runalarm;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of a picker wheel: one row per Item, showing its value in tv_item. A tap on a row is
 * passed on with the row's adapter position.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onClick(int position);
    }

    /**
     * Kept by reference, not copied, so edits the caller makes to this list appear only once
     * RecyclerView is told of them.
     */
    private final List<Item> items;
    private ItemClickListener itemClickListener;

    public ItemAdapter(List<Item> items) {
        this.items = items;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tv_item.setText(items.get(position).getItem());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tv_item;

        ViewHolder(View itemView) {
            super(itemView);
            tv_item = (TextView) itemView.findViewById(R.id.tv_item);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or awaiting layout, and that value is passed on unchanged.
            if (itemClickListener != null) itemClickListener.onClick(getAdapterPosition());
        }
    }
}
