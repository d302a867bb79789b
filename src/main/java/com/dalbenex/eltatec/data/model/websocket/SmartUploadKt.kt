package com.dalbenex.eltatec.data.model.websocket
