/*
 * Shows images in recycled list rows: displayImage sets the row's picture from an in-memory LRU
 * cache, or on a miss shows a stub and starts a background task. The task reads the image from the
 * file cache or, failing that, from the subclass's processBitmap, stores it in memory and
 * crossfades it in. A weak map records which Uri each view last asked for, so a load that finishes
 * after its view was rebound is dropped. displayImage and onPostExecute touch views and must run
 * on the UI thread.
 */
package ru.bralelix.rtuclient.common;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class ListImageLoader {

	/**
	 * Keyed by Uri and bounded in bytes, since sizeOf returns each bitmap's byte count.
	 */
	private LruCache<Uri, Bitmap> mMemoryCache;
	private FileCache mFileCache;
	private Drawable mStubDrawable;

	/**
	 * Holds the last Uri requested per view. Weak keys let discarded views be collected, and the
	 * synchronized wrapper allows background reads while the UI thread writes.
	 */
	private Map<ImageView, Uri> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, Uri>());

	private Context mContext;

	public ListImageLoader(Context context, Drawable stubDrawable) {
		mContext = context;
		mFileCache = new FileCache(context);
		init(context, stubDrawable);
	}

	public ListImageLoader(Context context, int stubDrawableResId) {
		this(context, context.getResources().getDrawable(stubDrawableResId));
	}

	private void init(Context context, Drawable stubDrawable) {
        // размер кэша памяти = 1/8 доступной памяти
        final int maxMemory = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024;
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<Uri, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Uri key, Bitmap value) {
                return value.getByteCount();
            }
        };
		mStubDrawable = stubDrawable;
	}

	public void displayImage(Uri uri, ImageView imageView) {
		// Recorded before the cache lookup so that any task still running for this view's previous
		// Uri sees the mismatch and skips it. A null Uri is stored too, which discards any pending
		// result for the view.
		mImageViews.put(imageView, uri);
		Bitmap bitmap = uri != null ? mMemoryCache.get(uri) : null;
		if(bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// The stub stays visible until the task finishes, and remains if loading yields
			// nothing.
			imageView.setImageDrawable(mStubDrawable);
			if(uri != null) {
				queuePhoto(uri, imageView);
			}
		}
	}

	private void queuePhoto(Uri uri, ImageView imageView) {
		new LoadBitmapTask().execute(uri, imageView);
	}

	/**
	 * Returns null when neither the file cache nor processBitmap produces a bitmap. Exceptions
	 * from processBitmap are logged and turned into null rather than reaching the task.
	 */
	private Bitmap getBitmap(Uri uri) {
        // пытаемся получить изображение из файлового кэша
		File file = mFileCache.getFile(uri);
		boolean isExist = file.exists();
		if(isExist) {
			Bitmap bitmap = decodeFile(file);
			if(bitmap != null) return bitmap;
		}

		// если изображение отсутствует в кэше, попытаемся обработать его с помощью переопределенной функции получения Bitmap
		try {
			return processBitmap(uri);
		} catch (Exception ex) {
			RtuLog.e("Exception while processing a bitmap", ex);
			return null;
		}
	}

	/**
	 * Any failure to open or decode the file gives null, which sends getBitmap on to
	 * processBitmap.
	 */
	private Bitmap decodeFile(File file) {
		Bitmap b = null;
		try {
			b = decodeSampledBitmapFromDescriptor(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return b;
	}

	/**
	 * True when the view has been rebound to another Uri or to none, meaning this load is stale
	 * and its result must not be shown.
	 */
	private boolean imageViewReused(PhotoToLoad photoToLoad) {
		ImageView imageView = photoToLoad.imageView;
		Uri uri = mImageViews.get(imageView);
		return uri == null || !uri.equals(photoToLoad.uri);
	}

	/**
	 * Decodes the whole stream at full size. The stream is closed in every case, including when
	 * decoding throws.
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(InputStream is) throws IOException {
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Called on the background thread with the Uri passed as Object. Returning null or throwing
	 * leaves the stub in place.
	 */
	protected abstract Bitmap processBitmap(Object data);

	private class PhotoToLoad {
		public Uri uri;
		public ImageView imageView;

		public PhotoToLoad(Uri u, ImageView i) {
			uri = u;
			imageView = i;
		}
	}

	class LoadBitmapTask extends AsyncTask<Object, Void, TransitionDrawable> {
		private PhotoToLoad mPhoto;

		@Override
		protected TransitionDrawable doInBackground(Object... params) {
			RtuLog.i("AsyncTask", "started " + this.toString());
			// Pool statistics are logged only when the shared executor is a ThreadPoolExecutor,
			// and the same block repeats at each exit.
			if(AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
				ThreadPoolExecutor ex = (ThreadPoolExecutor)(AsyncTask.THREAD_POOL_EXECUTOR);
				RtuLog.i("AsyncTask",
						"workers: " + ex.getActiveCount() + "/" + ex.getPoolSize()
						+ ", tasks: " + ex.getTaskCount() + "/" + ex.getCompletedTaskCount());
			}
			// Parameters arrive in the order queuePhoto passes them: the Uri first, then the view.
			mPhoto = new PhotoToLoad((Uri)params[0], (ImageView)params[1]);
			// Checking before loading avoids decoding for rows already scrolled to another item.
			if(imageViewReused(mPhoto)) {
				RtuLog.i("AsyncTask", "finished " + this.toString());
				if(AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
					ThreadPoolExecutor ex = (ThreadPoolExecutor)(AsyncTask.THREAD_POOL_EXECUTOR);
					RtuLog.i("AsyncTask",
							"workers: " + ex.getActiveCount() + "/" + ex.getPoolSize()
									+ ", tasks: " + ex.getTaskCount() + "/" + ex.getCompletedTaskCount());
				}
				return null;
			}
			// A non-null result is put into the memory cache before the drawable is built, so the
			// next displayImage for this Uri shows it at once without a task.
			Bitmap bitmap = getBitmap(mPhoto.uri);
			if(bitmap == null) {
				RtuLog.i("AsyncTask", "finished " + this.toString());
				if(AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
					ThreadPoolExecutor ex = (ThreadPoolExecutor)(AsyncTask.THREAD_POOL_EXECUTOR);
					RtuLog.i("AsyncTask",
							"workers: " + ex.getActiveCount() + "/" + ex.getPoolSize()
									+ ", tasks: " + ex.getTaskCount() + "/" + ex.getCompletedTaskCount());
				}
				return null;
			}
            // помещаем изображение в кэш памяти
            mMemoryCache.put(mPhoto.uri, bitmap);
			TransitionDrawable res = null;
			if(bitmap != null) {
				// анимация появления изображения в ListView
				Drawable[] layers = new Drawable[2];
				// The stub is the first layer so the crossfade starts from what displayImage
				// showed. It is a copy: once the transition is shown it sets the bounds of its
				// layers, and the shared stub is still shown by other rows.
				Drawable.ConstantState stubState = mStubDrawable.getConstantState();
				layers[0] = stubState != null ? stubState.newDrawable(mContext.getResources()) : mStubDrawable;
				layers[1] = new BitmapDrawable(mContext.getResources(), bitmap);
				res = new TransitionDrawable(layers);
				res.setCrossFadeEnabled(true);
			}
			RtuLog.i("AsyncTask", "finished " + this.toString());
			if(AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
				ThreadPoolExecutor ex = (ThreadPoolExecutor)(AsyncTask.THREAD_POOL_EXECUTOR);
				RtuLog.i("AsyncTask",
						"workers: " + ex.getActiveCount() + "/" + ex.getPoolSize()
								+ ", tasks: " + ex.getTaskCount() + "/" + ex.getCompletedTaskCount());
			}
			return res;
		}

		@Override
		protected void onPostExecute(TransitionDrawable result) {
			// Checked again on the UI thread because the view may have been rebound while the load
			// ran. A null result resets the view to the stub.
			if(imageViewReused(mPhoto)) return;
			if(result != null) {
				mPhoto.imageView.setImageDrawable(result);
				mPhoto.imageView.setVisibility(ImageView.VISIBLE);
				// Crossfades from the stub copy to the bitmap over 200 milliseconds.
				result.startTransition(200);
			} else {
				mPhoto.imageView.setImageDrawable(mStubDrawable);
			}
		}

	}

}
