/*
 * Loads ad and other images through Universal Image Loader, which init must configure first.
 * loadAdImage picks a URL from the ad bean by screen density and stores an AdImageRequest under
 * that URL in a shared map. It then displays the image with a listener that, on success, looks the
 * URL up in that map to reach the caller's OnLoadImageListener. isAdViewImage checks the same map.
 */
package com.xyz.mobads.sdk.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.bean.BqAdView;

import java.util.HashMap;
import java.util.Map;

public class BqImageLoader {

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static BqImageLoader mInstance;

	/**
	 * Keyed by image URL. A later request for the same URL replaces the earlier one, and no entry
	 * is removed here, so isAdViewImage stays true for every URL ever requested.
	 */
	private Map<String, AdImageRequest> mAdImageRequests = new HashMap<>();

	public static BqImageLoader getInstance() {
		if (mInstance == null) {
			synchronized (BqImageLoader.class) {
				if (mInstance == null)
					mInstance = new BqImageLoader();
			}
		}
		return mInstance;
	}

	@SuppressWarnings("deprecation")
	public void init(Context context) {
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
		// Three loader threads just below normal priority and a FIFO queue. Only one cached size
		// is kept per image, with a 3 MB LRU memory cache and a 50 MB disk cache, and
		// AuthImageDownloader fetches the bytes.
		builder.threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 1)
				.tasksProcessingOrder(QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(3 * 1024 * 1024)).memoryCacheSize(3 * 1024 * 1024)
				.diskCacheSize(50 * 1024 * 1024).defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(new AuthImageDownloader(context));
		// Must run before any setImage or loadImage call, because the shared ImageLoader is not
		// usable until it is initialized.
		ImageLoader.getInstance().init(builder.build());
	}

	public void loadAdImage(String zoneid, BqAdView adBean, ImageView imageView, String adType, long displayTime,
			OnLoadImageListener listener) {
		// A resId of 0 leaves the view without a placeholder.
		loadAdImage(zoneid, adBean, imageView, 0, adType, displayTime, listener);
	}

	public void loadAdImage(String zoneid, BqAdView adBean, ImageView imageView, int resId, String adType,
			long displayTime, OnLoadImageListener listener) {
		String url = getAdImageUrl(adBean);
		AdImageRequest request = new AdImageRequest(url, zoneid, adBean, listener);
		// The request is registered before display starts because a memory-cache hit can report
		// completion synchronously, and the listener must find the request then.
		mAdImageRequests.put(url, request);
		setImage(url, imageView, resId, new AdImageLoadingListener(adType, displayTime));
	}

	public void setImage(String url, ImageView imageView, int resId) {
		setImage(url, imageView, resId, null);
	}

	public void setImage(String url, ImageView imageView, int resId, ImageLoadingListener listener) {
		try {
			// Errors are printed and not rethrown, so callers never get an exception from here.
			ImageLoader.getInstance().displayImage(url, imageView, getOptions(resId), listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Bitmap loadImage(BqAdView adBean) {
		String url = getAdImageUrl(adBean);
		// Blocks the calling thread until the image is fetched and decoded.
		return ImageLoader.getInstance().loadImageSync(url, getOptions(0));
	}

	public String getAdImageUrl(BqAdView adBean) {
		String url=null;
		try {
			AdManager.ScreenDensity screenDpi = AdManager.getInstance().getScreenDpi();

			// Each density has its own URL, except xxxhdpi, which reuses the xxhdpi URL. A density
			// matching none of these leaves url null.
			if(screenDpi==AdManager.ScreenDensity.ldpi){
				url=adBean.getLimgurl();
			}else if(screenDpi==AdManager.ScreenDensity.mdpi){
				url=adBean.getMimgurl();
			}else if(screenDpi==AdManager.ScreenDensity.hdpi){
				url=adBean.getHimgurl();
			}else if( screenDpi==AdManager.ScreenDensity.xhdpi){
				url=adBean.getXhimgurl();
			}else if(screenDpi==AdManager.ScreenDensity.xxhdpi){
				url=adBean.getXxhimgurl();
			}else if(screenDpi==AdManager.ScreenDensity.xxxhdpi){
				url=adBean.getXxhimgurl();
			}

			// An empty density URL falls back to the generic one; for example, an hdpi device
			// whose ad has no himgurl gets getImgurl().
			if (TextUtils.isEmpty(url)) {
				url =adBean.getImgurl();
			}
		} catch(Exception e)  {
			// An exception, such as one from a null adBean, is printed, and whatever url held is
			// returned, possibly null.
			e.printStackTrace();
		}
		return url;
	}

	private DisplayImageOptions getOptions(int resId) {
		// The same resId serves as the loading, empty-URI and failure placeholder. RGB_565 uses 2
		// bytes per pixel instead of 4 and drops alpha.
		return new DisplayImageOptions.Builder().showImageOnLoading(resId).showImageForEmptyUri(resId)
				.showImageOnFail(resId).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	public boolean isAdViewImage(String uri) {
		return mAdImageRequests.containsKey(uri);
	}

	/**
	 * Ties an image URL to the zone, ad bean and callback that asked for it. The shown code reads
	 * only the listener.
	 */
	private static class AdImageRequest {
		private String url;
		private BqAdView adBean;
		private OnLoadImageListener listener;
		private String zoneid;

		public AdImageRequest(String url, String zoneid, BqAdView adBean, OnLoadImageListener listener) {
			super();
			this.url = url;
			this.zoneid = zoneid;
			this.adBean = adBean;
			this.listener = listener;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getZoneid() {
			return zoneid;
		}

		public void setZoneid(String zoneid) {
			this.zoneid = zoneid;
		}

		public BqAdView getAdBean() {
			return adBean;
		}

		public void setAdBean(BqAdView adBean) {
			this.adBean = adBean;
		}

		public OnLoadImageListener getListener() {
			return listener;
		}

		public void setListener(OnLoadImageListener listener) {
			this.listener = listener;
		}

	}

	/**
	 * Records when loading starts and, on completion, tells the OnLoadImageListener registered for
	 * the image; the stored ad type and display time are kept but not read here.
	 */
	private class AdImageLoadingListener extends SimpleImageLoadingListener {
		private String mAdType;
		private long loadTime;
		private long displayTime;

		public AdImageLoadingListener(String adType, long displayTime) {
			mAdType = adType;
			this.displayTime = displayTime;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			super.onLoadingStarted(imageUri, view);
			loadTime = System.currentTimeMillis();
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			// imageUri is the URL used as the map key in loadAdImage, so the latest request for
			// that URL is the one notified.
			AdImageRequest request = mAdImageRequests.get(imageUri);
			if (request != null && request.getListener() != null) request.getListener().onSuccess();
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// Failure only runs the default handling, since OnLoadImageListener has no failure
			// callback.
			super.onLoadingFailed(imageUri, view, failReason);
		}

	}

	/**
	 * Callback for a successful ad image load. It receives no bitmap or URL.
	 */
	public interface OnLoadImageListener {
		void onSuccess();
	}
}
