package app.activityresult

import com.jalranix.app_fr.R

object EventLogger {
    // Key of the view tag set by setViewTag.
    val tagKey = R.id.view_tag
}
