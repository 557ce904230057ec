/*
 * Builds one JsonMapper with the Kotlin module the first time the object is used and hands every
 * caller that same instance.
 */
package ch.dorlavo.speedtest.data.shared

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/**
 * Shared JSON mapper with the Kotlin module, so Kotlin data classes bind by constructor.
 */
object JsonMapperFactory {

    private val instance: JsonMapper = JsonMapper.builder()
        .addModule(KotlinModule.Builder().build())
        .build()

    @JvmStatic
    fun getInstance(): JsonMapper = instance
}
