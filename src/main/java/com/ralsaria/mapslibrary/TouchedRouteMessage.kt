/*
 * Log line naming a touched LineObject's type name, route id and etappeId, built when invoked.
 */
package com.ralsaria.mapslibrary

import app.map.LineObject

internal class TouchedRouteMessage(val route: LineObject): () -> String {
        override fun invoke(): String {
            return "Touched: ${route.lineType.name} - RouteID: ${route.routeId} - EtappeID: ${route.etappeId}"
        }
    }
