/*
 * Shows a fixed notice that the app will ask again, suspending until dismissed.
 */
package shop.vybz.market.ui.checkout

import androidx.compose.material3.SnackbarHostState

internal suspend fun showRecheckLaterSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(
        "We'll ask again when your rider is on the way.",
    )
}
