package com.dalbenex.eltatec
