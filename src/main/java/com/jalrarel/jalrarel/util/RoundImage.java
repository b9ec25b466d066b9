package com.jalrarel.jalrarel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to a circle (centre crop) filling the drawable's bounds.
 */
public class RoundImage extends Drawable {

    private final Bitmap bitmap;
    private final Paint paint;
    private final RectF rectF = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final int bitmapWidth;
    private final int bitmapHeight;

    public RoundImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        if (bitmap != null) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            // -1 is the Drawable value for no intrinsic size, so a null bitmap makes both getters
            // report none.
            bitmapWidth = -1;
            bitmapHeight = -1;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The circle fits the shorter side and is centred: bounds 200x100 give diameter 100, from
        // x 50 to 150.
        float size = Math.min(bounds.width(), bounds.height());
        rectF.set(bounds.exactCenterX() - size / 2f, bounds.exactCenterY() - size / 2f,
                bounds.exactCenterX() + size / 2f, bounds.exactCenterY() + size / 2f);
        // This also keeps the scale from dividing by zero; when it fails, the shader matrix keeps
        // its last value.
        if (bitmap != null && bitmapWidth > 0 && bitmapHeight > 0 && size > 0) {
            // Centre crop: scale the shorter bitmap side to the circle's diameter.
            float scale = size / Math.min(bitmapWidth, bitmapHeight);
            // Centres the overflow: a 400x200 bitmap in a 100 circle scales by 0.5 to 200x100, so
            // dx is left minus 50.
            float dx = rectF.left + (size - bitmapWidth * scale) / 2f;
            float dy = rectF.top + (size - bitmapHeight * scale) / 2f;
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(dx, dy);
            paint.getShader().setLocalMatrix(shaderMatrix);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawOval(rectF, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        if (paint.getAlpha() != alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapHeight;
    }
}
