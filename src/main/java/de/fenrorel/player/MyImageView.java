/*
 * An image view that, after each change of its image or background, calls one registered
 * ImageChangedListener. It also copies its current drawable into an optional shadow ImageView,
 * which is tinted as a faint black silhouette. Drawables passed to setImageDrawable first go
 * through cutEdges. When rounded corners are on, cutEdges replaces a bitmap, or the first GIF
 * frame, with a copy whose corners are rounded with a 16-pixel radius.
 */
package de.fenrorel.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

public class MyImageView extends androidx.appcompat.widget.AppCompatImageView
{
    /**
     * Only one listener is held; setting another replaces the previous one.
     */
    private ImageChangedListener m_listener;
    private boolean m_roundedCorners = false;
    private ImageView m_shadow = null;

    public MyImageView(Context context)
    {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setShadowImageView(ImageView shadow)
    {
        m_shadow = shadow;

        // shadow: all colour channels black, alpha reduced to 30%
        final float a = 0.30f;
        // Example: an opaque pixel of any colour becomes black with alpha about 76 (0.3 x 255),
        // and transparent pixels stay transparent, so the shadow keeps the image's outline.
        ColorMatrix cm = new ColorMatrix(new float[]{
                0,0,0,0,0,
                0,0,0,0,0,
                0,0,0,0,0,
                0,0,0,a,0});
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
        shadow.setColorFilter(colorFilter);
    }

    public interface ImageChangedListener
    {
        void imageChangedinView(MyImageView iv);
    }

    public void setImageChangedListener(ImageChangedListener listener)
    {
        m_listener = listener;
    }

    public void tickListener()
    {
        // The listener runs before the shadow is updated.
        if (m_listener != null)
            m_listener.imageChangedinView(this);
        if (m_shadow != null)
            drawShadow();
    }

    @Override
    public void setImageDrawable(Drawable img)
    {
        // Null is passed through unchanged so the view can be cleared.
        if (img != null)
            img = cutEdges(img);
        super.setImageDrawable(img);
        tickListener();
    }

    @Override
    public void setImageBitmap(Bitmap img)
    {
        super.setImageBitmap(img);
        tickListener();
    }

    @Override
    public void setBackgroundResource(int resid)
    {
        super.setBackgroundResource(resid);
        tickListener();
    }

    @Override
    public void setBackgroundDrawable(Drawable background)
    {
        super.setBackgroundDrawable(background);
        tickListener();
    }

    public void setRoundedCorners(boolean roundedCorners)
    {
        // Read only by cutEdges, so a change affects only drawables set afterwards.
        m_roundedCorners = roundedCorners;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels)
    {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // The CLAMP shader covers the bitmap's own size, so each pixel maps to its own place;
        // pixels outside the rounded rectangle stay transparent in the new ARGB_8888 output.
        Shader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Draw your rounded corner bitmap on the Canvas
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        return output;
    }

    public Drawable cutEdges(Drawable img)
    {
        // With the flag off, or for any other drawable type, the input is returned unchanged.
        if (m_roundedCorners)
        {
            if (img instanceof BitmapDrawable)
            {
                Bitmap bitmap = ((BitmapDrawable)img).getBitmap();
                if (bitmap != null)
                {
                    bitmap = getRoundedCornerBitmap(bitmap, 16);
                    img = new BitmapDrawable(getResources(), bitmap);
                }
            }
            else if (img instanceof GifDrawable)
            {
                // A GIF is replaced by a still image of its first frame, so it no longer animates.
                Bitmap bitmap = ((GifDrawable)img).getFirstFrame();
                if (bitmap != null)
                {
                    bitmap = getRoundedCornerBitmap(bitmap, 16);
                    img = new BitmapDrawable(getResources(), bitmap);
                }
            }
        }
        return img;
    }

    private void drawShadow()
    {
        Drawable source = getDrawable();
        if (source != null)
        {
            try
            {
                // The clone comes from the drawable's constant state and is mutated so it does not
                // share state with the source. Any exception, such as a drawable without a
                // constant state, is swallowed, and the shadow keeps its previous image.
                Drawable clone = source.getConstantState().newDrawable().mutate();
                m_shadow.setImageDrawable(clone);
            }
            catch (Exception e)
            {
            }
        }
        else
            m_shadow.setImageDrawable(null);
    }
}
