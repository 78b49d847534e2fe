/*
 * Paints, behind its children, the part of the activity-wide background bitmap that lies under
 * this layout. createBGBitmap crops that shared bitmap at the layout's position in the root view.
 * When the layout has a background drawable, the crop is clipped to that drawable's shape, and
 * onDraw paints the result under the drawable. Size changes and attaching schedule a rebuild 20 ms
 * later, and m_rebuild_counter lets only the newest scheduled rebuild run, while image changes
 * reported through the listener rebuild at once. The layout registers with MainActivity on
 * construction and attach, and unregisters on detach.
 */
package de.fenrorel.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public class MyConstrainLayout extends ConstraintLayout implements MyImageView.ImageChangedListener
{
    private static final String TAG = MyConstrainLayout.class.getSimpleName();

    private Bitmap m_bg_bitmap = null;
    /**
     * Bumped by every size change, attach and detach; each delayed rebuild carries the value
     * current when it was posted and runs only if nothing has bumped it since.
     */
    private int m_rebuild_counter;

    public MyConstrainLayout(Context context)
    {
        super(context);
        // ViewGroups skip onDraw by default; without this flag the cropped background would never
        // be painted.
        setWillNotDraw(false);
        // Registration is undone in onDetachedFromWindow; onAttachedToWindow registers it
        // again.
        MainActivity.getInstance().addImageChangedListener(this);
    }
    public MyConstrainLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
        MainActivity.getInstance().addImageChangedListener(this);
    }
    public MyConstrainLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        MainActivity.getInstance().addImageChangedListener(this);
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

        // The layout's rectangle in root coordinates, built from MainActivityPlayer's relative
        // offsets; the checks below keep the crop inside the root's width and height.
        Rect relative_rect = new Rect(
                MainActivityPlayer.getRelativeLeft(this),
                MainActivityPlayer.getRelativeTop(this),
                MainActivityPlayer.getRelativeLeft(this) + getWidth(),
                MainActivityPlayer.getRelativeTop(this) + getHeight());
        if (relative_rect.width() < 1 || relative_rect.height() < 1)
            return;
        // A layout reaching below the root's bottom edge is not cut out, and the previous
        // m_bg_bitmap stays in use.
        if (root_height < relative_rect.top + relative_rect.height())
            return;
        // Likewise a view reaching past the root's right edge would read past its last column.
        if (root_width < relative_rect.left + relative_rect.width())
            return;

        Bitmap orig_bg_bitmap = MainActivity.getInstance().m_bg_bitmap;
        if (orig_bg_bitmap != null)
        {
            try
            {
                Bitmap stretched_bitmap;
                // If the shared bitmap does not reach the rectangle's far corner, it is first
                // scaled to the root size so the crop stays inside it. Example: root 1080x1920,
                // shared bitmap 720x1280, layout at top 1500 with height 300; bottom 1800 exceeds
                // 1280, so the bitmap is stretched to 1080x1920 and rows 1500 to 1800 are cut. A
                // bitmap at least that large is cropped unscaled.
                if (orig_bg_bitmap.getHeight() < relative_rect.bottom || orig_bg_bitmap.getWidth() < relative_rect.right)
                    stretched_bitmap = Bitmap.createScaledBitmap(orig_bg_bitmap, root_width, root_height, true);
                else
                    stretched_bitmap = orig_bg_bitmap;
                Bitmap cropped_bitmap = Bitmap.createBitmap(
                        stretched_bitmap,
                        relative_rect.left,
                        relative_rect.top,
                        relative_rect.width(),
                        relative_rect.height());

                Drawable bg = getBackground();
                if (bg != null)
                {
                    // With a background drawable, its shape becomes the clip: the drawable is
                    // drawn into a bitmap of the layout's size, turned into a mask, and the crop
                    // is composited onto it.
                    m_bg_bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    // apply mask
                    Canvas canvas = new Canvas(m_bg_bitmap);
                    bg.setBounds(0, 0, canvas.getWidth(), canvas.getHeight()); // ...and draw it on the canvas
                    bg.draw(canvas);
                    MyConstrainLayout.getMaskBitmap(m_bg_bitmap);
                    Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    // keep the cropped background only where the mask is set
                    canvas.drawBitmap(cropped_bitmap, 0, 0, paint);
                }
                else
                {
                    // Without a background drawable the plain crop is used.
                    m_bg_bitmap = cropped_bitmap;
                }
            }
            catch (OutOfMemoryError err)
            {
                // On running out of memory, whatever m_bg_bitmap holds at that point stays in use.
                err.printStackTrace();
            }

        }
        // Runs even when nothing was rebuilt, for example when MainActivity has no background
        // bitmap.
        postInvalidate();
    }

    // turns the bitmap into a mask: colour channels take alpha, alpha becomes the sum of all channels
    public static void getMaskBitmap(Bitmap img)
    {
        // Example: a transparent pixel (0,0,0,0) stays (0,0,0,0), and an opaque black pixel
        // (0,0,0,255) becomes opaque white (255,255,255,255), since the alpha sum is clamped at
        // 255.
        float[] colorMatrix = new float[]{
                0, 0, 0, 1, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 1, 0,
                1, 1, 1, 1, 0};

        ColorMatrix cm = new ColorMatrix(colorMatrix);
        Canvas canvas = new Canvas(img);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(img, 0, 0, paint);
    }

    private void onCreateBGBitmapDelayed(int rebuild_counter)
    {
        // Example: two size changes within 20 ms post tasks carrying 1 and 2; when the first runs,
        // the counter is already 2, so only the second rebuilds.
        if (rebuild_counter != m_rebuild_counter)
            return;
        createBGBitmap();
    }

    @Override
    public void imageChangedinView(MyImageView view)
    {
        // Rebuilds synchronously, without going through the counter.
        createBGBitmap();
    }

    @Override
    public void onAttachedToWindow()
    {
        // Attaching schedules the same delayed, counter-checked rebuild as a size change.
        ++m_rebuild_counter;
        int rebuild_counter = m_rebuild_counter;
        final Handler handler = new Handler();
        handler.postDelayed(()->{
            onCreateBGBitmapDelayed(rebuild_counter);
        }, 20);
        // Removing first keeps the constructor's registration from being counted twice.
        MainActivity.getInstance().removeImageChangedListener(this);
        MainActivity.getInstance().addImageChangedListener(this);
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow()
    {
        // A rebuild still queued is dropped: a detached view has no place in the root to cut out.
        ++m_rebuild_counter;
        MainActivity.getInstance().removeImageChangedListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (m_bg_bitmap != null)
        {
            // The background drawable is drawn again over the cut-out so its edges and tint show
            // on top of it.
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
        // Does not call super; the rebuild is deferred and keyed to the counter, as on attach.
        ++m_rebuild_counter;
        int rebuild_counter = m_rebuild_counter;
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            onCreateBGBitmapDelayed(rebuild_counter);
        }, 20);
    }

}
