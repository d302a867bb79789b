/*
 * Turns raw contact groups into one snapshot by first cleaning each group into a
 * category-and-users pair, then splitting those pairs three ways by category.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.data.model.User

/**
 * 把原始的 [groups] 拆成 users / blockedUsers / sections；跳过空 category 的分组，列表内按 userCode 去重。
 * robot 组强行 isRobot=true。
 * contacts=非 blocklist 的全体；blocked=blocklist；sections=非 robot 的分组。
 */
fun resolveContactGroups(groups: List<ContactGroup>): ContactGroupsSnapshot {
    // Shared across all groups, so the first group holding a userCode keeps it; if A is in circle
    // and then blocklist, A stays in contacts and is missing from blocked and from the blocklist
    // section.
    val seenUserCodes = linkedSetOf<String>()
    val parsedGroups = groups.mapNotNull { group ->
        val category = group.category?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        // Blank codes fail first and are never recorded; add returns false for a repeat.
        val dedupedItems = (group.items ?: emptyList()).filter { user ->
            user.userCode.isNotBlank() && seenUserCodes.add(user.userCode)
        }.map { user ->
            if (category == ContactCategory.Robot && !user.isRobot) user.copy(isRobot = true) else user
        }
        // Pairs keep input order, which sets the order of every output list.
        category to dedupedItems
    }
    return ContactGroupsSnapshot(
        contacts = parsedGroups
            .filter { it.first != ContactCategory.Blocklist }
            .flatMap { it.second },
        blocked = parsedGroups
            .filter { it.first == ContactCategory.Blocklist }
            .flatMap { it.second },
        sections = parsedGroups
            .filter { it.first != ContactCategory.Robot }
            .map { (category, users) ->
                ContactSection(
                    category = category,
                    userCodes = users.map { it.userCode },
                )
            },
    )
}
