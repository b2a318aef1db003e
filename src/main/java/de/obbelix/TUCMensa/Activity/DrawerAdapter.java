/*
 * Feeds the navigation drawer's RecyclerView with two kinds of entries, rows tied to a Mensa and
 * one preference entry, and reports clicks to an OnItemClickListener. Items are appended with
 * addItem. getItemViewType maps each item class to view type 0 or 2, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills the text and wires the clicks. The adapter keeps
 * the view of the chosen row in selected and marks it by disabling it, so that row cannot be
 * clicked again.
 */
package de.obbelix.TUCMensa.Activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.obbelix.TUCMensa.Mensa;
import de.obbelix.TUCMensa.R;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter {
    private final List list = new ArrayList();
    /**
     * Row view currently marked as chosen; null until the row for mensa is bound or a row is
     * clicked.
     */
    private View selected;
    private final OnItemClickListener listener;
    /**
     * Mensa given at construction; binding disables the row that matches it.
     */
    private final Mensa mensa;

    public DrawerAdapter(OnItemClickListener listener, Mensa m) {
        this.listener = listener;
        mensa = m;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void addItem(DrawerAdapterBase item) {
        // Appends at the end; notifying with that index updates just that one inserted item.
        final int position = list.size();
        list.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Delegates to the typed overload, since every holder comes from onCreateViewHolder.
        onBindViewHolder((ViewHolderBase) holder, position);
    }

    public void onBindViewHolder(ViewHolderBase holder, final int position) {
        if (holder instanceof ViewHolderRow) {
            DrawerAdapterRow item = (DrawerAdapterRow) list.get(holder.getAdapterPosition());
            ((ViewHolderRow) holder).text.setText(item.text);
            // Reference comparison is enough for enum constants. Binding the row of the configured
            // Mensa records it as selected and disables it.
            if (item.mensa == mensa) {
                selected = ((ViewHolderRow) holder).row;
                selected.setEnabled(false);
            }
            ((ViewHolderRow) holder).row.setOnClickListener(v -> {
                // Clicks on the row already chosen are ignored. Otherwise the previous row is
                // re-enabled before the new one is disabled, and the listener gets the holder's
                // current adapter position, e.g. 2 for the third Mensa.
                if (v != selected) {
                    if (selected != null)
                        selected.setEnabled(true);
                    v.setEnabled(false);
                    selected = v;

                    listener.onClick(v, holder.getAdapterPosition());
                }
            });
        }

        if (holder instanceof ViewHolderPref) {
            // The preference entry has no selection state, so its click always reaches the
            // listener with the bound position.
            DrawerAdapterPref item = (DrawerAdapterPref) list.get(position);
            ((ViewHolderPref) holder).text.setText(item.text);
            ((ViewHolderPref) holder).row.setOnClickListener(v -> listener.onClick(v, position));
        }
    }

    @Override
    public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        // Font loaded from the app assets and used by both holder kinds.
        Typeface medium = Typeface.createFromAsset(parent.getContext().getAssets(), "fonts/Roboto-Medium.ttf");

        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activitymaindrawer_row, parent, false);
            ViewHolderRow vh = new ViewHolderRow(view);
            vh.text.setTypeface(medium);
            // Alpha 222 of 255 gives white at about 87 percent opacity.
            vh.text.setTextColor(Color.argb(222, 255, 255, 255));

            return vh;
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activitymaindrawer_pref, parent, false);
            ViewHolderPref vh = new ViewHolderPref(view);
            vh.text.setTypeface(medium);
            vh.text.setTextColor(Color.argb(222, 255, 255, 255));

            return vh;
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for Mensa rows and 2 for the preference entry; onCreateViewHolder switches on the same
        // numbers.
        if (list.get(position) instanceof DrawerAdapterRow)
            return 0;
        else if (list.get(position) instanceof DrawerAdapterPref)
            return 2;

        return super.getItemViewType(position);
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    public abstract static class ViewHolderBase extends RecyclerView.ViewHolder {
        public ViewHolderBase(View itemView) {
            super(itemView);
        }
    }

    public static class ViewHolderRow extends ViewHolderBase {
        private final TextView text;
        private final RelativeLayout row;

        public ViewHolderRow(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            // Here the inflated root is the RelativeLayout itself, while the preference layout
            // finds its row by id.
            row = (RelativeLayout) itemView;
        }
    }

    public static class ViewHolderPref extends ViewHolderBase {
        private final TextView text;
        private final RelativeLayout row;

        public ViewHolderPref(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            row = itemView.findViewById(R.id.row);
        }
    }
}
