/*
 * Checks that two DeviceConfig.update calls changing different settings both survive. The test
 * holds the config's monitor until the second thread is BLOCKED on it, makes its own update inside
 * the lock, and then lets the waiting update run.
 */
package com.quarimex.lpfr

import java.nio.file.Files
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test

class DeviceConfigTest {
    @Test
    fun concurrentUpdatesOfDifferentSettingsKeepBoth() {
        val config = DeviceConfig(Files.createTempDirectory("lpfr").resolve("config.json").toFile())
        lateinit var second: Thread
        synchronized(config) {
            second = thread { config.update(timeServer = "localhost") }
            while (second.state != Thread.State.BLOCKED) Thread.sleep(5)
            config.update(verificationUrl = "https://tap.example/v/")
        }
        second.join()
        assertEquals("https://tap.example/v/", config.verificationUrl)
        assertEquals("localhost", config.timeServer)
    }
}
