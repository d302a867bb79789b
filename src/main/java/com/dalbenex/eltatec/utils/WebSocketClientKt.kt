package com.dalbenex.eltatec.utils
