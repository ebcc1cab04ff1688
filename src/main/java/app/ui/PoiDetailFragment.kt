/*
 * Fills a detail panel for the point set in poi: a title, the icon of the point's type, and an
 * HTML description rendered in a web view. poi must be assigned before the fragment's view is
 * created, because onCreateView reads it at once. The web view client expands the hosting
 * activity's bottom sheet once the page has drawn. It also takes over every link: some are handed
 * to other apps, and scrollto links scroll the surrounding NestedScrollView instead of navigating.
 */
package app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.map.R.layout as LayoutRes
import app.map.logSilentC
import app.map.PointObjectFull as PoiDetail
import app.map.R.id as IdRes
import com.ralsaria.mapslibrary.MapActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Shows the details of a point of interest, with its description in a web view.
 */
open class PoiDetailFragment : Fragment() {

    lateinit var poi: PoiDetail;
    lateinit var mainActivity : MapActivity
    lateinit var webView : WebView

    /**
     * Looks the key up as a string resource after removing spaces, so "Bus Stop" becomes the
     * resource name "BusStop". getIdentifier yields 0 for an unknown name, getString then throws,
     * the error is logged and the untouched key is returned, so the result is never null.
     */
    fun getLocalizedString(key: String) : String? {
        val safeKey = key.replace(" ", "")
        var text:String? = null
        try {
            val id = resources.getIdentifier(safeKey, "string", requireContext().packageName)
            text = getString(id)
        } catch (e: Exception) {
            logSilentC(this) {"AssetController.getString: Resource not found! key:" + safeKey + "  message:" + e.message}
        }
        return text ?: key
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        mainActivity = activity as MapActivity
        // Inflate the layout for this fragment
        val view = inflater.inflate(LayoutRes.fragment_poi_detail, container, false)
        val infoTextView: TextView = view.findViewById<TextView>(IdRes.infoText)
        webView = view.findViewById<WebView>(IdRes.webView)

        var text: String
        var html: String
        // Without a name, the title falls back to the localized point type, and the description is
        // prefixed with a bold name block.
        if (poi.name == "") {
            text = getLocalizedString(poi.pointType.name)!!
            html = "<b>" + poi.name + "</b><br/><br/>" + poi.description
        } else {
            text = poi.name
            html = poi.description
        }
        infoTextView.text = text

        webView.webViewClient = object: WebViewClient() {

            private fun setBottomSheetState(requestId: Long) {
                mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }

            override fun onPageFinished(view: WebView, url: String) {

                // With the visual state callback, the sheet expands only once the rendered page is
                // ready to be drawn; web views without that feature expand it as soon as loading
                // finishes.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.VISUAL_STATE_CALLBACK)) {
                    WebViewCompat.postVisualStateCallback(webView, 100) { setBottomSheetState(it) }
                } else {
                    mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                // Links with this prefix are sent to an external app here only for points from
                // that one database; for other points they fall through to the generic handling
                // below.
                if (poi.mapObjects.dbName == "ch_oev.db" && url.startsWith("sbb")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
                    return true
                }

                if (url.startsWith("scrollto")) {
                    val scrollYF = url.replace("scrollto://", "").toFloat()
                    val scrollY = scrollYF.toInt() + 200

                    val nestedScrollView = webView.parent as NestedScrollView
                    nestedScrollView.scrollBy(0, scrollY)

                    logSilentC(this) {"Scrollto! " + scrollY}
                    return true
                }

                // Every other link opens outside the app; returning true keeps the web view on its
                // page, also when no app takes the link.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
                return true
            }
        }

        // Base64, so a '#' or '%' in the description is read as text, not as part of the URL
        webView.loadData(Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64")

        val iconView: ImageView = view.findViewById<ImageView>(IdRes.iconImage)
        iconView.setImageBitmap(poi.pointType.getIcon())

        return view
    }
}
