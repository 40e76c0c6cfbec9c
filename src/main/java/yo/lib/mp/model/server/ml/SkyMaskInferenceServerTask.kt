/*
 * Sends the photo in a blocking HTTP POST inside doStart, so start returns only after the exchange
 * ends. Every failure goes through fail: an unset property, a bad URL, a network error or a status
 * other than 200. On 200 the response body is kept as the mask and the task finishes.
 */
package yo.lib.mp.model.server.ml

import rs.lib.mp.task.Task
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

// Posts the photo to the sky-mask server named by the system property skymask.url and keeps the mask it returns.
class SkyMaskInferenceServerTask(private val photoBytes: ByteArray) : Task() {
    private var mask: ByteArray? = null

    fun getMaskByteArray(): ByteArray? = mask

    override fun doStart() {
        try {
            val url = System.getProperty("skymask.url") ?: throw IOException("skymask.url is not set")
            val request = HttpRequest.newBuilder(URI(url)).POST(HttpRequest.BodyPublishers.ofByteArray(photoBytes)).build()
            val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray())
            if (response.statusCode() != 200) {
                // The error message carries the status code and the response body as text.
                throw IOException("server answered ${response.statusCode()}: ${String(response.body())}")
            }
            // The mask stays null whenever the request failed.
            mask = response.body()
        } catch (e: Exception) {
            fail(e)
            return
        }
        finish()
    }
}
