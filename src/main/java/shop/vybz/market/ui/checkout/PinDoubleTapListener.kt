package shop.vybz.market.ui.checkout

import android.view.GestureDetector
import android.view.MotionEvent
import org.osmdroid.views.MapView

/** Double-tap zooms in, anchored at the tap point. */
internal class PinDoubleTapListener(private val map: MapView) : GestureDetector.SimpleOnGestureListener() {
    // Single taps are left to the default handling (`onSingleTapConfirmed` returns false).
    override fun onDoubleTap(e: MotionEvent): Boolean {
        // Tap coordinates are view-relative pixels truncated to Int; returning true consumes the
        // double tap.
        map.controller.zoomInFixing(e.x.toInt(), e.y.toInt()); return true
    }
}
