/*
 * Removes grid content with the given id from every square and drops squares that are left with no
 * content.
 */
package com.dalbenex.eltatec.data.local

import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse

internal fun removeSquareContent(
  gridContentId: Int,
  source: List<PagingSquareResponse>
): List<PagingSquareResponse> = source.mapNotNull { square ->
  square.copy(gridContentList = square.gridContentList.filterNot { it.squareContent.id == gridContentId })
    .takeIf { it.gridContentList.isNotEmpty() }
}
