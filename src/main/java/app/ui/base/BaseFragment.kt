/*
 * A base fragment that inflates the layout it is given, runs coroutines on the main thread for as
 * long as its view lives, and turns MessageViewModel events into progress dialogs, yes/no dialogs
 * and toasts. Each new view binds the observers again, calls onViewReady only the first time for
 * this fragment, then calls refreshView. Destroying the view cancels its coroutines and calls
 * onCleanup. startTask uses the view model, so it must only be called after onViewCreated has run.
 */
package app.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.bluetooth2.MessageViewModel
import app.bluetooth2.ProgressTask
import app.io.MappedLogWriter
import app.toast.ToastKt
import app.ui.dialog.ConfirmDialog
import com.ixdenix.ags.view.activity.BaseActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren

abstract class BaseFragment(private val layoutId: Int) : Fragment(),
    CoroutineScope {

    private val scope = MainScope()
    /**
     * Set after the first onViewReady and never cleared, so a recreated view does not run
     * onViewReady again.
     */
    private var vmBound = false
    /**
     * Assigned in bindViewModel, so any use before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vm: MessageViewModel
    override val coroutineContext = scope.coroutineContext

    /**
     * ViewModelProvider(this) scopes the model to the fragment, so the same instance outlives any
     * single view.
     */
    open fun createViewModel(): MessageViewModel {
        return ViewModelProvider(this).get(MessageViewModel::class.java)
    }

    open fun onViewReady() {}

    private fun bindViewModel() {
        vm = createViewModel()
        // The host activity must be a BaseActivity, or this cast throws. A null event hides the
        // progress dialog, TextWithFlag shows progress, and TitledText asks a question.
        vm.rawMessages.observe(viewLifecycleOwner) { event ->
            val ba = activity as BaseActivity

            when (event) {
                null -> ba.dismissProgressDialog()

                is MessageViewModel.TextWithFlag -> {
                    when (event.isCancellable) {
                        true -> {
                            // A cancellable progress dialog stops the running work through vm.stop
                            // when the user cancels it.
                            ba.showProgressDialog(event.text) {
                                vm.stop()
                            }
                        }

                        else -> ba.showProgressDialog(event.text, null)
                    }
                }

                is MessageViewModel.TitledText -> {
                    ba.dismissProgressDialog()
                    // The progress dialog is hidden first so that only the question shows. The
                    // dialog cannot be dismissed, so the user must answer, and every answer
                    // reaches vm.setActive.
                    val ac = ConfirmDialog(context!!, event.title, event.body)
                    ac.setCancelable(false)
                    ac.onPositive {
                        vm.setActive(true)
                    }
                    ac.onNegative {
                        vm.setActive(false)
                    }
                    ac.show()
                }

                else -> {}
            }
        }

        vm.messages.observe(viewLifecycleOwner) { event ->
            if (event != null) {
                showErrorMessage(event.isSuccess, event.text)
                // The message is cleared once it is shown, so each one is handled only once.
                vm.clearMessages()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observers live as long as this view, so each new view binds them again.
        bindViewModel()
        if (!vmBound) {
            onViewReady()
            vmBound = true
        }
        // Runs on every view creation, after onViewReady on the first one.
        refreshView()
        MappedLogWriter.write("enter ${javaClass.simpleName}")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(layoutId, container, false)
    }

    abstract fun onCleanup()

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends the view's coroutines; the scope stays usable for a view created later.
        coroutineContext.cancelChildren()
        onCleanup()
    }

    abstract fun refreshView()

    protected fun startTask(task: ProgressTask) {
        vm.attach(task)
    }

    /**
     * Here ok is ignored and a null or blank text shows nothing; subclasses may override this to
     * use ok.
     */
    open fun showErrorMessage(ok: Boolean, msg: String?) {
        if (!msg.isNullOrBlank()) {
            showToast(msg)
        }
    }

    fun showToast(msg: String) {
        ToastKt.showToastText(context!!, msg)
    }

    fun showToastRes(msg: Int) {
        ToastKt.showToastRes(context!!, msg)
    }
}
