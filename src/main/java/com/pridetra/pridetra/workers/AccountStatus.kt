/*
 * Enum with two account states: active and inactive.
 */
package com.pridetra.pridetra.workers

enum class AccountStatus {
    active,
    inactive
}
