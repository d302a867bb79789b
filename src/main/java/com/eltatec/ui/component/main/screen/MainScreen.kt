package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.EltaTecApplication

/**
 * The main tabs. [text] is the tab label the menu compares against; Session and ChatList have no
 * label of their own and use their name.
 */
enum class MainScreen {
    Home, Circles, Square, Planet, Setting, Session, ChatList;

    val text: String
        get() = when (this) {
            Home -> EltaTecApplication.HOME_TAB
            Circles -> EltaTecApplication.CIRCLES_TAB
            Square -> EltaTecApplication.SQUARE_TAB
            Planet -> EltaTecApplication.PLANET_TAB
            Setting -> EltaTecApplication.SETTING_TAB
            Session, ChatList -> name
        }
}
