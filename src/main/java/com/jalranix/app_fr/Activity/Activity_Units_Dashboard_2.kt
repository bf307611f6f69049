/*
 * Only inflates the second units dashboard layout. Its unit, lesson and section indices start at 1
 * and the difficulty at "beginner"; onCreate does not read them.
 */
package com.jalranix.app_fr.Activity

import android.os.Bundle
import base.BaseActivity
import com.jalranix.app_fr.R

class Activity_Units_Dashboard_2 : BaseActivity() {

    private var unitIndex = 1
    private var difficulty: String? = "beginner"
    private var lessonIndex = 1
    private var sectionIndex = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_units_dashboard_2)
    }
}
