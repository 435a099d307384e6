/*
 * Three difficulty levels, each paired with a card count: 3, 5 or 8.
 */
package com.pridetra.pridetra.workers

enum class GameLevel(val nrOfCards: Int) {
    Easy(3),
    Normal(5),
    Hard(8)
}
