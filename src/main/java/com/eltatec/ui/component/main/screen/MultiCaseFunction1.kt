/*
 * Packs many small Compose callbacks into one function object: the integer kind fixed at
 * construction picks which branch of invoke runs, and the slots first, second and third hold that
 * branch's inputs. A caller builds an instance with the slot contents that the chosen branch
 * expects, then passes it wherever a one-argument lambda is wanted; invoke casts the slots and its
 * argument p0 to the types that branch needs. The branches cover drawing (a mesh gradient and a
 * faded content layer), semantics setup, disposable effects for a map view and a lifecycle
 * observer, and handlers for Rive teardown, wiki titles, segment saving, avatar cropping, date
 * picking and chat sending. Apart from what the branches write into the MutableState objects they
 * capture, no state is kept between calls.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.VertexMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner

import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.File
import app.rive.runtime.kotlin.core.ViewModelInstance

import coil.ImageLoader

import com.canhub.cropper.CropImageView
import com.mapbox.maps.MapView
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.WikiSegment
import com.dalbenex.eltatec.data.model.wikiTitleProblem
import com.dalbenex.eltatec.data.model.websocket.OnlineModeUiState
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.MediaSelectionTarget
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.SelectedMediaKind
import com.dalbenex.eltatec.ui.component.main.buildMediaSelectionContext
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

import java.text.NumberFormat
import java.time.LocalDate
import java.time.ZoneId

/**
 * Any kind from 0 to 13 has its own branch, and any other value falls through to the else branch.
 * A slot whose contents do not match what the branch casts it to fails with ClassCastException
 * when invoke runs, not when the instance is built.
 */
class MultiCaseFunction1 : (Any?) -> Any? {
    /**
     * Selects the branch of invoke. It is immutable, so one instance always runs the same branch.
     */
    @JvmField
    val kind: Int

    /**
     * The three slots are exposed as plain fields through JvmField. Their meaning changes with
     * kind, so the branch that reads them is the only guide to what they hold.
     */
    @JvmField
    val first: Any?

    @JvmField
    val third: Any?

    @JvmField
    val second: Any?

    constructor(
        presentation: HomeNotificationPresentation,
        pageShadowPaint: Paint,
        alpha: State<Float>,
    ) {
        // The dedicated constructor always builds the kind 2 fading draw. Note the order: alpha is
        // stored in second and the paint in third, which is where branch 2 reads them.
        kind = 2
        first = presentation
        third = pageShadowPaint
        second = alpha
    }

    /**
     * This is the general constructor. Its parameter order (first, kind, second, third) differs
     * from the field order, so a caller must match the slots to the branch's casts.
     */
    constructor(first: Any?, kind: Int, second: Any?, third: Any?) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p0: Any?): Any? {
        // The value returned depends on the branch. Most return Unit; kind 4 returns a Boolean,
        // kind 5 an IntOffset, kind 9 a nullable User, and kinds 7 and 8 the result of onDispose.
        return when (kind) {
            0 -> {
                // Mesh gradient: each of the 2x2 cells is subdivided into a 9x9 vertex grid
                val points = first as List<Offset>
                val colors = second as List<Color>
                val paint = third as Paint
                val scope = p0 as DrawScope
                val canvas = scope.drawContext.canvas
                val width = scope.size.width
                val height = scope.size.height
                // The capacities follow from the grid. There are 4 cells of 81 vertices, giving
                // 324, and 4 cells of 64 quads with 6 indices each, giving 1536.
                val positions = ArrayList<Offset>(324)
                val vertexColors = ArrayList<Color>(324)
                val indices = ArrayList<Int>(1536)
                for (row in 0 until 2) {
                    for (column in 0 until 2) {
                        // Picks a cell's four corners from the 3x3 grid. For row 1, column 0,
                        // topLeft is 3, topRight is 4, bottomLeft is 6 and bottomRight is 7.
                        val topLeft = row * 3 + column
                        val topRight = topLeft + 1
                        val bottomLeft = topLeft + 3
                        val bottomRight = topLeft + 4
                        // Each cell appends its own 81 vertices, so base (0, 81, 162 or 243)
                        // shifts that cell's indices onto its own vertices. Edge vertices shared
                        // with a neighbouring cell are therefore stored twice.
                        val base = positions.size
                        for (yIndex in 0 until 9) {
                            val steps = 8f
                            val v = yIndex / steps
                            for (xIndex in 0 until 9) {
                                val u = xIndex / steps
                                val p00 = points[topLeft]
                                val p01 = points[topRight]
                                val p10 = points[bottomLeft]
                                val p11 = points[bottomRight]
                                // This is bilinear interpolation. The point is interpolated along
                                // the top and bottom edges by u, then between those two results by
                                // v. At u = v = 0.5 it lands on the average of the four corners.
                                val topX = (p01.x - p00.x) * u + p00.x
                                val topY = (p01.y - p00.y) * u + p00.y
                                val bottomX = (p11.x - p10.x) * u + p10.x
                                val bottomY = (p11.y - p10.y) * u + p10.y
                                val x = (bottomX - topX) * v + topX
                                val y = (bottomY - topY) * v + topY
                                positions.add(Offset(x * width, y * height))
                                val c00 = colors[topLeft]
                                val c01 = colors[topRight]
                                val c10 = colors[bottomLeft]
                                val c11 = colors[bottomRight]
                                // Colour is blended in the same bilinear way as position, so the
                                // gradient follows the warped grid.
                                vertexColors.add(lerp(lerp(c00, c01, u), lerp(c10, c11, u), v))
                            }
                        }
                        for (yIndex in 0 until 8) {
                            for (xIndex in 0 until 8) {
                                // Each quad becomes two triangles: (vertex, below, right) and
                                // (right, below, vertex + 10). vertex + 10 is the corner one row
                                // down and one column right in the 9-wide grid.
                                val vertex = yIndex * 9 + base + xIndex
                                val right = vertex + 1
                                val below = vertex + 9
                                indices.add(vertex)
                                indices.add(below)
                                indices.add(right)
                                indices.add(right)
                                indices.add(below)
                                indices.add(vertex + 10)
                            }
                        }
                    }
                }
                canvas.drawVertices(
                    Vertices(VertexMode.Triangles, positions, positions, vertexColors, indices),
                    BlendMode.SrcOver,
                    paint,
                )
                Unit
            }
            1 -> {
                val onLoadedChange = first as (Boolean) -> Unit
                val viewModelInstance = second as MutableState<ViewModelInstance?>
                val riveFile = third as MutableState<File?>
                // The file is detached from the view's controller before the view model instance
                // and the file are released. After release, both states are set to null so they no
                // longer point at released objects, and the loaded flag is reported as false.
                val view = p0 as RiveAnimationView
                view.controller.file = null
                viewModelInstance.value?.release()
                viewModelInstance.value = null
                riveFile.value?.release()
                riveFile.value = null
                onLoadedChange(false)
                Unit
            }
            2 -> {
                val presentation = first as HomeNotificationPresentation
                val alpha = second as State<Float>
                val pageShadowPaint = third as Paint
                val block = p0 as ContentDrawScope
                // The clamped alpha picks one of three cases. At 1 the content is drawn directly
                // with no layer. At 0 nothing is drawn at all. In between, the content is drawn
                // into a layer that is composited at that alpha.
                val scrims = alpha.value.coerceIn(0.0f, 1.0f)
                if (scrims >= 1.0f) {
                    block.drawContent()
                } else if (scrims > 0.0f) {
                    val contentHeight = block.size.height
                    val targetHeight = presentation.targetHeight
                    val lastPanelHeight = presentation.lastPanelHeight
                    // The layer is made tall enough to cover content that may extend below the
                    // node. For example, with height 800, targetHeight 1200, a page margin of 32px
                    // (giving 64 plus a panel of 300, so 364) and rows reaching 1100, layerBottom
                    // is 1200.
                    val panelBottom = with(block) { FcSpacing.pageMargin.toPx() } * 2 + lastPanelHeight
                    val rowsBottom = presentation.rows.maxOfOrNull { it.lastTop + it.lastHeight }
                    val layerBottom = maxOf(
                        contentHeight,
                        targetHeight.toFloat(),
                        panelBottom,
                        rowsBottom?.toFloat() ?: 0f,
                    )
                    pageShadowPaint.alpha = scrims
                    block.drawContext.canvas.saveLayer(
                        Rect(0f, 0f, block.size.width, layerBottom),
                        pageShadowPaint,
                    )
                    // The finally block pairs restore with saveLayer, so the canvas save stack
                    // stays balanced even if drawContent throws.
                    try {
                        block.drawContent()
                    } finally {
                        block.drawContext.canvas.restore()
                    }
                }
                Unit
            }
            3 -> {
                val channel = first as Channel
                val influenceLabel = second as String
                val channelInfluenceFormatter = third as NumberFormat
                val newSelections = p0 as SemanticsPropertyReceiver
                // Builds a spoken description from the channel name, the label and the influence
                // value formatted by the supplied NumberFormat.
                newSelections.contentDescription =
                    "${channel.channelName}, $influenceLabel ${channelInfluenceFormatter.format(channel.influence)}"
                Unit
            }
            4 -> {
                val wikiSegments = first as List<UserEncyclopediaItem>
                val mainViewModel = second as MainViewModel
                val context = third as Context
                val title = p0 as String
                // A non-null reason rejects the title. The reason is shown to the user and nothing
                // is created. The Boolean result tells the caller whether the title was accepted.
                val reason = wikiTitleProblem(title, null, wikiSegments)
                if (reason != null) {
                    showWikiTitleProblem(mainViewModel, context, reason)
                } else {
                    mainViewModel.userService.createUserEncyclopedia(title)
                }
                reason == null
            }
            5 -> {
                val anchor = first as Rect
                val density = second as Density
                val bounds = third as MutableState<Rect>
                // Places the popup 4dp to the right of the anchor's right edge and 16dp above the
                // anchor's vertical centre, relative to bounds' top-left. At density 2, with
                // anchor.right 300, bounds.left 100, center.y 500 and bounds.top 50, the result is
                // (208, 418). toInt truncates any fraction.
                val offsetX = anchor.right - bounds.value.left
                IntOffset(
                    (density.run { 4.dp.toPx() } + offsetX).toInt(),
                    (anchor.center.y - bounds.value.top - density.run { 16.dp.toPx() }).toInt(),
                )
            }
            6 -> {
                val item = first as UserEncyclopediaItem
                val mainViewModel = second as MainViewModel
                val state = third as MutableState<Pair<Int, List<WikiSegment>>?>
                val ordered = p0 as List<WikiSegment>
                // The ordered segments, the item and the shared state are all handed to
                // saveSegments, which does the saving.
                saveSegments(mainViewModel, state, item, ordered)
                Unit
            }
            7 -> {
                val mapView = first as MutableState<MapView?>
                val styleLoaded = second as MutableState<Boolean>
                val mapReady = third as MutableState<Boolean>
                val scope = p0 as DisposableEffectScope
                val view = mapView.value
                // With no MapView yet, the branch registers an empty dispose, because a disposable
                // effect must still return a result.
                if (view == null) {
                    scope.onDispose { }
                } else {
                    // Both flags are seeded from the current style state before subscribing, so a
                    // style that has already loaded is reflected at once. On dispose, all three
                    // subscriptions are cancelled and mapReady is reset to false; styleLoaded
                    // keeps its last value.
                    styleLoaded.value = view.mapboxMap.isStyleLoaded()
                    mapReady.value = styleLoaded.value
                    val mapStyleLoadedCancelable =
                        view.mapboxMap.subscribeStyleLoaded(CameraChangeListener(styleLoaded, mapReady))
                    val mapLoadedCancelable =
                        view.mapboxMap.subscribeMapLoaded(CameraChangeListener(styleLoaded, mapReady))
                    val mapLoadingErrorCancelable =
                        view.mapboxMap.subscribeMapLoadingError(MapLoadErrorHandler(mapReady))
                    scope.onDispose {
                        mapStyleLoadedCancelable.cancel()
                        mapLoadedCancelable.cancel()
                        mapLoadingErrorCancelable.cancel()
                        mapReady.value = false
                    }
                }
            }
            8 -> {
                val lifecycleOwner = first as LifecycleOwner
                val resumed = second as MutableState<Boolean>
                val model = third as PlanetViewModel
                val scope = p0 as DisposableEffectScope
                // The observer is added when the effect starts. On dispose it is removed first;
                // then pending sync is flushed, and only after that is the map lifecycle suspended
                // with transforms written to storage.
                val resumeObserver = LifecycleResumeObserver(resumed)
                lifecycleOwner.lifecycle.addObserver(resumeObserver)
                scope.onDispose {
                    lifecycleOwner.lifecycle.removeObserver(resumeObserver)
                    model.flushAllPendingSyncOnExit()
                    model.suspendMapLifecycle(syncTransformsToStorage = true)
                }
            }
            9 -> {
                val location = first as PlanetViewModel
                val locateUserUiState = second as MainViewModel
                val planets = third as State<OnlineModeUiState>
                val selectedUserCode = p0 as String
                // The binding is used only when its peer matches the selected code.
                val binding = planets.value.binding?.takeIf { it.peerUserCode == selectedUserCode }
                // The user is looked up in order: chapter participants first (the first match
                // across the map's values), then contacts, and finally a User built from the
                // matching binding's peer fields. The result is null if no source has the code.
                location.chapterActivities.participants.values
                    .firstNotNullOfOrNull { users -> users.firstOrNull { it.userCode == selectedUserCode } }
                    ?: locateUserUiState.contactItems.firstOrNull { it.userCode == selectedUserCode }
                    ?: binding?.let {
                        User(
                            userCode = selectedUserCode,
                            nickname = it.peerNickname,
                            avatarImageUrl = it.peerAvatarImageUrl,
                        )
                    }
            }
            10 -> {
                val style = first as Int?
                val styleLabel = second as String
                val onMarkerClick = third as () -> Unit
                val marker = p0 as SemanticsPropertyReceiver
                // Marks the marker as a button, described by style and label. The click action
                // returns true to report that the click was handled.
                marker.contentDescription = "$style. $styleLabel"
                marker.role = Role.Button
                marker.onClick(action = { onMarkerClick(); true })
                Unit
            }
            11 -> {
                val mainViewModel = first as MainViewModel
                val pendingSelectionKey = second as MutableState<String>
                val imageLoader = third as ImageLoader
                val result = p0 as CropImageView.CropResult
                // The pending key is cleared whatever the outcome. The ticket goes on to the
                // upload only if it exists, the crop succeeded with a URI, and the ticket is owned
                // by the avatar-image selection context. In every other case, a ticket that was
                // taken is released.
                val ticket = mainViewModel.mediaSelections.takeTicket(pendingSelectionKey.value)
                pendingSelectionKey.value = ""
                if (ticket != null && result.isSuccessful && result.uriContent != null &&
                    mainViewModel.mediaSelections.owns(
                        ticket,
                        mainViewModel.buildMediaSelectionContext(
                            MediaSelectionTarget.Avatar,
                            SelectedMediaKind.Image,
                        ),
                    )
                ) {
                    // uriContent is read into a local so that it can be used as a non-null value.
                    val uri = result.uriContent
                    if (uri != null) {
                        mainViewModel.setAvatarImageUri(uri)
                        mainViewModel.uploadAvatarImage(uri, ticket, SwitchLambda(mainViewModel, imageLoader, 19))
                    }
                } else {
                    ticket?.let { mainViewModel.mediaSelections.release(it) }
                }
                Unit
            }
            12 -> {
                val displayZoneId = first as ZoneId
                val datePickerVisible = second as MutableState<Boolean>
                val draft = third as MutableState<ScheduledPublishDraft>
                val date = p0 as LocalDate
                // Hides the picker and replaces the draft with a copy that has the picked date
                // applied in the display zone.
                datePickerVisible.value = false
                draft.value = draft.value.withDate(date, displayZoneId)
                Unit
            }
            13 -> {
                val mainViewModel = first as MainViewModel
                val focusManager = second as FocusManager
                val chatInput = third as MutableState<TextFieldValue>
                // Empty text is not sent. Either way the input is reset to an empty TextFieldValue
                // and focus is dropped.
                if (chatInput.value.text != "") {
                    mainViewModel.sendMessage(chatInput.value.text)
                }
                chatInput.value = TextFieldValue()
                focusManager.clearFocus()
                Unit
            }
            else -> {
                // Handles every kind outside 0 to 13.
                val description = first as String
                val state = second as String
                val onClickState = third as State<*>
                val userCode = p0 as SemanticsPropertyReceiver
                userCode.role = Role.Button
                userCode.contentDescription = description
                userCode.stateDescription = state
                // onClickState.value is read at click time, so the latest lambda stored in the
                // state runs, not the one present when the semantics were set.
                userCode.onClick(action = { (onClickState.value as () -> Unit)(); true })
                Unit
            }
        }
    }
}
