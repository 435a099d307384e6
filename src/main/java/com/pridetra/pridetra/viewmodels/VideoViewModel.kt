/*
 * Triggers repository loads of media details and caption data. The other methods read the
 * repository's current LiveData values synchronously to build a description, an HTML transcript,
 * comments and game scores. Until that data has arrived, each reader returns an empty string or an
 * empty list. So callers should read only after the matching load has completed.
 */
package com.pridetra.pridetra.viewmodels

import androidx.lifecycle.ViewModel
import com.pridetra.pridetra.data.Comment
import com.pridetra.pridetra.data.GameScore
import com.pridetra.pridetra.repositories.PridetraRepository

class VideoViewModel: ViewModel() {

    fun getDetails(productId: Int, mediaId: Int) {
        PridetraRepository.getMediaDetails(productId, mediaId)
    }

    fun getDescription() : String {
        return PridetraRepository.details.value?.description_text.orEmpty()
    }

    fun getCaptionData(productId: Int, mediaId: Int) {
        PridetraRepository.getCaptionData(productId, mediaId)
    }

    fun getTranscript() : String {

        val captionData = PridetraRepository.captionData.value
        val transcript = StringBuilder()

        // Null caption data, or data with no captions, yields an empty transcript.
        if(captionData != null && !captionData.captions.isEmpty())
            for(caption in captionData.captions)
                // Each caption adds its transcript line and then its translation in grey. For
                // example, transcript "Hola" with translation "Hello" gives "Hola<br><i><font
                // color='grey'>Hello</i></font><br><br>".
                transcript.append(caption.transcript + "<br><i><font color='grey'>" + caption.translation + "</i></font><br><br>")

        return transcript.toString()
    }

    fun getComments() : List<Comment> {
        return PridetraRepository.details.value?.comments.orEmpty()
    }

    fun getGameScores() : List<GameScore> {
        val scores = PridetraRepository.details.value?.scores
        val mappedList = mutableListOf<GameScore>()

        if(scores != null){

            for(score in scores){
                val points = score.score.toInt()
                // created_at is in seconds
                val timeInMillis = score.created_at.toLong() * 1000L
                // Every mapped score gets -1 as its first GameScore argument.
                mappedList.add(GameScore(-1, points, timeInMillis, score.game_type ))
            }

            return mappedList
        }
        else
            return emptyList()
    }
}
