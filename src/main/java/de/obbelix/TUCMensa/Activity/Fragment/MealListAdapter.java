package de.obbelix.TUCMensa.Activity.Fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.obbelix.TUCMensa.Essen;
import de.obbelix.TUCMensa.Filemanagement.FileImageHandling;
import de.obbelix.TUCMensa.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for MealList. Providing two ViewHolder. ViewHolderHead and ViewHolderMealBase.
 */
public class MealListAdapter extends RecyclerView.Adapter<MealListAdapter.ViewHolderBase> {

    private final FileImageHandling fileImageHandling;
    /**
     * Holds MealListAdapterMeal and MealListAdapterHead items in display order, so an index here
     * is the adapter position.
     */
    private final List mealList = new ArrayList();

    // Constructor for RecyclerView Adapter. Here we pass the image folder path.
    public MealListAdapter(File imagePath, Resources resources) {
        fileImageHandling = new FileImageHandling(imagePath, resources);
    }

    // Implements Adapter
    @Override
    public int getItemCount() {
        return mealList.size();
    }

    // Overwrite for position dependent ViewType. Implements Adapter
    @Override
    public int getItemViewType(int position) {
        // Meal is ViewHolderMealBase
        if (mealList.get(position) instanceof MealListAdapterMeal) {
            // View type 0 makes onCreateViewHolder build the meal layout; the numbers here and
            // there must stay in step.
            return 0;
        }

        // Head is ViewHolderHead
        if (mealList.get(position) instanceof MealListAdapterHead) {
            // View type 1 makes onCreateViewHolder build the header layout.
            return 1;
        }

        return super.getItemViewType(position);
    }

    // Helper method add a item = Meal or Head to the adapter
    public void addItem(MealListAdapterBase in) {
        // Items are only ever appended, so the new position is the old size; with 3 items the new
        // one goes to position 3.
        int pos = mealList.size();

        mealList.add(pos, in);
        notifyItemInserted(pos);
    }

    // Relay command to class FileImageHandling
    public void clearImageCache() {
        fileImageHandling.clearMemCache();
    }

    // Helper method to clear the adapter
    public void clear() {
        mealList.clear();
        // Every position is gone at once, so a full refresh is reported instead of single
        // removals.
        notifyDataSetChanged(); // Call for MealList refresh.
    }

    // Implements Adapter
    @Override
    public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both fonts are loaded from assets each time a holder is created, whichever view type is
        // asked for.
        Typeface roboto = Typeface.createFromAsset(parent.getContext().getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface robotoMedium = Typeface.createFromAsset(parent.getContext().getAssets(), "fonts/Roboto-Medium.ttf");

        // Create a new object when a new header or meal in view is needed
        if (viewType == 0) {
            // Create the ViewHolderMealBase
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.meallist_entry, parent, false);
            ViewHolderMealBase viewHolder = new ViewHolderMealBase(view);

            // Setup text size and color
            viewHolder.name.setTypeface(roboto);
            // Alpha 222 of 255 is about 87% opaque white for primary text; 138 of 255 is about 54%
            // for secondary text.
            viewHolder.name.setTextColor(Color.argb(222, 255, 255, 255));
            viewHolder.price.setTypeface(roboto);
            viewHolder.price.setTextColor(Color.argb(222, 255, 255, 255));
            viewHolder.text.setTypeface(roboto);
            viewHolder.text.setTextColor(Color.argb(138, 255, 255, 255));

            return viewHolder;
        }
        if (viewType == 1) {
            // Create the ViewHolderHead
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.meallist_head, parent, false);
            ViewHolderHead viewHolder = new ViewHolderHead(view);

            // Setup text size and color
            viewHolder.head.setTypeface(robotoMedium);
            viewHolder.head.setTextColor(Color.argb(138, 255, 255, 255));

            return viewHolder;
        }

        // Return empty Holder if no available ViewType
        return new ViewHolderBase(null);
    }

    // Update the viewHolder for the ViewTypes ViewHolderMealBase and ViewHolderHead
    // Implements Adapter
    @Override
    public void onBindViewHolder(ViewHolderBase holder, int position) {
        // Refresh the contend of ViewHolderMealBase
        if (holder instanceof ViewHolderMealBase) {
            // The cast relies on getItemViewType having given the meal holder for this position.
            MealListAdapterMeal adapterItem = (MealListAdapterMeal) mealList.get(position);
            ViewHolderMealBase viewHolder = (ViewHolderMealBase) holder;

            // Clear Image to see updates
            viewHolder.image.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ALPHA_8));

            // Set text fields
            viewHolder.name.setText(adapterItem.essen.name);
            viewHolder.price.setText(adapterItem.price);
            viewHolder.text.setText(adapterItem.essen.text);

            // Show hide bottom separator, depend on position in list
            if (adapterItem.separator) {
                viewHolder.separator.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the separator's space, so rows with and without it have the same
                // height.
                viewHolder.separator.setVisibility(View.INVISIBLE);
            }

            // Load image in Background
            ImageLoaderTask imageLoaderTask = new ImageLoaderTask(viewHolder, fileImageHandling);
            // The thread pool lets several images load in parallel instead of one after another on
            // the default serial executor.
            imageLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapterItem.essen);
        }
        // Refresh the contend of ViewHolderHead
        if (holder instanceof ViewHolderHead) {
            MealListAdapterHead adapterItem = (MealListAdapterHead) mealList.get(position);
            ViewHolderHead viewHolder = (ViewHolderHead) holder;

            // Set the date string.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
            // The header reads as the weekday name followed by the medium-style date, both in the
            // device locale.
            String weekday = dateFormat.format(adapterItem.calendar.getTime());
            DateFormat mediumFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            String mediumDate = mediumFormat.format(adapterItem.calendar.getTime());
            viewHolder.head.setText(String.format("%s %s", weekday, mediumDate));
        }
    }

    // Static inner class, base of all list entrance ViewHolders
    public static class ViewHolderBase extends RecyclerView.ViewHolder {
        public ViewHolderBase(View itemView) {
            super(itemView);
        }
    }

    // Static inner class provide information about the head list entrance
    public static class ViewHolderHead extends ViewHolderBase {
        private final TextView head;

        /**
         * Views are looked up once here, so binding does no findViewById calls.
         */
        public ViewHolderHead(View itemView) {
            super(itemView);

            // Map the layout
            head = itemView.findViewById(R.id.head);
        }
    }

    // Static inner class provide information about the meal list entrance
    public static class ViewHolderMealBase extends ViewHolderBase {
        protected final ImageView image;
        private final TextView name;
        private final TextView price;
        private final TextView text;
        private final View separator;

        public ViewHolderMealBase(View itemView) {
            super(itemView);

            // Map the layout.
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            price = itemView.findViewById(R.id.price);
            text = itemView.findViewById(R.id.text);
            separator = itemView.findViewById(R.id.separator);
        }
    }
}
