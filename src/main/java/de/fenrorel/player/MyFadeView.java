package de.fenrorel.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

// slip in/out animation

public class MyFadeView extends ConstraintLayout
{
    /**
     * Snapshot of the view taken at animation start; only drawn while m_anim_active is true.
     */
    public Bitmap m_mybitmap;
    /**
     * Top row of the visible part of the snapshot; moves 8 px per step, from height-1 down to 0
     * for slip-in, from 0 up to height for slip-out.
     */
    public int m_pos;
    public boolean m_anim_active;
    public boolean m_anim_in;
    public Rect src_rect;
    public Rect dst_rect;
    private final Runnable m_step = this::onAnimStep;

    public MyFadeView(Context context)
    {
        super(context);
        setWillNotDraw(false);
    }
    public MyFadeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
    }
    public MyFadeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    // called to start in or out slipping
    public void doStartAnim()
    {
        setVisibility(VISIBLE);
        // Height is 0 until the first layout; retries every 10 ms until layout has happened.
        if (getHeight() == 0)
        {
            // noch nicht uptodate
            final Handler handler = new Handler();
            handler.postDelayed(() -> doStartAnim(), 10);
            return;

        }
        else
        {
            src_rect = new Rect(0, m_pos, getWidth(), getHeight());
            dst_rect = new Rect(0, 0, src_rect.width(), src_rect.height());

            m_mybitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas iCanvas = new Canvas(m_mybitmap);
            // a slip still running has hidden the children; they are shown again for the snapshot
            for (int child_index = 0; child_index < getChildCount(); child_index++)
                getChildAt(child_index).setVisibility(VISIBLE);
            // The snapshot is taken while children are still visible, so it contains their
            // content.
            draw(iCanvas);

            // alle views INVISIBLE machen
            for (int child_index = 0; child_index < getChildCount(); child_index++)
            {
                View child = getChildAt(child_index);
                child.setVisibility(INVISIBLE);
            }

            // Set after src_rect was built, so src_rect uses the previous m_pos; onDraw recomputes
            // it before each use anyway.
            m_pos = (m_anim_in) ? getHeight()-1 : 0;
            m_anim_active = true;

            // the step chain of a slip still running is dropped, so only one chain runs
            removeCallbacks(m_step);
            postDelayed(m_step, 10);
        }
    }

    // called periodically to slip in or out
    public void onAnimStep()
    {
        if (m_anim_in)
            m_pos -= 8;
        else
            m_pos += 8;

        boolean finished = false;
        if (m_anim_in)
        {
            // m_pos may step past 0 or height; the final frame is not drawn since m_anim_active is
            // cleared first.
            if (m_pos > 0)
                finished = false;
            else
                finished = true;
        }
        else
        {
            if (m_pos < getHeight())
                finished = false;
            else
                finished = true;
        }

        if (finished)
        {
            // alle views VISIBLE machen
            for (int child_index = 0; child_index < getChildCount(); child_index++)
            {
                View child = getChildAt(child_index);
                child.setVisibility(VISIBLE);
            }
            m_anim_active = false;
            if (! m_anim_in)
                setVisibility(INVISIBLE);
        }
        else
        {
            postDelayed(m_step, 5);
        }

        postInvalidate(); // neu darstellen
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (! m_anim_active)
        {
            super.onDraw(canvas);
            // keine Animation aktiv
        }
        else
        {
            // Drawing rows m_pos..height at the top makes the content appear to slide up from the
            // bottom edge.
            src_rect.top = m_pos;
            src_rect.right = getWidth();
            src_rect.bottom = getHeight();
            dst_rect.right = src_rect.right;
            dst_rect.bottom = src_rect.height();
            canvas.drawBitmap(m_mybitmap, src_rect, dst_rect, null);
        }
    }

    public void slipIn()
    {
        // Clearing this first makes onDraw draw normally until the new snapshot exists, but an
        // already running step chain is only dropped by doStartAnim.
        m_anim_active = false;
        m_anim_in = true;
        final Handler handler = new Handler();
        handler.postDelayed(this::doStartAnim, 1);
    }

    public void slipOut()
    {
        m_anim_active = false;
        m_anim_in = false;
        final Handler handler = new Handler();
        handler.postDelayed(this::doStartAnim, 1);
    }
}
