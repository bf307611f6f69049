/*
 * Shows a static layout whose only behavior is a back button that returns through onBackPressed,
 * found through the memoized findCachedView lookup.
 */
package com.jalranix.app_fr.Activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.annotation.IdRes
import base.BaseActivity
import app.billing.ViewIds
import com.jalranix.app_fr.R
import java.util.LinkedHashMap

class Activity_CGV : BaseActivity() {

    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    private fun setupBackButton() {
        (findCachedView(ViewIds.backButton) as Button).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cgv)
        setupBackButton()
    }

    /**
     * Caches each found view by id; a null result is not stored, so it is searched for again on
     * the next call.
     */
    fun findCachedView(@IdRes id: Int): View? {
        val cache = viewCache
        var view = cache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                cache[id] = view
            }
        }
        return view
    }
}
