/*
 * Caches content items by code and keeps one list state per ContentListKey, built from
 * content-list responses, and publishes lists, packing sources, pending keys and two revision
 * counters as StateFlows. A caller first calls registerRequest, which records a
 * PendingContentRequest stamped with the key's current generation. applyResponse later finds that
 * entry by request id and applies the response only if the key, generation and, for viewport keys,
 * result-token checks still hold. Every item stored from a response is walked as a tree, has
 * hidden codes stripped, and gets a stable positive Int id. hideItem removes a code everywhere,
 * and resetStore wipes all state and bumps both revisions.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.data.model.websocket.ContentListRequest
import com.dalbenex.eltatec.data.model.websocket.ContentListResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UnifiedContentStore {
    /**
     * Latest stored version of each item, keyed by content code; nested items are also stored
     * under their own codes by storeItem.
     */
    private val itemsByCode = mutableMapOf<String, ContentItem>()
    /**
     * Codes hidden through hideItem stay here until resetStore, and storeItem,
     * pruneHiddenResponse, pruneHiddenItem and resolveItem all skip them.
     */
    private val hiddenCodes = mutableSetOf<String>()

    /**
     * codeToId and idToCode are inverse maps; getOrAssignId writes both, and hideItem removes both
     * entries together.
     */
    private val codeToId = mutableMapOf<String, Int>()
    private val idToCode = mutableMapOf<Int, String>()

    private val listStatesState = MutableStateFlow<Map<ContentListKey, UnifiedContentListState>>(emptyMap())
    val lists: StateFlow<Map<ContentListKey, UnifiedContentListState>> = listStatesState.asStateFlow()

    /**
     * packingSequence is one counter shared by every key. Because it is pre-incremented, the first
     * number handed out is 1, and each later generation or batch number is larger than every
     * earlier one, across all keys.
     */
    private val packingSourcesState = MutableStateFlow<Map<ContentListKey, SquarePackingSource>>(emptyMap())
    private var packingSequence = 0L
    val packingSources: StateFlow<Map<ContentListKey, SquarePackingSource>> = packingSourcesState.asStateFlow()

    /**
     * Bumped whenever stored items change, except during the background grid fill in
     * applyResponse.
     */
    private val contentRevisionState = MutableStateFlow(0L)
    val contentRevision: StateFlow<Long> = contentRevisionState.asStateFlow()

    /**
     * Bumped only by resetStore.
     */
    private val invalidationRevisionState = MutableStateFlow(0L)
    val invalidationRevision: StateFlow<Long> = invalidationRevisionState.asStateFlow()

    /**
     * Pending requests keyed by request id; pendingListKeysState is a derived set of their keys,
     * recomputed by updatePendingKeys.
     */
    internal val pendingRequests = mutableMapOf<String, PendingContentRequest>()
    private val pendingListKeysState = MutableStateFlow<Set<ContentListKey>>(emptySet())
    val pendingListKeys: StateFlow<Set<ContentListKey>> = pendingListKeysState.asStateFlow()
    /**
     * Per-key counter bumped by REPLACE registrations and by full snapshots; a missing key counts
     * as 0. A pending request whose recorded generation differs from this value is treated as
     * stale.
     */
    private val generations = mutableMapOf<ContentListKey, Long>()
    /**
     * Key of the last applied viewport response, used as the cache reference for unchanged
     * replies; cleared by clearRequests, clearPendingRequests and resetStore.
     */
    private var currentListKey: ContentListKey? = null

    /**
     * Throws IllegalArgumentException for a blank request id. Only one viewport request can be
     * pending at a time. REPLACE drops every earlier pending request for the same key, so their
     * replies later come back as REJECTED_UNKNOWN_REQUEST. An APPEND reuses the key's current
     * generation: after a first REPLACE gives a key generation 1, a following APPEND also records
     * 1.
     */
    @Synchronized
    fun registerRequest(request: ContentListRequest, mode: ContentPageMode): PendingContentRequest {
        require(request.requestId.isNotBlank()) { "get_content_list requestId must not be blank" }
        val listKey = request.toListKey()
        // A new viewport request supersedes every pending viewport request.
        if (listKey.viewport != null) {
            pendingRequests.entries.removeAll { it.value.key.viewport != null }
            updatePendingKeys()
        }
        // A REPLACE on the default square key with an empty relation swaps in a new
        // SquarePackingSource built with only a fresh generation. Non-default keys get the same
        // reset in applyResponse instead.
        if (mode == ContentPageMode.REPLACE) {
            if (listKey.isSquareRelationEmpty() && listKey.isDefaultSquareKey()) {
                val sources = packingSourcesState.value
                packingSourcesState.value = sources + (
                    listKey to SquarePackingSource(generation = ++packingSequence)
                )
            }
            val generation = (generations[listKey] ?: 0L) + 1L
            generations[listKey] = generation
            pendingRequests.entries.removeAll { it.value.key == listKey }
        }
        val generation = if (mode == ContentPageMode.REPLACE) {
            // getValue cannot throw here because the REPLACE branch above has just written this
            // key.
            generations.getValue(listKey)
        } else {
            generations[listKey] ?: 0L
        }
        val pending = PendingContentRequest(
            requestId = request.requestId,
            key = listKey,
            mode = mode,
            contextGeneration = generation,
            knownResultToken = request.knownResultToken,
            forceRefresh = request.forceRefresh == true
        )
        pendingRequests[request.requestId] = pending
        updatePendingKeys()
        return pending
    }

    @Synchronized
    fun cancelRequest(requestId: String) {
        pendingRequests.remove(requestId)
        updatePendingKeys()
    }

    /**
     * Read-only check: the pending entry is not removed. Returns true only for a successful
     * non-snapshot reply with square content that answers a pending APPEND on the default square
     * key. The recorded generation must still be current, and every item must equal its stored
     * version, which is the same condition applyResponse uses for isBackgroundGridFill.
     */
    @Synchronized
    fun isAppendFromPendingRequest(response: ContentListResponse): Boolean {
        if (response.fullSnapshot || !response.success || !response.hasSquareContent) return false
        val pending = response.requestId?.let(pendingRequests::get) ?: return false
        val isAppend = pending.mode == ContentPageMode.APPEND &&
            pending.key.isDefaultSquareKey() &&
            pending.key.matches(response)
        return isAppend &&
            pending.contextGeneration == (generations[pending.key] ?: 0L) &&
            response.hasOnlyLoadedItems()
    }

    @Synchronized
    fun resolveListKey(response: ContentListResponse): ContentListKey? = when {
        response.fullSnapshot -> response.listKey()
        else -> response.requestId?.takeIf(String::isNotBlank)?.let(pendingRequests::get)?.key
    }

    @Synchronized
    fun getResultToken(startTime: String, windowCentered: Boolean): String? = currentListKey
        ?.takeIf { it.startTime == startTime && it.windowCentered == windowCentered }
        ?.let(lists.value::get)
        ?.response
        ?.resultToken

    /**
     * Hidden codes are pruned first, so nothing hidden is stored from a response. A snapshot must
     * carry no request id and must have succeeded. It then bumps the key's generation and drops
     * that key's pending requests, so their replies come back unknown.
     */
    fun applyResponse(response: ContentListResponse): ContentListApplyResult {
        val normalizedResponse = pruneHiddenResponse(response)
        val responseKey = normalizedResponse.listKey()

        if (normalizedResponse.fullSnapshot) {
            if (!normalizedResponse.requestId.isNullOrBlank()) {
                return ContentListApplyResult.REJECTED_SNAPSHOT_REQUEST_ID
            }
            if (!normalizedResponse.success) {
                return ContentListApplyResult.REJECTED_FAILED
            }
            val generation = (generations[responseKey] ?: 0L) + 1L
            generations[responseKey] = generation
            pendingRequests.entries.removeAll { it.value.key == responseKey }
            // Snapshots reset the packing source only for non-default keys with an empty relation,
            // mirroring the REPLACE reset done for default keys in registerRequest.
            if (responseKey.isSquareRelationEmpty() && !responseKey.isDefaultSquareKey()) {
                packingSourcesState.value = packingSourcesState.value + (
                    responseKey to SquarePackingSource(generation = ++packingSequence)
                )
            }
            storeListState(responseKey, normalizedResponse, generation)
            updatePackingSource(responseKey, normalizedResponse)
            return ContentListApplyResult.APPLIED_REPLACE
        }

        if (!normalizedResponse.success) {
            // A failed response still ends the request it answers.
            normalizedResponse.requestId?.let { pendingRequests.remove(it) }
            return ContentListApplyResult.REJECTED_FAILED
        }
        val requestId = normalizedResponse.requestId?.takeIf(String::isNotBlank)
        if (requestId == null) {
            return ContentListApplyResult.REJECTED_MISSING_REQUEST_ID
        }
        // The pending entry is removed before the checks below, so a reply rejected for a context
        // mismatch or staleness still uses up its request.
        val pending = pendingRequests.remove(requestId)
            ?: return ContentListApplyResult.REJECTED_UNKNOWN_REQUEST

        if (!pending.key.matches(normalizedResponse)) {
            return ContentListApplyResult.REJECTED_CONTEXT_MISMATCH
        }

        val currentGeneration = generations[pending.key] ?: 0L
        if (pending.contextGeneration != currentGeneration) {
            return ContentListApplyResult.REJECTED_STALE_REQUEST
        }

        // Viewport replies replace the list outright and never go through the mode switch below. A
        // rejection here also drops every pending viewport request and clears currentListKey.
        if (pending.key.viewport != null) {
            val cached = currentListKey?.let(lists.value::get)?.response
            if (normalizedResponse.unchanged) {
                // An unchanged reply is accepted only if it carries no content list and a
                // non-blank token. That token must equal both the token the request sent and the
                // cached token. The map scope must match the cache and the start time must match
                // currentListKey. When no cache exists, the token comparison fails, which is why
                // cached is non-null after this check.
                if (
                    normalizedResponse.hasContentList ||
                    normalizedResponse.resultToken.isNullOrBlank() ||
                    normalizedResponse.resultToken != pending.knownResultToken ||
                    normalizedResponse.resultToken != cached?.resultToken ||
                    normalizedResponse.mapScope != cached.mapScope ||
                    currentListKey?.startTime != pending.key.startTime
                ) {
                    clearPendingRequests()
                    return ContentListApplyResult.REJECTED_INVALID_VIEWPORT_RESULT
                }
                // An unchanged response carries no content list; reuse the cached one.
                storeListState(
                    key = pending.key,
                    response = normalizedResponse.copy(contentList = cached.contentList),
                    generation = pending.contextGeneration
                )
            } else if (
                !normalizedResponse.hasContentList ||
                normalizedResponse.resultToken.isNullOrBlank() ||
                normalizedResponse.mapScope?.isValid() != true
            ) {
                clearPendingRequests()
                return ContentListApplyResult.REJECTED_INVALID_VIEWPORT_RESULT
            } else {
                storeListState(pending.key, normalizedResponse, pending.contextGeneration)
            }
            currentListKey = pending.key
            // Keeps every non-viewport list but only the newest viewport list, so at most one
            // viewport state stays in lists.
            listStatesState.value = lists.value.filterKeys { key ->
                key.viewport == null || key == pending.key
            }
            return if (normalizedResponse.unchanged) {
                ContentListApplyResult.APPLIED_UNCHANGED
            } else {
                ContentListApplyResult.APPLIED_REPLACE
            }
        }

        return when (pending.mode) {
            ContentPageMode.REPLACE -> {
                // Same packing-source reset as for snapshots; updatePackingSource then adds the
                // first batch from this page.
                if (pending.key.isSquareRelationEmpty() && !pending.key.isDefaultSquareKey()) {
                    packingSourcesState.value = packingSourcesState.value + (
                        pending.key to SquarePackingSource(generation = ++packingSequence)
                    )
                }
                storeListState(pending.key, normalizedResponse, pending.contextGeneration)
                updatePackingSource(pending.key, normalizedResponse)
                ContentListApplyResult.APPLIED_REPLACE
            }

            // Pages are merged with associateBy, which keeps first positions but the latest
            // values. For example, current [A, B] plus incoming [B', C] gives [A, B', C].
            // pagingSquareContent is simply concatenated with no dedup.
            ContentPageMode.APPEND -> {
                val isBackgroundGridFill = pending.key.isDefaultSquareKey() &&
                    normalizedResponse.hasOnlyLoadedItems()
                val current = listStatesState.value[pending.key]?.response
                val merged = if (current == null) {
                    normalizedResponse
                } else {
                    normalizedResponse.copy(
                        squareContent = (current.squareContent + normalizedResponse.squareContent)
                            .associateBy { it.contentCode }
                            .values
                            .toList(),
                        pagingSquareContent = current.pagingSquareContent +
                            normalizedResponse.pagingSquareContent,
                        contentList = (current.contentList + normalizedResponse.contentList)
                            .associateBy { it.contentCode }
                            .values
                            .toList()
                    )
                }
                // A background grid fill brings only items equal to stored ones, so
                // contentRevision is left alone to avoid a needless refresh.
                storeResponseItems(normalizedResponse, bumpRevision = !isBackgroundGridFill)
                listStatesState.value = lists.value + (
                    pending.key to UnifiedContentListState(
                        response = merged,
                        contextGeneration = pending.contextGeneration
                    )
                )
                // Only the incoming page feeds the packing source, not the merged list, so each
                // page adds at most one new batch.
                updatePackingSource(pending.key, normalizedResponse)
                ContentListApplyResult.APPLIED_APPEND
            }
        }
    }

    @Synchronized
    fun getRelatedContent(contentCode: String): List<ContentItem> {
        val source = itemsByCode[contentCode]?.takeIf { it.series?.members.orEmpty().isNotEmpty() }
            ?: itemsByCode.values.firstOrNull { item ->
                item.series?.members?.any { it.content.contentCode == contentCode } == true
            }
            ?: return emptyList()
        return source.contentCode
            .let { listOf(it) + source.series?.members.orEmpty().map { member -> member.content.contentCode } }
            .distinct()
            .mapNotNull(itemsByCode::get)
    }

    @Synchronized
    fun getResolvedItem(contentCode: String): ContentItem? = resolveItem(contentCode, linkedSetOf())

    @Synchronized
    fun getItemById(id: Int): ContentItem? = idToCode[id]?.let(::getResolvedItem)

    @Synchronized
    fun getOrAssignId(contentCode: String): Int {
        require(contentCode.isNotBlank()) { "contentCode must not be blank" }
        codeToId[contentCode]?.let { return it }
        var id = (contentCode.hashCode() and Int.MAX_VALUE).coerceAtLeast(1)
        while (idToCode[id] != null && idToCode[id] != contentCode) {
            id = if (id == Int.MAX_VALUE) 1 else id + 1
        }
        codeToId[contentCode] = id
        idToCode[id] = contentCode
        return id
    }

    @Synchronized
    fun isHidden(contentCode: String): Boolean = contentCode in hiddenCodes

    @Synchronized
    fun upsertItem(incoming: ContentItem) {
        val item = pruneHiddenItem(incoming) ?: return
        storeItemTree(item)
        refreshListItems()
        contentRevisionState.value++
    }

    @Synchronized
    fun hideItem(contentCode: String) {
        clearPendingRequests()
        if (contentCode.isBlank()) return
        hiddenCodes += contentCode
        itemsByCode.remove(contentCode)
        itemsByCode.replaceAll { _, item -> item.pruneKnownHiddenItem() }
        codeToId.remove(contentCode)?.let(idToCode::remove)
        listStatesState.value = lists.value.mapValues { (_, state) ->
            state.withResponse(pruneHiddenResponse(state.response))
        }
        contentRevisionState.value++
    }

    @Synchronized
    fun resetStore() {
        currentListKey = null
        generations.clear()
        pendingRequests.clear()
        updatePendingKeys()
        itemsByCode.clear()
        hiddenCodes.clear()
        codeToId.clear()
        idToCode.clear()
        listStatesState.value = emptyMap()
        packingSourcesState.value = emptyMap()
        contentRevisionState.value++
        invalidationRevisionState.value++
    }

    @Synchronized
    fun clearRequests() {
        currentListKey = null
        pendingRequests.clear()
        updatePendingKeys()
    }

    @Synchronized
    fun clearPendingRequests() {
        currentListKey = null
        pendingRequests.entries.removeAll { it.value.key.viewport != null }
        updatePendingKeys()
    }

    @Synchronized
    fun hasPendingRequestId(requestId: String): Boolean = requestId in pendingRequests

    @Synchronized
    fun hasPendingRequest(key: ContentListKey): Boolean = pendingRequests.values.any { it.key == key }

    /** True when the list under [key] holds at least one item. */
    fun hasContent(key: ContentListKey): Boolean = lists.value[key]?.response
        ?.let { it.squareContent.isNotEmpty() || it.contentList.isNotEmpty() } == true

    @Synchronized
    fun insertSquareCommentBatch(item: ContentItem) {
        val item = pruneHiddenItem(item) ?: return
        val key = ContentListKey(
            surface = "square",
            parentContentCode = item.contentCode
        )
        item.squareCommentList.forEach(::storeItemTree)
        val state = packingSourcesState.value
        packingSourcesState.value = state + (
            key to SquarePackingSource(
                generation = ++packingSequence,
                batches = listOf(
                    SquarePackingBatch(
                        ++packingSequence,
                        item.squareCommentList.map { it.contentCode }.distinct(),
                        emptyList()
                    )
                )
            )
        )
    }

    /** Collects [item] and every item it references, preferring stored versions, keyed by content code. */
    fun collectItemTree(collected: LinkedHashMap<String, ContentItem>, item: ContentItem) {
        if (isHidden(item.contentCode) || collected.containsKey(item.contentCode)) return
        val current = itemsByCode[item.contentCode] ?: item
        collected[current.contentCode] = current
        current.squareCommentList.forEach { collectItemTree(collected, it) }
        current.pagingSquareCommentList
            .flatMap { it.gridContentList }
            .forEach { collectItemTree(collected, it.squareContent) }
        current.pertainToTextContent?.let { collectItemTree(collected, it) }
        (current.squareParentNodeList + current.quoteParentNodeList).forEach { collectItemTree(collected, it) }
        current.series?.members.orEmpty().forEach { collectItemTree(collected, it.content) }
    }

    internal fun updatePendingKeys() {
        // Must run after each change to pendingRequests so that pendingListKeys observers see it.
        pendingListKeysState.value = pendingRequests.values.map { it.key }.toSet()
    }

    /**
     * Always bumps contentRevision and overwrites any earlier state for the key, along with its
     * generation.
     */
    private fun storeListState(
        key: ContentListKey,
        response: ContentListResponse,
        generation: Long
    ) {
        storeResponseItems(response, bumpRevision = true)
        listStatesState.value = lists.value + (
            key to UnifiedContentListState(
                response = response,
                contextGeneration = generation
            )
        )
    }

    private fun storeResponseItems(response: ContentListResponse, bumpRevision: Boolean) {
        response.squareContent.forEach(::storeItemTree)
        response.contentList.forEach(::storeItemTree)
        if (bumpRevision) contentRevisionState.value++
    }

    /**
     * Runs only for keys with an empty square relation. Roots are the square content when
     * channelCode is blank; otherwise they are both lists, deduplicated and limited to items whose
     * nativeSurfaces include "square". The roots are then filtered by non-blank code, matching
     * status and codes not yet retained. For example, retainedCodes {A} and a page [A, B] give a
     * batch [B].
     */
    private fun updatePackingSource(
        key: ContentListKey,
        response: ContentListResponse
    ) {
        if (!key.isSquareRelationEmpty()) return
        // A missing source is built here and takes a sequence number, but it is stored only if
        // codes are found.
        val current = packingSourcesState.value[key] ?: SquarePackingSource(
            generation = ++packingSequence
        )
        val retainedCodes = current.retainedCodes
        val visibleRoots = if (key.channelCode.isBlank()) {
            response.squareContent
        } else {
            (response.squareContent + response.contentList)
                .distinctBy(ContentItem::contentCode)
                .filter { "square" in it.nativeSurfaces }
        }.filter {
            it.contentCode.isNotBlank() &&
                it.status == key.status &&
                it.contentCode !in retainedCodes
        }
        val codes = visibleRoots.map(ContentItem::contentCode).distinct()
        if (codes.isNotEmpty()) {
            // The new batch is put first, so batches run newest to oldest, and exhausted is reset
            // to false.
            val batch = SquarePackingBatch(++packingSequence, codes, emptyList())
            packingSourcesState.value = packingSourcesState.value + (
                key to current.copy(
                    generation = current.generation,
                    batches = listOf(batch) + current.batches,
                    exhausted = false
                )
            )
        } else if (key in packingSourcesState.value && !current.exhausted) {
            packingSourcesState.value = packingSourcesState.value + (
                key to current.copy(generation = current.generation, exhausted = true)
            )
        }
    }

    /**
     * Rebuilds each list from the store, dropping items that no longer resolve and grid pages left
     * empty.
     */
    private fun refreshListItems() {
        listStatesState.value = lists.value.mapValues { (_, state) ->
            val current = state.response
            val updated = current.copy(
                squareContent = current.squareContent.mapNotNull { getResolvedItem(it.contentCode) },
                pagingSquareContent = current.pagingSquareContent.mapNotNull { page ->
                    page.copy(
                        gridContentList = page.gridContentList.mapNotNull { cell ->
                            getResolvedItem(cell.squareContent.contentCode)?.let { cell.copy(squareContent = it) }
                        }
                    ).takeIf { it.gridContentList.isNotEmpty() }
                },
                contentList = current.contentList.mapNotNull { getResolvedItem(it.contentCode) }
            )
            state.withResponse(updated)
        }
    }

    /**
     * The visiting set stops repeats and cycles within one tree. Each node is stored exactly as
     * given, nested children included, overwriting any older version, and gets an id even if it is
     * never looked up.
     */
    private fun storeItem(item: ContentItem, visiting: MutableSet<String>) {
        if (item.contentCode.isBlank() || item.contentCode in hiddenCodes || !visiting.add(item.contentCode)) {
            return
        }
        getOrAssignId(item.contentCode)
        itemsByCode[item.contentCode] = item
        item.squareCommentList.forEach { storeItem(it, visiting) }
        item.pagingSquareCommentList
            .flatMap { it.gridContentList }
            .forEach { storeItem(it.squareContent, visiting) }
        item.pertainToTextContent?.let { storeItem(it, visiting) }
        (item.squareParentNodeList + item.quoteParentNodeList).forEach { storeItem(it, visiting) }
        item.series?.members.orEmpty().forEach { storeItem(it.content, visiting) }
    }

    private fun pruneHiddenResponse(response: ContentListResponse): ContentListResponse {
        // Returns the response unchanged when nothing is hidden.
        if (hiddenCodes.isEmpty()) return response
        return response.copy(
            squareContent = response.squareContent.mapNotNull(::pruneHiddenItem),
            pagingSquareContent = response.pagingSquareContent.mapNotNull { page ->
                page.copy(
                    gridContentList = page.gridContentList.mapNotNull { cell ->
                        pruneHiddenItem(cell.squareContent)?.let { cell.copy(squareContent = it) }
                    }
                ).takeIf { it.gridContentList.isNotEmpty() }
            },
            contentList = response.contentList.mapNotNull(::pruneHiddenItem)
        )
    }

    /**
     * Returns null when the item itself is hidden; otherwise it strips hidden codes at every
     * depth.
     */
    fun pruneHiddenItem(item: ContentItem): ContentItem? = when {
        item.contentCode in hiddenCodes -> null
        hiddenCodes.isEmpty() -> item
        else -> item.copy(
            squareCommentList = item.squareCommentList.mapNotNull(::pruneHiddenItem),
            pagingSquareCommentList = item.pagingSquareCommentList.mapNotNull { page ->
                page.copy(
                    gridContentList = page.gridContentList.mapNotNull { cell ->
                        pruneHiddenItem(cell.squareContent)?.let { cell.copy(squareContent = it) }
                    }
                ).takeIf { it.gridContentList.isNotEmpty() }
            },
            pertainToTextContent = item.pertainToTextContent?.let(::pruneHiddenItem),
            quoteParentNodeList = item.quoteParentNodeList.mapNotNull(::pruneHiddenItem),
            squareParentNodeList = item.squareParentNodeList.mapNotNull(::pruneHiddenItem),
            series = item.series?.copy(
                members = item.series.members.mapNotNull { member ->
                    pruneHiddenItem(member.content)?.let { member.copy(content = it) }
                }
            )
        )
    }

    /**
     * Unlike pruneHiddenItem, this neither checks the root code nor takes the empty-set shortcut;
     * hideItem calls it only after removing the hidden root from the cache.
     */
    private fun ContentItem.pruneKnownHiddenItem(): ContentItem = copy(
        squareCommentList = squareCommentList.mapNotNull(::pruneHiddenItem),
        pagingSquareCommentList = pagingSquareCommentList.mapNotNull { page ->
            page.copy(
                gridContentList = page.gridContentList.mapNotNull { cell ->
                    pruneHiddenItem(cell.squareContent)?.let { cell.copy(squareContent = it) }
                }
            ).takeIf { it.gridContentList.isNotEmpty() }
        },
        pertainToTextContent = pertainToTextContent?.let(::pruneHiddenItem),
        quoteParentNodeList = quoteParentNodeList.mapNotNull(::pruneHiddenItem),
        squareParentNodeList = squareParentNodeList.mapNotNull(::pruneHiddenItem),
        series = series?.copy(
            members = series.members.mapNotNull { member ->
                pruneHiddenItem(member.content)?.let { member.copy(content = it) }
            }
        )
    )

    /**
     * True when no item, at any depth checked by isFullyLoaded, differs from the version already
     * stored.
     */
    private fun ContentListResponse.hasOnlyLoadedItems(): Boolean =
        squareContent.all { isFullyLoaded(it) } &&
            contentList.all { isFullyLoaded(it) }

    /**
     * Rebuilds an item tree from the stored items, dropping hidden and unknown items.
     *
     * The active set guards against cycles between referenced items.
     */
    private fun resolveItem(
        contentCode: String,
        active: LinkedHashSet<String>
    ): ContentItem? {
        // Codes absent from the store resolve to null, so only stored items appear in the rebuilt
        // tree.
        val item = itemsByCode[contentCode] ?: return null
        if (contentCode.isHidden() || !active.add(contentCode)) return null
        return item.copy(
            squareCommentList = item.squareCommentList
                .mapNotNull { child -> resolveItem(child.contentCode, active) },
            pagingSquareCommentList = item.pagingSquareCommentList.mapNotNull { page ->
                page.copy(
                    gridContentList = page.gridContentList.mapNotNull { cell ->
                        resolveItem(cell.squareContent.contentCode, active)
                            ?.let { cell.copy(squareContent = it) }
                    }
                ).takeIf { it.gridContentList.isNotEmpty() }
            },
            pertainToTextContent = item.pertainToTextContent
                ?.let { text -> resolveItem(text.contentCode, active) },
            quoteParentNodeList = item.quoteParentNodeList
                .mapNotNull { parent -> resolveItem(parent.contentCode, active) },
            squareParentNodeList = item.squareParentNodeList
                .mapNotNull { parent -> resolveItem(parent.contentCode, active) },
            series = item.series?.copy(
                members = item.series.members.mapNotNull { member ->
                    resolveItem(member.content.contentCode, active)
                        ?.let { member.copy(content = it) }
                }
            )
        ).also { active.remove(contentCode) }
    }

    // An item counts as loaded unless a different version of it is already stored.
    private fun isFullyLoaded(item: ContentItem): Boolean {
        // Hidden items never block the check, because they are dropped before storing anyway.
        if (item.contentCode.isHidden()) return true
        val stored = itemsByCode[item.contentCode]
        if (stored != null && stored != item) return false
        return item.squareCommentList.all { isFullyLoaded(it) } &&
            item.pertainToTextContent?.let { isFullyLoaded(it) } != false &&
            item.squareParentNodeList.all { isFullyLoaded(it) } &&
            item.quoteParentNodeList.all { isFullyLoaded(it) } &&
            item.series?.members.orEmpty().all { isFullyLoaded(it.content) }
    }

    /**
     * The extension compiles to the JVM signature isHidden(String), which clashes with the public
     * member, so it gets a different JVM name.
     */
    @JvmName("isHiddenCode")
    private fun String.isHidden(): Boolean = this in hiddenCodes

    private fun storeItemTree(item: ContentItem) {
        // A fresh visiting set per top-level call lets a later tree overwrite codes stored by an
        // earlier one.
        storeItem(item, linkedSetOf())
    }
}
