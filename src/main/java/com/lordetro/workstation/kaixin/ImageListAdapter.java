/*
 * Shows image items in a RecyclerView as a thumbnail with an editable name. Tapping a .bmp opens
 * BodyMarkPopup2 full screen, and any other file goes to an external viewer. A long press on the
 * name makes it editable. Pressing back then renames the file on disk and rescans both paths, or
 * reverts the row if the rename fails.
 */
package com.lordetro.workstation.kaixin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lordetro.workstation56g.kaixin.R;

import java.io.File;
import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> {
    /**
     * Held as passed, not copied; a rename writes back into it through setName or set.
     */
    public List<ImageItem> items;
    private Fragment fragment;

    public ImageListAdapter(List<ImageItem> items, Fragment fragment) {
        this.items = items;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each bind loads the thumbnail with Glide, skipping both the memory and disk caches so the
     * file is read again each time instead of coming from a cached copy, and then fills the name
     * field.
     */
    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        if (position >= 0) {
            Glide.with(fragment.getActivity()).load(items.get(position).getPath()).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.image);
            holder.nameEdit.setText(items.get(position).getName());
        }
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and find their row through getAdapterPosition
        // when the event happens, so a recycled holder acts on its current item; NO_POSITION,
        // which is -1, is skipped by the position checks.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.imgitemlayout, parent, false);
        ImageViewHolder holder = new ImageViewHolder(view);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position >= 0) {
                    if (items.get(position).getPath().endsWith(".bmp")) {
                        Point size = new Point();
                        fragment.getActivity().getWindowManager().getDefaultDisplay().getSize(size);

                        View measureLayout = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.measlayout, null);
                        PopupWindow popupWindow = new BodyMarkPopup2(measureLayout,
                            size.x, size.y, true, items.get(position).getPath());
                        popupWindow.setContentView(measureLayout);
                        popupWindow.showAtLocation(measureLayout, Gravity.CENTER, 0, 0);
                    } else {
                        String path = items.get(position).getPath();
                        File file = new File(path);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "image/*");
                        fragment.getActivity().startActivity(intent);
                    }
                }
            }
        });
        holder.nameEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Makes the name field focusable, focuses it, shows the keyboard and installs a
                // key listener that commits on back. The position is captured now, so the commit
                // applies to the row that was long-pressed.
                int position = holder.getAdapterPosition();
                if (position >= 0) {
                    holder.nameEdit.setFocusableInTouchMode(true);
                    holder.nameEdit.setFocusable(true);
                    holder.nameEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager)holder.nameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(holder.nameEdit, 0);
                    holder.nameEdit.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (holder.nameEdit.isFocused()) {
                                // Back ends editing. Clearing focus first makes the key-up of the
                                // same press find the field unfocused and return false, so the
                                // rename runs once per press. An empty name changes nothing on
                                // disk but still ends editing.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    holder.nameEdit.setFocusableInTouchMode(false);
                                    holder.nameEdit.clearFocus();
                                    if (!holder.nameEdit.getText().toString().isEmpty()) {
                                        // The old and new File objects come from getPath before
                                        // and after setName, so the file moves to whatever path
                                        // the item reports for the new name. On success both paths
                                        // are passed to the media scanner as JPEG, so the media
                                        // store sees the removal and the addition.
                                        File oldFile = new File(items.get(position).getPath());
                                        items.get(position).setName(holder.nameEdit.getText().toString());
                                        File newFile = new File(items.get(position).getPath());
                                        if (oldFile.renameTo(newFile)) {
                                            MediaScannerConnection.scanFile(holder.nameEdit.getContext(), new String[]{oldFile.getPath(), newFile.getPath()}, new String[]{"image/jpeg", "image/jpeg"}, null);
                                        } else {
                                            // The file kept its name, so the item and the row do too.
                                            items.set(position, new ImageItem(oldFile.getPath()));
                                            holder.nameEdit.setText(oldFile.getName());
                                            Toast.makeText(holder.nameEdit.getContext(), "error code 51000", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    // Consumes the back key that ended the edit.
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
                }
                return true;
            }
        });
        holder.nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        return holder;
    }

    /**
     * Finds the thumbnail and name views once per holder, so binds don't look them up again.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        EditText nameEdit;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.ultraImg);
            nameEdit = (EditText) itemView.findViewById(R.id.ultraTxt);
        }
    }
}
