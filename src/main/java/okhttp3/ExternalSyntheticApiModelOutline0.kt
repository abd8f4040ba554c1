/*
 * Static helpers: a no-op and a ClassValue lookup.
 */
package okhttp3

object `Headers$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m() {}
    @JvmStatic
    fun m(o: ClassValue<*>, c: Class<*>?): Any? =
        o.get(c)
}
