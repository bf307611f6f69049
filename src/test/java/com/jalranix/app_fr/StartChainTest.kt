package com.jalranix.app_fr

import com.jalranix.app_fr.Activity.Activity_Main_Minimal
import com.jalranix.app_fr.Activity.SplashActivity
import com.jalranix.app_fr.Activity.Start.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartChainTest {
    @Test
    fun splashOpensStartThenAReturningUserGoesHome() {
        TestApp.reset()
        val splash = TestApp.start(SplashActivity::class.java)
        assertEquals(StartActivity::class.java.name, TestApp.next(splash)!!.component!!.className)
        TestApp.newUser()
        val start = TestApp.start(StartActivity::class.java)
        assertEquals(Activity_Main_Minimal::class.java.name, TestApp.next(start)!!.component!!.className)
    }
}
