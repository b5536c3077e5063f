package bririlin.schuecalmobileapp.service;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory cache of decoded images by URL, sized to an eighth of the memory the VM may use.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {

    public BitmapLruCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount() / 1024;
    }

    public void clear() {
        evictAll();
    }
}
