/*
 * Builds a Base64 digest fingerprint of one measurement. The configuration identifiers and the
 * valid download, upload and round-trip figures are concatenated between two copies of the salt,
 * then hashed and encoded. Any change to the order or formatting of these parts yields a different
 * digest.
 */
package ch.dorlavo.speedtest.library.data.utils;

import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import net.iharder.Base64;

public class DorlavoHash {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(DorlavoHash.class.getName());
    // salt added before and after the hashed values
    private static final int MAGIC_SALT = 4711;

    /**
     * Only static use is possible; no instances can be created.
     */
    private DorlavoHash() {
    }

    public static String getHashString(boolean mobile, MeasurementConfiguration config, TcpDownloadResult download, TcpUploadResult upload, TcpRttResult rtt) {
        // Any failure, including a null config, returns the fixed text #No Hash# instead of
        // throwing.
        try {
            // MD5 for mobile, SHA1 otherwise
            MessageDigest hash = MessageDigest.getInstance(mobile ? "MD5" : "SHA1");
            // A missing or invalid result adds nothing rather than a placeholder, so its absence
            // still changes the digest. For mobile the round-trip average goes in unchanged;
            // otherwise it is divided by 1000 first.
            String mixer = MAGIC_SALT +
                    config.getUserId() +
                    config.getReferenceServer() +
                    config.getTestId() +
                    config.getTestSeriesId() +
                    (download != null && download.isValid()
                            ? download.getDataRateAvg()
                            : "") +
                    (upload != null && upload.isValid()
                            ? upload.getDataRateAvgServer()
                            : "") +
                    (rtt != null && rtt.isValid()
                            ? mobile
                                    ? rtt.getRttAvg()
                                    : rtt.getRttAvg() / 1000
                            : "") +
                    MAGIC_SALT;
            LOGGER.debug(mixer);
            byte[] result = hash.digest(mixer.getBytes());
            // Encodes the 16-byte MD5 or 20-byte SHA-1 digest as Base64 text.
            return Base64.encodeBytes(result);
        } catch (NoSuchAlgorithmException |
                NullPointerException e) {
            // return no hash string only in failure
            return "#No Hash#";
        }
    }
}
