/*
 * Attaches a ViewTag to a view under EventLogger's tag key.
 */
package app.view

import android.view.View
import app.activityresult.EventLogger

fun View.setViewTag(tag: ViewTag){
    this.setTag(EventLogger.tagKey, tag)
}
