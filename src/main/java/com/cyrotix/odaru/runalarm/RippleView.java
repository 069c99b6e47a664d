/*
 * A button that draws a fading white circle under the finger and delivers its click only when that
 * circle has finished growing. onTouchEvent handles every touch itself, tracking the state in
 * touchAction (1 = pressed or animating, 2 = moving inside, 3 = cancelled), and onDraw paints the
 * circle while 0 < radius < endRadius. On release a Handler runnable grows radius by speed each
 * step, lowers the alpha and finally calls the listener stored by the overridden
 * setOnClickListener. A touch that moves out of bounds or is cancelled never produces a click.
 */
package com.cyrotix.odaru.runalarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RippleView extends AppCompatButton {

    /**
     * Sets the step size through speed = endRadius / duration * 10, so a larger value means more,
     * smaller steps.
     */
    private float duration = 150;
    private float speed = 1;
    private float radius = 0;
    private Paint paint = new Paint();
    private float endRadius = 0;
    private float rippleX = 0;
    private float rippleY = 0;
    private int width = 0;
    private int height = 0;
    private Handler handler;

    private View.OnClickListener clickListener = null;
    /**
     * Passed to the listener from inside the animation Runnable as the clicked view.
     */
    private RippleView thisRippleView = this;

    private int touchAction;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        // In the layout editor the handler is never created and the paint is left unstyled.
        if (isInEditMode()) {
            return;
        }

        handler = new Handler();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (this.radius > 0 && this.radius < endRadius) {

            canvas.drawCircle(rippleX, rippleY, this.radius, paint);

            // While pressed or animating, each frame asks for the next one; after a move (state 2)
            // the circle is drawn only when something else invalidates the view.
            if (touchAction == 1) {
                invalidate();
            }

        }

    }

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {

        rippleX = event.getX();
        rippleY = event.getY();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                getParent().requestDisallowInterceptTouchEvent(true);

                touchAction = 1;

                // The largest single-axis distance from the touch point to an edge: with a 200×80
                // view touched at (50, 30), the candidates are 150, 50, 30 and 50, so endRadius is
                // 150.
                endRadius = Math.max(
                        Math.max(
                                Math.max(
                                        width - rippleX,
                                        rippleX),
                                rippleY),
                        height - rippleY);

                paint.setAlpha(90);

                // A pressed finger shows a circle already a quarter of the final size, 37.5 in
                // that example.
                radius = endRadius / 4f;

                invalidate();

                return true;

            case MotionEvent.ACTION_MOVE:

                // Leaving the view's bounds cancels the touch, gives interception back to the
                // parent and hides the circle.
                if (rippleX < 0 || rippleX > width || rippleY < 0 || rippleY > height) {

                    getParent().requestDisallowInterceptTouchEvent(false);

                    touchAction = 3;

                    radius = 0;

                    invalidate();

                }
                else {

                    touchAction = 2;

                    invalidate();

                    return true;
                }

                break;

            case MotionEvent.ACTION_UP:

                getParent().requestDisallowInterceptTouchEvent(false);

                // A touch that left the bounds was cancelled in ACTION_MOVE, so its release
                // neither ripples nor clicks.
                if (touchAction == 3) {
                    break;
                }

                touchAction = 1;

                radius = 1f;

                endRadius = Math.max(
                        Math.max(
                                Math.max(
                                        width - rippleX,
                                        rippleX),
                                rippleY),
                        height - rippleY);

                // With endRadius 150 and duration 150 each step adds 10, so radius goes from 1
                // past 150 in 15 steps before the click fires.
                speed = endRadius / duration * 10;

                // анимация круга, по окончании вызывается обработчик нажатия
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (radius < endRadius) {
                            radius += speed;
                            // The alpha fades in step with the radius, from 90 toward 0 as radius
                            // nears endRadius.
                            paint.setAlpha(
                                    90
                                            - (int) ((radius / endRadius) * 90)
                            );
                            // Re-posts itself until the circle is full size; only the final run,
                            // not the release itself, reaches the listener.
                            handler.postDelayed(this, 1);
                        }
                        else {
                            // clickListener is null unless setOnClickListener was called.
                            if (clickListener != null) clickListener.onClick(thisRippleView);
                        }
                    }
                }, 10);

                invalidate();

                break;

            case MotionEvent.ACTION_CANCEL:

                getParent().requestDisallowInterceptTouchEvent(false);

                touchAction = 3;

                radius = 0;

                invalidate();

                break;

        }

        return false;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Stores the listener locally instead of passing it to the base button, so the only path
        // to a click is the ripple animation above.
        clickListener = l;
    }

}
