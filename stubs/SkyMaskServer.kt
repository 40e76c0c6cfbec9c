// Stand-in for the sky-mask inference server: it answers a PNG mask of the posted photo, white where a pixel
// is sky-coloured (blue its strongest channel, and bright), black elsewhere; 400 for bytes that are no image.
package skymask

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO

fun startSkyMaskServer(port: Int): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { exchange ->
        val photo = ImageIO.read(ByteArrayInputStream(exchange.requestBody.readBytes()))
        val body = if (photo == null) "not an image".toByteArray() else skyMask(photo)
        exchange.sendResponseHeaders(if (photo == null) 400 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    return server
}

private fun skyMask(photo: BufferedImage): ByteArray {
    val mask = BufferedImage(photo.width, photo.height, BufferedImage.TYPE_BYTE_BINARY)
    for (y in 0 until photo.height) {
        for (x in 0 until photo.width) {
            val rgb = photo.getRGB(x, y)
            val r = rgb shr 16 and 255
            val g = rgb shr 8 and 255
            val b = rgb and 255
            if (b >= r && b >= g && r + g + b >= 300) mask.setRGB(x, y, 0xffffff)
        }
    }
    return ByteArrayOutputStream().also { ImageIO.write(mask, "png", it) }.toByteArray()
}

fun main(args: Array<String>) {
    val server = startSkyMaskServer(args.firstOrNull()?.toInt() ?: 8765)
    println("sky-mask server listening on http://localhost:${server.address.port}/")
}
