package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import java.util.function.UnaryOperator

private class GameCatalogDetailMapper : UnaryOperator<GameCatalogDetail> {

    /**
     * Lets asCommunityGame be used wherever a java.util.function.UnaryOperator is expected.
     */
    override fun apply(source: GameCatalogDetail): GameCatalogDetail {
        return source.asCommunityGame()
    }
}
