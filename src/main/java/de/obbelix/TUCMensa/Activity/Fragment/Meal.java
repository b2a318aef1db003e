/*
 * Shows one meal at a time for the mensa, day offset and date passed in the arguments, and lets
 * the user page through that day's meals with the arrows or a horizontal swipe. onCreateView
 * inflates the layout and keeps it in localView. onStart then builds the ViewHolder from it, wires
 * the controls and runs XmlLoaderTask, which loads the first day's meal list in the background and
 * hands it to refreshGui. refreshGui draws the meal at essenPosition and starts an image load for
 * it. The refresh menu item runs ReloadTask, which re-downloads data and images, clears the memory
 * caches and calls build again.
 */
package de.obbelix.TUCMensa.Activity.Fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import de.obbelix.TUCMensa.CustomException;
import de.obbelix.TUCMensa.Essen;
import de.obbelix.TUCMensa.Filemanagement.FileImageHandling;
import de.obbelix.TUCMensa.Filemanagement.FileXmlHandling;
import de.obbelix.TUCMensa.Mensa;
import de.obbelix.TUCMensa.PriceCategory;
import de.obbelix.TUCMensa.R;
import de.obbelix.TUCMensa.Tag;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Meal extends Fragment {

	private ViewHolder           viewHolder;
	private ShareActionProvider  mShareActionProvider;
	private GestureDetector      gestureScanner;
	/**
	 * Meal list of the first day returned by the loader, replaced on each load. A null or empty
	 * list means there is nothing to show.
	 */
	private List                 nodes;
	/**
	 * Index into nodes, reset to 0 on every load and kept within 0 to size-1 by the wrap-around in
	 * backwardNow and forwardNow.
	 */
	private Integer              essenPosition           = 0;
	/**
	 * The current image load, kept so it can be cancelled when another meal is shown.
	 */
	private ImageLoaderTask      imageTask;
	/**
	 * Set by onCreateView. onStart and showError rely on it, and onStart runs after onCreateView
	 * in the fragment lifecycle.
	 */
	private View                 localView               = null;
	private FileXmlHandling      fileXmlHandling;
	private FileImageHandling    fileImageHandling;
	private ReloadTask           reloadTask;

	/**
	 * The month is stored 1-based. refreshGui subtracts one for Calendar, so month 3 becomes
	 * Calendar index 2 (March).
	 */
	public static Meal newInstance (PriceCategory priceCat, Mensa mensa, int offset, int year, int month, int day) {

		Meal f = new Meal();
		Bundle args = new Bundle();
		args.putSerializable("priceCat", priceCat);
		args.putSerializable("mensa", mensa);
		args.putInt("offset", offset);
		args.putInt("year", year);
		args.putInt("month", month);
		args.putInt("day", day);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The handlers are created before the argument check, so they exist even without
		// arguments. The options menu is only enabled when arguments are present.
		fileImageHandling = new FileImageHandling(getActivity().getCacheDir(), getResources());
		fileXmlHandling = new FileXmlHandling(getActivity().getCacheDir());

		if(getArguments() == null) {
			return;
		}

		setHasOptionsMenu(true);

	}

	@Override
	public void onStart () {

		super.onStart();

		viewHolder = new ViewHolder(localView);

		Typeface fontRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
		Typeface fontMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");

		viewHolder.name.setTypeface(fontMedium);
		viewHolder.price.setTypeface(fontMedium);

		viewHolder.date.setTypeface(fontRegular);
		viewHolder.text.setTypeface(fontRegular);

		// The loading layout stays visible until XmlLoaderTask delivers a list to refreshGui.
		showLoadingLayout();

		viewHolder.leftArrow.setOnClickListener(v -> backwardNow());

		viewHolder.rightArrow.setOnClickListener(v -> forwardNow());

		gestureScanner = new GestureDetector(getActivity(), new GestureListener());
		// Returning true consumes every touch, so the detector receives the whole gesture from the
		// down event to the fling.
		localView.setOnTouchListener((view, motionEvent) -> {
			view.performClick();
			gestureScanner.onTouchEvent(motionEvent);
			return true;
		});

		build();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		localView = inflater.inflate(R.layout.meal, container, false);
		return localView;
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.meal, menu);
		MenuItem item = menu.findItem(R.id.social);

		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Builds a plain-text ACTION_SEND intent. The body is added only while the fragment is
	 * attached and has arguments. The mensa name comes from R.array.Mensen by enum ordinal, so the
	 * array order must match the Mensa declaration order.
	 */
	private Intent getRealIntent (String name) {

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		Bundle args = getArguments();
		if(isAdded() && args != null) {

			String shareBody = getString(R.string.activity_main_share_text) + " " + name + ". (" + getActivity().getResources().getStringArray(R.array.Mensen)[((Mensa) args.getSerializable("mensa")).ordinal()] + ") #TUCMensaApp";
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		}

		return shareIntent;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch(item.getItemId()) {

			case R.id.refresh:

				final Bundle args = getArguments();
				if(args == null) {
					return false;
				}

				showLoadingLayout();

				// Only one reload runs at a time. A second press while one is running just shows
				// the loading layout and waits for the running task's build.
				if(reloadTask == null || reloadTask.getStatus() != AsyncTask.Status.RUNNING) {
					reloadTask = new ReloadTask();
					reloadTask.execute((Mensa) args.getSerializable("mensa"));
				}

				return true;

			case R.id.social:
				// Sharing is handled by the ShareActionProvider, so the click is only consumed
				// here.
				return true;

			default:
				return super.onOptionsItemSelected(item);

		}
	}

	/**
	 * Shows both a snackbar whose retry action reruns build and the inline error text.
	 */
	private void showError (CustomException err) {

		Snackbar
			.make(localView, getString(R.string.error_unknown_error), Snackbar.LENGTH_LONG)
			.setAction(getString(R.string.retry), v -> build()).show();

		showErrorLayout(getString(R.string.error_unknown_error));
	}

	private void build () {

		Bundle args = getArguments();
		if(args == null) {
			return;
		}

		XmlLoaderTask xmlLoaderTask = new XmlLoaderTask();
		xmlLoaderTask.execute();
	}


	private synchronized void refreshGui () {

		// A fragment that was replaced while its task ran has no context left to show anything.
		Bundle args = getArguments();
		// Runs from AsyncTask callbacks and click handlers, all of which are on the UI thread.
		if(args == null || !isAdded()) {
			return;
		}

		// An empty result after loading and one forced refresh ends up here as an error.
		if (nodes == null || nodes.isEmpty()) {
			showError(new CustomException("", CustomException.errors.NO_CONTENT));
			return;
		}

		showContentLayout();

		final Essen node = (Essen) nodes.get(essenPosition);

		// The image stays hidden and the spinner stays shown until the nested ImageLoaderTask
		// posts its result.
		viewHolder.image.setVisibility(View.INVISIBLE);
		viewHolder.progress.setVisibility(View.VISIBLE);
		// AsyncTask skips onPostExecute for a cancelled task, so only the latest meal's picture
		// reaches the view when the user pages quickly.
		if (imageTask != null) {
			imageTask.cancel(true);
		}
		// This resolves to the private nested ImageLoaderTask, not the package-level class of the
		// same name.
		imageTask = new ImageLoaderTask();
		imageTask.execute(node);

		final PriceCategory category = (PriceCategory) args.getSerializable("priceCat");

		// Falls back to the student price when no category was passed.
		String price = node.priceStudent;
		if (category != null) {
			switch(category) {

				case s:
					price = node.priceStudent;
					break;
				case m:
					price = node.priceEmployee;
					break;
				case g:
					price = node.priceGuest;
					break;
			}

		}
		// Only a parseable number gets the euro sign: "3.50" becomes "3.50 €". Text such as "3,50"
		// fails Float.parseFloat and shows the placeholder instead.
		try {

			Float.parseFloat(price);
			price += " €";

		} catch (NumberFormatException ex) {
			price = "‐.‐‐ €";
		}

		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
		Calendar dateTime = Calendar.getInstance();
		// Calendar months are 0-based, so argument month 12 becomes 11 (December). Only the date
		// part is set, but the formatter prints just the date.
		dateTime.set(args.getInt("year"), args.getInt("month") - 1, args.getInt("day"));
		viewHolder.name.setText(node.name);
		viewHolder.price.setText(price);
		viewHolder.stars.setRating(node.rating);
		viewHolder.date.setText(dateFormat.format(dateTime.getTime()));
		viewHolder.text.setText(node.text);

		// The provider exists only after onCreateOptionsMenu has run. Until then the share intent
		// is not updated.
		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(getRealIntent(node.name));
		}
	}

	/**
	 * The three layout helpers keep exactly one of content, loader and error visible.
	 */
	private void showContentLayout () {

		viewHolder.loader.setVisibility(View.INVISIBLE);
		viewHolder.content.setVisibility(View.VISIBLE);
		viewHolder.error.setVisibility(View.INVISIBLE);
	}

	private void showLoadingLayout () {

		viewHolder.content.setVisibility(View.INVISIBLE);
		viewHolder.loader.setVisibility(View.VISIBLE);
		viewHolder.error.setVisibility(View.INVISIBLE);
	}

	private void showErrorLayout (String errorText) {

		viewHolder.loader.setVisibility(View.INVISIBLE);
		viewHolder.content.setVisibility(View.INVISIBLE);
		viewHolder.error.setText(errorText);
		viewHolder.error.setVisibility(View.VISIBLE);
	}

	private void backwardNow () {

		if (nodes == null || nodes.isEmpty()) {
			return;
		}

		// Adding size keeps the left operand non-negative before the modulo, because Java's %
		// keeps the sign. With position 0 of 3: (0 - 1 + 3) % 3 = 2.
		essenPosition = (essenPosition - 1 + nodes.size()) % nodes.size();

		refreshGui();
	}

	private void forwardNow () {

		if (nodes == null || nodes.isEmpty()) {
			return;
		}

		// With 3 meals, position 2 wraps to (2 + 1) % 3 = 0.
		essenPosition = (essenPosition + 1) % nodes.size();

		refreshGui();
	}

	/**
	 * Re-downloads the XML for the mensa and offset, then the images for the meals read back from
	 * it. Both steps run on the background thread.
	 */
	class ReloadTask extends AsyncTask <Mensa, Void, Void> {

		@Override
		protected Void doInBackground (Mensa... params) {

			Bundle args = getArguments();
			if(args == null) {
				// A cancelled task skips onPostExecute, so no rebuild happens.
				cancel(true);
				return null;
			}

			fileXmlHandling.refresh(params[0], args.getInt("offset"));

			fileImageHandling.refresh(
				fileXmlHandling.getFutureEssen(
					params[0],
			args.getInt("offset")));

			return null;
		}

		@Override
		protected void onPostExecute (Void aVoid) {

			super.onPostExecute(aVoid);

			// The memory caches are cleared before build so that XmlLoaderTask reads the refreshed
			// files instead of the stale copies held in memory.
			fileXmlHandling.clearMemCache();
			fileImageHandling.clearMemCache();

			build();
		}
	}

	/**
	 * Yields the meal list of the first returned day, or null when the fragment is detached or has
	 * no arguments.
	 */
	class XmlLoaderTask extends AsyncTask <Void, Void, List> {

		@Override
		protected void onPreExecute () {

			super.onPreExecute();

			showLoadingLayout();
		}

		@Override
		protected List doInBackground (Void... params) {

			if(!isAdded()) {
				cancel(true);
				return null;
			}

			final Bundle args = getArguments();
			if(args == null) {
				cancel(true);
				return null;
			}

			List <Tag> result = fileXmlHandling.getFutureEssen((Mensa) args.getSerializable("mensa"), args.getInt("offset"));

			List essenList = result.get(0).essenList;

			// An empty cached day triggers one refresh and a reread. If the list is still empty,
			// refreshGui shows the error layout.
			if(essenList == null || essenList.isEmpty()) {
				fileXmlHandling.refresh((Mensa) args.getSerializable("mensa"), args.getInt("offset"));

				result = fileXmlHandling.getFutureEssen((Mensa) args.getSerializable("mensa"), args.getInt("offset"));

				essenList = result.get(0).essenList;
			}

			return essenList;
		}

		@Override
		protected void onPostExecute (List list) {

			super.onPostExecute(list);

			nodes = list;

			// The index is reset with each new list so it always falls within range.
			essenPosition = 0;

			refreshGui();
		}
	}

	private class ImageLoaderTask extends AsyncTask <Essen, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground (Essen... params) {

			return fileImageHandling.getCacheOrDownloadOrWhite(params[0]);
		}

		@Override
		protected void onPostExecute (Bitmap bitmap) {

			super.onPostExecute(bitmap);

			// The spinner is hidden even when no bitmap arrived. In that case the image view stays
			// invisible.
			viewHolder.progress.setVisibility(View.INVISIBLE);

			if (bitmap == null) {
				return;
			}

			viewHolder.image.setVisibility(View.VISIBLE);

			viewHolder.image.setImageBitmap(bitmap);
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			final int SWIPE_MIN_DISTANCE = 120;
			final int SWIPE_THRESHOLD_VELOCITY = 100;
			final int SWIPE_MAX_OFF_PATH = 250;

			try {
				// Vertical drift over 250 px rejects the fling. A leftward move over 120 px at
				// more than 100 px/s goes forward and a rightward one goes back. For example, x
				// 400 to 200 is 200 px, so it goes forward.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					forwardNow();

				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					backwardNow();

				}
			} catch (Exception e) {
			}
			// Returns false whether or not a page change happened. The touch listener's return
			// value decides consumption.
			return false;
		}
	}

	/**
	 * Looks up every view once from the inflated layout. All these ids must exist in
	 * R.layout.meal.
	 */
	static class ViewHolder {

		private final View content;
		private final View loader;
		private final TextView error;
		private final TextView name;
		private final TextView price;
		private final RatingBar stars;
		private final TextView date;
		private final TextView text;
		private final ImageView image;
		private final ProgressBar progress;
		private final ImageView leftArrow;
		private final ImageView rightArrow;

		public ViewHolder (View localView) {
			this.content = localView.findViewById(R.id.Content);
			this.loader = localView.findViewById(R.id.progressBarLoading);
			this.error = localView.findViewById(R.id.TextViewError);
			this.name = localView.findViewById(R.id.TextViewEssenName);
			this.price = localView.findViewById(R.id.TextViewPreis);
			this.stars = localView.findViewById(R.id.TextViewEssenStars);
			this.date = localView.findViewById(R.id.TextViewEssenDatum);
			this.text = localView.findViewById(R.id.TextViewText);
			this.image = localView.findViewById(R.id.ImageViewEssen);
			this.progress = localView.findViewById(R.id.progressbarImage);
			this.leftArrow = localView.findViewById(R.id.leftArrow);
			this.rightArrow = localView.findViewById(R.id.rightArrow);
		}
	}

}
