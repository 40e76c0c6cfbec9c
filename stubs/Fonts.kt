// Stand-in for the font registry: one default font, no glyphs.
package fonts

class Font(val name: String)

object FontRegistry {
    private val default = Font("default")

    fun getDefault(): Font = default
}
