@file:JvmName("JacksonKt")

package ch.dorlavo.speedtest.library.utils

import java.text.DateFormat
import tools.jackson.databind.json.JsonMapper
import tools.jackson.dataformat.xml.XmlMapper

fun jsonMapper(
    includeNonNull: Boolean = false,
    enableDatesAsTs: Boolean = false,
    enablePrettyPrinting: Boolean = false,
    enableSorting: Boolean = false,
    dateFormat: DateFormat? = null
): JsonMapper = Jackson.jsonMapper(
    includeNonNull,
    enableDatesAsTs,
    enablePrettyPrinting,
    enableSorting,
    dateFormat
)

/**
 * Both options default to false here, whereas Jackson.xmlMapper defaults them to true.
 */
fun xmlMapper(
    includeNonNull: Boolean = false,
    indentOutput: Boolean = false
): XmlMapper = Jackson.xmlMapper(includeNonNull, indentOutput)
