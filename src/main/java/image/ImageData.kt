/*
 * Wraps encoded image bytes with a width and a height. getData returns the same array it was
 * given.
 */
package image

class ImageData(private val data: ByteArray, val width: Int, val height: Int) {
    fun getData(): ByteArray = data
}
