/*
 * Custom image view that draws a storage gauge. A framed bar shows used space on the left, planned
 * space after it, and a marker when the two together exceed the total. onSizeChanged renders four
 * view-sized layer bitmaps once per size: frame, used fill, planned fill and overflow fill. onDraw
 * then copies horizontal slices of those layers according to the numbers set by setData. When the
 * total is zero, it shows a centred error image scaled to 80% of the view instead.
 */
package de.fenrorel.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CloudStatus extends androidx.appcompat.widget.AppCompatImageView {
	public CloudStatus(Context context) {
		super(context);
	}

    public CloudStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloudStatus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	public int m_used = 0;
	public int m_total = 0;
    public int m_planed = 0;
    private boolean m_has_init = false;
    private Rect full;
    private Rect planed;
    private Rect overflow;
	private RectF full_;
	private RectF planed_;
	private RectF overflow_;
	private Bitmap m_bm_empty;
	private Bitmap m_bm_full;
	private Bitmap m_bm_planed;
	private Bitmap m_bm_overflow;
	private Bitmap m_noconnection;

	/**
	 * Loads the error image into every layer so each bitmap field is non-null before the first
	 * size change replaces it. It also creates the reusable rects that onDraw refills on every
	 * frame.
	 */
	private void init() {
        m_noconnection = BitmapFactory.decodeResource(getResources(), R.drawable.fehler_bei_aufnahme_512px);
        m_bm_empty = m_noconnection;
        m_bm_full = m_noconnection;
        m_bm_planed = m_noconnection;
        m_bm_overflow = m_noconnection;
		m_has_init = true;
		full = new Rect();
		full_ = new RectF();
        planed = new Rect();
        planed_ = new RectF();
        overflow = new Rect();
        overflow_ = new RectF();
	}

    /**
     * Fits src inside max_w by max_h without distortion: the limiting side is set to its maximum
     * and the other side follows the source aspect. Example: a 512x512 source with bounds 400x160
     * gives a target aspect of 2.5, which is greater than 1, so the width becomes 160 and the
     * result is 160x160. Non-positive bounds return src unscaled.
     */
    private static Bitmap scaleBitmapKeepAspect(Bitmap src, int max_w, int max_h) {
        if((max_h <= 0) || (max_w <= 0)) return src;
        float src_aspect = (float)src.getWidth() / (float)src.getHeight();
        int target_w = max_w;
        int target_h = max_h;
        float target_aspect = (float)max_w / (float)max_h;
        if(target_aspect > src_aspect) target_w = (int)((float)max_h * src_aspect);
        else target_h = (int)((float)max_w / src_aspect);
        return Bitmap.createScaledBitmap(src,target_w,target_h,true);
    }

	@Override 
	public void onDraw(Canvas canvas) {
        if(m_total == 0) {
            canvas.drawBitmap(m_noconnection,(getWidth()-m_noconnection.getWidth())/2,(getHeight()-m_noconnection.getHeight())/2, null);
            return;
        }
		int width = m_bm_full.getWidth();
		int height = m_bm_full.getHeight();
		// Widths are integer pixels proportional to the counts. Example: width 200, used 30,
		// planed 50 and total 100 give a full width of 60 and a planned end of 100+60=160. The
		// planned end is clamped to the bitmap width so it never draws past the bar.
		int max_width_full = (width * m_used) / m_total;
        int max_width_planed = (width * m_planed) / m_total + max_width_full;
        if(max_width_planed > width) max_width_planed = width;

		full.set(0, 0, max_width_full, height);
		full_.set(0F,0f,(float)max_width_full, (float)height);

        planed.set(max_width_full, 0, max_width_planed, height);
        planed_.set((float)max_width_full, 0f,(float)max_width_planed, (float)height);

        // The overflow region starts empty each frame. It only gets an area, from 93% of the
        // bitmap width to the view's right edge, when used plus planned exceed the total.
        overflow.set(0, 0, 0, 0);
        overflow_.set(0f,0f,0f, 0f);

        if((m_used + m_planed) > m_total) {
            int ow = width * 93 / 100;
            overflow.set(ow, 0, getWidth(), height);
            overflow_.set((float)ow, 0,getWidth(), (float)height);
        }

		// The draw order sets the layering: frame first, then the used slice, the planned slice to
		// its right, and the overflow slice on top.
		canvas.drawBitmap(m_bm_empty,0F,0F,null);
		canvas.drawBitmap(m_bm_full,full,full_,null);
        canvas.drawBitmap(m_bm_planed,planed,planed_,null);
        canvas.drawBitmap(m_bm_overflow,overflow,overflow_,null);
	}
	
    /** Rebuilds the frame and bar bitmaps for the new view size. */
    @Override 
    public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        if(!m_has_init) init();
        Canvas canvas = null;
        // Frame thickness is a tenth of the height rounded up, capped at 4 px, and fills are inset
        // by that thickness plus half of it. Example: height 25 gives a 3 px frame, middle 2 and
        // inset 5; height 60 gives 4 px, middle 2 and inset 6.
        int linewidth = (yNew+9)/10;
        if(linewidth > 4) linewidth = 4;
        int middle = (linewidth+1)/2;
        //Bitmap empty
        m_bm_empty = Bitmap.createBitmap(xNew, yNew, Bitmap.Config.ARGB_8888);
        m_bm_empty.eraseColor(Color.argb(0, 0, 0, 0));
        canvas = new Canvas(m_bm_empty);
        Paint paint = new Paint();
        paint.setARGB(255, 0, 151, 135);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0F,0F,(float)xNew,(float)linewidth,paint);
        canvas.drawRect(0F,(float)(yNew-linewidth),(float)xNew,(float)yNew,paint);
        canvas.drawRect(0F,0F,(float)linewidth,(float)yNew,paint);
        canvas.drawRect((float)(xNew-linewidth),0F,(float)xNew,(float)yNew,paint);
        //Bitmap full
        m_bm_full = Bitmap.createBitmap(xNew, yNew, Bitmap.Config.ARGB_8888);
        m_bm_full.eraseColor(Color.argb(0, 0, 0, 0));
        canvas = new Canvas(m_bm_full);
        // The paint still carries the frame colour set above, so the used fill matches the frame.
        // The planned and overflow fills set their own colours afterwards.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect((float)(linewidth+middle),(float)(linewidth+middle),(float)(xNew-linewidth-middle),(float)(yNew-linewidth-middle),paint);
        //Bitmap planed
        m_bm_planed = Bitmap.createBitmap(xNew, yNew, Bitmap.Config.ARGB_8888);
        m_bm_planed.eraseColor(Color.argb(0, 0, 0, 0));
        paint.setARGB(255, 251, 255, 171);
        canvas = new Canvas(m_bm_planed);
        canvas.drawRect((float)(linewidth+middle),(float)(linewidth+middle),(float)(xNew-linewidth-middle),(float)(yNew-linewidth-middle),paint);
        //Bitmap overflow
        m_bm_overflow = Bitmap.createBitmap(xNew, yNew, Bitmap.Config.ARGB_8888);
        m_bm_overflow.eraseColor(Color.argb(0, 0, 0, 0));
        paint.setARGB(255, 255, 114, 114);
        canvas = new Canvas(m_bm_overflow);
        canvas.drawRect((float)(linewidth+middle),(float)(linewidth+middle),(float)(xNew-linewidth-middle),(float)(yNew-linewidth-middle),paint);
        // Scaled to 80% of the view each time the size changes, always from the decoded resource.
        m_noconnection = scaleBitmapKeepAspect(BitmapFactory.decodeResource(getResources(), R.drawable.fehler_bei_aufnahme_512px),(getWidth()*80)/100,(getHeight()*80)/100);
        super.onSizeChanged(xNew, yNew, xOld, yOld);
    }

	/**
	 * Stores the counts without checks and calls invalidate so onDraw repaints with them. A total
	 * of 0 switches the view to the error image.
	 */
	public void setData(int used, int planed, int total) {
		m_total = total;
		m_planed = planed;
		m_used = used;
		invalidate();
	}
}
