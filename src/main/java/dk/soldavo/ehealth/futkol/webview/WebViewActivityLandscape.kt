/*
 * Adds nothing to WebViewActivity, so every behavior of this activity is inherited.
 */
package dk.soldavo.ehealth.futkol.webview

class WebViewActivityLandscape : WebViewActivity()
