package com.dalbenex.eltatec.ui.component.theme
