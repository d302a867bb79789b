package com.eltatec.ui.component.main.screen
