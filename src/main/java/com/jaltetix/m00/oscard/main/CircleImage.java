package com.jaltetix.m00.oscard.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.jaltetix.m00.oscard.R;

/**
 * 圓形圖片：the bitmap is cropped to the largest circle that fits inside the padding, centred
 * and scaled to fill it (the scale type is not used). Attributes: civ_border_color (black),
 * civ_border_width (0), civ_border_overlay (false: the picture stays inside the border),
 * civ_circle_background_color (transparent, drawn under the picture).
 */
public class CircleImage extends AppCompatImageView {
    private int borderColor = Color.BLACK;
    private int borderWidth = 0;
    private boolean borderOverlay = false;
    private int circleBackgroundColor = Color.TRANSPARENT;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();

    // The bitmap the shader was built from, so the shader is rebuilt only when it changes.
    private Bitmap bitmap;
    private BitmapShader bitmapShader;

    public CircleImage(Context context) {
        super(context);
        init();
    }

    public CircleImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImage, defStyleAttr, 0);
        borderColor = a.getColor(R.styleable.CircleImage_civ_border_color, Color.BLACK);
        borderWidth = a.getDimensionPixelSize(R.styleable.CircleImage_civ_border_width, 0);
        borderOverlay = a.getBoolean(R.styleable.CircleImage_civ_border_overlay, false);
        circleBackgroundColor = a.getColor(R.styleable.CircleImage_civ_circle_background_color, Color.TRANSPARENT);
        a.recycle();
        init();
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(contentWidth, contentHeight) / 2f;
        if (radius <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + contentWidth / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;
        float imageRadius = borderOverlay ? radius : Math.max(radius - borderWidth, 0);

        if (circleBackgroundColor != Color.TRANSPARENT) {
            backgroundPaint.setColor(circleBackgroundColor);
            canvas.drawCircle(centerX, centerY, imageRadius, backgroundPaint);
        }

        updateShader();
        if (bitmapShader != null) {
            // Centre crop: the bitmap's shorter side fills the circle's diameter.
            float scale = Math.max(2 * imageRadius / bitmap.getWidth(), 2 * imageRadius / bitmap.getHeight());
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(centerX - bitmap.getWidth() * scale / 2f, centerY - bitmap.getHeight() * scale / 2f);
            bitmapShader.setLocalMatrix(shaderMatrix);
            canvas.drawCircle(centerX, centerY, imageRadius, bitmapPaint);
        }

        if (borderWidth > 0) {
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            canvas.drawCircle(centerX, centerY, radius - borderWidth / 2f, borderPaint);
        }
    }

    /**
     * Rebuilds the shader when the drawable's bitmap has changed since the last draw. A drawable
     * that is not a bitmap, or none, leaves no shader.
     */
    private void updateShader() {
        Drawable drawable = getDrawable();
        // setImageBitmap reuses one BitmapDrawable and only swaps its bitmap, so the bitmap is
        // what is compared.
        Bitmap source = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (source == bitmap) {
            return;
        }
        bitmap = source;
        bitmapShader = source == null ? null : new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapPaint.setShader(bitmapShader);
    }
}
