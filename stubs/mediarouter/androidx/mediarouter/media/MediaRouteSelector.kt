// Stand-in for androidx.mediarouter.media.MediaRouteSelector (androidx.mediarouter is not served
// here): the set of control categories a route must offer to be wanted.
package androidx.mediarouter.media

class MediaRouteSelector private constructor(val controlCategories: List<String>) {

    class Builder {
        private val categories = mutableListOf<String>()

        fun addControlCategory(category: String): Builder {
            if (category !in categories) categories.add(category)
            return this
        }

        fun build(): MediaRouteSelector = MediaRouteSelector(categories.toList())
    }
}
