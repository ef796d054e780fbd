/*
 * Backs a RecyclerView grid of text cells laid out row by row, columnCount cells per row, with
 * position 0 to columnCount - 1 as the header row. Clicks and long clicks go to the registered
 * listeners with the cell's adapter position. In select mode, a click on the first cell of a data
 * row also toggles that position in a shared checked set, which onBindViewHolder reads to show and
 * tick the box. Switching the mode or clearing the selection empties the set and rebinds every
 * cell.
 */
package com.lordetro.workstation.kaixin;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lordetro.workstation56g.kaixin.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Text cells of a grid whose first row is the header. In select mode the first cell of each data
 * row shows a check box that follows the clicks on that cell.
 */
public class ChecklistAdapter extends RecyclerView.Adapter<ChecklistAdapter.CellHolder> {
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(int position);
    }

    /**
     * Kept by reference, so a caller that changes this list must notify the adapter itself.
     */
    private final List<String> cells;
    private final int columnCount;
    /**
     * Holds adapter positions, not row contents, so the checks no longer match their rows once
     * rows are inserted or removed without clearSelection.
     */
    private final Set<Integer> checked = new HashSet<>();
    private boolean selectMode = false;
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;

    public ChecklistAdapter(List<String> cells, int columnCount) {
        this.cells = cells;
        this.columnCount = columnCount;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        longClickListener = listener;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Checks never carry across a mode switch, so re-entering select mode starts with nothing
        // ticked.
        checked.clear();
        notifyDataSetChanged();
    }

    /**
     * Drops every check, as after the checked rows were deleted.
     */
    public void clearSelection() {
        checked.clear();
        notifyDataSetChanged();
    }

    private boolean isRowStart(int position) {
        // Row starts are multiples of columnCount past the header row. With 4 columns, positions
        // 4, 8 and 12 qualify, while 0 (the header) and 5 do not. A columnCount of 0 would make
        // the modulo throw.
        return position >= columnCount && position % columnCount == 0;
    }

    @NonNull
    @Override
    public CellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.checklist_cell, parent, false);
        final CellHolder holder = new CellHolder(view);
        view.setOnClickListener(v -> {
            // Read at click time because holders are reused; NO_POSITION (-1), returned while the
            // item is being removed, is ignored.
            int position = holder.getAdapterPosition();
            if (position < 0) return;
            if (selectMode && isRowStart(position)) {
                // remove returns false when the position was not checked, so this one line toggles
                // it.
                if (!checked.remove(position)) checked.add(position);
                notifyItemChanged(position);
            }
            // Fires for every cell, row starts included, after any toggle has been applied.
            if (clickListener != null) clickListener.onItemClick(v, position);
        });
        view.setOnLongClickListener(v -> {
            int position = holder.getAdapterPosition();
            // Gives false when there is no listener, so the press is left unconsumed.
            return position >= 0 && longClickListener != null && longClickListener.onItemLongClick(position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CellHolder holder, int position) {
        holder.text.setText(cells.get(position));
        boolean box = selectMode && isRowStart(position);
        holder.check.setVisibility(box ? View.VISIBLE : View.GONE);
        // Always set as well as shown, because a recycled holder may still carry a tick from
        // another position.
        holder.check.setChecked(box && checked.contains(position));
    }

    @Override
    public int getItemCount() {
        return cells.size();
    }

    static class CellHolder extends RecyclerView.ViewHolder {
        final CheckBox check;
        final TextView text;

        CellHolder(@NonNull View itemView) {
            super(itemView);
            check = (CheckBox) itemView.findViewById(R.id.cellCheck);
            text = (TextView) itemView.findViewById(R.id.cellText);
        }
    }
}
