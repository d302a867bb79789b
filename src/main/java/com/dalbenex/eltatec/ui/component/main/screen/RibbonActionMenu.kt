package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.eltatec.ui.component.main.screen.ScheduleEventReminderAction

// 각 메뉴 항목은 자신의 순서(index)와 라벨을 클릭 처리기에 넘깁니다.
@Composable
internal fun ColumnScope.RibbonActionMenu(onDismiss: () -> Unit, mainViewModel: MainViewModel, planetViewModel: PlanetViewModel, eventTitle: String, dialogVisible: MutableState<Boolean>, currentUser: State<User>) {
    Column {
        // List order sets each item's index passed to ScheduleEventReminderAction, so reordering ids
        // changes which action an item triggers.
        listOf(2131952839, 2131953080, 2131952821).forEachIndexed { index, resId ->
            val label = stringResource(resId)
            // The label is resolved before the handler is built, so the handler gets the text
            // rather than the resource id.
            FcDropdownMenuItem({ Text(label) }, ScheduleEventReminderAction(onDismiss, index, mainViewModel, planetViewModel, eventTitle, label, dialogVisible, currentUser))
        }
    }
}
