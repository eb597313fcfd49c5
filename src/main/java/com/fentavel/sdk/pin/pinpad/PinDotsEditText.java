/*
 * Shows an entered PIN only as dots. Digits given to inputDigit are held in a private buffer, and
 * onDraw paints a grey border, vertical cell dividers and one filled dot per stored digit.
 * onMeasure caches the measured size that all drawing math uses, so positions are right only after
 * a measure pass. getPin returns the collected digits.
 */
package com.fentavel.sdk.pin.pinpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

class PinDotsEditText extends EditText {

    private Paint borderPaint = new Paint();
    private Paint dotPaint = new Paint();
    /**
     * Limit on stored digits and the number of cells; it stays 0 through the AttributeSet
     * constructors, and then inputDigit stores nothing.
     */
    private byte maxLength;
    private StringBuffer pinBuffer = new StringBuffer();
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int padding = 0;
    private int strokeWidth = 1;

    /**
     * Chains to the three-argument constructor first, so the paints exist before maxLength is set.
     */
    protected PinDotsEditText(Context context, byte maxLength) {
        this(context, (AttributeSet) null);
        this.maxLength = maxLength;
    }

    protected PinDotsEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected PinDotsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * -1 removes the last digit and does nothing when empty; any other key is appended as decimal
     * text, so 12 would add two characters. Keys after the limit are dropped.
     */
    protected void inputDigit(int key) {
        if (key == -1) { //del
            if (pinBuffer.length() != 0) {
                pinBuffer.deleteCharAt(pinBuffer.length() - 1);
            }
        } else {
            if (pinBuffer.length() < maxLength) {
                pinBuffer.append(key);
            }
        }
        int len = pinBuffer.length();
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBorder(canvas);
        drawGrid(canvas);
        drawDots(pinBuffer, canvas);
    }

    private void drawBorder(Canvas canvas) {
        borderPaint.setColor(Color.parseColor("#acacac"));
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);

        // Right and bottom edges are moved in by strokeWidth so the stroke stays inside the view.
        canvas.drawLine(padding, 0, viewWidth - padding - strokeWidth, 0, borderPaint);
        canvas.drawLine(0, padding, 0, viewHeight - padding, borderPaint);
        canvas.drawLine(viewWidth - strokeWidth, padding, viewWidth - strokeWidth, viewHeight - padding, borderPaint);
        canvas.drawLine(padding, viewHeight - strokeWidth, viewWidth - padding, viewHeight - strokeWidth, borderPaint);
    }

    private void initPaints() {
        dotPaint.setColor(Color.parseColor("#3e3e3e"));
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    private void drawGrid(Canvas canvas) {
        borderPaint.setColor(Color.parseColor("#d9d9d9"));
        borderPaint.setStrokeWidth(1);
        borderPaint.setAntiAlias(true);
        // Only six or fewer cells get dividers; with width 400 and maxLength 4 the integer math
        // gives x = 100, 200, 300.
        if (maxLength <= 6) {
            for (int i = 1; i < maxLength; i++) {
                float x = viewWidth * i / maxLength;
                canvas.drawLine(x, 0, x, viewHeight - 2, borderPaint);
            }
        }
    }

    private void drawDots(StringBuffer lpb, Canvas canvas) {
        for (int i = 0; i < lpb.length(); i++) {
            // Centers dot i in cell i: width 401, stroke 1 and maxLength 4 put dot 0 at 400*1/8 =
            // 50 and dot 3 at 350. Height 100 gives a radius of 10.
            float x = (viewWidth - strokeWidth) * (2 * i + 1) / (2 * maxLength);
            float y = (viewHeight - strokeWidth) / 2;
            canvas.drawCircle(x, y, viewHeight / 10, dotPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure must run first because getMeasuredWidth reads the size it stores.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    /**
     * Reads the buffer without clearing it.
     */
    protected String getPin() {
        return pinBuffer.toString();
    }
}
