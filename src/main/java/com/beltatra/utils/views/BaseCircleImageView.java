/*
 * Shows an image clipped to a circle or rounded rectangle, with an optional outline. There are two
 * paths to createCircleBitmap, which masks a bitmap scaled to the view's size. setShowImageSource
 * builds the clipped bitmap up front and shares it through BitmapCache, keyed by resource, corner
 * radius and width. In showCircleBySelf mode, onDraw instead builds it lazily from the current
 * BitmapDrawable and keeps it in cachedCircleBitmap, and every setImage* override drops that copy
 * so the next draw rebuilds it. Sizes come from getViewWidth/getViewHeight, which fall back to
 * layout params before the view has been laid out.
 */
package com.beltatra.utils.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dalvinor.momentslibrary.utils.BitmapCache;
import com.beltatra.utils.DensityUtils;

public class BaseCircleImageView extends android.support.v7.widget.AppCompatImageView
{

    private String currentUrl;

    /**
     * When false, both setShowImageSource and onDraw skip clipping and the image is shown as a
     * plain ImageView would show it.
     */
    public boolean showCircle = true;
    /**
     * Chooses where clipping happens: true lets onDraw clip the current drawable on each image
     * change, false leaves it to setShowImageSource.
     */
    private boolean showCircleBySelf=false;
    private Paint paint;

    //填充色
    private int fillColor = 0xffdadada;
    //边框色
    private int strokeColor = 0x00000000;
    //边框宽度
    private float strokeDipWidth = 0;

    /**
     * Corner radius in pixels; any value above zero switches createCircleBitmap from a circle to a
     * rounded rectangle.
     */
    private int round = 0;
    /**
     * When set, getRound ignores the round field and returns a fixed 3dp radius converted by
     * DensityUtils.
     */
    protected boolean roundCornerMode = false;

    FrameLayout.LayoutParams frameLayoutParams = null;

    /**
     * Never returns null: a missing URL is replaced by, and stored as, an empty string.
     */
    public String getCurrentUrl() {
        if(currentUrl==null){
            currentUrl="";
        }
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    //用于调色盘的颜色
    private static int[] colorPalette ={
            0xe51c23,0xe91e63,0x9c27b0,0x673ab7,0x3f51b5,0x5677fc,0x03a9f4,0x00bcd4,0x009688,0x259b24,
            0x8bc34a,0xcddc39,0xffeb3b,0xffc107,0xff9800,0xff5722};

    public BaseCircleImageView(Context context)
    {
        super(context);
        paint=new Paint();
    }

    public BaseCircleImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint=new Paint();
    }

    public BaseCircleImageView(Context context, AttributeSet attrs, int defstyle)
    {
        super(context, attrs, defstyle);
        paint=new Paint();
    }

    public void setRoundCornerMode(boolean roundMode) {
        this.roundCornerMode = roundMode;
    }

    private boolean isRoundCornerMode() {
        return this.roundCornerMode;
    }

    private boolean isShowCircleBySelf() {
        return showCircleBySelf;
    }

    public void setShowCircleBySelf(boolean showCircleBySelf) {
        this.showCircleBySelf = showCircleBySelf;
    }

    public int getRound() {
        if(this.isRoundCornerMode()) {
            return DensityUtils.dpToPx(getContext(), 3.0F);
        }
        return this.round;
    }

    public void setRound(int round) {
        this.round = round;
    }

    private boolean isShowCircle() {
        return showCircle;
    }

    public void setShowCircle(boolean showCircle) {
        this.showCircle = showCircle;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public float getStrokeDipWidth() {
        return strokeDipWidth;
    }

    public void setStrokeDipWidth(float strokeDipWidth) {
        this.strokeDipWidth = strokeDipWidth;
    }

    /**
     * Maps any key, negative ones included, to a palette slot: the remainder keeps the sign of
     * key, so Math.abs brings it into 0..15; e.g. key -18 gives remainder -2 and index 2.
     */
    private static int pickPaletteColor(long key){
        int i = (int)Math.abs(key % colorPalette.length);
        return colorPalette[i];
    }

    /**
     * Before layout getWidth() is 0, so the declared layout width is used instead; MATCH_PARENT
     * and WRAP_CONTENT are negative there and end up as 0. Layout params must be set when the view
     * is still unmeasured.
     */
    public int getViewWidth()
    {
        int viewWidth=0;
        viewWidth=getWidth();
        if(viewWidth==0) {
            viewWidth = getLayoutParams().width;
        }
        if (viewWidth < 0) {
            viewWidth = 0;
        }
        return viewWidth;
    }

    /**
     * Same fallback as getViewWidth, applied to height.
     */
    public int getViewHeight()
    {
        int viewHeight=0;
        viewHeight=getHeight();
        if (viewHeight == 0) {
            viewHeight = getLayoutParams().height;
        }

        if (viewHeight < 0) {
            viewHeight = 0;
        }
        return viewHeight;
    }

    /**
     * Clipped result built by onDraw in showCircleBySelf mode; null means it must be rebuilt from
     * the current drawable on the next draw.
     */
    private Bitmap cachedCircleBitmap;

    @Override
    public void setImageResource(int resId)
    {
        // Cleared before the new image is set so onDraw never paints a clipped copy of the
        // previous image.
        this.cachedCircleBitmap=null;
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri)
    {
        this.cachedCircleBitmap=null;
        super.setImageURI(uri);
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        this.cachedCircleBitmap=null;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        this.cachedCircleBitmap=null;
        super.setImageBitmap(bitmap);
    }


    /**
     * Shows a drawable resource, clipped when showCircle is on and onDraw is not doing the
     * clipping. A BitmapCache hit for the same resource, radius and width is shown directly;
     * otherwise the drawable is scaled to the view, clipped, stored in the cache and shown.
     * Non-bitmap drawables and the unclipped mode go through setImageResource.
     */
    protected final void setShowImageSource(int resId)
    {
        if(this.isShowCircle() && !isShowCircleBySelf())
        {
            int frameImageCircle_dim = getViewWidth();
            int frameImageCircle_desf = getViewHeight();
            //加速显示图片
            Bitmap newBitmap=BitmapCache.getInstance().get(resId, this.getRound(), frameImageCircle_dim);
            if(newBitmap!=null) {
                setImageBitmap(newBitmap);
                return;
            }

            Drawable dStr = getResources().getDrawable(resId);

            if(dStr!=null&&dStr instanceof BitmapDrawable)
            {
                BitmapDrawable bd = (BitmapDrawable) dStr;
                Bitmap bitmap = bd.getBitmap();
                // A drawable without a bitmap leaves the current image untouched.
                if(bitmap==null){
                    return;
                }
                int bitmap_width = bitmap.getWidth();
                int bitmap_height = bitmap.getHeight();
                // Each axis is scaled on its own to the view size, so aspect ratio is not kept;
                // e.g. a 200x100 bitmap in a 100x100 view gets scalex 0.5 and scaley 1.0.
                if (bitmap_width != frameImageCircle_dim || bitmap_height != frameImageCircle_desf)
                {
                    float scalex = frameImageCircle_dim / (float) bitmap_width;
                    float scaley = frameImageCircle_desf / (float) bitmap_height;

                    Matrix m = new Matrix();
                    m.postScale(scalex, scaley);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap_width, bitmap_height, m, true);
                }
                bitmap = createCircleBitmap(bitmap);
                //加速显示图片
                BitmapCache cache = BitmapCache.getInstance();
                String key = BitmapCache.buildKey(resId, this.getRound(), frameImageCircle_dim);
                if (bitmap != null) {
                    // Locks the cache's LRU map while inserting, so the put is serialised with
                    // other code synchronising on the same map.
                    synchronized (cache.lruCache) {
                        cache.lruCache.put(key, bitmap);
                    }
                }
                // setImageBitmap also clears cachedCircleBitmap, which this mode does not use.
                setImageBitmap(bitmap);
            }
            else {
                setImageResource(resId);
            }
        }else{
            setImageResource(resId);
        }
    }

    /**
     * With showCircleBySelf and showCircle both on, paints a clipped copy of the current
     * BitmapDrawable, building it once and reusing cachedCircleBitmap until an image setter clears
     * it. Other drawable types and the other modes draw normally through super.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        if(this.isShowCircleBySelf() && this.isShowCircle())
        {
            Drawable drawable = getDrawable();
            if (null != drawable && drawable instanceof BitmapDrawable)
            {
                if(this.cachedCircleBitmap==null)
                {
                    BitmapDrawable bd = (BitmapDrawable) drawable;
                    Bitmap srcBitmap = bd.getBitmap();
                    // Draws nothing while the bitmap or the view has no usable size; the cache
                    // stays empty, so the next draw tries again.
                    if(srcBitmap==null || srcBitmap.getWidth()<=0 || srcBitmap.getHeight()<=0){
                        return;
                    }

                    int bitmap_width = srcBitmap.getWidth();
                    int bitmap_height = srcBitmap.getHeight();
                    int frameImageCircle_dim=getViewWidth();
                    int frameImageCircle_desf=getViewHeight();
                    if(bitmap_width<=0 || bitmap_height<=0){
                        return;
                    }
                    if(frameImageCircle_dim <=0 || frameImageCircle_desf<=0){
                        return;
                    }
                    if (bitmap_width != frameImageCircle_dim || bitmap_height != frameImageCircle_desf)
                    {
                        float scalex = frameImageCircle_dim / (float) bitmap_width;
                        float scaley = frameImageCircle_desf / (float) bitmap_height;
                        if(scaley<=0 || scalex<=0){
                            return;
                        }
                        // The shared matrix m still holds the previous scale, so it is reset
                        // first.
                        m.reset();
                        m.postScale(scalex, scaley);
                        // If scaling fails, the unclipped drawable is drawn instead and the cache
                        // stays empty.
                        try {
                            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, bitmap_width, bitmap_height, m, true);
                        }catch (Exception err){
                            super.onDraw(canvas);
                            return;
                        }
                    }
                    Bitmap tmpHeadBmp = createCircleBitmap(srcBitmap);
                    this.cachedCircleBitmap =tmpHeadBmp;
                }
            }
            else{
                super.onDraw(canvas);
                return;
            }
            // Source and destination rects are equal, so the view-sized clipped bitmap is copied
            // 1:1 to the top-left of the canvas.
            Rect src = new Rect(0, 0, this.cachedCircleBitmap.getWidth(), this.cachedCircleBitmap.getHeight());
            Rect desc = new Rect(0, 0, this.cachedCircleBitmap.getWidth(), this.cachedCircleBitmap.getHeight());
            canvas.drawBitmap(this.cachedCircleBitmap, src, desc, paint);
        }else{
            super.onDraw(canvas);
        }
    }


    /**
     * Kept as a field so onDraw does not allocate a matrix on every draw.
     */
    private Matrix m=new Matrix();
    /**
     * Returns the clipped bitmap when one is cached and reCreate is false; otherwise the raw
     * bitmap of the current BitmapDrawable, or null when there is no drawable or it is not a
     * BitmapDrawable.
     */
    public final Bitmap getSourceBitmap(boolean reCreate)
    {
        Bitmap srcBitmap = null;
        if(reCreate || this.cachedCircleBitmap==null)
        {
            Drawable drawable = getDrawable();
            if (null != drawable && drawable instanceof BitmapDrawable)
            {
                BitmapDrawable bd = (BitmapDrawable) drawable;
                srcBitmap = bd.getBitmap();
            }
            else{
                return null;
            }
        }
        else{
            srcBitmap=this.cachedCircleBitmap;
        }
        return srcBitmap;
    }


    /**
     * May return the clipped or the unclipped bitmap, depending on whether onDraw has cached one
     * yet.
     */
    public Bitmap getImageBitmap(){
        return getSourceBitmap(false);
    }


    /**
     * Builds a view-sized ARGB bitmap in three passes: paint the shape in fillColor as a mask,
     * draw the source over it with SRC_IN so source pixels survive only inside the shape, then
     * optionally outline the shape in strokeColor. Everything outside the shape stays transparent.
     */
    private Bitmap createCircleBitmap(Bitmap srcBitmap) {
        final Bitmap output = Bitmap.createBitmap(getViewWidth(), getViewHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        //圆形
        int circleBorderWidth = DensityUtils.dpToPx(getContext(), 1.0F);
        int left = 0;
        int top = 0;
        int right = left + getViewWidth();
        int bottom = top + getViewHeight();

        Rect rect = new Rect(left, top, right, bottom);
        RectF rectF = new RectF(rect);
        final Paint drawPaint = new Paint();
        drawPaint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        drawPaint.setColor(this.fillColor);
        int cx = getViewWidth();
        int cy;

        // The circle is sized from the width alone: the diameter is the width less 1dp and cy
        // copies cx. Example: width 100px with 1dp = 2px gives cx 98, so the circle has centre
        // (49, 49) and radius 49.
        cx = cx - circleBorderWidth;
        cy = cx;

        if (this.getRound() > 0) {
            canvas.drawRoundRect(rectF, this.getRound(), this.getRound(), drawPaint);
        } else {
            canvas.drawCircle(cx / 2, cy / 2, cx / 2, drawPaint);
        }


        //画图填充
        drawPaint.setStyle(Paint.Style.FILL);
        // SRC_IN scales each source pixel by the mask's alpha, so a fillColor with zero alpha
        // hides the whole image.
        drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if (srcBitmap != null) {
            Rect src = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
            Rect desc = new Rect(left, top, right, bottom);
            canvas.drawBitmap(srcBitmap, src, desc, drawPaint);
        }

        //外边描边
        if (strokeDipWidth > 0) {
            // Drawn only when strokeDipWidth is positive; the xfermode is cleared so the outline
            // paints over the image instead of being masked, and the stroke is centred on the
            // shape's edge.
            drawPaint.setColor(strokeColor);
            drawPaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), strokeDipWidth));
            drawPaint.setStyle(Paint.Style.STROKE);
            drawPaint.setXfermode(null);
            if (this.getRound() > 0) {
                canvas.drawRoundRect(rectF, this.getRound(), this.getRound(), drawPaint);
            } else {
                canvas.drawCircle(cx / 2, cy / 2, cx / 2, drawPaint);
            }
        }
        return output;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
