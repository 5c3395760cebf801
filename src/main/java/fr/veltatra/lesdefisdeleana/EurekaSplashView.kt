/*
 * Draws an animated loading screen: a pulsing logo clipped to a rounded square, six coloured
 * squares circling it, a title, a status line and a progress bar. One repeating 6.2-second
 * animator sweeps phase from 0 to 1 and redraws on each update; window attach, detach and
 * visibility callbacks start, cancel, pause and resume it. Callers push load percentages through
 * updateProgress and finish with ready, and the bar never moves backwards.
 */
package fr.veltatra.lesdefisdeleana

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

internal class EurekaSplashView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    private val clip = Path()
    private val headingFont = Typeface.create("sans-serif-medium", Typeface.BOLD)
    private val bodyFont = Typeface.create("sans-serif", Typeface.NORMAL)
    private val logo = BitmapFactory.decodeResource(resources, R.drawable.eleana_logo)
    private val palette = intArrayOf(
        0xFFE7492C.toInt(),
        0xFFEFAE20.toInt(),
        0xFF54A632.toInt(),
        0xFF237EBD.toInt(),
        0xFF7762C7.toInt(),
        0xFFE74D96.toInt(),
    )
    /**
     * The listener writes phase, which is declared below; it can only run once the animator
     * starts, after construction has finished.
     */
    private val animation = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 6_200L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            phase = it.animatedValue as Float
            invalidate()
        }
    }
    private var phase = 0f
    private var progress = 0.04f
    private var message = "Le royaume s’éveille…"
    private val startedAt = SystemClock.uptimeMillis()

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        contentDescription = "Les Défis d’Eleana. Chargement du royaume d’Eurêka."
        setBackgroundColor(0xFFF6F0FF.toInt())
    }

    fun updateProgress(value: Int) {
        // Maps 0–100 onto 0.08–0.88, leaving the last stretch for ready; 50 gives 0.08 + 0.5 ×
        // 0.80 = 0.48, and maxOf ignores any later lower value.
        progress = maxOf(progress, 0.08f + value.coerceIn(0, 100) / 100f * 0.80f)
        // The unclamped value picks the message, so negative inputs also count as below 65.
        message = if (value < 65) "Les six univers se préparent…" else "Tes compagnons arrivent…"
        invalidate()
    }

    fun ready() {
        progress = 1f
        message = "L’aventure peut commencer !"
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With system animations off the animator never starts and phase stays 0, so a still frame
        // is drawn.
        if (ValueAnimator.areAnimatorsEnabled()) animation.start()
    }

    override fun onDetachedFromWindow() {
        animation.cancel()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Resumes only when the window is both visible and attached; every other change pauses.
        if (visibility == VISIBLE && isAttachedToWindow && ValueAnimator.areAnimatorsEnabled()) {
            animation.resume()
        } else {
            animation.pause()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = width / 2f
        val centerY = height * 0.39f
        // Logo side is the smallest of 68% of width, 34% of height and 300 dp; at 1080 × 2000 px
        // and density 3 that is min(734.4, 680, 900) = 680, giving an orbit of 442.
        val size = min(width * 0.68f, min(height * 0.34f, 300f * density))
        val orbit = size * 0.65f

        paint.style = Paint.Style.FILL
        paint.color = 0xFFE5D8FC.toInt()
        canvas.drawCircle(centerX, centerY, orbit * 1.02f, paint)
        paint.color = 0xFFF0E8FC.toInt()
        canvas.drawCircle(centerX, centerY, orbit * 0.88f, paint)

        // sin(phase·4π) makes two ±2.5% pulses per animation loop.
        val pulse = 1f + 0.025f * sin(phase * Math.PI * 4).toFloat()
        val side = size * pulse
        bounds.set(centerX - side / 2f, centerY - side / 2f, centerX + side / 2f, centerY + side / 2f)
        canvas.save()
        clip.reset()
        clip.addRoundRect(bounds, 26f * density, 26f * density, Path.Direction.CW)
        // The clip rounds the logo's corners, and restore drops it before the orbiting squares are
        // drawn.
        canvas.clipPath(clip)
        canvas.drawBitmap(logo, null, bounds, paint)
        canvas.restore()

        palette.indices.forEach { index ->
            val angle = ((index / 6.0) + phase * 0.18) * Math.PI * 2
            val orbitX = centerX + cos(angle).toFloat() * orbit
            val orbitY = centerY + sin(angle).toFloat() * orbit
            canvas.save()
            // Each square spins half a turn per loop about its own centre, offset by 30° per
            // index.
            canvas.rotate(phase * 180f + index * 30f, orbitX, orbitY)
            paint.color = palette[index]
            bounds.set(orbitX - 6 * density, orbitY - 6 * density, orbitX + 6 * density, orbitY + 6 * density)
            canvas.drawRoundRect(bounds, 2f * density, 2f * density, paint)
            canvas.restore()
        }

        paint.textAlign = Paint.Align.CENTER
        paint.typeface = headingFont
        paint.textSize = 27f * density
        paint.color = 0xFF403759.toInt()
        val titleY = centerY + orbit + 47f * density
        canvas.drawText("L’aventure t’attend", centerX, titleY, paint)

        paint.typeface = bodyFont
        paint.textSize = 15f * density
        paint.color = 0xFF776C8B.toInt()
        // After 14 seconds without ready, the fallback text replaces the message.
        val waiting = message.takeIf { progress >= 1f || SystemClock.uptimeMillis() - startedAt <= 14_000L }
            ?: "Encore un instant…"
        canvas.drawText(waiting, centerX, titleY + 30f * density, paint)

        val barLeft = centerX - 95f * density
        val barTop = titleY + 55f * density
        paint.color = 0xFFE5DFEE.toInt()
        bounds.set(barLeft, barTop, barLeft + 190f * density, barTop + 7f * density)
        canvas.drawRoundRect(bounds, 5f * density, 5f * density, paint)
        paint.color = 0xFF9680CB.toInt()
        // Fill width scales the 190 dp track by progress, from 0.04 at start to the full width
        // after ready.
        bounds.set(barLeft, barTop, barLeft + 190f * density * progress, barTop + 7f * density)
        canvas.drawRoundRect(bounds, 5f * density, 5f * density, paint)
    }
}
