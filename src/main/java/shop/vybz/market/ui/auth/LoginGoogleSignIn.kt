/*
 * Suspends while requesting a Google ID token, then passes a token to signInWithGoogle and a
 * no-account or error message to notify.
 */
package shop.vybz.market.ui.auth

import android.content.Context

import shop.vybz.market.ui.AuthViewModel

internal suspend fun loginWithGoogleSignIn(
    context: Context,
    viewModel: AuthViewModel,
) {
    when (val result = GoogleSignIn.idToken(context)) {
        is GoogleSignIn.Result.IdToken -> viewModel.signInWithGoogle(result.token)
        is GoogleSignIn.Result.NoAccount -> viewModel.notify(result.message)
        is GoogleSignIn.Result.Error -> viewModel.notify(result.message)
        // A cancelled request does nothing, so no message is shown.
        GoogleSignIn.Result.Cancelled -> Unit
    }
}
