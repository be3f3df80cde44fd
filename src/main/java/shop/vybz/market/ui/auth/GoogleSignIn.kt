package shop.vybz.market.ui.auth

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "Sign-in with Google on this device", straight to a Google ID-token.
 *
 * Uses **Credential Manager** (`androidx.credentials`) + the Identity library
 * to show the system account picker and return the chosen account's ID-token.
 *
 * - **Hard precondition:** Google signs in ONLY if a Google account is
 *   already signed into the device. No account → this returns
 *   [Result.NoAccount] and the caller should point people to email sign-in.
 * - [WEB_CLIENT_ID] is passed as the SERVER client id, so the returned
 *   ID-token's `aud` is that web client.
 */
object GoogleSignIn {

    /** The Google **Web** client ID used as the server client id. */
    private const val WEB_CLIENT_ID =
        "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    /** True iff Google sign-in is configured for this app (the web client ID
     *  is set). */
    val enabled: Boolean get() = WEB_CLIENT_ID.isNotBlank()

    /**
     * Every outcome is returned as a Result rather than thrown, so callers need no try/catch; only
     * IdToken carries a token.
     */
    sealed interface Result {
        /** Successfully obtained a Google ID-token. */
        data class IdToken(val token: String) : Result
        /** The device has no Google account signed in (add one in Settings). */
        data class NoAccount(val message: String) : Result
        /** Configuration problem or a non-cancellation failure. */
        data class Error(val message: String) : Result
        /** The person dismissed the picker. */
        data object Cancelled : Result
    }

    suspend fun idToken(
        context: Context,
        webClientId: String = WEB_CLIENT_ID,
    ): Result {
        // Checked before any picker UI is shown, so an unconfigured build fails fast with an
        // Error.
        if (!enabled) {
            return Result.Error("Google sign-in is not configured in this build.")
        }
        // Catch order matters: the cancellation and no-credential exceptions are subclasses of
        // GetCredentialException, so catching that first would report them as Error.
        return try {
            withContext(Dispatchers.IO) {
                val credentialManager = CredentialManager.create(context)

                // false lists every Google account on the device, not only ones that already
                // authorized this app, so first-time users can pick.
                val googleIdOption = GetGoogleIdOption.Builder()
                    .setServerClientId(webClientId)
                    .setFilterByAuthorizedAccounts(false)
                    // Always show the picker, even when only one account exists.
                    .setAutoSelectEnabled(false)
                    .build()

                val request = GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build()

                // Suspends while the system picker is open; dismissal and no-account come back as
                // exceptions, not as a result.
                val result = credentialManager.getCredential(context, request)
                val credential = result.credential
                // The Identity library packages its ID-token in a CustomCredential.
                if (credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    // Anything thrown while parsing the credential data falls through to the
                    // generic Exception catch and becomes an Error.
                    Result.IdToken(GoogleIdTokenCredential.createFrom(credential.data).idToken)
                } else {
                    Result.Error("Unexpected credential from Google — try email sign-in.")
                }
            }
        } catch (e: GetCredentialCancellationException) {
            Result.Cancelled
        } catch (e: NoCredentialException) {
            Result.NoAccount(
                "This device has no Google account signed in yet. Pick or add one in this phone's Settings app, or just sign in with email."
            )
        } catch (e: GetCredentialException) {
            // The exception's type string is included to tell failure kinds apart.
            Result.Error("Google sign-in failed (${e.type}). Try email sign-in.")
        } catch (e: Exception) {
            Result.Error("Google sign-in failed — try email sign-in.")
        }
    }

    /** Best-effort clearing of the Credential Manager sign-in state. */
    suspend fun clearState(context: Context) {
        try {
            CredentialManager.create(context)
                .clearCredentialState(ClearCredentialStateRequest())
        } catch (_: Exception) {
            // Non-fatal — failures are ignored.
        }
    }

}
