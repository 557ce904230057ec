package ch.dorlavo.speedtest.library.utils.os;

/**
 * this interface can be used to request output from the os.
 */
@FunctionalInterface
public interface OsTask {
    /**
     * Is utilized in order to observe output from the os.
     */
    void execute();
}
