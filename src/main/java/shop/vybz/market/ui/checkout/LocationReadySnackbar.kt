/*
 * Shows a fixed notice that location is ready, and suspends until the snackbar is dismissed.
 */
package shop.vybz.market.ui.checkout

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLocationReadySnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(
        "Location ready — sharing starts from Orders once a rider is assigned.",
    )
}
