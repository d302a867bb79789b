package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.User

/** Contacts in relationship order: the closest (highest total intimacy) first, then the latest interaction. */
val RelationshipUserOrder: Comparator<User> =
    compareByDescending<User> { it.totalIntimacy }.thenByDescending { it.lastInteractTime.orEmpty() }
