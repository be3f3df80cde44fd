/*
 * Uses a snackbar to explain why location permission is needed. It suspends until the snackbar is
 * dismissed.
 */
package shop.vybz.market.ui.orders

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLocationPermissionSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(
        "Vybz needs location permission to share where you are with your rider.",
    )
}
