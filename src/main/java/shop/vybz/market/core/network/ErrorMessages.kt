/*
 * Turns exceptions from network calls into short messages for the user, reading the parsed error
 * body for HTTP failures.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.Moshi
import java.io.IOException
import retrofit2.HttpException

/** Maps caught throwables to short, polite user-safe messages. */
object ErrorMessages {
    /** Extract a message for a thrown exception, parsing HTTP error bodies. */
    fun forThrowable(e: Throwable, moshi: Moshi?): String = when (e) {
        is HttpException -> forHttp(e.code(), e.errorBody(moshi))
        is IOException -> "Network error — check your connection and try again."
        else -> "Something went wrong. Try again."
    }

    fun forHttp(code: Int, body: ApiErrorBody?): String {
        val err = body?.error
        val desc = body?.error_description ?: body?.message
        // The checks run in order, so fixed status messages win over the server's text; for
        // example, a 500 whose body has error_description shows that text, while a 401 always
        // shows the code message.
        return when {
            code == 400 && err == "invalid_credentials" -> "Incorrect email or password."
            code == 429 -> {
                val wait = body?.retry_in
                if (wait != null) "Please wait ${wait}s before requesting another code."
                else "Too many requests — try again shortly."
            }
            code == 401 -> "Invalid or expired code."
            code == 403 -> "Not available for this account."
            desc != null -> desc
            err != null -> err
            code >= 500 -> "Server error — try again later."
            else -> "Request failed ($code). Try again."
        }
    }

    fun HttpException.errorBody(moshi: Moshi?): ApiErrorBody? = try {
        // Returns null when moshi is null, and any exception thrown while reading or parsing the
        // body also ends in null.
        moshi?.adapter(ApiErrorBody::class.java)?.fromJson(response()?.errorBody()?.string())
    } catch (_: Exception) {
        null
    }
}
