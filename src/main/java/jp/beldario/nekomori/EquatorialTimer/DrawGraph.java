/*
 * Draws a timer dial, six button images, a small clock and a scaled background into off-screen
 * bitmaps that callers fetch through the getters. The constructor sizes every bitmap from the
 * screen width and height and the dial size, choosing a portrait or landscape layout, and gives
 * each drawable bitmap its own Canvas. One shared Paint serves every drawing method, so each
 * method sets style, stroke, text size and color before it draws. The alpha from setOpacity is
 * baked into colorSet only when setThema runs, and setThema also redraws the buttons; setTime
 * redraws the dial and drawClock redraws the clock. Font magnification and typeface only affect
 * text drawn after they are set.
 */
package jp.beldario.nekomori.EquatorialTimer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public class DrawGraph {
    Context   mCon;
    Resources mRes;
    int mWidth   = 0;
    int mHeight  = 0;
    int mSize    = 0;
    /**
     * mBgSize is the longer screen side (h in portrait, w otherwise) and is the edge length of the
     * square background.
     */
    int mBgSize  = 0;
    /**
     * Color roles: 0-2 lit second ticks (plain, every 5th, every 15th), 3-5 unlit ticks; 3 also
     * fills the dial centre, the clock and the off buttons; 6/7 stop button and negative-time
     * text; 8 text shadow; 9 total time and clock text; 10 main text.
     */
    private int[] colorSet    = new int[12];
    /**
     * Alpha 0-255 used when the palette is built, not when drawing.
     */
    private int colorOpacity  = 255;
    private float fontMag = 1.0f;

    private Bitmap bmpBackground;
    private Bitmap bmpTimer;
    private Canvas cnvTimer;
    private Bitmap bmpClock;
    private Canvas cnvClock;
    private Bitmap bmpStartBtnOn;
    private Canvas cnvStartBtnOn;
    private Bitmap bmpStartBtnOff;
    private Canvas cnvStartBtnOff;
    private Bitmap bmpPauseBtnOn;
    private Canvas cnvPauseBtnOn;
    private Bitmap bmpPauseBtnOff;
    private Canvas cnvPauseBtnOff;
    private Bitmap bmpStopBtnOn;
    private Canvas cnvStopBtnOn;
    private Bitmap bmpStopBtnOff;
    private Canvas cnvStopBtnOff;

    /**
     * ARGB_4444 keeps 4 bits per channel, half the memory of ARGB_8888 at the cost of colour
     * depth.
     */
    private final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_4444;
    private Paint mPaint;

    // コンストラクタ (オブジェクト生成)
    public DrawGraph(Context con, Resources r, int w, int h, int size) {
        mCon    = con;
        mRes    = r;
        mWidth  = w;
        mHeight = h;
        mSize   = size;
        int bWidth;
        int bHeight;

        // The dial bitmap is a size x size square.
        bmpTimer = Bitmap.createBitmap(size, size, BITMAP_CONFIG);
        cnvTimer = new Canvas(bmpTimer);

        // Portrait when h > w. Example w=1080, h=1920: start/pause buttons 648x216. Landscape
        // w=1920, h=1080, size=1080: buttons 672x324 and clock 840x216.
        if( h > w ) {
            bWidth  = (int)(w * 0.6f);
            bHeight = (int)(w * 0.2f);
            mBgSize  = h;
            bmpClock = Bitmap.createBitmap(size, (size/4), BITMAP_CONFIG);
        } else {
            bWidth  = (int)((w-h) * 0.8f);
            bHeight = (int)(h * 0.3f);
            mBgSize = w;
            bmpClock = Bitmap.createBitmap((w-size), (size/5), BITMAP_CONFIG);
        }
        cnvClock = new Canvas(bmpClock);
        bmpStartBtnOn = Bitmap.createBitmap(bWidth, bHeight, BITMAP_CONFIG);
        cnvStartBtnOn = new Canvas(bmpStartBtnOn);
        bmpStartBtnOff = Bitmap.createBitmap(bWidth, bHeight, BITMAP_CONFIG);
        cnvStartBtnOff = new Canvas(bmpStartBtnOff);
        bmpPauseBtnOn = Bitmap.createBitmap(bWidth, bHeight, BITMAP_CONFIG);
        cnvPauseBtnOn = new Canvas(bmpPauseBtnOn);
        bmpPauseBtnOff = Bitmap.createBitmap(bWidth, bHeight, BITMAP_CONFIG);
        cnvPauseBtnOff = new Canvas(bmpPauseBtnOff);

        // The stop button shares one dimension with the others: portrait narrows it to w*0.3 (324
        // for w=1080), landscape shortens it to h*0.2 (216 for h=1080).
        if( h > w ) {
            bWidth  = (int)(w * 0.3f);
        } else {
            bHeight = (int)(h * 0.2f);
        }
        bmpStopBtnOn = Bitmap.createBitmap(bWidth, bHeight, BITMAP_CONFIG);
        cnvStopBtnOn = new Canvas(bmpStopBtnOn);
        bmpStopBtnOff = Bitmap.createBitmap(bWidth, bHeight, BITMAP_CONFIG);
        cnvStopBtnOff = new Canvas(bmpStopBtnOff);

        // Paintオブジェクト生成
        mPaint = new Paint();
        mPaint.setAntiAlias(true);  // アンチエイリアス有効
        // Centre alignment makes every drawText x the horizontal middle of the label.
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    // ＤＴＯＲ（ビットマップを解放）
    public void clean( ){
        // Each bitmap is checked for null and then nulled, so clean can run more than once;
        // getters return null afterwards.
        if(bmpTimer != null)    { bmpTimer.recycle();    bmpTimer = null;    }
        if(bmpStartBtnOn != null)  { bmpStartBtnOn.recycle();  bmpStartBtnOn = null;  }
        if(bmpStartBtnOff != null) { bmpStartBtnOff.recycle(); bmpStartBtnOff = null; }
        if(bmpPauseBtnOn != null)  { bmpPauseBtnOn.recycle();  bmpPauseBtnOn = null;  }
        if(bmpPauseBtnOff != null) { bmpPauseBtnOff.recycle(); bmpPauseBtnOff = null; }
        if(bmpStopBtnOn != null)   { bmpStopBtnOn.recycle();   bmpStopBtnOn = null;   }
        if(bmpStopBtnOff != null)  { bmpStopBtnOff.recycle();  bmpStopBtnOff = null;  }
        if(bmpBackground != null){ bmpBackground.recycle();bmpBackground = null;}
        if(bmpClock != null)     { bmpClock.recycle();     bmpClock = null;     }
    }

    // ビットマップを取得
    public Bitmap getTimerBitmap( ) { return bmpTimer; }
    public Bitmap getStartOnBitmap( ) { return bmpStartBtnOn; }
    public Bitmap getStartOffBitmap( ) { return bmpStartBtnOff; }
    public Bitmap getPauseOnBitmap( ) { return bmpPauseBtnOn; }
    public Bitmap getPauseOffBitmap( ) { return bmpPauseBtnOff; }
    public Bitmap getStopOnBitmap( ) { return bmpStopBtnOn; }
    public Bitmap getStopOffBitmap( ) { return bmpStopBtnOff; }
    public Bitmap getBackgroundBitmap( ) { return bmpBackground; }
    public Bitmap getClockBitmap( ) { return bmpClock; }

    // ビットマップを更新
    public void setTime(long time, long total) { drawTimer(time, total); }
    /**
     * Maps a percentage to alpha: 50 gives 255*0.5 = 127.5, truncated to 127.
     */
    public void setOpacity(int o) { colorOpacity = (int)(255 * (o / 100.0f)); }

    /**
     * Themes 3, 2 and 1 have their own palettes; any other value gets the last one. The buttons
     * are redrawn at once, so the button bitmaps must still exist.
     */
    public void setThema(int i) {
        if( i == 3 ) {
            colorSet[0]  = Color.argb(colorOpacity,  64,  16,   0);
            colorSet[1]  = Color.argb(colorOpacity,  96,  32,   0);
            colorSet[2]  = Color.argb(colorOpacity, 128,  64,   0);
            colorSet[3]  = Color.argb(colorOpacity,  16,   8,   8);
            colorSet[4]  = Color.argb(colorOpacity,  32,  16,  16);
            colorSet[5]  = Color.argb(colorOpacity,  64,  32,  32);
            colorSet[6]  = Color.argb(colorOpacity,  48,   0,   0);
            colorSet[7]  = Color.argb(colorOpacity,  96,   0,   0);
            colorSet[8]  = Color.argb(colorOpacity,   0,   0,   0);
            colorSet[9]  = Color.argb(colorOpacity,  96,  16,   0);
            colorSet[10] = Color.argb(colorOpacity, 128,  32,   0);
        } else if( i == 2 ) {
            colorSet[0]  = Color.argb(colorOpacity, 192,  32,   0);
            colorSet[1]  = Color.argb(colorOpacity, 230,  64,   0);
            colorSet[2]  = Color.argb(colorOpacity, 255, 128,   0);
            colorSet[3]  = Color.argb(colorOpacity,  32,  16,  16);
            colorSet[4]  = Color.argb(colorOpacity,  64,  32,  32);
            colorSet[5]  = Color.argb(colorOpacity, 128,  64,  64);
            colorSet[6]  = Color.argb(colorOpacity, 128,   0,   0);
            colorSet[7]  = Color.argb(colorOpacity, 255,   0,   0);
            colorSet[8]  = Color.argb(colorOpacity,   0,   0,   0);
            colorSet[9]  = Color.argb(colorOpacity, 192,  64,   0);
            colorSet[10] = Color.argb(colorOpacity, 255,  96,   0);
        } else if( i == 1 ) {
            colorSet[0]  = Color.argb(colorOpacity,   0,  32, 128);
            colorSet[1]  = Color.argb(colorOpacity,  16,  64, 128);
            colorSet[2]  = Color.argb(colorOpacity,  32,  96, 128);
            colorSet[3]  = Color.argb(colorOpacity,  16,  16,  24);
            colorSet[4]  = Color.argb(colorOpacity,  32,  32,  48);
            colorSet[5]  = Color.argb(colorOpacity,  64,  64,  96);
            colorSet[6]  = Color.argb(colorOpacity,  16,  48,  32);
            colorSet[7]  = Color.argb(colorOpacity,  32,  64,  48);
            colorSet[8]  = Color.argb(colorOpacity,   0,   0,   0);
            colorSet[9]  = Color.argb(colorOpacity,  16,  48,  80);
            colorSet[10] = Color.argb(colorOpacity,  96,  96,  96);
        } else {
            colorSet[0]  = Color.argb(colorOpacity,   0,  64, 255);
            colorSet[1]  = Color.argb(colorOpacity,  64, 128, 255);
            colorSet[2]  = Color.argb(colorOpacity, 128, 192, 255);
            colorSet[3]  = Color.argb(colorOpacity,  32,  32,  48);
            colorSet[4]  = Color.argb(colorOpacity,  64,  64,  96);
            colorSet[5]  = Color.argb(colorOpacity, 128, 128, 160);
            colorSet[6]  = Color.argb(colorOpacity,  64, 192, 128);
            colorSet[7]  = Color.argb(colorOpacity, 128, 255, 192);
            colorSet[8]  = Color.argb(colorOpacity,   0,   0,   0);
            colorSet[9]  = Color.argb(colorOpacity,  96, 128, 192);
            colorSet[10] = Color.argb(colorOpacity, 255, 255, 255);
        }
        drawBotton();
    }
    /**
     * The previous background is recycled first, so a name matching none of the four leaves the
     * background null. The decoded resource is scaled to a mBgSize square without filtering and
     * then recycled.
     */
    public void setBackground(String path) {
        if( bmpBackground != null ) {
            bmpBackground.recycle();
            bmpBackground = null;
        }
        if( path.equals ("Default01") ) {
            Bitmap orig = BitmapFactory.decodeResource(mRes, R.drawable.background01);
            bmpBackground = Bitmap.createScaledBitmap(orig,  mBgSize, mBgSize, false);
            orig.recycle();
        } else if( path.equals ("Default02") ) {
            Bitmap orig = BitmapFactory.decodeResource(mRes, R.drawable.background02);
            bmpBackground = Bitmap.createScaledBitmap(orig,  mBgSize, mBgSize, false);
            orig.recycle();
        } else if( path.equals ("Default03") ) {
            Bitmap orig = BitmapFactory.decodeResource(mRes, R.drawable.background03);
            bmpBackground = Bitmap.createScaledBitmap(orig,  mBgSize, mBgSize, false);
            orig.recycle();
        } else if( path.equals ("Default04") ) {
            Bitmap orig = BitmapFactory.decodeResource(mRes, R.drawable.background04);
            bmpBackground = Bitmap.createScaledBitmap(orig,  mBgSize, mBgSize, false);
            orig.recycle();
        }
    }

    /**
     * An empty name selects the default normal face; any other name is loaded from the app assets
     * and applies to all later text.
     */
    public void setTypeFace(String filename) {
        if( filename.equals ("") ) {
            mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        } else {
            mPaint.setTypeface(Typeface.createFromAsset(mCon.getAssets(), filename));
        }
    }

    /**
     * Multiplies every font size computed by later draws.
     */
    public void setFontMagnification(float mag) {
        fontMag = mag;
    }

    // タイマーを描画
    private boolean drawTimer(long time, long total) {
        // Milliseconds split into h:m:s; hours do not wrap, so 90000000 ms gives 25:00:00. Example
        // 3725000 ms: sec 5, min 2, hour 1.
        int sec          = (int)(time/1000)%60;
        int min          = (int)(time/1000/60)%60;
        int hour         = (int)(time/1000/3600);
        int totalSec     = (int)(total/1000)%60;
        int totalMin     = (int)(total/1000/60)%60;
        int totalHour    = (int)(total/1000/3600);
        mPaint.setStyle(Paint.Style.STROKE);
        // Example with mSize=800: stroke 20 and margin 40 (mSize/20 is integer division). The
        // oval's left/top is 50 and right/bottom is 750.
        int stroke   = (int)Math.ceil(mSize/40.0f);
        int x        = 0;
        int y        = 0;
        int gMargine = (int)Math.ceil(mSize/20);
        int gLeft    = x + stroke/2 + gMargine;
        int gTop     = y + stroke/2 + gMargine;
        int gRight   = gLeft + mSize - stroke - (gMargine*2);
        int gBottom  = gTop  + mSize - stroke - (gMargine*2);
        // Clears the whole dial to transparent; without this each redraw would paint over the
        // last.
        cnvTimer.drawColor(0, PorterDuff.Mode.CLEAR);
        mPaint.setStrokeWidth(stroke);
        RectF oval = new RectF(gLeft, gTop, gRight, gBottom);
        // 12時の位置から6度刻みで秒の目盛りを描画
        for( int i=0; i < 60; i++ ) {
            // Ticks up to and including the current second are lit; a negative time leaves all 60
            // dim.
            if( (i <= sec) && (time >= 0) ) {
                if( (i%15) == 0 ) {
                    mPaint.setColor(colorSet[2]);
                } else if( (i%5) == 0 ) {
                    mPaint.setColor(colorSet[1]);
                } else {
                    mPaint.setColor(colorSet[0]);
                }
            } else {
                if( (i%15) == 0 ) {
                    mPaint.setColor(colorSet[5]);
                } else if( (i%5) == 0 ) {
                    mPaint.setColor(colorSet[4]);
                } else {
                    mPaint.setColor(colorSet[3]);
                }
            }
            int angle = i*6+1;
            cnvTimer.drawArc(oval, angle-93, 4.0f, false, mPaint);
        }
        mPaint.setColor(colorSet[3]);
        // With STROKE style, radius r/2 and stroke width r cover 0..r, giving a solid disk. For
        // mSize=800: r=(800-140)/2=330, drawn with radius 165.
        int r = (int)(mSize-(gMargine*3.5))/2;
        mPaint.setStrokeWidth(r);
        r /= 2;
        cnvTimer.drawCircle(x+(mSize/2), y+(mSize/2), r, mPaint);
        // Thin outer ring: stroke 40/5=8 (integer division) at radius (800-76)/2=362 for
        // mSize=800.
        mPaint.setStrokeWidth((int)Math.ceil(gMargine/5));
        r = (int)(mSize-(gMargine*1.9))/2;
        cnvTimer.drawCircle(x+(mSize/2), y+(mSize/2), r, mPaint);

        String text;
        String thour;
        String tsec;
        String tmin;
        int ty;
        int fontsize;
        // Non-negative time shows the remaining h:m:s large in the centre and the total below.
        // Hours are omitted when zero ("02:05"); minutes and seconds are zero-padded.
        if( time >= 0 ) {
            thour = String.valueOf(hour);
            if (sec < 10) tsec = "0" + String.valueOf(sec);
            else tsec = String.valueOf(sec);
            if (min < 10) tmin = "0" + String.valueOf(min);
            else tmin = String.valueOf(min);
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // mSize/5 is integer division before fontMag is applied.
            fontsize = (int)(mSize / 5 * fontMag);
            mPaint.setStrokeWidth(1);
            mPaint.setTextSize(fontsize);
            if( hour == 0 ) text = tmin + ":" + tsec;
            else             text = thour + ":" + tmin + ":" + tsec;
            Paint.FontMetrics fm = new Paint.FontMetrics();
            // getFontMetrics returns the recommended line spacing; subtracting the negative ascent
            // from (mSize - spacing)/2 puts the baseline so the line sits vertically centred.
            ty = (int)(((mSize - mPaint.getFontMetrics(fm)) / 2) - fm.ascent);
            // Shadow offset is fontsize/20 in integer division, e.g. 8 px for a 160 px font.
            drawText(cnvTimer, mSize / 2, ty, (int)Math.ceil(fontsize / 20), text, mPaint, colorSet[8],colorSet[10]);

            thour = String.valueOf(totalHour);
            if (totalSec < 10) tsec = "0" + String.valueOf(totalSec);
            else tsec = String.valueOf(totalSec);
            if (totalMin < 10) tmin = "0" + String.valueOf(totalMin);
            else tmin = String.valueOf(totalMin);
            fontsize = (int)((mSize / 10) * fontMag);
            mPaint.setStrokeWidth(0);
            mPaint.setTextSize(fontsize);
            // The total always includes hours, unlike the main text.
            text = thour + ":" + tmin + ":" + tsec;
            Paint.FontMetrics fm1 = new Paint.FontMetrics();
            // Places the total's text line just above 80% of the dial height.
            ty = (int)((mSize * 0.8f) - mPaint.getFontMetrics(fm1) - fm1.ascent);
            drawText(cnvTimer, mSize / 2, ty, (int)Math.ceil(fontsize / 20), text, mPaint, colorSet[8], colorSet[9]);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
            fontsize = (int)((mSize/2.5) * fontMag);
            mPaint.setStrokeWidth(0);
            mPaint.setTextSize(fontsize);
            text = String.valueOf(-1L*time);
            Paint.FontMetrics fm = new Paint.FontMetrics();
            ty = (int)(((mSize - mPaint.getFontMetrics(fm)) / 2) - fm.ascent);
            drawText(cnvTimer, mSize / 2, ty, (int)Math.ceil(fontsize / 40), text, mPaint, colorSet[8], colorSet[6]);
        }
        return false;
    }
    /**
     * Draws the shadow in c1 shifted by ofs on both axes first, then the text in c2 on top;
     * reversing the order would hide the main text. The paint is left holding c2.
     */
    private void drawText(Canvas canvas, int x, int y, int ofs, String text, Paint paint, int c1, int c2) {
        paint.setColor(c1);
        canvas.drawText(text, x+ofs, y+ofs, paint);
        paint.setColor(c2);
        canvas.drawText(text, x, y, paint);
    }
    /**
     * On images use the theme's bright pair (stop uses 6/7); off images all use the dim pair 3/4.
     * Needs colorSet filled, so it runs from setThema.
     */
    private void drawBotton( ){
        createBotton(cnvStartBtnOn,  bmpStartBtnOn.getWidth(),  bmpStartBtnOn.getHeight(),  "START", colorSet[0], colorSet[1]);
        createBotton(cnvStartBtnOff, bmpStartBtnOff.getWidth(), bmpStartBtnOff.getHeight(), "START", colorSet[3], colorSet[4]);
        createBotton(cnvPauseBtnOn,  bmpPauseBtnOn.getWidth(),  bmpPauseBtnOn.getHeight(),  "PAUSE", colorSet[0], colorSet[1]);
        createBotton(cnvPauseBtnOff, bmpPauseBtnOff.getWidth(), bmpPauseBtnOff.getHeight(), "PAUSE", colorSet[3], colorSet[4]);
        createBotton(cnvStopBtnOn,   bmpStopBtnOn.getWidth(),   bmpStopBtnOn.getHeight(),   "STOP",  colorSet[6], colorSet[7]);
        createBotton(cnvStopBtnOff,  bmpStopBtnOff.getWidth(),  bmpStopBtnOff.getHeight(),  "STOP",  colorSet[3], colorSet[4]);
    }
    private void createBotton (Canvas canvas, int width, int height, String text, int c1, int c2){
        // Corner radius is a fifth of the height, e.g. 43 for a 216 px button.
        int r = height/5;
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        RectF area = new RectF( 0, 0, width, height);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(c1);
        canvas.drawRoundRect(area, r, r, mPaint);
        int stroke   = 4;
        mPaint.setStrokeWidth(stroke);
        // The 4 px outline is centred on a rectangle inset by 2, so its outer edge meets the
        // bitmap edge instead of being clipped.
        RectF area1 = new RectF( 2, 2, width-2, height-2);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(c2);
        canvas.drawRoundRect(area1, r, r, mPaint);

        // Label height is a third of the button height times fontMag, centred with the same
        // metrics formula as the dial.
        int fontsize = (int)((height/3) * fontMag);
        mPaint.setStrokeWidth(0);
        mPaint.setTextSize(fontsize);
        mPaint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics fm = new Paint.FontMetrics();
        int ty = (int)(((height - mPaint.getFontMetrics(fm)) / 2) - fm.ascent);
        drawText(canvas, width / 2, ty, (int)Math.ceil(fontsize/20), text, mPaint, colorSet[8], colorSet[10]);
    }

    public void drawClock(){
        // Uses the device's local time zone through Calendar.
        long currentTime = System.currentTimeMillis();
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(currentTime);
        String text;
        int    tHour;
        int    tMin;
        int ty;
        tHour  = cal.get(java.util.Calendar.HOUR_OF_DAY);
        tMin   = cal.get(java.util.Calendar.MINUTE);
        // 24-hour clock with only minutes padded: 9:05 or 14:30.
        if( tMin < 10 ) text = String.valueOf(tHour) + ":" + "0" + String.valueOf(tMin);
        else            text = String.valueOf(tHour) + ":" + String.valueOf(tMin);
        cnvClock.drawColor(0, PorterDuff.Mode.CLEAR);
        mPaint.setColor(colorSet[3]);
        // The rectangle covers the whole clock bitmap in colorSet[3], drawn with the paint's
        // current style and stroke.
        Rect target = new Rect(0, 0, bmpClock.getWidth(), bmpClock.getHeight());
        cnvClock.drawRect(target, mPaint);
        int width  = bmpClock.getWidth();
        int height = bmpClock.getHeight();
        // Text height is 70% of the clock bitmap, with a shadow offset of fontsize/30.
        int fontsize = (int)(height * 0.7 * fontMag);
        mPaint.setStrokeWidth(0);
        mPaint.setTextSize(fontsize);
        mPaint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics fm = new Paint.FontMetrics();
        ty = (int)(((height - mPaint.getFontMetrics(fm)) / 2) - fm.ascent);
        drawText(cnvClock, width / 2, ty, (int)Math.ceil(fontsize/30), text, mPaint, colorSet[8], colorSet[9]);
    }
}
