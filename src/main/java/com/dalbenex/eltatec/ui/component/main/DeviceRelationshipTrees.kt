/*
 * Keeps a map from request hash to tree choice as JSON in private shared preferences. Loading
 * yields an empty map when nothing is stored or the JSON cannot be read. Retaining prunes the
 * entries whose hash is no longer in the given set.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.EltaTecApplication

object DeviceRelationshipTrees {
    data class Choice(
        @SerializedName("treeSpecies") val treeSpecies: String?,
        @SerializedName("treeLean") val treeLean: Double?,
    )

    private val preferences get() = EltaTecApplication.context
        .getSharedPreferences("relationship_trees", Context.MODE_PRIVATE)

    fun loadPendingTrees(): Map<String, Choice> {
        // runCatching is inline, so the return on the next line leaves loadPendingTrees directly
        // with an empty map.
        val trees = runCatching {
            val json = preferences.getString("pendingRelationshipTrees", null) ?: return emptyMap()
            Gson().fromJson<Map<String, Choice>>(
                json,
                object : TypeToken<Map<String, Choice>>() {}.type
            )
        }.getOrNull()
        // Gson yields null for JSON that holds only null, which also becomes an empty map.
        return trees ?: emptyMap()
    }

    fun retainPendingTrees(requestHashes: Set<String>) {
        val current = loadPendingTrees()
        val retained = current.filterKeys(requestHashes::contains)
        // Nothing is written unless an entry was dropped. For example, current keys {a, b} and
        // hashes {a} leave {a}, so sizes 1 and 2 differ and the map is rewritten.
        if (retained.size == current.size) return
        // Write failures are swallowed, and apply commits asynchronously.
        runCatching {
            // The key is removed rather than an empty map being stored.
            if (retained.isEmpty()) {
                preferences.edit().remove("pendingRelationshipTrees").apply()
            } else {
                preferences.edit()
                    .putString("pendingRelationshipTrees", Gson().toJson(retained))
                    .apply()
            }
        }
    }
}
