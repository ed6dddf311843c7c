package com.syroto.tm.testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * A target for tests: socat makes a pseudo-terminal pair in a temporary folder, the target stand-in
 * (module stubs/device) answers on one end, and {@link #port()} names the other end, to open as a
 * serial port. The stand-in is found on the test class path (a test-scoped dependency on
 * com.syroto.tm:tm-device-stub), else in stubs/device/target/classes; it reads the sample of
 * stubs/spm/target/classes/sample. Use it in a try-with-resources block, or close it in an
 * {@code @After} method.
 */
public final class TargetStandIn implements AutoCloseable {

    /** The generous wait of the tests, in ms. */
    public static final long WAIT = 30000;

    private static final String MAIN = "com.syroto.tm.stubs.device.Device"; //$NON-NLS-1$

    private final Path folder;

    private final Process socat;

    private Process device;

    private final String port;

    /**
     * The hook stops both processes and removes the folder even when a test never closes this
     * object; close() unregisters it again.
     */
    private final Thread cleanup = new Thread(this::stop);

    private TargetStandIn() throws IOException {
        folder = Files.createTempDirectory("tm-target"); //$NON-NLS-1$
        Path pc = folder.resolve("ttyTM0"); //$NON-NLS-1$
        Path target = folder.resolve("ttyTM1"); //$NON-NLS-1$
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pc, "pty,raw,echo=0,link=" + target) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .redirectErrorStream(true).redirectOutput(folder.resolve("socat.log").toFile()).start(); //$NON-NLS-1$
        // The hook is registered before the wait, so socat is stopped if the JVM ends during that
        // wait.
        Runtime.getRuntime().addShutdownHook(cleanup);
        try {
            // socat creates the links a little later. This polls every 50 ms and gives up after
            // about 200 tries (about 10 s), or at once if socat has exited, putting its log in the
            // message.
            for (int i = 0; !(Files.exists(pc) && Files.exists(target)); i++) {
                if (i > 200 || !socat.isAlive()) {
                    throw new IOException("socat made no pty pair: " + read(folder.resolve("socat.log"))); //$NON-NLS-1$ //$NON-NLS-2$
                }
                Thread.sleep(50);
            }
            // The link is resolved to the real pty device; port() returns that path, and
            // registered() filters services on it.
            port = pc.toRealPath().toString();
            startDevice(target);
        } catch (IOException | InterruptedException | RuntimeException e) {
            // Any failure stops whatever already started. Other exceptions are wrapped, so the
            // constructor throws only IOException.
            stop();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /**
     * Starts socat and the target stand-in, and waits until the stand-in listens.
     *
     * @return the running target
     * @throws IOException
     *             if socat or the stand-in does not start
     */
    public static TargetStandIn start() throws IOException {
        return new TargetStandIn();
    }

    /**
     * @return the serial port (/dev/pts/N) on which the target answers
     */
    public String port() {
        return port;
    }

    /**
     * @param context
     *            the context of the test's bundle, which sees the service's package
     * @param type
     *            the service's interface
     * @return the service of that type registered now for the port, or null
     * @throws InvalidSyntaxException
     *             never: the filter is well formed
     */
    public <T> T registered(BundleContext context, Class<T> type) throws InvalidSyntaxException {
        ServiceReference<?>[] references = context.getServiceReferences(type.getName(), "(port=" + port + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        // getServiceReferences gives null, not an empty array, when nothing matches; when several
        // match, the first is taken.
        return references == null ? null : type.cast(context.getService(references[0]));
    }

    /**
     * @param context
     *            the context of the test's bundle, which sees the service's package
     * @param type
     *            the service's interface
     * @return the port's service of that type, once registered
     * @throws Exception
     *             if none is registered in time
     */
    public <T> T service(BundleContext context, Class<T> type) throws Exception {
        // The checked exception is rethrown unchecked because a BooleanSupplier cannot throw it.
        waitFor(type.getSimpleName() + " registered", () -> { //$NON-NLS-1$
            try {
                return registered(context, type) != null;
            } catch (InvalidSyntaxException e) {
                throw new IllegalStateException(e);
            }
        });
        return registered(context, type);
    }

    /**
     * @return the value of the future, once there
     * @throws Exception
     *             if it is not there in time, or failed
     */
    public static <T> T await(Future<T> future) throws Exception {
        // A timeout throws TimeoutException, and a failed future throws ExecutionException.
        return future.get(WAIT, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits until the condition holds.
     *
     * @param what
     *            what is waited for, for the failure message
     * @param condition
     *            the condition
     * @throws InterruptedException
     *             if interrupted
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked at least once, then every 50 ms. Timing out throws
        // AssertionError, so it fails the test like an assertion.
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what); //$NON-NLS-1$
            }
            Thread.sleep(50);
        }
    }

    /**
     * Stops the stand-in and socat, and removes the pty pair.
     */
    @Override
    public void close() {
        stop();
        try {
            // removeShutdownHook throws IllegalStateException once the JVM is shutting down.
            Runtime.getRuntime().removeShutdownHook(cleanup);
        } catch (IllegalStateException e) {
            // the JVM is ending
        }
    }

    private void startDevice(Path target) throws IOException {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        String sample = System.getProperty("tm.sample", TestFramework.root().resolve("stubs/spm/target/classes/sample").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        device = new ProcessBuilder(java, "-cp", deviceClassPath(), MAIN, target.toString(), sample) //$NON-NLS-1$
                .redirectError(folder.resolve("device.log").toFile()).start(); //$NON-NLS-1$
        BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("ready")) { //$NON-NLS-1$
            throw new IOException("the target stand-in did not start: " + read(folder.resolve("device.log"))); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /** The class path entry holding the stand-in, else its module's build folder. */
    private static String deviceClassPath() {
        String main = MAIN.replace('.', '/') + ".class"; //$NON-NLS-1$
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
            Path path = Paths.get(entry);
            // A folder entry counts when it holds the Device class file; a jar counts by the
            // artifact name in its path.
            if (Files.isDirectory(path) ? Files.exists(path.resolve(main)) : entry.contains("tm-device-stub")) { //$NON-NLS-1$
                return entry;
            }
        }
        return TestFramework.root().resolve("stubs/device/target/classes").toString(); //$NON-NLS-1$
    }

    /**
     * close() and the shutdown hook may both call this. An interrupt is restored rather than
     * thrown, so the cleanup goes on.
     */
    private synchronized void stop() {
        for (Process process : new Process[] { device, socat }) {
            if (process != null) {
                process.destroy();
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse order deletes files before their folders, since a folder is deleted only
            // when empty. Failed deletions are ignored.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException e) {
            // left in the temporary folder
        }
    }

    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An unreadable log gives an empty text, so the caller still throws its own message.
            return ""; //$NON-NLS-1$
        }
    }
}
