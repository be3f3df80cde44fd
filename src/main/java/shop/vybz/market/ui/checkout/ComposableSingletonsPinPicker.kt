/*
 * Holds fixed icon and label content as top-level composable lambdas, each created once and shared
 * by every caller, so passing one as a slot reuses the same instance on each recomposition.
 */
package shop.vybz.market.ui.checkout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The second argument is the content description that screen readers announce, as for each icon
 * below.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Close")
}

internal val pasteLinkHint: @Composable () -> Unit = {
    Text("Paste a Google Maps link", style = MaterialTheme.typography.bodySmall)
}

internal val zoomInIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, "Zoom in")
}

internal val zoomOutIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Remove, "Zoom out")
}

internal val myLocationIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MyLocation, "My location")
}

/**
 * The RowScope receiver matches the content slot type of Material3 buttons; Text here does not use
 * it.
 */
internal val cancelText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val saveText: @Composable RowScope.() -> Unit = {
    Text("Save pin")
}
