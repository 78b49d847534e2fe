/*
 * Gives the layout a frosted look. It hides itself, renders the root view into a bitmap through
 * MainActivityPlayer.loadBitmapFromView, cuts out its own rectangle, blurs it and keeps it in
 * m_bg_bitmap, which onDraw paints under the background drawable. Rebuilding happens synchronously
 * on size changes only, so later changes behind the layout show up only after the next size
 * change.
 */
package de.fenrorel.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.qiujuer.genius.graphics.Blur;

public class MyConstrainLayoutPlayer extends ConstraintLayout
{
    private static final String TAG = MyConstrainLayoutPlayer.class.getSimpleName();

    private Bitmap m_bg_bitmap = null;

    public MyConstrainLayoutPlayer(Context context)
    {
        super(context);
        setWillNotDraw(false);
    }
    public MyConstrainLayoutPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
    }
    public MyConstrainLayoutPlayer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    private void createBGBitmap()
    {
        View view = getRootView();
        if (view == null)
            return;

        int root_width = view.getWidth();
        int root_height = view.getHeight();
        if (root_width < 1 || root_height < 1)
            return;

        Rect relative_rect = new Rect(
                MainActivityPlayer.getRelativeLeft(this),
                MainActivityPlayer.getRelativeTop(this),
                MainActivityPlayer.getRelativeLeft(this) + getWidth(),
                MainActivityPlayer.getRelativeTop(this) + getHeight());
        if (relative_rect.width() < 1 || relative_rect.height() < 1)
            return;
        if (root_height < relative_rect.top + relative_rect.height())
            return;
        // Besides the bottom edge, a negative offset or a right edge past the root would put
        // createBitmap's crop outside the snapshot.
        if (relative_rect.left < 0 || relative_rect.top < 0 || root_width < relative_rect.right)
            return;

        int orig = getVisibility();
        // Hidden during the snapshot so the capture shows what lies behind the layout rather than
        // its own earlier blurred image; the prior visibility is restored right after.
        setVisibility(INVISIBLE);
        Bitmap orig_bg_bitmap = MainActivityPlayer.loadBitmapFromView(view);
        setVisibility(orig);

        m_bg_bitmap = Bitmap.createBitmap(
                orig_bg_bitmap,
                relative_rect.left,
                relative_rect.top,
                relative_rect.width(),
                relative_rect.height());
        // blur at half size, then scale back up to the view size
        m_bg_bitmap = Bitmap.createScaledBitmap(m_bg_bitmap, m_bg_bitmap.getWidth()/2, m_bg_bitmap.getHeight()/2, true);
        // The radius of 20 applies to the half-size bitmap, so after scaling back it spreads over
        // about 40 pixels. Example: a 600x200 layout is blurred at 300x100 and then scaled back to
        // 600x200.
        Blur.onStackBlur(m_bg_bitmap, 20);
        m_bg_bitmap = Bitmap.createScaledBitmap(m_bg_bitmap, getWidth(), getHeight(), true);
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (m_bg_bitmap != null)
        {
            canvas.drawBitmap(m_bg_bitmap, 0, 0, null);
            Drawable bg = getBackground();
            if (bg != null)
                bg.draw(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh)
    {
        // Does not call super and rebuilds immediately.
        createBGBitmap();
    }

}
