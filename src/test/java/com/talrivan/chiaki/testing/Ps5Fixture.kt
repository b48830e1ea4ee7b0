package com.talrivan.chiaki.testing

import com.talrivan.chiaki.ps5.StandInPs5
import org.junit.rules.ExternalResource

/**
 * JUnit rule: runs a stand-in PS5 on free loopback ports for one test and points the lib stand-in at it
 * (system properties shurit.ps5.broadcast, shurit.ps5.discoveryPort, shurit.ps5.port).
 */
class Ps5Fixture : ExternalResource() {
    lateinit var ps5: StandInPs5
        private set

    override fun before() {
        ps5 = StandInPs5(discoveryPort = 0, port = 0)
        System.setProperty("shurit.ps5.broadcast", ps5.address)
        System.setProperty("shurit.ps5.discoveryPort", ps5.discoveryPort.toString())
        System.setProperty("shurit.ps5.port", ps5.port.toString())
    }

    override fun after() {
        ps5.close()
        PROPS.forEach(System::clearProperty)
    }

    private companion object {
        val PROPS = listOf("shurit.ps5.broadcast", "shurit.ps5.discoveryPort", "shurit.ps5.port")
    }
}
