/*
 * Draws a horizon indicator: a black ring centred in the view, a horizontal line whose height
 * follows pitch and a vertical line whose x position follows roll. updateData stores the angles
 * and colours, onSizeChanged caches the view size, and onDraw turns both into pixel positions each
 * time it runs.
 */
package com.lansalor.client.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Surface
import android.view.View
import com.lansalor.client.monitors.OrientationMonitor

class HorizonView : View {

    private var w: Float = 0f
    private var h: Float = 0f
    /**
     * Read in degrees by onDraw, which maps -90 to the top edge and 90 to the bottom.
     */
    private var pitch: Int = 0
    /**
     * The initial -90 puts the vertical line at x = -w/2, left of the visible area.
     */
    private var roll: Int = -90
    private var colorHorz: Int = android.graphics.Color.GREEN
    private var colorVert: Int = android.graphics.Color.GREEN

    /**
     * Only stores the values; the lines move on the next onDraw pass.
     */
    fun updateData(pitch: Int, roll: Int, colorHorz: Int, colorVert: Int) {
        this.pitch = pitch
        this.roll = roll
        this.colorHorz = colorHorz
        this.colorVert = colorVert
    }

    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
            : super(context, attrs, defStyle) {
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        this.w = w.toFloat()
        this.h = h.toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 4f
        }
        canvas.drawCircle(w / 2, h / 2, (w / 4), p)
        p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorHorz
            strokeWidth = 10f
        }
        // Pitch 0 gives (90/180)*h, the vertical centre; pitch 45 gives three quarters of the
        // height.
        val py = ((pitch + 90.0) / 180.0 * h).toFloat()
        canvas.drawLine(0f, py, w, py, p)
        p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorVert
            strokeWidth = 10f
        }
        // When the display is rotated 90 degrees the roll sign is flipped. Roll 45 maps to x =
        // 0.25*w, or to -0.25*w, left of the view, when flipped.
        val pr = ((if (OrientationMonitor.surfaceRotation == Surface.ROTATION_90) {
            -roll.toDouble()
        } else {
            roll.toDouble()
        }) / 180.0 * w).toFloat()
        canvas.drawLine(pr, 0f, pr, h, p)
    }
}
