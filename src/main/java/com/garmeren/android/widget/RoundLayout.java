/*
 * Paints its own background fill and border outline, as a circle or a rounded rectangle, beneath
 * the child views of a FrameLayout. Styling is read once from XML attributes when the view is
 * built. onMeasure stores the sizes that onDraw then paints with. For the round and oval shapes,
 * the width spec is also passed as the height, so the container comes out square. After
 * construction, only the two color setters change the look, and each one asks for a redraw.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garmeren.android.R;

/**
 * Description ：自定义RoundLayout，包含了普通形、圆形
 * Usage : 在布局文件中引用这个控件，自动扩充为一个圆角样式的布局容器或者一个圆形布局容器。
 * Attribute:
 *           1）borderSize 指定边框的宽度
 *           2）borderColor 指定边框的颜色
 *           3）backgroundColor 指定背景的颜色
 *           4）shape 形状，取值见 ShapeStyle
 *           5）radius 圆角矩形的圆角值
 */
public class RoundLayout extends FrameLayout {

    /**
     * Compared with the ShapeStyle constants: the attribute value 0, 1 or 2 selects rectangle,
     * round or oval, and any other value measures and paints like a rectangle.
     */
    private int shape = ShapeStyle.RECTANGLE;
    private int backgroundColor;
    /**
     * Border width in pixels and also the paint's stroke width. It is set once in init, so the
     * stroke keeps that width afterwards.
     */
    private int borderSize;
    private int borderColor;
    private int radius;
    private Paint mPaint;
    /**
     * Taken from the measure specs rather than from the final measured size, so with an at-most
     * spec these hold the parent's limit.
     */
    private int measureWidth;
    private int measureHeight;
    
    public RoundLayout(Context context) {
        this(context, null);
    }

    public RoundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Each attribute defaults to 0 when absent: no border, square corners, and fully
        // transparent border and background colors.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.com_garmeren_android_widget_RoundLayout);
        borderSize = typedArray.getDimensionPixelSize(R.styleable.com_garmeren_android_widget_RoundLayout_round_border_size, 0);
        radius = typedArray.getDimensionPixelSize(R.styleable.com_garmeren_android_widget_RoundLayout_round_radius, 0);
        borderColor = typedArray.getColor(R.styleable.com_garmeren_android_widget_RoundLayout_round_border_color, 0);
        backgroundColor = typedArray.getColor(R.styleable.com_garmeren_android_widget_RoundLayout_round_background_color, 0);
        shape = typedArray.getInt(R.styleable.com_garmeren_android_widget_RoundLayout_round_shape, ShapeStyle.RECTANGLE);


        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // A stroke is centred on its path, so onDraw insets every shape by half this width to keep
        // the whole border inside the view.
        mPaint.setStrokeWidth(borderSize);
        // The shape is painted in onDraw, which a FrameLayout skips unless told it draws.
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (shape == ShapeStyle.ROUND || shape == ShapeStyle.OVAL) {
            // Reusing the width spec as the height spec makes the height follow the width, so the
            // circle drawn for OVAL fits. ROUND is squared here too, but it is painted by the
            // rounded-rectangle branch.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            measureHeight = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shape == ShapeStyle.OVAL) {
            mPaint.setColor(backgroundColor);
            mPaint.setStyle(Paint.Style.FILL);
            // The fill is drawn first and the stroke second on the same circle, so the border lies
            // over the fill's edge. For example, width 100 and border 4 give centre 50 and radius
            // 48, so the stroke spans 46 to 50. An odd border of 5 halves to 2 by integer
            // division.
            canvas.drawCircle(measureWidth/2, measureHeight/2, measureWidth/2 - borderSize/2, mPaint);
            mPaint.setColor(borderColor);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(measureWidth/2, measureHeight/2, measureWidth/2 - borderSize/2, mPaint);
        } else {
            //api小于21版本，圆角矩形不支持
            if (Build.VERSION.SDK_INT >= 21){
                mPaint.setColor(backgroundColor);
                mPaint.setStyle(Paint.Style.FILL);
                // Insets each edge by half the border. For example, 200 by 100 with border 4 gives
                // the rectangle 2, 2, 198, 98; fill and then stroke, as in the circle case.
                canvas.drawRoundRect(0 + borderSize/2, 0 + borderSize/2, measureWidth - borderSize/2, measureHeight - borderSize/2, radius, radius, mPaint);
                mPaint.setColor(borderColor);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(0 + borderSize/2, 0 + borderSize/2, measureWidth - borderSize/2, measureHeight - borderSize/2, radius, radius, mPaint);
            } else {
                mPaint.setColor(backgroundColor);
                mPaint.setStyle(Paint.Style.FILL);
                // Same inset rectangle as the branch above, but radius goes unused, so the corners
                // stay square.
                canvas.drawRect(0 + borderSize/2, 0 + borderSize/2, measureWidth - borderSize/2, measureHeight - borderSize/2, mPaint);
                mPaint.setColor(borderColor);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(0 + borderSize/2, 0 + borderSize/2, measureWidth - borderSize/2, measureHeight - borderSize/2, mPaint);
            }
        }
    }

    //可以通过代码的方式动态配置圆形边框颜色
    public void setRoundBorderColor(int borderColor){
        // Only stored here; the new color appears on the redraw that invalidate schedules.
        this.borderColor = borderColor;
        invalidate();
    }

    //可以通过代码的方式动态配置圆背景颜色
    public void setRoundBackgroundColor(int backgroundColor){
        this.backgroundColor = backgroundColor;
        invalidate();
    }

    //形状
    private static class ShapeStyle{
        /**
         * Must match the integers the shape attribute yields, since init reads it with getInt.
         */
        public static final int RECTANGLE = 0;
        public static final int ROUND = 1;
        public static final int OVAL = 2;
    }
}
