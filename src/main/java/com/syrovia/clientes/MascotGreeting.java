/*
 * Draws a small waving figure as a custom view that animates by redrawing itself on a timer.
 * Attaching to a window records the animation start time and requests a first frame. Each onDraw
 * fits a fixed 320 by 190 layout into the view, derives an animation phase from the time since
 * attach, and schedules the next frame only while the view is attached, visible and system
 * animations are on. Detaching clears the flag that keeps this redraw loop going.
 */
package com.syrovia.clientes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

public final class MascotGreeting extends View
{
    /**
     * One Paint is reused for every shape in every frame, so each step sets the style, width,
     * colour or shader it needs, and whatever is left set at the end of onDraw carries into the
     * next frame.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private long start;
    private boolean attached;

    public MascotGreeting(Context context)
    {
        super(context);
        setContentDescription("Mascota de SyroVia saludando");
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        attached = true;
        // The phase restarts from zero whenever the view is attached again.
        start = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Drawing is laid out on a 320x190 canvas, scaled and centered into the view.
        float scale = Math.min(getWidth() / 320f, getHeight() / 190f);
        canvas.save();
        canvas.translate((getWidth() - 320f * scale) / 2f, (getHeight() - 190f * scale) / 2f);
        canvas.scale(scale, scale);
        // The setting is read on every frame. An animator duration scale of 0 freezes the phase at
        // 0 and also stops the rescheduling at the end.
        boolean animated = Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        // The phase grows by 1 every 500 ms, so sin(wave) repeats about every 3.1 seconds.
        float wave = animated ? ((SystemClock.uptimeMillis() - start) / 500f) : 0f;

        paint.setColor(0x443A1729);
        canvas.drawOval(86, 164, 230, 182, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFFEF626C);
        canvas.drawArc(94, 15, 225, 145, 192, 157, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(110, 50, 210, 155, 0xFFEF626C, 0xFFA63146, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(104, 38, 216, 164, 29, 29, paint);
        // The shader must be removed, otherwise the gradient would replace the plain colours of
        // every later shape.
        paint.setShader(null);
        paint.setColor(0xFF28161F);
        canvas.drawRoundRect(117, 54, 203, 125, 18, 18, paint);
        paint.setColor(0xFFFFEEE8);
        canvas.drawOval(133, 73, 142, 87, paint);
        canvas.drawOval(177, 73, 186, 87, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // The bottom edge of this arc moves up to 3 units either way, at twice the arm's
        // frequency.
        canvas.drawArc(145, 87, 177, 108 + (float) Math.sin(wave * 2) * 3, 8, 165, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFACA4);
        Path badge = new Path();
        badge.moveTo(153, 136); badge.lineTo(153, 153); badge.lineTo(170, 144); badge.close();
        canvas.drawPath(badge, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setColor(0xFFEF626C);
        canvas.drawLine(105, 112, 83, 137, paint);
        // This nested save limits the rotation to the arm lines and undoes it before the legs are
        // drawn.
        canvas.save();
        // Waving arm swings around the shoulder point.
        canvas.rotate((float) Math.sin(wave) * 16, 215, 112);
        canvas.drawLine(215, 112, 244, 90, paint);
        canvas.drawLine(244, 90, 250, 65, paint);
        canvas.drawLine(250, 65, 245, 52, paint);
        canvas.drawLine(250, 65, 258, 51, paint);
        canvas.restore();
        canvas.drawLine(135, 163, 128, 177, paint);
        canvas.drawLine(185, 163, 193, 177, paint);
        // Fill style is restored so that the next frame's shadow oval, drawn before any style
        // change, comes out filled.
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();

        // A delay of 83 ms gives roughly 12 frames per second. When any condition fails, the loop
        // stops until something else invalidates the view.
        if (animated && attached && getWindowVisibility() == VISIBLE) postInvalidateDelayed(83);
    }
}
