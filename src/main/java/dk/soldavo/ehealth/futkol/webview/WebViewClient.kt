/*
 * Intercepts each WebView resource request. For file URLs under the asset prefix, it answers with
 * a stream from AssetManager and a MIME type taken from the file extension. Returning null hands
 * any other request, or a missing asset, back to the WebView's own loading.
 */
package dk.soldavo.ehealth.futkol.webview

import android.content.res.Resources
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.IOException

/**
 * Serves the web front end's files (file:///android_asset/...) from the app's assets.
 */
class WebViewClient(private val res: Resources) : android.webkit.WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val path = request.url.path ?: return null
        if (request.url.scheme != "file" || !path.startsWith(ASSET_PREFIX)) return null
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)) ?: "text/plain"
        return try {
            // AssetManager.open takes a path relative to the assets root, so
            // /android_asset/index.html opens index.html.
            WebResourceResponse(mimeType, "UTF-8", res.assets.open(path.removePrefix(ASSET_PREFIX)))
        } catch (e: IOException) {
            null
        }
    }

    private companion object {
        const val ASSET_PREFIX = "/android_asset/"
    }
}
