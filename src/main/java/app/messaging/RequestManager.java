/*
 * Lazily creates one process-wide holder of a Volley RequestQueue, built from the application
 * context so it is not tied to any single screen. getInstance creates the holder on first call.
 * add forwards requests to the queue, which getRequestQueue creates on first use.
 */
package app.messaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import pl.teltenor.espiro.kolektor.EspiroApplication;

public class RequestManager
{
	// singleton
	private static RequestManager instance;
	private static Context appContext;
	private RequestQueue requestQueue;

	private RequestManager(Context context)
	{
		appContext = context;
		requestQueue = getRequestQueue();

		new ImageLoader(
			requestQueue, new ImageLoader.ImageCache() {
				// Android's LruCache counts entries by default, so this keeps at most 20 bitmaps
				// keyed by URL and evicts the least recently used one.
				private final LruCache<String, Bitmap> cache = new LruCache<>(20);

				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			}
		);
	}

	public static synchronized RequestManager getInstance()
	{
		if (instance == null) {
			instance = new RequestManager(EspiroApplication.getInstance().getApplicationContext());
		}
		return instance;
	}

	public <T> void add(Request<T> request)
	{
		getRequestQueue().add(request);
	}

	public RequestQueue getRequestQueue()
	{
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
		}
		return requestQueue;
	}
}
