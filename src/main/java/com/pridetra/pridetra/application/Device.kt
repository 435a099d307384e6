package com.pridetra.pridetra.application

/**
 * Pridetra.device is a val fixed to iPhone for the whole app.
 */
enum class Device {
    iPhone,
    iPad
}
