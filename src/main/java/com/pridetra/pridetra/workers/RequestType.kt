/*
 * Enumerates the three request kinds Contact, Feedback and Signout.
 */
package com.pridetra.pridetra.workers

enum class RequestType {
        Contact, Feedback, Signout,
}
