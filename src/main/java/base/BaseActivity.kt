package base

import androidx.appcompat.app.AppCompatActivity

// The common base of the app's screens; they use only what AppCompatActivity gives.
open class BaseActivity : AppCompatActivity()
