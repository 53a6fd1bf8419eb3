/*
 * Downloads one image on a new background thread per into() call, then sets the decoded bitmap on
 * the view through a main-looper Handler, because views may only be touched on the main thread.
 * with() returns a fresh loader and ignores the context. load() has to come before into(), since
 * the thread reads the url field when it runs; a null url throws inside the try and is only
 * logged.
 */
package lib.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import lib.vpn.core.util.LogUtil;

/** Loads an image over HTTP off the main thread and sets it on an ImageView. */
public class ImageLoader {
    private String url;

    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public void into(final ImageView view) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // A stream that doesn't decode to an image gives null, and the view is left
                    // unchanged.
                    if (bitmap != null) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    LogUtil.log("image " + url + ": " + e);
                }
            }
        }).start();
    }
}
