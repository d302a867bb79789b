/*
 * Syncs the experience overlay's shape and 3D model layers on a Mapbox map from the current
 * adventure frames, in one pass per call. When the map is hidden, it only pauses both controllers.
 * Otherwise it binds both controllers to the view's map, unpauses them, and reads visibility and
 * failed model URLs from the view model. The shape half makes sure a GeoJSON source and three
 * layers (fill, solid line, dashed line) exist, resets the stroke-effect clocks, rebuilds the
 * shape controller's states and restarts its frame loop. The model half makes sure the model
 * source and layer exist, registers each model URL as a style model once, and replaces the model
 * controller's states before updating its source.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerAbove
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.FillLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.ModelLayer
import com.mapbox.maps.extension.style.layers.properties.generated.ModelType
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.utils.LogUtil
import com.eltatec.ui.component.main.screen.CaGeometry
import com.eltatec.ui.component.main.screen.CaShape
import com.eltatec.ui.component.main.screen.CaShapeRenderItem
import com.eltatec.ui.component.main.screen.CaStrokeStyle
import com.eltatec.ui.component.main.screen.ExperienceMapPresentation
import com.eltatec.ui.component.main.screen.ExperienceMapSupport
import com.eltatec.ui.component.main.screen.ExperienceModelLayerController
import com.eltatec.ui.component.main.screen.ExperienceShapeLayerController
import com.eltatec.ui.component.main.screen.MapStrokeClocks
import com.eltatec.ui.component.main.screen.MapStrokeEffect
import com.eltatec.ui.component.main.screen.PlanetModelMeasurements
import com.eltatec.ui.component.main.screen.isSourceReady

/**
 * Drives shape + model Mapbox layer rendering for a single map effect invocation.
 */
internal suspend fun ExperienceLayersSyncAction(
    view: MapView,
    isVisible: Boolean,
    shapeController: ExperienceShapeLayerController,
    modelController: ExperienceModelLayerController,
    viewModel: PlanetViewModel,
    adventureFrames: MutableState<List<ExperienceMapPresentation.Frame>>,
    readyRiveIds: SnapshotStateMap<String, Boolean>,
) {
    if (!isVisible) {
        // Pause both controllers while the map is hidden; their Mapbox layers stay attached.
        shapeController.setPaused(true)
        modelController.paused = true
        return
    }

    // The shape and model blocks below read shapeController.mapboxMap and
    // modelController.mapboxMap rather than the view, so these calls must come first on every
    // visible call.
    shapeController.attachMap(view.getMapboxMap())
    modelController.setMap(view.getMapboxMap())
    shapeController.setPaused(false)
    modelController.paused = false
    // A model that fails to load is reported back to the view model.
    modelController.onModelFailed = { url -> viewModel.applyModelFailure(url) }

    // A false value does not skip the blocks below: each one still runs and renders an empty set,
    // so earlier shapes and models are replaced rather than left on the map.
    val showCa = viewModel.shouldShowExperiences()
    // toSet takes a copy once, so every model lookup in this call checks the same set of failed
    // URLs.
    val failed = viewModel.experienceFailedModelUrls.toSet()

    // --- CA Mapbox shape rendering ---
    // Frames whose Rive view is already ready are left out of the shape layer.
    val frames = if (showCa) adventureFrames.value else emptyList()
    // Shapes come from frame.scaledObject, while models below use the unscaled frame.obj. Frames
    // with no shape, or whose buildShape result is null, are dropped. An object with id "42" gets
    // the item id "ca-obj-42", which keys both the clocks and the controller states.
    val shapeRenderItems: List<CaShapeRenderItem> = frames
        .filter { readyRiveIds[it.obj.id] != true }
        .mapNotNull { frame ->
            val geoShape = frame.scaledObject.shape ?: return@mapNotNull null
            ExperienceMapSupport.buildShape(geoShape, frame.style)?.let {
                CaShapeRenderItem(
                    id = "ca-obj-" + frame.obj.id,
                    shape = CaShape(geometry = it.geometry, style = frame.style),
                )
            }
        }

    // These collections are read once here. The clear and put calls further down act on what these
    // properties returned.
    val shapeController_states = shapeController.states
    val shapeController_animations = shapeController.animations
    // If the controller has no map, the whole shape block is skipped for this call, clocks
    // included.
    shapeController.mapboxMap?.let { mapboxMap ->
            // Source and layers are re-added lazily, e.g. after the map style was reloaded.
            if (mapboxMap.isSourceReady("ca-shapes-src")) {
                // The source is only added when missing, so repeated calls never add it twice.
                if (!mapboxMap.styleSourceExists("ca-shapes-src")) {
                    mapboxMap.addSource(
                        geoJsonSource("ca-shapes-src") {},
                    )
                }
                // Only the fill layer's presence is checked, so the two line layers are created
                // only in the same pass as the fill.
                if (!mapboxMap.styleLayerExists("ca-shapes-fill")) {
                    val layer = FillLayer("ca-shapes-fill", "ca-shapes-src")
                        .fillColor(
                            Expression.toColor {
                                // Each feature carries its own fill colour as a property,
                                // converted with to-color. One source can therefore hold shapes in
                                // different colours.
                                get { literal(ExperienceMapLayers.P_SHAPE_FILL_COLOR) }
                            },
                        )
                        .slot("middle")
                    val lineLayer = LineLayer("ca-shapes-line", "ca-shapes-src")
                        .lineColor(
                            Expression.toColor {
                                get { literal(ExperienceMapLayers.P_SHAPE_STROKE_COLOR) }
                            },
                        )
                        .lineWidth(
                            Expression.get { literal(ExperienceMapLayers.P_SHAPE_LINE_WIDTH) },
                        )
                        .filter(
                            Expression.eq {
                                // Solid and dashed strokes are split by the feature's line style; a
                                // feature with style "none" or "flow" gets no outline here.
                                get { literal(ExperienceMapLayers.P_LINE_STYLE) }
                                // A feature matches only if its line-style property equals the
                                // SOLID wire string exactly.
                                literal(CaStrokeStyle.SOLID.wireValue)
                            },
                        )
                        .slot("middle")
                    // The dash array 2.0, 2.0 is in Mapbox line-width units, so dashes and gaps
                    // each scale with the feature's width.
                    val lineDashLayer = LineLayer("ca-shapes-line-dashed", "ca-shapes-src")
                        .lineColor(
                            Expression.toColor {
                                get { literal(ExperienceMapLayers.P_SHAPE_STROKE_COLOR) }
                            },
                        )
                        .lineWidth(
                            Expression.get { literal(ExperienceMapLayers.P_SHAPE_LINE_WIDTH) },
                        )
                        .lineDasharray(listOf(2.0, 2.0))
                        .filter(
                            Expression.eq {
                                get { literal(ExperienceMapLayers.P_LINE_STYLE) }
                                literal(CaStrokeStyle.DASHED.wireValue)
                            },
                        )
                        .slot("middle")
                    // Insert shapes below the models layer when it is already present,
                    // else plain addLayer.
                    try {
                        // Only the fill is placed relative to "ca-models". The two line layers are
                        // stacked on the fill, giving the order fill, then solid line, then dashed
                        // line.
                        if (mapboxMap.styleLayerExists("ca-models")) {
                            mapboxMap.addLayerBelow(layer, "ca-models")
                        } else {
                            mapboxMap.addLayer(layer)
                        }
                        mapboxMap.addLayerAbove(lineLayer, "ca-shapes-fill")
                        mapboxMap.addLayerAbove(lineDashLayer, "ca-shapes-line")
                    } catch (e: Exception) {
                        // The error is only logged. The clocks and the state rebuild below still
                        // run.
                        LogUtil.e("ShapeSync", "addLayer failed: ${e.message}")
                    }
                }
                // --- Stroke-effect clocks ---
                run {
                    // Clocks are keyed by render item id, the same "ca-obj-" ids used for the
                    // states.
                    val clocks = shapeController.strokeClocks.clocks
                    // When showCa is false, the map is empty, so the retainAll below removes every
                    // clock.
                    val desired: Map<String, MapStrokeEffect> = if (showCa) {
                        shapeRenderItems.associate { item -> item.id to item.shape.style.strokeEffect }
                    } else emptyMap()
                    // uptimeMillis is a monotonic clock, so start times are not affected by
                    // wall-clock changes.
                    val now = SystemClock.uptimeMillis()

                    // Clocks of items that are no longer rendered are dropped before the loop adds
                    // or updates the rest.
                    clocks.keys.retainAll(desired.keys)
                    for ((id, effect) in desired) {
                        // An effect of type "none" never keeps a clock, even one created earlier.
                        if (effect.type == "none") {
                            clocks.remove(id)
                            continue
                        }
                        val existing = clocks[id]
                        // A clock restarts only when the effect changes. If item A keeps the same
                        // effect from one call to the next, its start time, and with it the
                        // animation phase, carries over. A changed effect gets start = now.
                        if (existing?.effect != effect) {
                            clocks[id] = MapStrokeClocks.Clock(effect = effect, start = now)
                        }
                    }
                }
                if (showCa) {
                    // The animations are cleared and the loop stopped before the states are
                    // replaced, then the loop restarts after rendering. The loop never runs while
                    // the map is half rebuilt.
                    shapeController_animations.clear()
                    shapeController.stopFrameLoop()
                    shapeController_states.clear()
                    for (item in shapeRenderItems) {
                        val geom = item.shape.geometry
                        // The when covers Circle and Poly. A circle keeps its centre and radius in
                        // metres instead of being converted to points here.
                        val kind = when (geom) {
                            is CaGeometry.Circle -> ExperienceShapeLayerController.Kind.Circle(
                                lat = geom.lat, lng = geom.lng, radius = geom.radiusMeters,
                            )
                            is CaGeometry.Poly -> ExperienceShapeLayerController.Kind.Poly(geom.points)
                        }
                        // ARGB ints from the style are converted to Rgba for the controller. The
                        // stroke style and effect are copied unchanged.
                        shapeController_states[item.id] = ExperienceShapeLayerController.State(
                            kind = kind,
                            fill = ExperienceShapeLayerController.Rgba.fromArgb(item.shape.style.fill),
                            stroke = ExperienceShapeLayerController.Rgba.fromArgb(item.shape.style.stroke),
                            lineWidth = item.shape.style.lineWidth,
                            strokeStyle = item.shape.style.strokeStyle,
                            strokeEffect = item.shape.style.strokeEffect,
                        )
                    }
                    shapeController.renderShapes(mapboxMap)
                    shapeController.startFrameLoop()
                } else {
                    // Nothing to show → clear and render an empty shape set.
                    shapeController_animations.clear()
                    shapeController_states.clear()
                    shapeController.stopFrameLoop()
                    // renderShapes runs with empty states, so the source is rewritten with no
                    // shapes rather than keeping the last set.
                    shapeController.renderShapes(mapboxMap)
                }
            }
        }
    // --- CA Mapbox model rendering ---
    val modelFrames = if (showCa) adventureFrames.value else emptyList()
    // This set holds the URLs already registered with addStyleModel. Registration is skipped for
    // them below.
    val modelController_readyIds = modelController.modelIds
    val modelController_states = modelController.states
    val modelController_animations = modelController.animations
    // As with shapes, a null map skips the whole model block for this call.
    modelController.mapboxMap?.let { mapboxMap ->
            if (mapboxMap.isSourceReady("ca-models-src")) {
                if (!mapboxMap.styleSourceExists("ca-models-src")) {
                    mapboxMap.addSource(
                        geoJsonSource("ca-models-src") {},
                    )
                }
                if (!mapboxMap.styleLayerExists("ca-models")) {
                    // A new layer means style models must be registered again.
                    modelController_readyIds.clear()
                    // Model id, rotation and scale are read from each feature's properties, so one
                    // layer can draw many models. COMMON_3D and both shadow flags apply to all of
                    // them.
                    val layer = ModelLayer("ca-models", "ca-models-src")
                        .modelId(Expression.get { literal(ExperienceMapLayers.P_MODEL_ID) })
                        .modelType(ModelType.COMMON_3D)
                        .modelRotation(Expression.get { literal(ExperienceMapLayers.P_MODEL_ROTATION) })
                        .modelScale(Expression.get { literal(ExperienceMapLayers.P_MODEL_SCALE) })
                        .modelCastShadows(true)
                        .modelReceiveShadows(true)
                        .slot("middle")
                    // On failure only a log line is written. The ready set has already been
                    // cleared, so models will be registered again on the next pass.
                    try {
                        mapboxMap.addLayer(layer)
                    } catch (e: Exception) {
                        LogUtil.e("ModelSync", "addLayer failed: ${e.message}")
                    }
                }
                // Animations are cleared and the pending frame is cancelled before updateSource.
                // This happens whether or not there is anything to show.
                if (!showCa) {
                    // Nothing to show → clear and render an empty model set.
                    modelController_animations.clear()
                    modelController_states.clear()
                    modelController.cancelFrame()
                    modelController.updateSource(mapboxMap)
                } else {
                    run {
                        // Targets are keyed by obj.id. If two frames share an id, the later
                        // frame's target wins.
                        val nextTargets = mutableMapOf<String, ExperienceModelLayerController.ModelTarget>()
                        for (frame in modelFrames) {
                            val obj = frame.obj
                            // Each frame must yield, in order, a usable URL given the failed set,
                            // a shape, a centre point, measured dimensions and a model size. If
                            // any of these is null, the frame is skipped without an error.
                            val modelUrl = ExperienceMapSupport.getModel3dUrl(obj, failed) ?: continue
                            val geoShape = obj.shape ?: continue
                            val point = ExperienceMapSupport.toCenterPoint(geoShape) ?: continue
                            // Null until the model's dimensions have been measured.
                            val native = PlanetModelMeasurements.dimensions(modelUrl) { url ->
                                // Runs when the measurement fails; the URL is reported like a
                                // model that failed to load.
                                modelController.onModelFailed?.invoke(url)
                            } ?: continue
                            val modelSize = obj.modelSize ?: continue
                            // scale maps the measured dimensions to a world width and height. A
                            // null result skips the frame.
                            val (worldWidth, worldHeight) = modelSize.scale(native) ?: continue
                            // Missing assets, or a missing heading or pitch, default to 0.0
                            // degrees.
                            val heading = obj.assets?.modelHeading ?: 0.0
                            val pitch = obj.assets?.modelPitch ?: 0.0
                            // A frame scale of 0 or a negative value becomes 0.0001, and a scale
                            // of 1.5 stays 1.5, so the model is never given a zero or negative
                            // scale.
                            val scale = frame.scale.coerceAtLeast(0.0001)

                            if (modelUrl !in modelController_readyIds) {
                                // The model URL doubles as the style model id.
                                val addResult = mapboxMap.addStyleModel(modelUrl, modelUrl)
                                // A failed URL is reported and not added to the ready set, so a
                                // later call tries again if the URL is still chosen.
                                if (addResult.isError) {
                                    LogUtil.e("ModelSync", "addStyleModel failed: ${addResult.error}")
                                    modelController.onModelFailed?.invoke(modelUrl)
                                    continue
                                }
                                // Marking the URL ready here means later frames that use the same
                                // model in this loop skip registration.
                                modelController_readyIds.add(modelUrl)
                            }

                            nextTargets[obj.id] = ExperienceModelLayerController.ModelTarget(
                                state = ExperienceModelLayerController.ModelState(
                                    lat = point.latitude(),
                                    lng = point.longitude(),
                                    heading = heading,
                                    pitch = pitch,
                                    scale = scale,
                                    modelId = modelUrl,
                                    horizontal = worldWidth,
                                    vertical = worldHeight,
                                ),
                                loopMotion = ExperienceMapSupport.parseLoopMotion(obj.motion),
                            )
                        }
                        // The old animations and frame are dropped before the states are replaced
                        // wholesale. Models of objects missing from nextTargets disappear from the
                        // states.
                        modelController_animations.clear()
                        modelController.cancelFrame()
                        modelController_states.clear()
                        for ((id, target) in nextTargets) {
                            modelController_states[id] = target.state
                        }
                        // updateSource runs once, after every state is in place, so the source is
                        // written in one update.
                        modelController.updateSource(mapboxMap)
                    }
                }
            }
        }
}
