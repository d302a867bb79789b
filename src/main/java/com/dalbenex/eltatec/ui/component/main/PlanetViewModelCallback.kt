/*
 * Callback that dispatches on kind to PlanetViewModel and returns what that call returns. Kinds 0
 * and 2 update the planet search, and kinds 1 and 3 update the planet filter. Kind 4 fetches a
 * spotlight for a list of doubles under "planet_spotlight". Any other kind sets location demand
 * and returns Unit.
 */
package com.dalbenex.eltatec.ui.component.main

class PlanetViewModelCallback(
    private val viewModel: PlanetViewModel,
    private val kind: Int
) : Function1<Any, Any?> {
    override fun invoke(value: Any): Any? =
        when (kind) {
            0 -> {
                viewModel.updatePlanetSearch(value as String)
            }
            1 -> {
                viewModel.updatePlanetFilter(value as String)
            }
            2 -> {
                viewModel.updatePlanetSearch(value as String)
            }
            3 -> {
                viewModel.updatePlanetFilter(value as String)
            }
            4 -> {
                viewModel.fetchPlanetSpotlight("planet_spotlight", value as List<Double>)
            }
            else -> {
                viewModel.setPlanetLocationDemandActive(value as Boolean)
                Unit
            }
        }
}
