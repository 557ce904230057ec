package ch.dorlavo.speedtest.library.measurement.utils;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.util.Random;

/**
 * Purpose: Generates and contains random Data.<br/>
 * This class has a static byte array of randomData "randomDataBytes" with a set size of:
 * 500.000 Bytes (see: {@link #generateRandomDataBytes()}).<br/>
 * <br/>
 * <p>
 * Calling: {@link #generateRandomDataBytes()}
 * <p>
 * Then calling: {@link #getRandomDataBytes()}
 * will return the random byte array.<br/>
 * <br/>
 * Each call of {@link #generateRandomDataBytes()} replaces the byte array with newly generated random bytes.<br/>
 */
public final class RandomData {
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(RandomData.class.getName());
    /**
     * Null until generateRandomDataBytes runs, so getRandomDataBytes returns null before the first
     * generation.
     */
    private static byte[] randomDataBytes;

    private RandomData() {
    }

    public static void generateRandomDataBytes() {
        LOGGER.debug("generateRandomDataBytes() Start");
        Random r = new Random();
        int size = 500000;
        // A new array is assigned on each call, so arrays handed out earlier keep their old
        // contents.
        randomDataBytes = new byte[size];
        r.nextBytes(randomDataBytes);
        LOGGER.debug("generateRandomDataBytes() End");
    }

    public static byte[] getRandomDataBytes() {
        LOGGER.debug("getRandomDataBytes()");
        // Returns the shared array itself, so a change made by one caller is seen by every other
        // caller.
        return randomDataBytes;
    }
}
