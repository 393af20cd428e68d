/*
 * Keeps the catalogue of face entries: a list and a map keyed by mark, read from the faces XML
 * resource, with bitmaps loaded from assets and cached per size. A single eagerly created instance
 * is used, and init must supply a Context before any loading, because parsing reads resources and
 * bitmap loading reads assets through it. The catalogue is parsed lazily on the first getFaces or
 * getFaceByMark call and then reused. Scaled bitmaps stay in bitmapCache, keyed by mark and pixel
 * size, for as long as the instance lives.
 */
package com.beltatra.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beltatra.banbi.R;
import com.beltatra.utils.BitmapUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class FaceManager {
    /**
     * Created at class load, so getInstance never returns null, but its context stays null until
     * init runs.
     */
    private static FaceManager instance = new FaceManager();
    public static final int SYSTEM_FACE_SIZE_DP = 30;

    public static FaceManager getInstance() {
        return instance;
    }

    private FaceManager() {
    }


    public Context context;

    /**
     * The context is kept for the life of the singleton, so whichever context is passed here stays
     * referenced.
     */
    public void init(final Context context) {
        this.context = context;
    }

    private ArrayList<FaceInfo> faces;
    private HashMap<String, FaceInfo> faceMap;

    /**
     * Entries are only ever added here, never evicted, and since the field is public other code
     * may read or change it directly.
     */
    public HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    public final ArrayList<FaceInfo> getFaces() {
        // faces and faceMap are created together in loadFaces, so a null check on either triggers
        // one parse. After a failed parse, the partly filled collections stay and are not
        // reloaded.
        if (faces == null) {
            loadFaces();
        }
        return faces;
    }

    public final FaceInfo getFaceByMark(final String mark) {
        if (faceMap == null) {
            loadFaces();
        }
        // Returns null for an unknown mark. With duplicate marks in the XML, the map holds the
        // last one while the list holds them all.
        if (faceMap.containsKey(mark)) {
            return faceMap.get(mark);
        }
        return null;
    }

    public final class FaceInfo {
        public String mark;
        public String key;
        public String file;

        private static String markOf(final FaceInfo faceInfo) {
            return faceInfo.mark;
        }

        private String getMark() {
            return this.mark;
        }

        private static String setMark(final FaceInfo faceInfo, final String mark) {
            faceInfo.mark = mark;
            return mark;
        }

        private String getKey() {
            return key;
        }

        private static String setKey(final FaceInfo faceInfo, final String key) {
            faceInfo.key = key;
            return key;
        }

        private String getFile() {
            return file;
        }

        private static String setFile(final FaceInfo faceInfo, final String file) {
            faceInfo.file = file;
            return file;
        }
    }

    private void loadFaces() {
        int resid = R.xml.faces;

        this.faces = new ArrayList<FaceInfo>();
        faceMap = new HashMap<String, FaceInfo>();

        // Reads R.xml.faces from the resources of the context set in init.
        XmlResourceParser parser = this.context.getResources().getXml(resid);
        boolean done = false;

        int eventType;
        try {
            eventType = parser.next();

            while (!done) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        switch (parser.getDepth()) {
                            // Depth 2 means direct children of the root element. Each becomes a
                            // FaceInfo with its mark, key and file attributes, and a missing
                            // attribute is stored as null. The root and deeper tags are ignored.
                            case 2:
                                FaceInfo face = new FaceInfo();
                                face.mark = parser.getAttributeValue(null, "mark");
                                face.key = parser.getAttributeValue(null, "key");
                                face.file = parser.getAttributeValue(null, "file");

                                this.faces.add(face);
                                faceMap.put(face.mark, face);

                                break;
                            default:
                                break;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;

                    case XmlPullParser.TEXT:
                        break;

                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        break;
                }

                // next() is skipped once END_DOCUMENT is seen, which ends the loop.
                if (!done)
                    eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The parser is closed whether parsing finished or threw.
            parser.close();
        }
    }

    /**
     * Reads the named field of com.beltatra.R$xml by reflection. Returns 0 if the class or field
     * cannot be found.
     */
    private static int getXmlResourceId(final String xmlName) {
        int id = 0;
        try {
            Class<?> xml = Class.forName("com.beltatra.R$xml");
            Field f = xml.getDeclaredField(xmlName);
            if (f != null) {
                id = f.getInt(xml);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return id;
    }

    /**
     * Opens face.file as a path inside the app's assets and decodes it at full size. Returns null
     * if opening fails or the data cannot be decoded.
     */
    public final Bitmap loadBitmap(final FaceInfo face) {
        AssetManager am = this.context.getAssets();

        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = am.open(face.file);

            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    private Bitmap getScaledBitmap(final FaceInfo face, final int sizeInPixel) {
        // The key combines mark and size, e.g. size 60 gives mark + "_60", so each size of a face
        // is cached separately. A failed load is not cached and is retried on the next call.
        String key = face.mark + "_" + sizeInPixel;
        if (this.bitmapCache.containsKey(key)) {
            return this.bitmapCache.get(key);
        } else {
            Bitmap bitmap = loadBitmap(face);
            if (bitmap != null) {
                bitmap = BitmapUtil.scaleBitmap(bitmap, sizeInPixel, sizeInPixel);
                this.bitmapCache.put(key, bitmap);
                return bitmap;
            }
        }
        return null;
    }
}
