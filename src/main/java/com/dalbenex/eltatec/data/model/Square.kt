/*
 * Holds one content item: author, text, media URLs, counters, location cells and layout size, with
 * lists of Square for comments and parent nodes so a thread nests recursively. Every field has a
 * default, so a partial payload still builds, and the var fields can be changed after
 * construction.
 */
package com.dalbenex.eltatec.data.model

import com.dalbenex.eltatec.data.model.websocket.ContentTime
import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse
import com.dalbenex.eltatec.utils.H3Location
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import java.io.Serializable

/**
 * Java serialization walks every non-null nested value, so User, ContentTime, DynamicLayout and
 * PagingSquareResponse must also be serializable or writing throws NotSerializableException.
 * Generated equals and hashCode cover all fields, var ones included, so mutating a var changes the
 * hash of an instance already stored in a hash set.
 */
data class Square(
    val id: Int = 0,
    val contentCode: String = "",
    val userCode: String = "",
    var channelCode: String = "",
    var textContent: String = "",
    val isPublic: Int = 1,
    val whoCanSee: String? = null,
    val plus: Int = 0,
    var selfPlus: Int = 0,
    val superPlus: Int = 0,
    val sysUserDto: User = User(),
    val timingRelease: String = "",
    val imageUrl: String = "",
    val audioUrl: String = "",
    val videoUrl: String = "",
    val createTime: String = "",
    val displayTime: String? = null,
    val contentTime: ContentTime? = null,
    val dynamicLayout: DynamicLayout? = null,
    val canDelete: Int = 0,
    val canPass: Int = 0,
    var channelInterestScore: Double = 1.0,
    var delFlag:Int = 0,
    var latitude : String = "",
    var longitude : String = "",
    var h3Cell : String = "",
    var h3DisplayCell : String = "",
    var squareCommentList: List<Square> = emptyList(),
    var pagingSquareCommentList: List<PagingSquareResponse> = emptyList(),
    var pertainToTextContent: Square? = null,
    var quoteParentNodeList: List<Square> = emptyList(), // 引用的父节点
    var squareParentNodeList: List<Square> = emptyList(), // 父节点列表
    var gridNumber: Int = 1,      // 网格数量
    var height: Float = 0.0f,     // 内容高度
    var width: Float = 0.0f,      // 内容宽度
    val plusRemaining: Int = 0,
    val relationId: Long? = null,
    val relationType: String? = null,
    val relationState: String? = null,
    val contentSubtype: Int = 0,
    val isUserParticipant: Boolean = false,
    val bodyType: String = "text",
) : Serializable {
    /** The extent of the post's display cell as a GeoJSON polygon; empty while it has no cell. */
    val geoJson: String
        get() = H3Location.toBoundary(h3DisplayCell.ifBlank { h3Cell })
            ?.let { ring -> Polygon.fromLngLats(listOf(ring.map { Point.fromLngLat(it.longitude, it.latitude) })).toJson() }
            .orEmpty()
}
