/*
 * Stores one optional service instance per PluginKey in a map guarded by a single lock, checking
 * types on write so that reads can cast unchecked.
 */
package ch.dorlavo.speedtest.library.utils

import java.util.Optional
import kotlin.jvm.JvmStatic

object PluginRegistry {
    private val lock = Any()
    private val plugins = hashMapOf<PluginKey<*>, Any?>()

    @JvmStatic
    operator fun <T : Any> set(key: PluginKey<T>, value: T?) {
        synchronized(lock) {
            // A null value stores null for the key, and a mismatched instance throws before the
            // map changes.
            if (value != null && !key.clazz.isInstance(value))
                throw IllegalArgumentException("Plugin ${key::class.simpleName} expects ${key.clazz}, got ${value::class}")
            plugins[key] = value
        }
    }

    @JvmStatic
    operator fun <T : Any> get(key: PluginKey<T>): T? = synchronized(lock) {
        @Suppress("UNCHECKED_CAST")
        return@synchronized plugins[key] as T?
    }

    /**
     * A stored null and a missing key both fall back to default.
     */
    @JvmStatic
    fun <T : Any> getOrDefault(key: PluginKey<T>, default: T? = null): T? =
        get(key) ?: default

    @JvmStatic
    fun <T : Any> optional(key: PluginKey<T>, default: T? = null): Optional<T> =
        Optional.ofNullable(getOrDefault(key, default))
}
