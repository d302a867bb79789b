/*
 * One class serves two callbacks, selected by which constructor built it. Branch 0 commits a
 * paragraph edit from the written segments and returns a Boolean. Branch 1 takes a Context, builds
 * a RiveAnimationView from file bytes and returns that view. The private fields are shared by both
 * roles and cast back to their real types inside invoke. The Rive file and view-model instance go
 * into caller-supplied states, and if loading fails the code releases them and clears those states
 * before reporting false.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.data.model.WikiSegment
import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.File
import app.rive.runtime.kotlin.core.ViewModelInstance
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.websocket.GeoGameRiveAsset
import com.dalbenex.eltatec.ui.component.main.MainViewModel

/**
 * 合并的回调：
 * - 0：提交段落编辑，失败时提示；
 * - 1：由字节创建 Rive 视图，绑定视图模型与注解，经回调报告结果；失败时释放已建的资源。
 */
@Suppress("UNCHECKED_CAST")
internal class WikiRiveLambda : (Any?) -> Any? {

    /**
     * Set to 0 by the edit constructor and to 1 by the bytes constructor; invoke chooses its path
     * on this alone.
     */
    private val branch: Int

    /**
     * Holds the WikiParagraphEdit in branch 0 and the Rive file bytes in branch 1.
     */
    private val editOrBytes: Any?

    private val sectionsOrAsset: Any?

    private val itemOrCallback: Any?

    private val viewModelOrInputs: Any?

    private val firstState: MutableState<*>

    /**
     * Holds the pending edit state in branch 0 and the view-model instance state in branch 1.
     */
    private val secondState: MutableState<*>

    /**
     * Holds the Context used for the failure message in branch 0 and the input name set in branch
     * 1.
     */
    private val contextOrSet: Any?

    constructor(
        edit: WikiParagraphEdit,
        sections: List<*>,
        item: UserEncyclopediaItem,
        viewModel: MainViewModel,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        context: Context,
    ) {
        // Branch 0 stores its Context here but gets the written segments from invoke's argument.
        this.branch = 0
        this.editOrBytes = edit
        this.sectionsOrAsset = sections
        this.itemOrCallback = item
        this.viewModelOrInputs = viewModel
        this.firstState = firstState
        this.secondState = secondState
        this.contextOrSet = context
    }

    /**
     * Branch 1 gets its Context only later, from invoke's argument.
     */
    constructor(
        bytes: ByteArray,
        asset: GeoGameRiveAsset,
        onLoaded: (Boolean) -> Unit,
        fileState: MutableState<*>,
        instanceState: MutableState<*>,
        inputs: Map<*, *>,
        names: Set<*>,
    ) {
        // Inputs and names are stored as read-only types and cast back to String-keyed types when
        // they are synced.
        this.branch = 1
        this.editOrBytes = bytes
        this.sectionsOrAsset = asset
        this.itemOrCallback = onLoaded
        this.firstState = fileState
        this.secondState = instanceState
        this.viewModelOrInputs = inputs
        this.contextOrSet = names
    }

    /**
     * The result is the commit's Boolean in branch 0 and a RiveAnimationView in branch 1, on
     * success or failure.
     */
    override fun invoke(p1: Any?): Any? {
        if ((branch) == 0) {
            val written = p1 as List<*>
            @Suppress("UNCHECKED_CAST")
            val ok = commitParagraphEdit(
                editOrBytes as WikiParagraphEdit,
                sectionsOrAsset as List<WikiSegment>,
                itemOrCallback as UserEncyclopediaItem,
                viewModelOrInputs as MainViewModel,
                firstState as MutableState<Pair<Int, List<WikiSegment>>?>,
                secondState as MutableState<WikiParagraphEdit?>,
                written as List<WikiSegment>,
            )
            // The Boolean is still returned when a message is shown, so callers can react to the
            // failure as well.
            if (!ok) {
                (viewModelOrInputs as MainViewModel).showMessage((contextOrSet as Context).getString(0x7f130620))
            }
            return ok
        }

        val bytes = editOrBytes as ByteArray
        val gameAsset = sectionsOrAsset as GeoGameRiveAsset
        val onLoaded = itemOrCallback as (Boolean) -> Unit
        val fileState = firstState as MutableState<Any?>
        val instanceState = secondState as MutableState<Any?>
        val inputs = viewModelOrInputs as Map<*, *>
        val names = contextOrSet as Set<*>
        val context = p1 as Context

        // The view is created before the try so that the failure path still has a view to return.
        val view = RiveAnimationView(context = context)
        try {
            // The file is stored right away so that a later failure can release it.
            val riveFile = File(bytes = bytes)
            fileState.value = riveFile

            val artboardName = gameAsset.artboard
            val internalStateMachine = gameAsset.stateMachine

            // No animation name is passed; the named artboard and state machine drive playback,
            // which starts at once.
            view.setRiveFile(riveFile, artboardName, null, internalStateMachine, autoplay = true)

            // With a blank view-model name no instance is created or bound, and the instance state
            // stays as it was.
            if (gameAsset.viewModel.isNotBlank()) {
                val viewModel = riveFile.getViewModelByName(gameAsset.viewModel)
                // A named instance is used when one is given; otherwise the view model's default
                // instance is used.
                val viewModelInstance = if (gameAsset.viewModelInstance.isNotBlank()) {
                    viewModel.createInstanceFromName(gameAsset.viewModelInstance)
                } else {
                    viewModel.createDefaultInstance()
                }
                // The acquire is matched by the release in the failure path.
                viewModelInstance.acquire()
                instanceState.value = viewModelInstance

                // If no state machine has the asset's name, first throws NoSuchElementException,
                // and the catch below sends control to cleanup.
                synchronized(riveFile.lock) {
                    view.controller.stateMachines
                        .first { machine -> machine.name == gameAsset.stateMachine }
                        .viewModelInstance = viewModelInstance
                }
            }

            // Inputs are synced under the same file lock as the binding above.
            synchronized(riveFile.lock) {
                syncRiveInputs(view, names as MutableSet<String>, instanceState as MutableState<ViewModelInstance?>, gameAsset, inputs as Map<String, Boolean>)
            }

            // Volume is 0, so the animation plays muted.
            view.setVolume(0.00f)
            onLoaded.invoke(true)
            return view
        } catch (_: Exception) {
        }

        // 加载失败：解除文件并释放已创建的实例与文件
        view.controller.file = (null)
        (instanceState.value as ViewModelInstance?)?.release()
        // The instance state is cleared after release so nothing holds a released instance.
        instanceState.value = null
        (fileState.value as File?)?.release()
        // The file state is cleared after release, so the next load starts from an empty state.
        fileState.value = null
        // Any exception in the try ends here: the callback hears false and the caller still gets
        // an empty view.
        onLoaded.invoke(false)
        return view
    }
}
