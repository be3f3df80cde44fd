/*
 * Shows the error in a snackbar, or a confirmation when error is null. It suspends until the
 * snackbar is dismissed.
 */
package shop.vybz.market.ui.orders

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCancellationSnackbar(
    snackbar: SnackbarHostState,
    error: String?,
) {
    snackbar.showSnackbar(error ?: "Cancellation requested.")
}
