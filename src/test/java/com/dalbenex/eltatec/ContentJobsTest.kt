package com.dalbenex.eltatec

import org.junit.Assert.assertEquals
import org.junit.Test

class ContentJobsTest : BehindGate() {
    @Test
    fun settingsUpdateNicknameAndIntro() {
        logInAndConnect()
        main.userService.updateUserInfo(main.observableUser.toUser().copy(nickname = "Ada", selfIntro = "maps and tea"))
        await("profile updated") { main.userState.value.nickname == "Ada" }
        assertEquals("maps and tea", main.userState.value.selfIntro)
        assertEquals("Ada", backend.state.users.getValue(main.userState.value.userCode).nickname)
    }
}
