/*
 * Places a small close button above the host activity in its own panel window and removes it
 * again. attach does nothing until the activity's decor view has a window token. It then builds
 * the button through the injectable createButton factory and places it at the top end corner below
 * the status bar. It keeps the button only if WindowManager accepted it, so after a failed or
 * skipped attach, detach is a no-op. The default button image is painted in code at the display
 * density.
 */
package adsmanager.core.mediation.forceclose

import adsmanager.core.R

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.view.Gravity
import android.widget.ImageButton
import android.widget.ImageView
import android.view.WindowManager

/**
 * Default [ForceCloseOverlay]: draws an "✕" button above the host activity using a
 * [WindowManager.LayoutParams.TYPE_APPLICATION_PANEL] window, which is anchored to the host
 * activity's token. This never touches the ad SDK's own views, and needs no overlay permission:
 * an application panel is always allowed over its own hosting activity.
 *
 * Drawn with FLAG_NOT_FOCUSABLE so a tap is consumed by the button without taking input focus away
 * from the fullscreen ad underneath.
 */
internal class WindowManagerForceCloseOverlay(
    private val activity: Activity,
    private val createButton: (Activity) -> ImageButton = { host ->
        ImageButton(host).apply {
            // The image is painted at the host's density, and FIT_XY with no background or padding
            // makes it fill the whole window size chosen in attach.
            setImageBitmap(closeButtonBitmap(host.resources.displayMetrics.density))
            scaleType = ImageView.ScaleType.FIT_XY
            background = null
            setPadding(0, 0, 0, 0)
        }
    },
) : ForceCloseOverlay {

    // Set only after a successful addView; detach reads it to know whether there is a window to
    // remove.
    private var button: ImageButton? = null

    override fun attach(onClick: () -> Unit) {
        // Without a window token the panel cannot be anchored, so attach returns before creating a
        // button and the click handler is never registered.
        val decorToken = activity.window?.decorView?.windowToken ?: return
        val density = activity.resources.displayMetrics.density
        // Example: density 2.0 gives a 44 px square button and a 32 px margin.
        val sizePx = (BUTTON_SIZE_DP * density).toInt()
        val marginPx = (BUTTON_MARGIN_DP * density).toInt()

        val createdButton = createButton(activity).apply {
            contentDescription =
                activity.getString(R.string.wild_ads_force_close_content_description)
            setOnClickListener { onClick() }
        }

        val layoutParams = WindowManager.LayoutParams(
            sizePx,
            sizePx,
            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            token = decorToken
            gravity = Gravity.TOP or Gravity.END
            x = marginPx
            // With TOP|END gravity, x is measured from the end edge and y from the top. At density
            // 2.0 with no status bar resource, y is 32 + 48 + 90 = 170 px.
            y = marginPx + statusBarInsetPx() + (TOP_CLEARANCE_DP * density).toInt()
        }

        // addView can throw, for example when the token is no longer valid; the failure is
        // swallowed and button stays null.
        val addResult = runCatching {
            activity.windowManager.addView(createdButton, layoutParams)
        }
        if (addResult.isSuccess) {
            button = createdButton
        }
    }

    override fun detach() {
        // Failures from removeView are ignored and the reference is cleared regardless, so
        // repeated detach calls are harmless.
        button?.let { runCatching { activity.windowManager.removeView(it) } }
        button = null
    }

    private fun statusBarInsetPx(): Int {
        val resourceId = activity.resources.getIdentifier(
            "status_bar_height",
            "dimen",
            "android",
        )
        // getIdentifier returns 0 when the system dimension is not found, so a fixed height scaled
        // by density is used instead.
        return if (resourceId > 0) {
            activity.resources.getDimensionPixelSize(resourceId)
        } else {
            (DEFAULT_STATUS_BAR_DP * activity.resources.displayMetrics.density).toInt()
        }
    }

    companion object {
        private const val BUTTON_SIZE_DP = 22
        private const val BUTTON_MARGIN_DP = 16
        private const val TOP_CLEARANCE_DP = 45
        private const val DEFAULT_STATUS_BAR_DP = 24
        private const val BORDER_WIDTH_DP = 1.5f
        private const val X_STROKE_DP = 1.5f
        private const val X_PADDING_DP = 7f

        /**
         * Draws the close button in code: a translucent dark circle with a light red border and a
         * white cross.
         */
        private fun closeButtonBitmap(density: Float): Bitmap {
            // The bitmap is sized in whole pixels, while size keeps the fractional value used for
            // drawing coordinates.
            val sizePx = (BUTTON_SIZE_DP * density).toInt()
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            val size = BUTTON_SIZE_DP * density
            // Insetting by half the border width keeps the centered stroke inside the bitmap
            // rather than clipped at its edges.
            val circleInset = (BORDER_WIDTH_DP * density) / 2f

            canvas.drawOval(
                RectF(circleInset, circleInset, size - circleInset, size - circleInset),
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.FILL
                    color = Color.argb(0x99, 0x00, 0x00, 0x00)
                },
            )
            canvas.drawOval(
                RectF(circleInset, circleInset, size - circleInset, size - circleInset),
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = BORDER_WIDTH_DP * density
                    color = Color.rgb(0xFF, 0x8C, 0x8C)
                },
            )

            val xInset = X_PADDING_DP * density
            val xPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = X_STROKE_DP * density
                strokeCap = Paint.Cap.ROUND
                color = Color.WHITE
            }
            // Two diagonals between points inset by the padding on each side form the cross; at
            // density 2.0 they run from 14 to 30 px.
            canvas.drawLine(xInset, xInset, size - xInset, size - xInset, xPaint)
            canvas.drawLine(size - xInset, xInset, xInset, size - xInset, xPaint)

            return bitmap
        }
    }
}
