/*
 * Enum of four values: Contact, Create, TooShort, NotEqual.
 */
package com.pridetra.pridetra.workers

enum class CreateAccountAction {
    Contact,
    Create,
    TooShort,
    NotEqual
}
