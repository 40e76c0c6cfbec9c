/*
 * Lets the user pan and zoom the landscape. onResume makes the transform state editable, shows the
 * "manifest" camera and a zoom hint, and subscribes to the pan and transforming signals, whose
 * handlers toggle the hint panel and the next/back buttons. onEnter removes those subscriptions,
 * locks editing, switches to preview mode with the "info" camera, and posts to the main thread a
 * task that saves the landscape to a folder.
 */
package app.wizard

import core.Threads
import locale.translate
import yo.lib.mp.model.landscape.SaveLandscapeToFolderTask

class PanCropStep : WizardStep(translate("Pan and Crop")) {

    private fun onLandscapeTransformingChange(e: Any?) {
        updateNavigationButtons()
    }

    private fun onPanStateChange(e: Any?) {
        updateHintPanel()
    }

    // Navigation buttons are hidden while the landscape is being transformed
    private fun updateNavigationButtons() {
        getNavigation().getNextButton().setVisible(!getLandscapeView().getTransformState().isTransforming())
        getNavigation().getBackButton().setVisible(!getLandscapeView().getTransformState().isTransforming())
    }

    private fun updateHintPanel() {
        // The hint is hidden while a pan is in progress and shown again as soon as it ends.
        getEditor().getHintPanel().setVisible(!getLandscapeView().getTransformState().isPanning())
    }

    override fun onEnter() {
        val state = getLandscapeView().getTransformState()
        state.panStateSignal.remove(this::onPanStateChange)
        state.transformingSignal.remove(this::onLandscapeTransformingChange)
        state.setEditable(false)
        getEditor().getHintPanel().setVisible(false)
        getLandscapeView().setPreviewMode(true)
        getLandscapeView().setCamera("info")
        Threads.getMain().post {
            SaveLandscapeToFolderTask(getEditor().getLandscape()).start()
        }
    }

    override fun onResume() {
        super.onResume()
        getEditor().getHintPanel().setVisible(true)
        // trimIndent strips the shared indentation and the blank first and last lines, so the
        // label shows exactly the two translated lines.
        getEditor().getHintPanel().getLabel().setText("""
        ${translate("Arrange the landscape on the screen")}
        ${translate("Zoom with your fingers")}
        """.trimIndent())
        getNavigation().refresh()
        getLandscapeView().setPreviewMode(false)
        getLandscapeView().setCamera("manifest")
        val state = getLandscapeView().getTransformState()
        state.setEditable(true)
        state.panStateSignal.add(this::onPanStateChange)
        state.transformingSignal.add(this::onLandscapeTransformingChange)
        // Both are applied once right away so the hint and buttons match the current state before
        // any signal fires.
        updateHintPanel()
        updateNavigationButtons()
    }

    override fun onExit() {
    }
}
