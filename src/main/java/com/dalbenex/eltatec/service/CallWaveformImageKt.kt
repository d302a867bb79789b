package com.dalbenex.eltatec.service
