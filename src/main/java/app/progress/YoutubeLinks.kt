/*
 * Builds YouTube thumbnail and watch URLs by concatenating videoRef, unescaped, into fixed
 * templates.
 */
package app.progress

class YoutubeLinks {

    companion object {
        fun thumbnailUrl(videoRef: String): String {
            return "https://img.youtube.com/vi/" + videoRef + "/0.jpg"
        }

        fun watchUrl(videoRef: String): String {
            return "https://www.youtube.com/watch?v=" + videoRef
        }
    }
}
