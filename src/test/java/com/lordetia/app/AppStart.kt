package com.lordetia.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start, not one of the tests: runs the app under Robolectric and plays the Dart side from the
 * file named by -Dcalls. Each line is a call (`channel method key=value ...`), `grant` or `deny` for
 * the VPN prompt, `wait N` for N seconds, or `packet`. Results, status events and the log print as
 * they come.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val host = AppHost(::println)
        host.start()
        File(System.getProperty("calls")).forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"))
            println("> ${line.trim()}")
            when (words[0]) {
                "", "#" -> Unit
                "grant", "deny" -> host.answerVpnPrompt(words[0] == "grant")
                "wait" -> host.pass(words[1].toLong() * 1_000)
                "packet" -> host.sendPacket()
                else -> host.send(
                    words[0],
                    words[1],
                    words.drop(2).associate {
                        val (key, value) = it.split('=', limit = 2)
                        key to (value.toBooleanStrictOrNull() ?: value)
                    },
                ).also { host.pass(100) }
            }
        }
    }
}
