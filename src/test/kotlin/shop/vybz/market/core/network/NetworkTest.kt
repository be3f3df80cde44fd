/*
 * Pins the user-facing text that ErrorMessages builds from an HTTP status and an optional parsed
 * ApiErrorBody, and from other throwables. For invalid_credentials and for 401, 403 and 429, fixed
 * wording wins over whatever the server sent. Other statuses fall back through error_description,
 * message and error, and then to a sentence based on the status. forThrowable needs a Moshi
 * instance to decode the error body of an HttpException before these rules apply.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.Moshi
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** ErrorMessages. */
class NetworkTest {
    /**
     * A plain Moshi from the default builder; forThrowable uses it to decode the JSON error body.
     */
    private val moshi = Moshi.Builder().build()

    /**
     * Wraps json as an application/json error response in a retrofit HttpException, the same shape
     * a failing call throws.
     */
    private fun http(code: Int, json: String) =
        HttpException(Response.error<Any>(code, json.toResponseBody("application/json".toMediaType())))

    @Test
    fun fixedWordingWinsOverBodyText() {
        val described = ApiErrorBody(error_description = "JWT expired", message = "m")
        assertEquals("Incorrect email or password.",
            ErrorMessages.forHttp(400, described.copy(error = "invalid_credentials")))
        // retry_in fills the wait into the text; without a body the generic 429 wording is used.
        assertEquals("Please wait 30s before requesting another code.",
            ErrorMessages.forHttp(429, described.copy(retry_in = 30)))
        assertEquals("Too many requests — try again shortly.", ErrorMessages.forHttp(429, null))
        assertEquals("Invalid or expired code.", ErrorMessages.forHttp(401, described))
        assertEquals("Not available for this account.", ErrorMessages.forHttp(403, described))
    }

    @Test
    fun otherCodesUseBodyTextThenTheCode() {
        // The fallback order is error_description, then message, then error; the error code itself
        // is used only when nothing else is set.
        assertEquals("Too short", ErrorMessages.forHttp(400,
            ApiErrorBody(error = "weak_password", error_description = "Too short", message = "m")))
        assertEquals("m", ErrorMessages.forHttp(422, ApiErrorBody(error = "weak_password", message = "m")))
        assertEquals("not_found", ErrorMessages.forHttp(404, ApiErrorBody(error = "not_found")))
        // With no body, a 5xx status gets the server-error sentence and any other status gets its
        // number in the text.
        assertEquals("Server error — try again later.", ErrorMessages.forHttp(502, null))
        assertEquals("Request failed (404). Try again.", ErrorMessages.forHttp(404, null))
    }

    @Test
    fun forThrowableReadsTheErrorBodyOfAnHttpException() {
        val body = """{"error":"invalid_credentials","error_description":"Invalid login credentials"}"""
        assertEquals("Incorrect email or password.", ErrorMessages.forThrowable(http(400, body), moshi))
        // Without Moshi the body is not read, so only the code counts.
        assertEquals("Request failed (400). Try again.", ErrorMessages.forThrowable(http(400, body), null))
        // An IOException counts as a connection problem; any other exception gets the generic
        // text.
        assertEquals("Network error — check your connection and try again.",
            ErrorMessages.forThrowable(IOException("reset"), moshi))
        assertEquals("Something went wrong. Try again.", ErrorMessages.forThrowable(IllegalStateException(), moshi))
    }
}
