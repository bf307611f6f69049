package app.travel

import app.model.City
import app.model.Lesson

interface TravelClickListener {
    fun onVideoClick(link: String, cityNb: Int)

    // Without a lesson the article is the city's own; with one it is that anecdote.
    fun onArticleClick(articleNb: Int, city: City, firstLesson: Lesson? = null)

    fun onArticleRequested(rank: Int, city: City, anecdote: Lesson? = null) = onArticleClick(rank, city, anecdote)
}
