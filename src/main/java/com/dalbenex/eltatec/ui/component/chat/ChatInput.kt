package com.dalbenex.eltatec.ui.component.chat
