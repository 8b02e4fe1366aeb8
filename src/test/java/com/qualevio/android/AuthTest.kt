package com.qualevio.android

import org.junit.Test

class AuthTest : AppTest() {
    @Test fun startShowsLogin() {
        start()
        waitFor("登录")
    }
}
