/*
 * View model for a wizard step that obtains a sky mask for a photo. setup supplies the landscape
 * id, photo, optional existing mask and result callback, and ensureMaskDetected runs server
 * inference only when no mask is held. startInference builds a SkyMaskInferenceServerTask from the
 * photo bytes, publishes it through events on start, and routes its error and finish to handlers
 * that update errorState, the TaskMonitor and the stored mask. goBack and finishWithResult report
 * BACK or DONE through the callback, then mark the step finished and notify the finish listener.
 */
package app.wizard

import core.Logger
import core.TaskMonitor
import image.ImageData
import locale.translate
import mask.MaskWizard
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskEvent
import viewmodel.ViewModel
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask

open class SkyMaskStep : ViewModel() {
    lateinit var landscapeId: String
    lateinit var photo: ImageData
        private set
    private var mask: ImageData? = null
    private var finished = false
    /**
     * Assigned only by setup, so calling goBack or finishWithResult before setup throws because
     * the lateinit property is uninitialized.
     */
    lateinit var callback: (MaskWizard.Result, ImageData?) -> Unit
        private set
    private var errorEvent: TaskEvent? = null
    private var progress: TaskMonitor? = null
    private var inferenceTask: SkyMaskInferenceServerTask? = null
    /**
     * Carries the inference task to listeners when that task starts.
     */
    val events = Signal()
    /**
     * Holds the failed task's error after an error and null otherwise.
     */
    private var errorState = ObservableValue<Any?>(null)
    private var finishListener: (() -> Unit)? = null
    private val defaultLandscapeId = "paris"
    private val scrollLandscapeId = "paris_scroll"

    override fun onCreate() {}

    fun ensureMaskDetected() {
        // A mask passed to setup skips inference. A finish without mask bytes leaves mask null, so
        // a later call starts a new attempt.
        if (mask == null) {
            startInference()
        }
    }

    fun isFinished(): Boolean = finished

    fun setup(landscapeId: String, photo: ImageData, mask: ImageData?, callback: (MaskWizard.Result, ImageData?) -> Unit) {
        this.landscapeId = landscapeId
        this.photo = photo
        this.mask = mask
        this.callback = callback
    }

    fun cancelInference() {
        inferenceTask?.cancel()
    }

    /**
     * This only works after an inference error. errorEvent is set solely by onInferenceTaskError and
     * cleared when a new inference starts, so otherwise checkNotNull throws.
     */
    fun completeCurrentTask() {
        val event = checkNotNull(errorEvent)
        val listener = event.getErrorHandler()
        // If the error event has no handler, nothing is resolved.
        listener?.resolve(true, true)
    }

    fun finishWithResult() {
        Logger.info("Wizard", "done(), mask=${mask}")
        // The mask is null here if inference has not produced one.
        callback(MaskWizard.Result.DONE, mask)
        finishWizard()
    }

    fun setFinishListener(listener: (() -> Unit)?) {
        finishListener = listener
    }

    fun getHintText(): String = translate("Your photo will be sent to YoWindow server to detect the sky.") + " " +
        translate("The photo will NOT be kept on the server.")

    fun getProgressText(): String = translate("Detecting the sky on the image") + "..."

    fun goBack() {
        Logger.info("Wizard", "goBack()")
        callback(MaskWizard.Result.BACK, null)
        finishWizard()
    }

    private fun startInference() {
        Logger.info("Wizard", "asyncLoadPhotoMask")
        // The previous attempt's error event, error value and monitor are cleared so a retry starts
        // fresh.
        errorEvent = null
        errorState.setValue(null)
        progress?.dispose()
        // The monitor's callback goes through completeCurrentTask, so it is only valid once an
        // error has stored errorEvent.
        progress = TaskMonitor { completeCurrentTask() }
        val s = SkyMaskInferenceServerTask(photo.getData())
        inferenceTask = s
        // addOnce means only the first start of this task is dispatched.
        s.onStartSignal.addOnce { events.dispatch(s) }
        s.onErrorSignal.add(::onInferenceTaskError)
        s.onFinishSignal.add(::onInferenceTaskFinish)
        s.start()
    }

    private fun onInferenceTaskError(e: Event?) {
        val event = e as TaskEvent
        event.consume()
        this.errorEvent = event
        errorState.setValue(event.getTask().getError())
        progress?.onError()
    }

    private fun onInferenceTaskFinish(e: Event?) {
        val task = (e as TaskEvent).getTask() as SkyMaskInferenceServerTask
        Logger.info("Wizard", "onInferenceTaskFinish: ok=${task.isSuccess}")
        errorState.setValue(null)
        // Detaching the handlers stops the finished task from calling back. Clearing inferenceTask
        // makes cancelInference do nothing until the next attempt.
        task.onErrorSignal.remove(::onInferenceTaskError)
        task.onFinishSignal.remove(::onInferenceTaskFinish)
        this.inferenceTask = null
        progress?.onFinish()
        // A missing mask clears the previous one
        val bytes = task.getMaskByteArray()
        mask = if (bytes != null) ImageData(bytes, -1, -1) else null
    }

    private fun finishWizard() {
        // The flag is set before the listener runs, so isFinished already returns true inside the
        // listener.
        finished = true
        Logger.info("Wizard", "finish()")
        finishListener?.invoke()
    }
}
