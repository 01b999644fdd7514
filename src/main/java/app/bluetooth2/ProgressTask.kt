/*
 * Base for tasks that launch coroutines in a supplied scope and report to a notifier. Progress,
 * titled text and raw data go through onValue, while a final success flag and message go through
 * onMessage.
 */
package app.bluetooth2

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Base class for a task that reports progress, data and results to a notifier.
 */
abstract class ProgressTask {
    /**
     * context, scope and notifier must be set before start() or any post or addJob call; reading
     * an unset one throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    lateinit var scope: CoroutineScope
    lateinit var notifier: MessageViewModel.Listener

    private val jobs = mutableListOf<Job>()

    abstract fun start()

    protected fun addJob(block: suspend () -> Unit) {
        jobs.add(scope.launch { block() })
    }

    /**
     * Cancels every job launched so far. The list is never cleared, so a later call cancels the
     * same jobs again, which has no effect on finished ones.
     */
    open fun cancelJobs() {
        for (job in jobs) job.cancel()
    }

    protected fun postMessage(title: String, content: String?) {
        notifier.onValue(MessageViewModel.TitledText(title, content))
    }

    open fun setActive(active: Boolean) {}

    protected fun postProgress(msg: String, cancellable: Boolean = false) {
        notifier.onValue(MessageViewModel.TextWithFlag(msg, cancellable))
    }

    protected fun postData(data: Any?) {
        notifier.onValue(data)
    }

    protected fun postResult(success: Boolean, message: String? = null) {
        notifier.onMessage(MessageViewModel.StatusMessage(success, message))
    }
}
