package com.dalbenex.eltatec.data.websocket.service
