// Stand-in for androidx.mediarouter.media.MediaRouter (androidx.mediarouter is not served here):
// one router per process that asks its route providers for routes when a callback requests
// discovery (answered on the main thread, like a scan finishing), tells its callbacks about found
// and selected routes, and remembers the selected route.
package androidx.mediarouter.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class MediaRouter private constructor() {

    abstract class Callback {
        open fun onRouteAdded(router: MediaRouter, route: RouteInfo) = Unit

        open fun onRouteRemoved(router: MediaRouter, route: RouteInfo) = Unit

        open fun onRouteSelected(router: MediaRouter, route: RouteInfo) = Unit
    }

    /** One destination a route provider found, with the control categories it offers. */
    class RouteInfo(
        val id: String,
        val name: String,
        val description: String?,
        private val controlCategories: List<String>,
    ) {
        fun matchesSelector(selector: MediaRouteSelector): Boolean =
            selector.controlCategories.any { it in controlCategories }
    }

    /**
     * Stands in for MediaRouteProvider: the real router learns routes from providers that scan
     * the network; here a provider just reports the routes it can reach when asked.
     */
    fun interface RouteProvider {
        fun discoverRoutes(): List<RouteInfo>
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val providers = CopyOnWriteArrayList<RouteProvider>()
    private val callbacks = CopyOnWriteArrayList<Callback>()
    private val knownRoutes = CopyOnWriteArrayList<RouteInfo>()

    private var selectedRoute: RouteInfo? = null

    val routes: List<RouteInfo>
        get() = knownRoutes.toList()

    fun addProvider(provider: RouteProvider) {
        if (provider !in providers) providers.add(provider)
    }

    fun addCallback(selector: MediaRouteSelector, callback: Callback, flags: Int) {
        if (callback !in callbacks) callbacks.add(callback)
        // Discovery answers later, as a network scan would, so callers first see no routes.
        if (flags and CALLBACK_FLAG_REQUEST_DISCOVERY != 0) {
            mainHandler.post { discover() }
        }
    }

    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    fun selectRoute(route: RouteInfo) {
        if (selectedRoute == route) return
        selectedRoute = route
        notify { it.onRouteSelected(this, route) }
    }

    // Ends the selection, so choosing the same route again starts anew.
    fun unselect(reason: Int) {
        selectedRoute = null
    }

    private fun discover() {
        val found = providers.flatMap { it.discoverRoutes() }
        knownRoutes.filter { known -> found.none { it.id == known.id } }.forEach { gone ->
            knownRoutes.remove(gone)
            notify { it.onRouteRemoved(this, gone) }
        }
        found.filter { route -> knownRoutes.none { it.id == route.id } }.forEach { route ->
            knownRoutes.add(route)
            notify { it.onRouteAdded(this, route) }
        }
    }

    private fun notify(event: (Callback) -> Unit) {
        callbacks.forEach(event)
    }

    companion object {
        const val CALLBACK_FLAG_REQUEST_DISCOVERY = 4
        const val UNSELECT_REASON_STOPPED = 2

        private val instance by lazy { MediaRouter() }

        @JvmStatic
        fun getInstance(context: Context): MediaRouter = instance
    }
}
