/*
 * Draws a PIN entry keypad as one custom view split into a 4x4 grid, and turns touches into key
 * position indexes. onMeasure caches the view size and sets up the paints from it. onDraw then
 * lays out the grid, the ten digit labels from keyValues, the cancel, confirm and backspace
 * blocks, and a highlight for the pressed digit cell. onTouchEvent maps a press to an index with
 * getKeyAt, stores it in selectedKey and redraws, then on release posts that index to handler as
 * message what 1. Every coordinate is a fraction of the measured size, so the layout scales with
 * the view.
 */
package com.fentavel.sdk.pin.pinpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

class PinPadKeyBoard extends View {
    /**
     * Marks that nothing has been pressed yet; it differs from every value getKeyAt returns, so
     * onDraw highlights nothing.
     */
    private static final int NO_SELECTION = -2;
    /**
     * One-pixel inset applied to highlights and function blocks so they leave the grid line on
     * their top or left edge visible.
     */
    private static final int STEP = 1;
    public OnKeyBoardClickLitener listener;
    /**
     * Display value for each of the ten digit positions, indexed as getKeyAt numbers them; onDraw
     * reads entries 0 to 9, so the array must hold at least ten before the first draw.
     */
    byte[] keyValues;
    Handler handler;
    /**
     * Position index from the last ACTION_DOWN; it is kept after release and read by both onDraw
     * and the ACTION_UP branch.
     */
    int selectedKey;
    private Paint textPaint = new Paint();
    private Paint keyPaint = new Paint();
    private Paint borderPaint = new Paint();
    private Paint dividerPaint = new Paint();
    private Paint buttonTextPaint = new Paint();
    /**
     * Measured size cached by onMeasure; every drawing and hit-test coordinate is derived from
     * these two values.
     */
    private int width = 0;
    private int height = 0;

    /**
     * The layout constructors leave keyValues null, so it has to be assigned before the view is
     * drawn.
     */
    protected PinPadKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedKey = NO_SELECTION;
        handler = new KeyHandler(this);
    }

    protected PinPadKeyBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selectedKey = NO_SELECTION;
        handler = new KeyHandler(this);
    }

    protected PinPadKeyBoard(Context context, byte[] keyValues) {
        super(context);
        selectedKey = NO_SELECTION;
        handler = new KeyHandler(this);
        this.keyValues = keyValues;
    }

    protected interface OnKeyBoardClickLitener {


        void getNumber(int number);
    }

    /**
     * Tests the cells of a 4x4 grid in order: 0 to 8 for the 3x3 digit block, 9 for the bottom
     * digit spanning the two middle columns, 10 for the bottom-left cell, 11 for the lower half of
     * the right column and -1 for its upper half, otherwise -4. Each range includes its left and
     * top edge and excludes its right and bottom one. Example: a 400x400 view touched at (150,
     * 250) lies in column 1, [100,200), and row 2, [200,300), giving 7.
     */
    private int getKeyAt(float pointX, float pointY) {
        if (pointX >= width * 0 && pointX < width * 1 / 4F
                && pointY >= height * 0 && pointY < height * 1 / 4F) {
            //当前按下的是第1个数字键
            return 0;
        } else if (pointX >= width * 1 / 4F && pointX < width * 2 / 4F
                && pointY >= height * 0 && pointY < height * 1 / 4F) {
            //当前按下的是第2个数字键
            return 1;
        } else if (pointX >= width * 2 / 4F && pointX < width * 3 / 4F
                && pointY >= height * 0 && pointY < height * 1 / 4F) {
            //当前按下的是第3个数字键
            return 2;
        } else if (pointX >= width * 0 && pointX < width * 1 / 4F
                && pointY >= height * 1 / 4F && pointY < height * 2 / 4F) {
            //当前按下的是第4个数字键
            return 3;
        } else if (pointX >= width * 1 / 4F && pointX < width * 2 / 4F
                && pointY >= height * 1 / 4F && pointY < height * 2 / 4F) {
            //当前按下的是第5个数字键
            return 4;
        } else if (pointX >= width * 2 / 4F && pointX < width * 3 / 4F
                && pointY >= height * 1 / 4F && pointY < height * 2 / 4F) {
            //当前按下的是第6个数字键
            return 5;
        } else if (pointX >= width * 0 && pointX < width * 1 / 4F
                && pointY >= height * 2 / 4F && pointY < height * 3 / 4F) {
            //当前按下的是第7个数字键
            return 6;
        } else if (pointX >= width * 1 / 4F && pointX < width * 2 / 4F
                && pointY >= height * 2 / 4F && pointY < height * 3 / 4F) {
            //当前按下的是第8个数字键
            return 7;
        } else if (pointX >= width * 2 / 4F && pointX < width * 3 / 4F
                && pointY >= height * 2 / 4F && pointY < height * 3 / 4F) {
            //当前按下的是第9个数字键
            return 8;
        } else if (pointX >= width * 1 / 4F && pointX < width * 3 / 4F
                && pointY >= height * 3 / 4F && pointY < height * 4 / 4) {
            //当前按下的是第10个数字键
            return 9;
        } else if (pointX >= width * 0 && pointX < width * 1 / 4F
                && pointY >= height * 3 / 4F && pointY < height * 4 / 4) {
            //当前按下的是“取消”
            return 10;
        } else if (pointX >= width * 3 / 4F && pointX < width * 4 / 4
                && pointY >= height * 2 / 4F && pointY < height * 4 / 4) {
            //当前按下的是“确认”
            return 11;
        } else if (pointX >= width * 3 / 4F && pointX < width * 4 / 4
                && pointY >= height * 0 / 4 && pointY < height * 2 / 4F) {
            //当前按下的是退格键
            return -1;
        } else {
            //没有选择的键位
            return -4;
        }
    }

    protected void setListener(OnKeyBoardClickLitener listener) {
        this.listener = listener;
    }

    /**
     * 绘制键盘
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        keyPaint.setColor(Color.parseColor("#d2d6db"));
        // Digit cells 0 to 8 sit at column index%3 and row index/3; index 5 fills from (width/2+1,
        // height/4+1) to (3*width/4, height/2).
        if (selectedKey < 9 && selectedKey >= 0) {
            canvas.drawRect(width * (selectedKey % 3) / 4F + STEP
                    , height * (selectedKey / 3) / 4F + STEP
                    , width * ((selectedKey % 3) + 1) / 4F
                    , height * ((selectedKey / 3) + 1) / 4F
                    , keyPaint);
        } else if (9 == selectedKey) {
            // The bottom digit's highlight starts at x 0; the cancel block drawn later paints over
            // its left quarter.
            canvas.drawRect(width * (selectedKey - 9) / 4
                    , height * 3 / 4F + STEP
                    , width * 3 / 4F
                    , height
                    , keyPaint);
        }
        /**绘制键盘上 边框的水平垂直直线**/
        keyPaint.setColor(Color.parseColor("#8c8c8c"));
        // The right and bottom borders are drawn one pixel inside so they stay within the canvas.
        canvas.drawLine(width - 1, 0, width - 1, height, keyPaint);
        canvas.drawLine(0, height - 1, width, height - 1, keyPaint);
        for (int i = 0; i < 9; i++) {
            //绘制从上到下的大垂直线
            if (i < 4) {
                // The line at half width stops at 3/4 height because the bottom digit spans the
                // two middle columns.
                canvas.drawLine(width * i / 4, 0, width * i / 4, i == 2 ? height * 3 / 4 : height, keyPaint);
            }
            //绘制从左到右的大水平线
            if (i < 4) {
                // Lines at 1/4 and 3/4 height stop at the right column, where backspace and
                // confirm each span two rows.
                canvas.drawLine(0, height * i / 4, i == 1 || i == 3 ? width * 3 / 4 : width, height * i / 4, keyPaint);
            }
            //绘制9个数字
            byte key = keyValues[i];
            // Column i%3 puts x at 1/8, 3/8 or 5/8 of the width, and row i/3 puts y at 1/8, 3/8 or
            // 5/8 of the height, the centre of the cell. The text is then nudged left and its
            // baseline lowered. String.valueOf on a byte prints its number, so byte 7 shows as 7.
            canvas.drawText(String.valueOf(key), width * (3 + 2 * (i % 3 - 1)) / 8F - (width / 48)
                    , height * (1 + 2 * (i / 3)) / 8F + height / 24, textPaint);

        }

        //绘制第10个数字
        byte key = keyValues[9];
        // The tenth value is centred at half width, in the middle of the two-column bottom cell.
        canvas.drawText(String.valueOf(key), width / 2 - width / 64, height * 7 / 8 + height / 24, textPaint);

        //功能键的长方形色块
        keyPaint.setColor(Color.parseColor("#FF0000"));
        // Filled blocks for the cancel cell, the backspace half and the confirm half, each inset
        // from the grid lines.
        canvas.drawRect(1, height * 3 / 4 + STEP, width / 4, height - 1, keyPaint);
        keyPaint.setColor(Color.parseColor("#FFCC33"));
        canvas.drawRect(width * 3 / 4 + STEP, 1, width - 1, height / 2 - 1, keyPaint);
        keyPaint.setColor(Color.parseColor("#0066FF"));
        canvas.drawRect(width * 3 / 4 + STEP, height / 2 + 1, width - 1, height - 1, keyPaint);


        // Chinese labels are used when the default locale string contains the Chinese language
        // code; any other locale gets English labels.
        if (Locale.getDefault().toString().contains(Locale.CHINESE.getLanguage())) {//中文
            //确认
            canvas.drawText("确认", width * 13 / 16 + 5, height * 13 / 16 - height / 24, buttonTextPaint);
            //"取消"

            canvas.drawText("取消", width / 16, height * 7 / 8 + height / 24, buttonTextPaint);
        } else {//英文EN，其他语言就显示英文
            // English labels are longer, so the text is shrunk for these two calls and then set
            // back to height/11, the size onMeasure uses.
            buttonTextPaint.setTextSize(height / 13);
            //确认
            canvas.drawText("CONFIRM", width * 13 / 16 - width / 24, height * 13 / 16 - height / 24, buttonTextPaint);
            //"取消"
            canvas.drawText("CANCEL", width / 16 - width / 24, height * 7 / 8 + height / 24, buttonTextPaint);

            buttonTextPaint.setTextSize(height / 11);
        }


        //绘制退格键的符号
        canvas.drawLine(width * 54f / 63f, height * 2 / 8, width * 0.8809524f, height * 0.21527778f, dividerPaint);
        // With the line above, these draw a white backspace icon inside the upper-right block: a
        // five-sided outline whose point sits at 54/63 of the width and 1/4 of the height, the
        // vertical middle of that block.
        canvas.drawLine(width * 0.8809524f, height * 0.21527778f, width * 0.92857146f, height * 0.21527778f, dividerPaint);
        canvas.drawLine(width * 54f / 63f, height * 2 / 8, width * 0.8809524f, height * 0.2847222f, dividerPaint);
        canvas.drawLine(width * 0.8809524f, height * 0.2847222f, width * 0.92857146f, height * 0.2847222f, dividerPaint);
        canvas.drawLine(width * 0.92857146f, height * 0.21527778f, width * 0.92857146f, height * 0.2847222f, dividerPaint);


        // Two crossing diagonals form an X inside the outline, inset from its top and bottom by
        // width/84.
        canvas.drawLine(width * 0.8928572f, height * 0.21527778f + 1f * width / 84f, width * 0.9166667f, height * 0.2847222f - 1f * width / 84f, dividerPaint);
        canvas.drawLine(width * 0.8928572f, height * 0.2847222f - 1f * width / 84f, width * 0.9166667f, height * 0.21527778f + 1f * width / 84f, dividerPaint);


    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the parent measures, the size is cached and all paints are set here, so text sizes
        // follow the height: digits at height/9 and button labels at height/11.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(height / 9);
        textPaint.setAntiAlias(true);

        keyPaint.setAntiAlias(true);
        keyPaint.setStrokeWidth(0.6f);
        keyPaint.setStyle(Paint.Style.FILL);

        borderPaint.setStrokeWidth(4);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setAntiAlias(true);

        dividerPaint.setStrokeWidth(2.0f);
        dividerPaint.setColor(Color.WHITE);
        dividerPaint.setStyle(Paint.Style.FILL);
        dividerPaint.setAntiAlias(true);

        buttonTextPaint.setColor(Color.WHITE);
        buttonTextPaint.setTextSize(height / 11);
        buttonTextPaint.setAntiAlias(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                // The key is chosen only on press, and moves don't change it, so release reports
                // the key first touched.
                selectedKey = getKeyAt(event.getX(), event.getY());
                // Schedules onDraw so the pressed cell shows its highlight.
                postInvalidate();
                // Leads to the final return true, which keeps the view receiving the rest of the
                // gesture, including ACTION_UP.
                break;

            case MotionEvent.ACTION_UP:

                // Posts the stored index in arg1 to handler; it may be -1 for backspace or -4 when
                // the press was outside any key.
                Message message = new Message();
                message.what = 1;
                message.arg1 = selectedKey;
                handler.sendMessage(message);
                return true;
            default:
                // Other actions, such as moves and cancels, get the default View handling.
                return super.onTouchEvent(event);
        }

        return true;
    }

}
