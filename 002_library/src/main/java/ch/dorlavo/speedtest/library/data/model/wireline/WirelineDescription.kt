/*
 * A mutable holder for connection, place and client details, all null until set; proxy is a
 * nullable Int, so an unset value stays distinct from 0.
 */
package ch.dorlavo.speedtest.library.data.model.wireline

/**
 * What the wireline client knows of its user's connection and installation; WirelineResult
 * writes it into the result's user data and installation.
 */
class WirelineDescription {
    var connectionType: String? = null
    var connectionTypeDetail: String? = null
    var connectionLocal: String? = null
    var postalCode: String? = null
    var city: String? = null
    var country: String? = null
    var language: String? = null
    var browserGeoLocationData: String? = null
    var appletVersion: String? = null
    var javaVersion: String? = null
    var javaVendor: String? = null
    var browser: String? = null
    var os: String? = null
    var proxy: Int? = null
}
