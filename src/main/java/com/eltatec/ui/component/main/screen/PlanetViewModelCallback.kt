/*
 * Routes several view-model actions through one function object, with the branch chosen by
 * caseIndex. Each branch casts the incoming value to the type it expects, so a value of another
 * type throws ClassCastException. Branches 3, 5 and 6 ignore the value and return a new object
 * built from the view model, and every other branch returns Unit.
 */
package com.eltatec.ui.component.main.screen

import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.updateExperienceMode
import com.dalbenex.eltatec.ui.component.main.openExperienceByCode
import com.dalbenex.eltatec.ui.component.main.handleExperienceValue

import java.time.LocalDate
import java.time.temporal.ChronoUnit

class PlanetViewModelCallback(
    val viewModel: PlanetViewModel,
    val caseIndex: Int,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                viewModel.experiencePurchasedPage = value as Int
                Unit
            }
            1 -> {
                val mode = value as String
                updateExperienceMode(viewModel, mode)
                Unit
            }
            2 -> {
                val eventCode = value as String
                openExperienceByCode(viewModel, eventCode)
                Unit
            }
            3 -> PlanetLabelAnnotationsOnDispose(viewModel)
            4 -> {
                // The first upcoming event is opened only when this is true; false or an empty
                // event list sets the code to null.
                val canOpen = value as Boolean
                viewModel.openedLiveEventCode =
                    if (canOpen) {
                        viewModel.upcomingEvents.firstOrNull()?.eventCode
                    } else {
                        null
                    }
                Unit
            }
            5 -> SquareViewAnnotationsOnDispose(viewModel)
            6 -> SignInViewAnnotationsOnDispose(viewModel)
            7 -> {
                // The shift is the signed day count from the sampled date, so a date three days
                // earlier passes -3.
                val businessDate = value as LocalDate
                viewModel.shiftBusinessDate(
                    ChronoUnit.DAYS.between(viewModel.sampledBusinessDate, businessDate),
                )
                Unit
            }
            8 -> {
                handleExperienceValue(viewModel, value as String?)
                Unit
            }
            else -> {
                // Any index outside 0 to 8 treats the value as a camera builder and centres it on
                // the last known position, longitude first as fromLngLat expects.
                val builder = value as CameraOptions.Builder
                builder.center(
                    Point.fromLngLat(viewModel.lastLongitude, viewModel.lastLatitude),
                )
                Unit
            }
        }
    }
}
