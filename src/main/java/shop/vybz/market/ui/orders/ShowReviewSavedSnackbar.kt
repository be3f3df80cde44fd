/*
 * Shows the error in a snackbar, or a thank-you when error is null. It suspends until the snackbar
 * is dismissed.
 */
package shop.vybz.market.ui.orders

import androidx.compose.material3.SnackbarHostState

internal suspend fun showReviewSavedSnackbar(
    snackbar: SnackbarHostState,
    error: String?,
) {
    snackbar.showSnackbar(error ?: "Review saved — thank you!")
}
