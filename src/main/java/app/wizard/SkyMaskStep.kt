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
    private lateinit var _callback: (MaskWizard.Result, ImageData?) -> Unit
    val callback: (MaskWizard.Result, ImageData?) -> Unit
        get() = _callback
    private var maskTask: TaskEvent? = null
    private var progress: TaskMonitor? = null
    private var inferenceTask: SkyMaskInferenceServerTask? = null
    val events = Signal()
    private var errorState = ObservableValue<Any?>(null)
    private var finishListener: (() -> Unit)? = null
    private val defaultLandscapeId = "paris"
    private val scrollLandscapeId = "paris_scroll"

    override fun onCreate() {}

    /**
     * A mask passed to setup skips inference entirely. Call setup first, since startInference
     * reads photo.
     */
    fun ensureMaskDetected() {
        if (mask == null) {
            startInference()
        }
    }

    fun isFinished(): Boolean = finished

    /**
     * This must run before any other use, because landscapeId, photo and the callback are lateinit
     * and throw if read first.
     */
    fun setup(landscapeId: String, photo: ImageData, mask: ImageData?, callback: (MaskWizard.Result, ImageData?) -> Unit) {
        this.landscapeId = landscapeId
        this.photo = photo
        this.mask = mask
        this._callback = callback
    }

    fun cancelInference() {
        inferenceTask?.cancel()
    }

    /**
     * This only works after an inference error. maskTask is set solely by onInferenceTaskError and
     * cleared when a new inference starts, so otherwise checkNotNull throws.
     */
    fun completeCurrentTask() {
        val activeTask = checkNotNull(maskTask)
        val listener = activeTask.getErrorHandler()
        listener?.resolve(true, true)
    }

    fun finishWithResult() {
        Logger.info("Wizard", "done(), mask=${mask}")
        callback(MaskWizard.Result.DONE, mask)
        finishWizard()
    }

    fun setFinishListener(listener: (() -> Unit)?) {
        finishListener = listener
    }

    fun getHintText(): String = translate("Your photo will be sent to YoWindow server to detect the sky.") + " " +
        translate("The photo will NOT be kept on the server.")

    fun getProgressText(): String = translate("Detecting the sky on the image") + "..."

    fun goBack2() {
        Logger.info("Wizard", "goBack()")
        callback(MaskWizard.Result.BACK, null)
        finishWizard()
    }

    private fun startInference() {
        Logger.info("Wizard", "asyncLoadPhotoMask")
        // The previous attempt's error task, error value and monitor are cleared so a retry starts
        // fresh.
        maskTask = null
        errorState.setValue(null)
        progress?.dispose()
        progress = TaskMonitor { completeCurrentTask() }
        val s = SkyMaskInferenceServerTask(photo.getData())
        inferenceTask = s
        s.onStartSignal.addOnce { events.dispatch(s) }
        s.onErrorSignal.add(::onInferenceTaskError)
        s.onFinishSignal.add(::onInferenceTaskFinish)
        s.start()
    }

    private fun onInferenceTaskError(e: Event?) {
        val it = e as TaskEvent
        it.consume()
        // The event is kept so completeCurrentTask can reach its error handler.
        this.maskTask = it
        errorState.setValue(it.getTask().getError())
        progress?.onError()
    }

    private fun onInferenceTaskFinish(e: Event?) {
        val it = (e as TaskEvent).getTask() as SkyMaskInferenceServerTask
        Logger.info("Wizard", "onInferenceTaskFinish: ok=${it.isSuccess}")
        errorState.setValue(null)
        it.onErrorSignal.remove(::onInferenceTaskError)
        it.onFinishSignal.remove(::onInferenceTaskFinish)
        // This is cleared so a later cancelInference does nothing to a finished task.
        this.inferenceTask = null
        progress?.onFinish()
        // A missing mask clears the previous one
        val bytes = it.getMaskByteArray()
        mask = if (bytes != null) ImageData(bytes, -1, -1) else null
    }

    private fun finishWizard() {
        // This is set before the listener runs so the listener sees isFinished() as true.
        finished = true
        Logger.info("Wizard", "finish()")
        finishListener?.invoke()
    }

    companion object
}
