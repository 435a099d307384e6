package com.pridetra.pridetra.workers

private const val NUMBER_OF_QUESTIONS = 10
/**
 * A blank answer waits twice as long as a multiple-choice answer before the next question.
 */
private const val TIME_TO_NEXT_QUESTION_MC = 2000L
private const val TIME_TO_NEXT_QUESTION_BLANK = 4000L
private const val MINIMAL_ANSWER_LENGTH = 3
const val INTENT_EXTRA_GAME_VIDEO_ID = "EXTRA_GAME_VIDEO_ID_IN"
const val INTENT_EXTRA_GAME_SCORES = "EXTRA_GAME_SCORES_IN"
const val INTENT_EXTRA_GAME_ROMANIZATION = "EXTRA_GAME_ROMANIZATION"
const val INTENT_EXTRA_GAME_BLANK = "EXTRA_GAME_BLANK"
const val INTENT_EXTRA_GAME_RETRY_RESULT = "EXTRA_GAME_RETRY_OUT"
const val GAME_REQUEST_CODE = 102
const val GAME_RESULT_CODE = 202
