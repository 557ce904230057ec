/*
 * Pairs the client's address info with the known servers; findServer returns the first server
 * whose hostname, port and test ports all match exactly, or null.
 */
package ch.dorlavo.speedtest.library.data.services

data class ServerList(
    val clientAddressInfo: ClientAddressInfo,
    val serverList: List<Server>
) {
    fun findServer(hostname: String?, port: Int?, testPorts: String?): Server? {
        for (server in serverList) {
            if (server.hostname == hostname && server.port == port && server.testPorts == testPorts) {
                return server
            }
        }
        return null
    }
}
