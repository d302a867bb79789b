package com.dalbenex.eltatec.ui.component.main.bottomsheet
