/*
 * Runs a wizard as a sequence of steps over one landscape editor. resume calls the old step's
 * onExit, links the new step to the editor, makes it current and calls its onResume. enter
 * forwards to the current step's onEnter.
 */
package app.wizard

import scene.Landscape
import scene.LandscapeView
import ui.HintPanel
import ui.Navigation

abstract class WizardStep(val title: String) {
    internal var editor: LandscapeEditor? = null

    /**
     * Throws until an editor has resumed this step.
     */
    fun getEditor(): LandscapeEditor = checkNotNull(editor)
    fun getNavigation(): Navigation = getEditor().getNavigation()
    fun getLandscapeView(): LandscapeView = getEditor().getLandscape().getView()

    open fun onResume() {
        getNavigation().setTitle(title)
    }

    abstract fun onEnter()
    abstract fun onExit()
}

// Owns the landscape, the hint panel and the navigation, and runs the wizard's steps.
class LandscapeEditor(private val landscape: Landscape) {
    private val hintPanel = HintPanel()
    private val navigation = Navigation()
    private var step: WizardStep? = null

    fun getLandscape(): Landscape = landscape
    fun getHintPanel(): HintPanel = hintPanel
    fun getNavigation(): Navigation = navigation

    fun resume(step: WizardStep) {
        this.step?.onExit()
        step.editor = this
        this.step = step
        step.onResume()
    }

    /**
     * Throws when no step has been resumed yet.
     */
    fun enter() = checkNotNull(step).onEnter()
}
