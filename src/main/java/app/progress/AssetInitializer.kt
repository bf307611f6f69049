package app.progress

import android.content.Context
import com.google.firebase.FirebaseApp

// Starts the services the app needs (Firebase); a second call keeps the running instance.
object AssetInitializer {
    fun initialize(context: Context) {
        FirebaseApp.initializeApp(context)
    }
}
