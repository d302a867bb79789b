package com.dalbenex.eltatec.security
