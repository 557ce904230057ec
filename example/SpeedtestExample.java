/*
 * Runs a download, an upload and a response-time measurement one after another against one server
 * and prints their results. Each measurement gets its own configuration from config and must be
 * prepared, then run, before getResult is read. Rates are printed after dividing by 1e6 as Mbit/s
 * and times after dividing by 1e6 as ms, so they arrive in bit/s and nanoseconds.
 */
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpDownloadMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpResponseTimeMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpUploadMeasurement;

import java.util.ArrayList;
import java.util.List;

/**
 * Download, upload and response time against the reference server named on the command line
 * (control port 80, test ports 8080 and 8081). Run with the library's classes and dependencies on
 * the class path: java -cp "..." example/SpeedtestExample.java localhost
 */
public class SpeedtestExample {

    public static void main(String[] args) throws Exception {
        // Without an argument the local machine is used, for example a ReferenceServerStub started
        // there on 80, 8080 and 8081.
        String server = args.length > 0 ? args[0] : "localhost";

        TcpDownloadMeasurement download = new TcpDownloadMeasurement(config(server));
        // Called while the download runs; a rate of 250000000 prints as 250.0 Mbit/s.
        download.setDataRateListener(rate -> System.out.printf("example: download now %.1f Mbit/s%n", rate / 1e6));
        download.prepareMeasurement();
        download.runMeasurement();
        TcpDownloadResult d = download.getResult();

        TcpUploadMeasurement upload = new TcpUploadMeasurement(config(server));
        upload.prepareMeasurement();
        upload.runMeasurement();
        TcpUploadResult u = upload.getResult();

        TcpResponseTimeMeasurement rtt = new TcpResponseTimeMeasurement(config(server));
        rtt.prepareMeasurement();
        rtt.runMeasurement();
        TcpRttResult r = rtt.getResult();

        System.out.printf("example: download %.1f Mbit/s (%d bytes, %d streams)%n",
                d.getDataRateAvg() / 1e6, d.getAllTransferredBytes(), d.getStreamResults().size());
        System.out.printf("example: upload   %.1f Mbit/s (%d bytes; server saw %d bytes, %.1f Mbit/s)%n",
                u.getDataRateAvg() / 1e6, u.getAllTransferredBytes(), u.getAllTransferredBytesServer(),
                u.getDataRateAvgServer() / 1e6);
        // An average of 1500000 prints as 1.500 ms.
        System.out.printf("example: response time avg %.3f ms (min %.3f, max %.3f), %d of %d lost%n",
                r.getRttAvg() / 1e6, r.getRttMin() / 1e6, r.getRttMax() / 1e6, r.getLostPackets(), r.getPingCount());
    }

    private static MeasurementConfiguration config(String server) {
        MeasurementConfiguration config = new MeasurementConfiguration();
        config.setReferenceServer(server);
        // The two test ports the measurements connect to; a server must listen on both.
        config.setTestPortList(new ArrayList<>(List.of(8080, 8081)));
        config.setUserId(1);
        config.setTestSeriesId(1);
        config.setTestId(1);
        config.setDownloadDuration(2000);
        config.setUploadDuration(2000);
        // Two parallel streams each way; getStreamResults().size() in the printout reports how
        // many download streams there were.
        config.setNumberOfParallelDownloadStreams(2);
        config.setNumberOfParallelUploadStreams(2);
        return config;
    }
}
