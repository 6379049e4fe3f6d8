/*
 * Draws seven rounded vertical bars whose heights follow a live audio level. start() enables and
 * shows the view; each pushLevel() clamps a level to 0..1, folds it into a running average,
 * advances the wave phase and asks for a redraw, which onDraw() turns into bar heights. stop()
 * resets that state and hides the view, and levels pushed while stopped are dropped.
 */
package com.fenmenex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fenmenex.R;

public class AudioLevelBarsView extends View {

    private static final int BAR_COUNT = 7;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private float barWidthPx;
    private float barGapPx;
    private float barCornerPx;

    private float smoothedLevel = 0f;
    private float phase = 0f;
    private boolean active = false;

    private int accentColor;

    public AudioLevelBarsView(Context context) {
        super(context);
        init();
    }

    public AudioLevelBarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioLevelBarsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        barWidthPx = dp(3.2f);
        barGapPx = dp(7f);
        barCornerPx = barWidthPx * 0.5f;
        accentColor = getContext().getColor(R.color.colorAccent);
        // Hidden until start() is called.
        setVisibility(GONE);
    }

    public void start() {
        active = true;
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
    }

    public void stop() {
        active = false;
        smoothedLevel = 0f;
        phase = 0f;
        setVisibility(GONE);
        invalidate();
    }

    public void pushLevel(float level) {
        if (!active) {
            return;
        }
        level = Math.max(0f, Math.min(1f, level));
        // Keeps 68% of the previous value: from 0, two pushes of 1 give 0.32 and then 0.5376, so
        // the bars ease in and out rather than jump.
        smoothedLevel = (smoothedLevel * 0.68f) + (level * 0.32f);
        phase += 0.35f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active) {
            return;
        }

        float width = getWidth();
        float height = getHeight();
        if (width <= 0f || height <= 0f) {
            return;
        }

        float totalBarsWidth = (BAR_COUNT * barWidthPx) + ((BAR_COUNT - 1) * barGapPx);
        // At default sizes the bars span 7 × 3.2 + 6 × 7 = 64.4 dp; a view narrower than that
        // gives a negative start, clipping the outer bars.
        float startX = (width - totalBarsWidth) * 0.5f;
        float centerY = height * 0.5f;
        float maxVisualHeight = height * 0.96f;
        float minVisualHeight = barWidthPx;

        barPaint.setColor(accentColor);

        for (int i = 0; i < BAR_COUNT; i++) {
            float centerDistance = Math.abs(i - (BAR_COUNT - 1) * 0.5f);
            // Edge bars are scaled down: the outer ones (distance 3) get 0.58, the center bar 1.0,
            // with 0.86 and 0.72 in between.
            float envelope = 1f - (centerDistance / ((BAR_COUNT - 1) * 0.5f)) * 0.42f;
            float wave = (float) Math.sin(phase + i * 0.55f) * 0.5f + 0.5f;
            // The wave swings each bar's gain between 0.55 and 1.45; below, the result is boosted
            // 1.15×, capped at 1 and mapped from the bar-width minimum up to 96% of the view
            // height.
            float weighted = smoothedLevel * (0.55f + wave * 0.90f) * envelope;
            float amplified = Math.min(1f, weighted * 1.15f);
            float heightPx = minVisualHeight + amplified * (maxVisualHeight - minVisualHeight);

            float left = startX + i * (barWidthPx + barGapPx);
            float halfH = heightPx * 0.5f;
            rect.set(left, centerY - halfH, left + barWidthPx, centerY + halfH);
            canvas.drawRoundRect(rect, barCornerPx, barCornerPx, barPaint);
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
