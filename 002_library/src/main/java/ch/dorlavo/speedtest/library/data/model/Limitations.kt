/*
 * Holds Limitation entries, written as repeated Limitation elements with no extra wrapper, and
 * builds them from NetworkLimitation values. The factory takes each code, level name and
 * description from the limit's code. It turns the metadata into either an entry list or a map,
 * chosen by useList.
 */
package ch.dorlavo.speedtest.library.data.model

import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitation
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import kotlin.jvm.JvmStatic
import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonPropertyOrder("limitations")
data class Limitations(
    @field:JacksonXmlProperty(isAttribute = true, localName = "Limitation")
    @field:JacksonXmlElementWrapper(localName = "Limitations", useWrapping = false)
    val limitations: List<Limitation> = emptyList(), // Default to empty list
) {
    companion object {
        @JvmStatic
        fun fromNetworkLimitations(
            limitations: List<NetworkLimitation>,
            useList: Boolean = true,
        ): Limitations {
            // The output keeps the input's order and size, so an empty input gives an empty
            // Limitations.
            val result = limitations.map { limit ->
                // Metadata values that are lists are joined with commas
                val metaData = limit.metaData?.takeIf { it.isNotEmpty() }

                // Null or empty metadata leaves this null so the field is omitted. For example, a
                // value listOf(1, 2) becomes the entry text "1,2".
                val metadataList = if (useList) metaData?.map {
                    LimitationMetadata(it.key, it.value?.let { v -> if (v is List<*>) v.joinToString(",") else v })
                } else null

                // For non-empty metadata exactly one of the list and the map is set, and the flag
                // decides which.
                val metadataMap = if (!useList) metaData?.entries?.associate {
                    it.key to it.value?.let { v -> if (v is List<*>) v.joinToString(",") else v }
                } else null

                Limitation(
                    code = limit.code.limitationCode,
                    level = limit.code.level.name,
                    description = limit.code.description,
                    metadataList = metadataList,
                    metadataMap = metadataMap,
                )
            }
            return Limitations(result)
        }
    }
}
