/*
 * Loads one meal's picture off the UI thread through FileImageHandling and puts it into a list
 * row's ImageView. The result is dropped if the task was cancelled or if the row now shows a
 * different adapter position.
 */
package de.obbelix.TUCMensa.Activity.Fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import de.obbelix.TUCMensa.Essen;
import de.obbelix.TUCMensa.Filemanagement.FileImageHandling;

class ImageLoaderTask extends AsyncTask <Essen, Void, Bitmap> {

	private final MealListAdapter.ViewHolderMealBase viewHolderMealBase;
	private final int                                position;
	private final FileImageHandling                  fileImageHandling;

	public ImageLoaderTask (MealListAdapter.ViewHolderMealBase viewHolderMealBase, FileImageHandling fileImageHandling) {
		// The position is captured at creation so that onPostExecute can tell whether the row was
		// recycled for another meal while the load ran.
		this.position = viewHolderMealBase.getAdapterPosition();
		this.viewHolderMealBase = viewHolderMealBase;
		this.fileImageHandling = fileImageHandling;
	}

	@Override
	protected Bitmap doInBackground (Essen... params) {

		return fileImageHandling.getCacheOrDownloadOrWhite(params[0]);
	}

	@Override
	protected void onPostExecute (Bitmap bitmap) {

		if(isCancelled()) {
			return;
		}

		super.onPostExecute(bitmap);

		if(viewHolderMealBase.getAdapterPosition() != position) {
			return;
		}

		final ImageView imageView = viewHolderMealBase.image;

		if (imageView != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
