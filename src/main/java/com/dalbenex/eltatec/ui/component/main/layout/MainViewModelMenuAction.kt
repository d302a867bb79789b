package com.dalbenex.eltatec.ui.component.main.layout

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination

/** The fixed items of the home trailing menu: 0 write, 1 experiences, 2 edit profile. */
internal class MainViewModelMenuAction(
    private val model: MainViewModel,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> model.openComposer()
            1 -> model.navigate(NavigationDestination.ExperiencePurchases)
            else -> model.navigate(NavigationDestination.Profile)
        }
    }
}

/** Label of the online-mode item, shown only while a binding exists: it ends the binding. */
@Composable
internal fun OnlineModeMenuItemText() {
    Text(
        text = stringResource(R.string.main_menu_stop_online),
        color = MaterialTheme.colorScheme.onSurface
    )
}
