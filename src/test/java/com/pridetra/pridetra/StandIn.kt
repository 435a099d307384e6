package com.pridetra.pridetra

import com.pridetra.pridetra.stubs.ServiceStandIn
import java.net.URI

/** The web-service stand-in, started once for the tests on the port that pridetra.service names. */
object StandIn {
    val service = ServiceStandIn().apply { start(URI(System.getProperty("pridetra.service")).port) }
}
