// Stand-in for the editor's UI widgets: a hint panel with its label, and the wizard's navigation bar.
package ui

import fonts.FontRegistry
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import text.FontStyle
import text.TextField

class HintPanel : Container() {
    private val label = TextField(FontStyle(FontRegistry.getDefault(), 20))

    fun getLabel(): TextField = label
}

class Navigation {
    private val nextButton = DisplayObject()
    private val backButton = DisplayObject()
    private var title = ""

    fun getNextButton(): DisplayObject = nextButton
    fun getBackButton(): DisplayObject = backButton
    fun setTitle(title: String) { this.title = title }

    fun refresh() {
        nextButton.setVisible(true)
        backButton.setVisible(true)
    }
}
