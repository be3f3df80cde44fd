/*
 * Shows a fixed notice that location is on, and suspends until the snackbar is dismissed.
 */
package shop.vybz.market.ui.checkout

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLocationOnSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(
        "Location is on — sharing will start from Orders once your rider is assigned.",
    )
}
