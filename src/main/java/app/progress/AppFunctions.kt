package app.progress

import android.view.View

// Plain-call forms of the extensions in AppExtensions.kt.
fun hideKeyboard(view: View) = view.hideKeyboard()

fun showKeyboard(view: View) = view.showKeyboard()

fun normalizeText(text: String) = text.normalizeText()

fun dropLast(text: String) = text.dropLast()
