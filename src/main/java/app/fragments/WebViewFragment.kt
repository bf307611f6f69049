/*
 * Shows a web page in a WebView, with a spinner until loading ends and a close button that removes
 * the fragment. The URL comes from the constructor and is written to the saved instance state.
 * onViewCreated reads it back before loading, so a fragment recreated with the empty default still
 * opens the same page. The close button, the page client and the load itself are wired once each
 * time the view is created.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import app.billing.ViewIds
import com.jalranix.app_fr.R

// ✅ WebViewFragment : Affichage d'une page web
class WebViewFragment(
    private var urlToLoad: String = "", // URL de la page web à afficher (défauts : recréation sans arguments)
    private val contentType: String = ""
) : Fragment() {

    // ✅ Gestion du bouton de fermeture
    private fun setupCloseButton() {
        val closeButton = requireView().findViewById<Button>(ViewIds.closeButton)
        closeButton.setOnClickListener {
            // activity!! throws if the fragment is no longer attached when the button is clicked.
            val fragmentManager = activity!!.supportFragmentManager
            // commit schedules the removal rather than running it at once.
            fragmentManager.beginTransaction().remove(this).commit()
        }
    }

    // ✅ Chargement de la page web
    private fun loadWebPage() {
        // 🔄 Afficher l'indicateur de chargement
        requireView().findViewById<ProgressBar>(ViewIds.loadingProgressBar).visibility = View.VISIBLE

        // The client is set before loadUrl, so onPageFinished also fires for this first load.
        requireView().findViewById<WebView>(ViewIds.webView).webViewClient = object : WebViewClient() {
            // The spinner is looked up through the fragment's view with safe calls, since that
            // view may be gone when the page finishes.
            override fun onPageFinished(view: WebView?, url: String?) {
                // ✅ Masquer l'indicateur lorsque la page est chargée
                this@WebViewFragment.view?.findViewById<ProgressBar?>(ViewIds.loadingProgressBar)?.visibility = View.GONE
            }
        }
        val webViewSettings = requireView().findViewById<WebView>(ViewIds.webView).settings
        webViewSettings.javaScriptEnabled = true
        // 🌐 Charger l'URL
        requireView().findViewById<WebView>(ViewIds.webView).loadUrl(urlToLoad)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // savedInstanceState is null on a fresh start, so the constructor URL is kept.
        urlToLoad = savedInstanceState?.getString("urlToLoad") ?: urlToLoad
        setupCloseButton()
        loadWebPage()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewFinal = inflater.inflate(R.layout.fragment_webview, container, false)
        return viewFinal
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in onViewCreated.
        outState.putString("urlToLoad", urlToLoad)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
