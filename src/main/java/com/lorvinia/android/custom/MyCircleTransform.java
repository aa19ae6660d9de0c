/*
 * Picasso transformation that crops the centre square of an image and draws it as a circle,
 * optionally inside a coloured ring. For a 200×300 source the square is 200 px, taken from y = 50.
 * The border case draws a full circle in the border colour and then the image circle 5 px smaller,
 * which leaves a 5 px ring. The cache key includes the border colour, so differently styled
 * results are cached apart.
 */
package com.lorvinia.android.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class MyCircleTransform implements Transformation {

    private final int BORDER_WIDTH = 5;

    boolean showBorder = false;
    int borderColor = Color.RED;

    public MyCircleTransform(){
    }

    public MyCircleTransform(boolean showBorder){
        this.showBorder = showBorder;
    }

    public MyCircleTransform(boolean showBorder, int borderColor){
        this.showBorder = showBorder;
        // A colour of 0 falls back to red.
        this.borderColor = borderColor == 0 ? Color.RED : borderColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        if (squaredBitmap != source) {
            // Picasso requires the source to be recycled when a different bitmap is returned; when
            // the crop returns the source itself it is left alone.
            source.recycle();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;

        if (showBorder) {

            Paint borderPaint = new Paint();
            borderPaint.setColor(borderColor);
            borderPaint.setAntiAlias(true);
            canvas.drawCircle(r, r, r, borderPaint);
            canvas.drawCircle(r, r, r - BORDER_WIDTH, paint);
        } else {
            canvas.drawCircle(r, r, r, paint);
        }

        squaredBitmap.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        return "circle" + (showBorder ? "-border-" + borderColor : "");
    }
}
