/*
 * Loads Drawables by URL away from the calling thread and keeps them in a map of soft references,
 * which the garbage collector may clear when memory runs short. A cache hit is returned at once.
 * On a miss, loadDrawable returns null and a new thread fetches the image. The result then goes
 * through a Handler to the ImageCallback, together with the original URL and ImageView.
 */
package com.valmefen.gyoa.trans;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.valmefen.gyoa.android.R;
import com.valmefen.gyoa.android.Utility;

import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {   
	/**
	 * Keyed by URL. An entry whose reference has been cleared counts as a miss and is fetched
	 * again. The download threads write to this map.
	 */
	private Map<String,SoftReference<Drawable>> imageCache =new HashMap<String,SoftReference<Drawable>>();    
	private String TAG = "asyncimageloader";
    public Drawable loadDrawable(final String imageUrl, final ImageView image, final Context mContext, final ImageCallback callback) {    
        if (imageCache.containsKey(imageUrl)) {    
            SoftReference<Drawable> softReference = imageCache.get(imageUrl);    
            if (softReference.get() != null) {    
                return softReference.get();    
            }    
        }    
        // Handler() binds to the calling thread's Looper, so loadDrawable must be called from a
        // thread that has one, and imageLoaded runs on that thread.
        final Handler handler =new Handler() {    
         @Override    
         public void handleMessage(Message msg) {    
        	 	callback.imageLoaded((Drawable)msg.obj, imageUrl,image);    
         }    
        };    
        new Thread() {    
         @Override    
         public void run() {    
        	 //下载图片
        	 if (imageUrl == null || imageUrl.trim().length() == 0) {    
        		 	Utility.println("imageurl is empty!so create the default images");
        		 	Drawable drawable = mContext.getResources().getDrawable(R.drawable.icon_32);
        		 	imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));    
        		 	handler.sendMessage(handler.obtainMessage(0,drawable));   
        	 } else {
        		 Drawable drawable = Drawable.createFromStream(Utility.getImagesStream(imageUrl), "src");  
         	 	imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));    
         	 	handler.sendMessage(handler.obtainMessage(0,drawable));   
        	 }
         }    
        }.start();    
        return null;    
    }    
    
    /**
     * Appends type straight onto url, so the caller supplies any separator. Any failure is
     * rethrown as an unchecked exception.
     */
    protected Drawable loadImageFromUrl(String url,String type){    
        try {    
         return Drawable.createFromStream(new URL(url+type).openStream(), "src");    
        } catch (Exception e) { 
         throw new RuntimeException(e);    
        }  
       }    
    
    public interface ImageCallback {    
        public void imageLoaded(Drawable imageDrawable, String imageUrl,ImageView image);    
    
    }    
}
