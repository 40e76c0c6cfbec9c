// Stand-in for text drawing: text fields keep their text and draw nothing.
package text

import fonts.Font
import rs.lib.mp.pixi.DisplayObject

class FontStyle(val font: Font, val size: Int)

class TextField(val style: FontStyle) : DisplayObject() {
    var text = ""
        private set

    fun setText(text: String) { this.text = text }
    fun update() { settings["shownText"] = text }
}

object TextFieldFactory {
    fun create(style: FontStyle): TextField = TextField(style)
}
