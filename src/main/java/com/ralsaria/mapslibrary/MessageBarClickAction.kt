/*
 * Click handler lambda that forwards each invocation to the map view's message-bar-button
 * callback.
 */
package com.ralsaria.mapslibrary

internal class MessageBarClickAction(private val mapView : MapView) : () -> Unit {
    override fun invoke() {
        clickMessageBarButton()
    }

    private fun clickMessageBarButton() {
        mapView.messageBarButtonClicked()
    }

}
