/*
 * A mutable holder for app, device, network and SIM details plus a start and end position for each
 * measurement phase. Every property begins as null, false or 0 and is filled through its setter
 * before the result is built.
 */
package ch.dorlavo.speedtest.library.data.model.mobile

import ch.dorlavo.speedtest.library.data.utils.DoubleLocation

/**
 * What the mobile app knows of itself, its device, network and SIM and of where each
 * measurement was taken; MobileResult writes it into the result.
 */
class MobileDescription {
    var connectionType: String? = null
    var appVersion: String? = null
    var appRevision: String? = null
    var androidVersion: String? = null
    /**
     * Java callers see this property as isScheduleMode and setScheduleMode.
     */
    var isScheduleMode: Boolean = false
    /**
     * currentLoop, numberOfLoops and schedulerDuration end up comma-joined in ScheduleInfo, e.g.
     * 2, 5 and 60 give "2,5,60".
     */
    var currentLoop: Int = 0
    var numberOfLoops: Int = 0
    var schedulerDuration: Long = 0
    var uuid: String? = null
    var platform: String? = null
    var model: String? = null
    var manufacturer: String? = null
    var location: String? = null
    var network: String? = null
    var mnc: String? = null
    var mcc: String? = null
    var countyIso: String? = null
    var lac: String? = null
    var cellIds: String? = null
    var locationPath: String? = null
    var simOperator: String? = null
    var simMnc: String? = null
    var simMcc: String? = null
    var simCountyIso: String? = null
    /**
     * Each start/end pair belongs to one phase: download, upload, RTT or FCT.
     */
    var downloadLocationStart: DoubleLocation? = null
    var downloadLocationEnd: DoubleLocation? = null
    var uploadLocationStart: DoubleLocation? = null
    var uploadLocationEnd: DoubleLocation? = null
    var rttLocationStart: DoubleLocation? = null
    var rttLocationEnd: DoubleLocation? = null
    var fctLocationStart: DoubleLocation? = null
    var fctLocationEnd: DoubleLocation? = null
}
