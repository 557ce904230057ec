/*
 * Builds preconfigured Jackson JSON and XML mappers from a few boolean switches. Each mapper
 * function hands its arguments to the matching builder function and calls build, so a caller
 * needing extra settings can take the builder, adjust it and build it. The JSON builder starts
 * from the Kotlin module's builder. The XML builder adds an XML module, drops list wrapper
 * elements and limits serialization to fields. The top-level functions forward to the object's
 * versions but carry their own defaults.
 */
package ch.dorlavo.speedtest.library.utils

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.PropertyAccessor
import java.text.DateFormat
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import tools.jackson.databind.MapperFeature
import tools.jackson.databind.SerializationFeature
import tools.jackson.databind.cfg.DateTimeFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.dataformat.xml.XmlMapper
import tools.jackson.dataformat.xml.XmlModule
import tools.jackson.dataformat.xml.XmlWriteFeature
import tools.jackson.module.kotlin.jacksonMapperBuilder

object Jackson {
    @JvmStatic
    @JvmOverloads
    fun jsonMapperBuilder(
        includeNonNull: Boolean = false,
        enableDatesAsTs: Boolean = false,
        enablePrettyPrinting: Boolean = false,
        enableSorting: Boolean = false,
        dateFormat: DateFormat? = null
    ): JsonMapper.Builder = jacksonMapperBuilder().apply {
        // Value inclusion drops null properties, and content inclusion drops null entries inside
        // maps and similar containers; for example, a null field and a map entry with a null value
        // are both left out.
        if (includeNonNull) {
            changeDefaultPropertyInclusion {
                it.withValueInclusion(JsonInclude.Include.NON_NULL)
            }
            changeDefaultPropertyInclusion {
                it.withContentInclusion(JsonInclude.Include.NON_NULL)
            }
        }

        // Each feature is set in both branches, so the outcome does not depend on the builder's
        // own default.
        if (enableDatesAsTs) {
            enable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
        } else {
            disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
        }

        if (enablePrettyPrinting) {
            enable(SerializationFeature.INDENT_OUTPUT)
        } else {
            disable(SerializationFeature.INDENT_OUTPUT)
        }

        if (enableSorting) {
            enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        } else {
            disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        }

        // A null format leaves the builder's default date format in place.
        if (dateFormat != null) {
            defaultDateFormat(dateFormat)
        }
    }

    /**
     * Every call builds a new mapper from a new builder.
     */
    @JvmStatic
    @JvmOverloads
    fun jsonMapper(
        includeNonNull: Boolean = false,
        enableDatesAsTs: Boolean = false,
        enablePrettyPrinting: Boolean = false,
        enableSorting: Boolean = false,
        dateFormat: DateFormat? = null
    ): JsonMapper = jsonMapperBuilder(
        includeNonNull,
        enableDatesAsTs,
        enablePrettyPrinting,
        enableSorting,
        dateFormat
    ).build()

    /**
     * Both options default to true here, unlike the top-level xmlMapper below.
     */
    @JvmStatic
    @JvmOverloads
    fun xmlMapperBuilder(
        includeNonNull: Boolean = true,
        indentOutput: Boolean = true
    ): XmlMapper.Builder = XmlMapper.builderWithJackson2Defaults().apply {
        val module = XmlModule()
        // Without wrappers, a list property named items with two entries is written as two sibling
        // items elements, not nested inside an outer items element.
        defaultUseWrapper(false)

        // Nulls that are still included are written without an xsi:nil attribute.
        disable(XmlWriteFeature.WRITE_NULLS_AS_XSI_NIL)
        addModule(module)

        if (includeNonNull) {
            changeDefaultPropertyInclusion {
                it.withValueInclusion(JsonInclude.Include.NON_NULL)
            }
            changeDefaultPropertyInclusion {
                it.withContentInclusion(JsonInclude.Include.NON_NULL)
            }
        }
        if (indentOutput) {
            enable(SerializationFeature.INDENT_OUTPUT)
        } else {
            disable(SerializationFeature.INDENT_OUTPUT)
        }

        // Serialize fields only, ignoring getters and setters
        changeDefaultVisibility {
            it.withVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
        }
        // This must run after the ALL setting above, which turns off every accessor; in the other
        // order, NONE would override the field visibility.
        changeDefaultVisibility {
            it.withVisibility(
                PropertyAccessor.FIELD,
                JsonAutoDetect.Visibility.ANY
            )
        }
    }

    @JvmStatic
    @JvmOverloads
    fun xmlMapper(
        includeNonNull: Boolean = true,
        indentOutput: Boolean = true
    ): XmlMapper = xmlMapperBuilder(
        includeNonNull,
        indentOutput
    ).build()
}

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
 * Both flags are always passed on, so the object's defaults are never used through this function.
 */
fun xmlMapper(
    includeNonNull: Boolean = false,
    indentOutput: Boolean = false
): XmlMapper = Jackson.xmlMapper(includeNonNull, indentOutput)
