package ch.dorlavo.speedtest.library.utils.os;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The type Os command task.
 */
public class OsCommandTask implements OsTask {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(OsCommandTask.class.getName());
    /**
     * an utilized os specific command
     */

    private final String command;
    /**
     * the parameters besides the plain command
     */

    private final String[] parameters;
    /**
     * command input (piped into stdin of the command).
     */
    private final InputStream input;
    /**
     * custom environment variables for the command
     */
    private Map<String, String> environment = null;
    /**
     * the resulting return value
     */
    private int returnValue;
    /**
     * the resulting lines which came in via stdout
     */

    private ByteArrayInputStream stdoutInputStream;
    /**
     * the resulting lines which came in via stderr
     */

    private ByteArrayInputStream stderrInputStream;
    /**
     * overrides automatically detected encoding
     */

    private Charset overrideEncoding = null;
    /**
     * whether the command should be executed inside a single, global process instead of fork on a new one
     */
    private boolean useSingleProcess = true;
    /**
     * the amount of seconds after which the execution using the single process will time out
     */
    private int singleProcessTimeoutSeconds = 30;

    /**
     * Overrides configuration of process utilization for all calls.
     */
    @Deprecated(since = "2.0.0", forRemoval = true)
    public static Boolean USE_SINGLE_PROCESS_GLOBALLY = null;
    /**
     * Whole output of the last successful single-process run; assigned only on success, so a
     * failed run keeps the previous value.
     */
    private String singleProcessResult = null;

    /**
     * Instantiates a new Os command task.
     *
     * @param command    the command
     * @param input      the input
     * @param parameters the parameters
     */
    public OsCommandTask(String command, List<String> input, String... parameters) {
        this.command = command;
        // Each line is followed by the platform line separator, and the whole input is buffered in
        // memory before execution.
        if (input != null) {
            ByteArrayOutputStream tempOutput = new ByteArrayOutputStream();
            for (String inputLine : input) {
                try {
                    // Encoded with the default charset, not the detected console encoding.
                    tempOutput.write(inputLine.getBytes());
                    tempOutput.write(System.getProperty("line.separator").getBytes());
                } catch (IOException e) {
                    LOGGER.fatal("error creating stdin for process", e);
                    throw new RuntimeException("error creating process");
                }
            }
            this.input = new ByteArrayInputStream(tempOutput.toByteArray());
        } else {
            this.input = null;
        }
        this.parameters = parameters;
    }

    /**
     * Instantiates a new Os command task.
     *
     * @param command    the command
     * @param input      the input
     * @param parameters the parameters
     */
    public OsCommandTask(String command, InputStream input, String... parameters) {
        this.command = command;
        this.input = input;
        this.parameters = parameters;
    }

    /**
     * Instantiates a new Os command task.
     *
     * @param command    the command
     * @param parameters the parameters
     */
    public OsCommandTask(String command, String... parameters) {
        // The cast picks the InputStream constructor; a bare null would match both it and the List
        // one.
        this(command, (InputStream) null, parameters);
    }


    /**
     * set override encoding
     *
     * @param overrideEncoding the override encoding
     */

    public void setOverrideEncoding(Charset overrideEncoding) {
        this.overrideEncoding = overrideEncoding;
    }

    /**
     * Sets use single process.
     *
     * @param useSingleProcess the use single process
     */
    public void setUseSingleProcess(boolean useSingleProcess) {
        this.useSingleProcess = useSingleProcess;
    }

    /**
     * Whether to use a single process for all executions.
     *
     * @return true/false
     */
    public boolean isUseSingleProcess() {
        // A non-null global setting wins over the per-task flag in both directions.
        if (OsCommandTask.USE_SINGLE_PROCESS_GLOBALLY != null) {
            return OsCommandTask.USE_SINGLE_PROCESS_GLOBALLY;
        }
        return useSingleProcess;
    }

    /**
     * Sets single process timeout seconds.
     *
     * @param singleProcessTimeoutSeconds the single process timeout seconds
     */
    public void setSingleProcessTimeoutSeconds(int singleProcessTimeoutSeconds) {
        this.singleProcessTimeoutSeconds = singleProcessTimeoutSeconds;
    }

    /**
     * Gets single process timeout seconds.
     *
     * @return the single process timeout seconds
     */
    public int getSingleProcessTimeoutSeconds() {
        return singleProcessTimeoutSeconds;
    }

    /**
     * Gets environment.
     *
     * @return the environment
     */
    public Map<String, String> getEnvironment() {
        // Created lazily so callers can put entries into the returned map. Entries are applied
        // only in dedicated-process mode.
        if (environment == null) {
            environment = new HashMap<>();
        }
        return environment;
    }

    @Override
    public void execute() {
        // Command first, then parameters: ("cmd.exe", "/c", "dir") gives [cmd.exe, /c, dir].
        final List<String> processParameter = new ArrayList<>(1 + this.parameters.length);
        processParameter.add(this.command);
        processParameter.addAll(
                Arrays.asList(this.parameters)
        );
        LOGGER.debug("executing process: " + processParameter + (isUseSingleProcess() ? " (single process)" : ""));
        if (isUseSingleProcess()) {
            this.executeUsingSingleProcess(processParameter);
        } else {
            this.executeUsingDedicatedProcess(processParameter);
        }
    }

    private void executeUsingSingleProcess(List<String> processParameter) {
        try {
            PersistentCommandProcess p = PersistentCommandProcess.getProcess();
            // Wrapper parameters are stripped except for the fallback process, so [cmd.exe, /c,
            // dir] is sent as "dir".
            if (!(p instanceof FallbackPersistentCommandProcess)) {
                cleanProcessParameter(processParameter);
            }
            // Errors are logged, not thrown. Input, environment and encoding override are not used
            // in this mode, and returnValue is left unchanged.
            singleProcessResult = p.executeCommand(
                    String.join(" ", processParameter),
                    singleProcessTimeoutSeconds, TimeUnit.SECONDS
            ).join();
        } catch (final Exception e) {
            LOGGER.error("Error executing command " + processParameter, e);
        }
    }

    private void cleanProcessParameter(List<String> in) {
        // Only leading entries are removed; stripping stops at the first non-wrapper value, so a
        // later "/c" is kept.
        while (!in.isEmpty() && isProcessWrapperParameter(in.get(0))) {
            in.remove(0);
        }
    }

    private void executeUsingDedicatedProcess(List<String> processParameter) {
        final ProcessBuilder pb = new ProcessBuilder(processParameter);
        this.updateEnvironment(pb);
        try {
            // Reset first so a run that throws leaves both null and the line getters return empty
            // lists.
            this.stdoutInputStream = null;
            this.stderrInputStream = null;
            final Process process = pb.start();
            final ByteArrayOutputStream stdoutStreamBuffer = new ByteArrayOutputStream();
            final ByteArrayOutputStream stderrStreamBuffer = new ByteArrayOutputStream();
            // Both output streams are drained on their own threads before stdin is written, so the
            // process does not block on a full pipe.
            final StreamCollector stdoutCollector = new StreamCollector(stdoutStreamBuffer, process.getInputStream());
            final StreamCollector stderrCollector = new StreamCollector(stderrStreamBuffer, process.getErrorStream());
            final Thread stdoutCollectorThread = new Thread(stdoutCollector);
            final Thread stderrCollectorThread = new Thread(stderrCollector);
            stdoutCollectorThread.start();
            stderrCollectorThread.start();
            OutputStream stdinOutputStream = process.getOutputStream();
            if (input != null) {
                byte[] buf = new byte[8192];
                int read;
                while ((read = input.read(buf)) > 0) {
                    stdinOutputStream.write(buf, 0, read);
                }
                stdinOutputStream.flush();
            }
            // Always closed, even without input, so the command sees end of input instead of
            // waiting.
            stdinOutputStream.close();

            try {
                // Wait for exit, then join both collectors so the buffers are complete before they
                // are read.
                this.returnValue = process.waitFor();
                stdoutCollectorThread.join();
                stderrCollectorThread.join();
            } catch (final InterruptedException e) {
                LOGGER.debug("error executing command " + processParameter, e);
                // Restores the interrupt flag before turning the interruption into a runtime
                // exception.
                Thread.currentThread().interrupt();
                throw new RuntimeException("error executing command");
            }
            Charset c = overrideEncoding != null ? overrideEncoding : EncodingDetection.consoleEncoding();
            // Decoded and re-encoded with the same charset, so convertStreamToLines reads it back
            // with that charset.
            this.stdoutInputStream = new ByteArrayInputStream(stdoutStreamBuffer.toString(c).getBytes(c));
            this.stderrInputStream = new ByteArrayInputStream(stderrStreamBuffer.toString(c).getBytes(c));
            LOGGER.trace("stdout:\n" + stdoutStreamBuffer.toString(c));
            LOGGER.trace("stderr:\n" + stderrStreamBuffer.toString(c));
        } catch (final IOException e) {
            LOGGER.debug("error executing command " + processParameter);
            throw new RuntimeException("error executing command", e);
        }
    }

    private void updateEnvironment(ProcessBuilder pb) {
        if (environment != null && !environment.isEmpty()) {
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                pb.environment().put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Gets return value.
     *
     * @return the return value
     */
    public int getReturnValue() {
        return returnValue;
    }

    /**
     * Gets stdout input stream.
     *
     * @return the stdout input stream
     */
    public ByteArrayInputStream getStdoutInputStream() {
        // Built from the stored string with the default charset on every call.
        if (isUseSingleProcess()) {
            // the single process result stays null when the command failed
            return new ByteArrayInputStream(this.singleProcessResult == null ? new byte[0] : this.singleProcessResult.getBytes());
        }
        return this.stdoutInputStream;
    }

    /**
     * Gets stderr input stream.
     *
     * @return the stderr input stream
     */
    public ByteArrayInputStream getStderrInputStream() {
        // Set only by a dedicated-process run; stays null in single-process mode.
        return stderrInputStream;
    }

    /**
     * Gets stdout lines.
     *
     * @return the stdout lines
     * @throws PerformanceException the performance exception
     */
    public List<String> getStdoutLines() throws PerformanceException {
        if (isUseSingleProcess()) {
            // Split by String.lines() on \n, \r or \r\n; no charset conversion is involved.
            return this.singleProcessResult == null ? new ArrayList<>() : this.singleProcessResult.lines().toList();
        }
        if (this.stdoutInputStream == null) {
            return new ArrayList<>();
        }
        // Reads the stored stream to its end without resetting it, so a second call in dedicated
        // mode returns an empty list.
        return convertStreamToLines(this.stdoutInputStream);
    }

    /**
     * Gets stderr lines.
     *
     * @return the stderr lines
     * @throws PerformanceException the performance exception
     */
    public List<String> getStderrLines() throws PerformanceException {
        if (stderrInputStream == null) {
            return new ArrayList<>();
        }
        return convertStreamToLines(stderrInputStream);
    }

    private List<String> convertStreamToLines(ByteArrayInputStream in) throws PerformanceException {
        final List<String> lines = new ArrayList<>();
        Charset c = overrideEncoding != null ? overrideEncoding : EncodingDetection.consoleEncoding();
        final BufferedReader reader =
                new BufferedReader(
                    c != null ? new InputStreamReader(in, c) : new InputStreamReader(in)
                );
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (final IOException e) {
            LOGGER.fatal("error converting process output", e);
            throw new PerformanceException("error converting process output", e);
        }
        return lines;
    }

    /**
     * checks whether the value seems like a parameter of a process wrapper (like cmd.exe or powershell). These are
     * stripped from the command when using persistent processes.
     *
     * @param value the parameter
     * @return true if it seems like a process-wrapper-parameter, else false
     */
    public static boolean isProcessWrapperParameter(String value) {
        // Case-sensitive prefix match, so any value beginning with "cmd", such as "cmd.exe",
        // counts as a wrapper parameter.
        return value.startsWith("cmd")
                || value.startsWith("/c")
                || value.startsWith("/k")
                || value.startsWith("powershell")
                || value.startsWith("pwsh")
                || value.startsWith("-NoProfile")
                || value.startsWith("-NoExit")
                || value.startsWith("-NoLogo")
                || value.startsWith("-NonInteractive")
                || value.startsWith("-Command");
    }

    /**
     * Utilizes the whereis command in order to find out where a file or command is located.
     *
     * @param command the command to be utilized
     * @return the found path
     */
    public static Optional<String> findUnixCommand(String command) {
        try {
            // LANG only takes effect when the task runs in a dedicated process.
            final OsCommandTask task = new OsCommandTask("whereis", command);
            task.getEnvironment().put("LANG", "EN");
            task.execute();
            // Lines are split on single spaces and tokens ending in ":", ".gz" or ".8" are
            // dropped; "ls: /bin/ls /x/ls.1.gz" gives /bin/ls. An empty line yields an empty
            // token, which passes the filter.
            List<String> lines = task.getStdoutLines()
                    .stream().flatMap(l -> l != null && !l.isEmpty() ? Stream.of(l.split("[ ]")) : Stream.of(""))
                    .filter(s -> !s.endsWith(":") && !s.endsWith(".gz") && !s.endsWith(".8"))
                    .collect(Collectors.toList());

            if (!lines.isEmpty()) {
                return Optional.of(lines.get(0));
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * Utilizes the ls command in order to check whether a file exists.
     *
     * @param path the path of the file to be looked up
     * @return the path of the found file
     */
    public static Optional<String> findUnixFile(String path) {
        try {
            final OsCommandTask task = new OsCommandTask("ls", path);
            task.getEnvironment().put("LANG", "EN");
            task.execute();

            // A non-zero exit code means the path was not found.
            if (task.getReturnValue() != 0) {
                return Optional.empty();
            }

            // Returns the first space-separated token of the first line, so a path containing a
            // space is cut at that space.
            List<String> lines = task.getStdoutLines()
                    .stream().flatMap(l -> l != null && !l.isEmpty() ? Stream.of(l.split("[ ]")) : Stream.of(""))
                    .collect(Collectors.toList());

            if (!lines.isEmpty()) {
                return Optional.of(lines.get(0));
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * Copies a stream into a buffer until end of stream, then closes both; on IOException it logs,
     * and the buffer keeps what was read.
     */
    private static class StreamCollector implements Runnable {

        private final OutputStream out;
        private final InputStream in;

        public StreamCollector(OutputStream out, InputStream in) {
            this.out = out;
            this.in = in;
        }

        @Override
        public void run() {
            byte[] buf = new byte[8192];
            int read;
            try {
                while ((read = in.read(buf)) > 0) {
                    out.write(buf, 0, read);
                }
                out.close();
                in.close();
            } catch (IOException e) {
                LOGGER.error("error reading input from process", e);
            }
        }
    }
}
