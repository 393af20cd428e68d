/*
 * Static helpers that mask, tint, crop, scale and decode bitmaps and read size and orientation
 * from image files. Cropping and shrinking both end in scaleBitmap, which resizes to an exact
 * target size with a matrix. Decoding reads the file twice: decodeSampledBitmap first reads only
 * the bounds, then picks a power-of-two sample size so the shorter side fits the limit from
 * getMaxDecodeWidth, which weighs screen width, maximum heap and aspect ratio. Each method works
 * only on its arguments and changes no shared state.
 */
package com.dalvinor.momentslibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapUtil
{
	private static int MAX_WIDTH = 1280;
	private static int MAX_HEIGHT = 720;

	/**
	 * Draws an opaque mask shape into a new width x height ARGB_8888 bitmap, then draws the source
	 * over it with SRC_IN so only pixels inside the shape survive. pixels > 0 gives a rounded
	 * rectangle with that corner radius; zero or negative gives a circle of radius width/2 centred
	 * at (width/2, width/2). With a null bitmap the bare mask is returned.
	 */
	public static Bitmap makeRoundedCorner(final Bitmap bitmap, final int width, final int height, final int pixels) {
        final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(output);

        final int color = -2434342;
        final Paint    paint   = new Paint();
        final Rect     rect    = new Rect(0, 0, width, height);
        paint.setAntiAlias(true);        // we always want to antialias when drawing bitmaps
        canvas.drawARGB(0, 0, 0, 0);    // just to be safe, forcibly draw transparent on the canvas
        paint.setColor(color);
        if(pixels>0)
        {
            final RectF rectF = new RectF(rect);
            canvas.drawRoundRect(rectF, pixels, pixels, paint);
        }else{
            final float radius = width / 2;
            canvas.drawCircle(radius, radius, radius, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // SRC_IN keeps the source's color only where the mask was drawn, taking the mask's alpha,
        // so everything outside the shape stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // draw the source bitmap on the canvas
        if (bitmap != null)
        {
            final Rect src=new Rect(0,0,bitmap.getWidth(), bitmap.getHeight());
            // The whole source is stretched into the output rectangle, so its aspect ratio is not
            // kept.
            canvas.drawBitmap(bitmap, src, rect, paint);
        }
        return output;
    }
	
	/**
	 * Works on a mutable ARGB_8888 copy, so the input is left as is. The tint's own alpha is
	 * ignored: a pixel 0x80FF0000 tinted with opaque blue becomes 0x800000FF, keeping the shape's
	 * translucency.
	 */
	public static Bitmap tintBitmap(Bitmap inputBitmap, int tintColor) {  
        // 创建输出图像  
        Bitmap outputBitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);  
        // 宽  
        final int w = outputBitmap.getWidth();  
        // 高  
        final int h = outputBitmap.getHeight();  
  
        int RED = Color.red(tintColor);  
        int GREEN = Color.green(tintColor);  
        int BLUE = Color.blue(tintColor);  
  
        // One getPixel/setPixel pair per pixel, so cost grows with width times height.
        for (int i = 0; i < h; i++) {  
            for (int j = 0; j < w; j++) {  
                int color = outputBitmap.getPixel(j, i);  
                int alpha = Color.alpha(color);  
                // keep the pixel's alpha, replace its color with the tint
                outputBitmap.setPixel(j, i, Color.argb(alpha, RED, GREEN, BLUE));  
            }  
        }  
        return outputBitmap;  
    }  
	
	/**
	 * Cuts the largest centred square, then scales it to exactly newWidth x newHeight. For 400x300
	 * the side is 300 and the square starts at x = (400-300)/2 = 50, y = 0.
	 */
	public static Bitmap centerCropScale(final Bitmap src,final int newWidth, final int newHeight) {
		int w=src.getWidth();
		int h=src.getHeight();
		int side=w > h ? h : w;
		Bitmap cropped = Bitmap.createBitmap(src,
				w > h ? (w - h) / 2 : 0, w > h ? 0 : (h - w) / 2,
	            side,
	            side, null, false);	    
		Bitmap thumb = scaleBitmap(cropped,newWidth,newHeight);
		// createBitmap can hand back src itself when the crop covers the whole image, so only a
		// separate copy is recycled; recycling src would ruin the caller's bitmap.
		if (cropped != src) {
		    cropped.recycle();
		}
	    return thumb;
	}
	
	/**
	 * widthRate and heightRate are target sizes in pixels; the matrix factors are target over
	 * current, so 200x100 to 100x100 scales by 0.5 and 1.0. Filtering is on.
	 */
	public static Bitmap scaleBitmap(final Bitmap src,final int widthRate, final int heightRate){
		int w=src.getWidth();
		int h=src.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale((float)widthRate/(float)w, (float)heightRate/(float)h);
		return Bitmap.createBitmap(src, 0, 0, w, h,matrix,true);
	}
	
	/**
	 * Keeps the aspect ratio. The side that reaches its bound first is set to it, so both bounds
	 * hold. Example: 2000x1000 into 1280x720 gives 1280x640. src itself is returned when it
	 * is already within both bounds.
	 */
	public static Bitmap compressBitmap(final Bitmap src,final int width, final int height){
		if(src.getWidth() <= width && src.getHeight() <= height)return src;
		int compressWidth = width;
		int compressHeight = height;
		// Cross-multiplied in long to compare aspect ratios without division or int overflow; true
		// when src is relatively wider than the box, so width is the bound that binds.
		if((long) src.getWidth() * height > (long) src.getHeight() * width){
			float rate = (float) src.getHeight() / (float) src.getWidth();
			compressHeight = (int) (compressWidth * rate);
		}else{
			float rate = (float) src.getWidth() / (float) src.getHeight();
			compressWidth = (int) (compressHeight  * rate);
		}
		return scaleBitmap(src,compressWidth,compressHeight);
	}
	
	/**
	 * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees. An unreadable file, a missing
	 * tag or any other orientation value, such as the mirrored ones, gives 0.
	 */
	public static int getExifRotation(final String path){
		int rotate = 0;// 图片角度
	    ExifInterface exif = null;
	    try {
	    	exif = new ExifInterface(path);
	    } catch (IOException e1) {
	    	e1.printStackTrace();
	    }
	    if (exif != null) {
	    // 读取图片中相机方向信息
	    	int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	    			ExifInterface.ORIENTATION_NORMAL);
	    	switch (ori) {
		    	case ExifInterface.ORIENTATION_ROTATE_90:
		    		rotate = 90;
		    		break;
		    	case ExifInterface.ORIENTATION_ROTATE_180:
		    		rotate = 180;
		    		break;
		    	case ExifInterface.ORIENTATION_ROTATE_270:
		    		rotate = 270;
		    		break;
	    	}
	    }
	    return rotate;
	}
	
	/**
	 * Returns options whose outWidth and outHeight describe the image without allocating its
	 * pixels, or null when the file can't be opened or decoding throws. Once opened, the stream is
	 * closed in the finally block on every path.
	 */
	public static BitmapFactory.Options getBitmapBounds(String imagePath) {
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(new File(imagePath)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		try {
			// 仅读取图片宽高，不读取整个文件
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inJustDecodeBounds=true;
			try {
				BitmapFactory.decodeStream(in,null,options);
			} catch (Exception e) {
				return null;
			}   
			return options;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}    
	
	/**
     * 解码图片
     * @param path
     * @param ctx
     * @return
     */
    public static Bitmap decodeSampledBitmap(String path, Context ctx) {
		
	    // The bounds pass consumes the stream, so a fresh one is opened for the real decode. Any
	    // exception, including a missing file, yields null.
	    try {
			FileInputStream in = new FileInputStream(new File(path));
		    final BitmapFactory.Options options = new BitmapFactory.Options();
			// 仅读取文件头信息
			options.inJustDecodeBounds=true;
		    BitmapFactory.decodeStream(in, null, options);
		    int size = options.outWidth;
		    if (options.outWidth > options.outHeight) {
		    	size = options.outHeight;
		    }
			in.close();
			int i = 0;
			while(true){
				// Finds the smallest i with shorter side >> i within the limit. For a 4000x3000
				// photo and a limit of 1080: 3000>>1 = 1500, 3000>>2 = 750, so i = 2 and
				// inSampleSize = 4.
				if(size >> i <= BitmapUtil.getMaxDecodeWidth(ctx, options.outWidth, options.outHeight)){
					break;
			    }
				i ++;
			}
			in = new FileInputStream(new File(path));
			// 2 to the power i; with i = 0 the image is decoded at full size.
			options.inSampleSize=(int) Math.pow(2d, (double) i);
			options.inJustDecodeBounds = false;
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} catch (Exception e) {
				return null;
			}
			finally{
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
    }
    
    /**
     * 得到可解码的最大图片宽度
     * @param ctx
     * @param bitmapWidth 原图宽
     * @param bitmapHeight 原图高
     * @return
     */
    public static float getMaxDecodeWidth(Context ctx, int bitmapWidth,
			int bitmapHeight) {
		
		// Starts from the screen width in pixels and caps it by maximum heap in MB: up to 16 gives
		// 300, 32 gives 500, 64 gives 800, 128 gives 1080, 256 gives 1280, above that 1440.
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		
		float mw = dm.widthPixels;
		//手机内存
		long memSize = Runtime.getRuntime().maxMemory()/1024/1024;
		if (memSize <= 16) {
			if (mw > 300) {
				mw = 300;
			}
		}else if (memSize <= 32) {
			if (mw > 500) {
				mw = 500;
			}
		}else if (memSize <= 64) {
			if (mw > 800) {
				mw = 800;
			}
		}else if (memSize <= 128) {
			if (mw > 1080) {
				mw = 1080;
			}
		}else if (memSize <= 256) {
			if (mw > 1280) {
				mw = 1280;
			}
		}else{
			if (mw > 1440) {
				mw = 1440;
			}
		}
		//高宽比
		if (bitmapWidth > 0 && bitmapHeight > 0) {
			float rat = (float)bitmapWidth/(float)bitmapHeight;
			if (rat > 2) {
				mw = mw/2*rat;
			}else {
				float inverseRat = (float)bitmapHeight/(float)bitmapWidth;
				if (inverseRat > 2) {
					mw = mw/2*inverseRat;
				}
			}
		}
		// Final ceiling of 10000 whatever the ratio.
		if (mw > 10000) {
			mw = 10000;
		}
		return mw;
	}
    
    /**
     * True when either side exceeds 1920; exactly 1920x1920 is not oversized.
     */
    public static boolean isOversized(final int width,final int height){
		return 1920 < height || 1920 < width;
	}
}
