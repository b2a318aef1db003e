/*
 * Serves a mensa's menu list for a date, looking first in a ten-entry in-memory LRU cache keyed by
 * date and mensa, then falling back to FileXml, which reads the cache directory and can optionally
 * download. Lists loaded from disk are stored in memory, while a failure yields an empty list that
 * is not cached. getFutureEssen builds ten consecutive days of Tag objects from cached data only.
 * refresh starts one FileXml refresh thread per day over the same ten days and blocks until they
 * finish.
 */
package de.obbelix.TUCMensa.Filemanagement;

import android.support.v4.util.LruCache;

import de.obbelix.TUCMensa.CustomException;
import de.obbelix.TUCMensa.Mensa;
import de.obbelix.TUCMensa.Tag;
import de.obbelix.TUCMensa.ValidDate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileXmlHandling {
	private final File dirCachePath;
	/**
	 * Holds at most ten lists, because LruCache's default sizeOf counts each entry as one, so one
	 * ten-day window fits.
	 */
	private final LruCache memCache;
	
	public FileXmlHandling(final File dirCachePath){
		this.dirCachePath = dirCachePath;
		this.memCache = new LruCache(10);
	}
	
	public void clearMemCache(){
		this.memCache.evictAll();
	}
	
    private void addMemCache(final int year, final int month, final int day, final Mensa mensa, final List data){
    	// The key joins the date fields and the mensa's toString, e.g. 2014-3-7-<mensa>; month and
    	// day are not zero-padded.
    	this.memCache.put(Integer.toString(year) + "-" + month + "-" + day + "-" + mensa, data);
    }
    
	private List getMemCache(final int year, final int month, final int day, final Mensa mensa){
    	return (List) this.memCache.get(Integer.toString(year) + "-" + month + "-" + day + "-" + mensa);
    }
	
	public List getCache(final int year, final int month, final int day, final Mensa mensa){
		return get(false, year, month, day, mensa);
	}
	
	List get(final boolean download, final int year, final int month, final int day, final Mensa mensa){
		List ret;
		// A cached empty list counts as a hit, so only a missing entry triggers a file lookup.
		if((ret = getMemCache(year, month, day, mensa)) == null){
			try {
				final FileXml fXml = new FileXml(this.dirCachePath, year, month, day, mensa);
				if (download) {
					ret = fXml.getDirCacheOrDownload();
				} else {
					ret = fXml.getDirCache();
				}
				addMemCache(year, month, day, mensa, ret);
			} catch (final Exception e) {
				// This fallback is not cached, so the next call retries the file.
				ret = new ArrayList();
			}
		}
		return ret;
	}
	
	public List<Tag> getFutureEssen(final Mensa mensa, final int offset) {
		final ValidDate date = new ValidDate(offset);
		final List<Tag> ret = new ArrayList<Tag>();
		for (int i = 0; i < 10; i++) {
			// Uses the cache-only lookup, so days not yet on disk give empty Tags instead of a
			// download.
			ret.add(new Tag(getCache(date.getYear(), date.getMonth(), date.getDay(), mensa), date.getCalClone()));
			date.nextDay();
		}
		return ret;
	}
	
	public void refresh(final Mensa mensa, final int offset){
		// Only files are refreshed; entries already in memCache stay until evicted or
		// clearMemCache runs.
		final ValidDate date = new ValidDate(offset);
		final List<Thread> threads = new ArrayList<Thread>();
		// refresh the next ten days in parallel and wait for all of them
		for (int i = 0; i < 10; i++) {
			final Thread thread = new Thread(new FileRefreshRunnable(date.getYear(), date.getMonth(), date.getDay(), mensa));
			threads.add(thread);
			thread.start();
			date.nextDay();
		}
		for (final Thread thread : threads) {
			try {
				// Interrupts are ignored, so the loop still waits for every thread.
				thread.join();
			} catch (final InterruptedException e) {

			}
		}
	}
	
	private class FileRefreshRunnable implements Runnable {
		final int year, month, day;
		final Mensa mensa;

		FileRefreshRunnable(final int year, final int month, final int day, final Mensa mensa) {
			this.mensa = mensa;
			this.year = year;
			this.month = month;
			this.day = day;
		}

		@Override
		public void run() {
			try {
				// A failure here is swallowed, so it does not affect the other days' threads.
				new FileXml(dirCachePath, this.year, this.month, this.day, this.mensa).refresh();
			} catch (CustomException e) {
			}
		}
	}
}
