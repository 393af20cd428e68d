/*
 * Shares one loader that keeps a list and a key map of asset entries and decodes an entry's asset
 * file into a Bitmap. Each getInstance call replaces the stored Context, so loadBitmap uses
 * whichever Context was passed last and needs at least one getInstance call before it runs.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvinor.momentslibrary.moments.model.AssetItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class AssetBitmapLoader {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static AssetBitmapLoader instance = new AssetBitmapLoader();

    public ArrayList<AssetItem> items = new ArrayList<>();
    public HashMap<String, AssetItem> itemsByKey = new HashMap<>();

    Context context;


    public static AssetBitmapLoader getInstance(Context context) {
        instance.context = context;
        return instance;
    }


    /**
     * A repeated key adds a second list entry while the map keeps only the newest item, so items
     * and itemsByKey can differ in size.
     */
    private void addItem(String key, String assetPath) {
        AssetItem item = new AssetItem(key, assetPath);
        this.items.add(item);
        this.itemsByKey.put(key, item);
    }

    private ArrayList<AssetItem> getItems() {
        return this.items;
    }

    private AssetItem findItem(String itemKey) {
        if (this.itemsByKey.containsKey(itemKey)) {
            return this.itemsByKey.get(itemKey);
        }
        return null;
    }

    /**
     * Returns null when the asset cannot be opened or read, and also when BitmapFactory cannot
     * decode the data. Once the stream is opened, it is closed on every path.
     */
    public final Bitmap loadBitmap(AssetItem item) {
        AssetManager am = this.context.getAssets();

        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = am.open(item.assetPath);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return bitmap;
    }
}
