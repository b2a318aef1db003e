/*
 * Lists the meals of every day from the given offset onward, each day under its own date header,
 * with pull-to-refresh. onStart sets up the RecyclerView with a fresh MealListAdapter and calls
 * build. build runs XmlLoaderTask, which clears the adapter, reads the days in the background and
 * sends a header item and then one item per meal to the UI thread. A swipe runs ReloadTask, which
 * re-downloads data and images, clears the caches and builds again. An empty list after loading
 * shows a snackbar offering a retry.
 */
package de.obbelix.TUCMensa.Activity.Fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.obbelix.TUCMensa.Essen;
import de.obbelix.TUCMensa.Filemanagement.FileImageHandling;
import de.obbelix.TUCMensa.Filemanagement.FileXmlHandling;
import de.obbelix.TUCMensa.Mensa;
import de.obbelix.TUCMensa.PriceCategory;
import de.obbelix.TUCMensa.R;
import de.obbelix.TUCMensa.Tag;

import java.util.Iterator;
import java.util.List;

public class MealList extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private View            localView = null;
	private ViewHolder      viewHolder;
	private MealListAdapter mealListAdapter;
	private XmlLoaderTask   xmlLoaderTask;
	private FileXmlHandling fileXmlHandling;
	private FileImageHandling fileImageHandling;

	/**
	 * The argument keys are read back by the loader and reload tasks.
	 */
	public static MealList newInstance (PriceCategory priceCat, Mensa mensa, int offset) {

		MealList f = new MealList();
		Bundle args = new Bundle();
		args.putSerializable("priceCat", priceCat);
		args.putSerializable("mensa", mensa);
		args.putInt("offset", offset);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();

		// Without arguments the handlers stay null. The tasks check for missing arguments and
		// return before touching them.
		if(args == null) {
			return;
		}

		fileImageHandling = new FileImageHandling(getActivity().getCacheDir(), getResources());
		fileXmlHandling = new FileXmlHandling(getActivity().getCacheDir());
	}

	@Override
	public void onStart () {
		super.onStart();

		viewHolder = new ViewHolder(localView);
		// The adapter is recreated on each start, so returning to the fragment reloads the list
		// from scratch.
		mealListAdapter = new MealListAdapter(getActivity().getCacheDir(), getResources());
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		RecyclerView recyclerView = localView.findViewById(R.id.mealList);
		recyclerView.setHasFixedSize(true);


		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setAdapter(mealListAdapter);

		viewHolder.swipeRefresh.setOnRefreshListener(this);

		build();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		localView = inflater.inflate(R.layout.meallist, container, false);

		return localView;
	}

	/**
	 * A running load is cancelled first so that two tasks never add rows to the same adapter. The
	 * old task stops at its next isCancelled check and drops queued updates.
	 */
	private void build () {

		if(xmlLoaderTask != null) {
			xmlLoaderTask.cancel(true);
		}
		xmlLoaderTask = new XmlLoaderTask();
		xmlLoaderTask.execute();
	}


	@Override
	public void onRefresh () {

		final Bundle args = getArguments();

		if(args == null) {
			return;
		}

		ReloadTask reloadTask = new ReloadTask();
		reloadTask.execute((Mensa) args.getSerializable("mensa"));
	}


	private void showError () {

		Snackbar
			.make(localView, getString(R.string.error_unknown_error), Snackbar.LENGTH_LONG)
			.setAction(getString(R.string.retry), view -> build()).show();
	}


	/**
	 * Progress values are ready-made adapter rows, so rows appear one by one as they are built.
	 */
	class XmlLoaderTask extends AsyncTask <Void, MealListAdapterBase, Void> {

		@Override
		protected void onPreExecute () {
			super.onPreExecute();

			// Clearing in onPreExecute runs on the UI thread before any row is published.
			mealListAdapter.clear();
		}

		@Override
		protected Void doInBackground (Void... params) {

			if(!isAdded()) {
				cancel(true);
				return null;
			}

			final Bundle args = getArguments();

			if(args == null) {
				cancel(true);
				return null;
			}


			List<Tag> result = fileXmlHandling.getFutureEssen((Mensa) args.getSerializable("mensa"), args.getInt("offset"));

			Tag firstElement = result.get(0);

			List <Essen> essenList = firstElement.essenList;

			// Only the first day decides whether a refresh is needed. After one refresh, the
			// reread result is used even if it is still empty.
			if(essenList == null || essenList.isEmpty()) {
				fileXmlHandling.refresh((Mensa) args.getSerializable("mensa"), args.getInt("offset"));

				result = fileXmlHandling.getFutureEssen((Mensa) args.getSerializable("mensa"), args.getInt("offset"));

			}

			// Days without meals get no header. Every other day publishes its header followed by
			// its meals.
			for (Tag tag: result) {

				essenList = tag.essenList;
				if(essenList == null || essenList.isEmpty()) {
					continue;
				}

				MealListAdapterHead dateItem = new MealListAdapterHead();

				dateItem.calendar = tag.calendar;

				publishProgress(dateItem);

				for (Iterator essIt = essenList.iterator(); essIt.hasNext(); ) {

					if (isCancelled()) {
						return null;
					}

					Essen node = (Essen) essIt.next();

					MealListAdapterMeal mealItem = new MealListAdapterMeal();

					// The separator is set on every meal except a day's last one. With 3 meals the
					// flags are true, true, false.
					mealItem.separator = essIt.hasNext();

					final PriceCategory category = (PriceCategory) args.getSerializable("priceCat");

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

					// Only a parseable price gets the euro sign. Anything else shows the
					// placeholder.
					try {

						Float.parseFloat(price);
						price += " €";

					} catch (NumberFormatException ex) {
						price = "‐.‐‐ €";
					}

					mealItem.essen = node;
					mealItem.price = price;

					publishProgress(mealItem);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate (MealListAdapterBase... values) {

			// Updates queued before a cancellation are dropped, so an old load cannot add rows
			// after build has cleared the adapter.
			if(isCancelled()) {
				return;
			}

			super.onProgressUpdate(values);

			if(values == null) {
				return;
			}

			// Each publishProgress call passes exactly one item, so only the first value is read.
			mealListAdapter.addItem(values[0]);
		}

		@Override
		protected void onPostExecute (Void aVoid) {
			super.onPostExecute(aVoid);

			// This stops the refresh spinner after both the initial load and a pull-to-refresh.
			viewHolder.swipeRefresh.setRefreshing(false);

			// No rows at all means nothing was loaded, so a retry is offered, unless the fragment
			// was replaced meanwhile.
			if(mealListAdapter.getItemCount() == 0 && isAdded()) {
				showError();
			}
		}
	}

	/**
	 * Same refresh sequence as in Meal, but the image cache cleared afterwards is the adapter's
	 * own.
	 */
	class ReloadTask extends AsyncTask <Mensa, Void, Void> {

		@Override
		protected Void doInBackground (Mensa... params) {

			Bundle args = getArguments();
			if(args == null) {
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

			fileXmlHandling.clearMemCache();
			// The caches are cleared before build so that the new load and its images come from
			// the refreshed files.
			mealListAdapter.clearImageCache();

			build();
		}
	}

	static class ViewHolder {

		private final SwipeRefreshLayout swipeRefresh;

		public ViewHolder (View localView) {
			this.swipeRefresh = localView.findViewById(R.id.swipe_refresh_layout);
		}
	}
}
