package com.syroto.tm.testing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The Equinox framework the tests of one module run in: the platform of platform/bundles.txt, the
 * project's bundles found on the test class path (started at launch unless their activation policy is
 * lazy, as the start command does), and the module's test classes as a fragment of its bundle.
 */
public final class TestFramework {

    /** Packages the bundles take from the test class path: JUnit and this harness. */
    private static final String BOOT_DELEGATION = "org.junit,org.junit.*,junit.*,org.hamcrest,org.hamcrest.*,com.syroto.tm.testing"; //$NON-NLS-1$

    private static BundleContext context;

    private static Bundle host;

    private TestFramework() {}

    /**
     * Starts the framework once per test JVM.
     *
     * @return the bundle of the module under test, its test classes attached
     * @throws Exception if the framework does not start or the module's bundle does not resolve
     */
    public static synchronized Bundle host() throws Exception {
        // Being synchronized, this makes every test class in the JVM share the one framework.
        if (host == null) {
            start();
        }
        return host;
    }

    /**
     * @return the system bundle's context of the running framework
     */
    public static BundleContext context() {
        return context;
    }

    /**
     * @return the project's root folder
     */
    public static Path root() {
        return Paths.get(System.getProperty("tm.root")).toAbsolutePath().normalize(); //$NON-NLS-1$
    }

    private static void start() throws Exception {
        Path root = root();
        // Maven sets basedir to the module folder; otherwise the working folder is taken as the
        // module.
        Path base = Paths.get(System.getProperty("basedir", System.getProperty("user.dir"))).toAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
        Path classes = base.resolve("target/classes"); //$NON-NLS-1$
        Path testClasses = base.resolve("target/test-classes"); //$NON-NLS-1$
        String hostName = symbolicName(manifest(classes));
        // The manifest is written before startup, so test-classes installs as a fragment of the
        // module's bundle, named after the module's own manifest.
        writeFragmentManifest(testClasses, hostName);

        List<String> bundles = new ArrayList<>();
        for (String line : Files.readAllLines(root.resolve("platform/bundles.txt"))) { //$NON-NLS-1$
            // Each line is "<symbolic name> <jar>". Lines with fewer than two fields, or starting
            // with #, are skipped.
            String[] fields = line.trim().split("\\s+"); //$NON-NLS-1$
            if (fields.length < 2 || line.startsWith("#")) { //$NON-NLS-1$
                continue;
            }
            // Absolute jar paths are used as they stand; others are taken relative to
            // platform/target.
            Path jar = fields[1].startsWith("/") ? Paths.get(fields[1]) : root.resolve("platform/target").resolve(fields[1]); //$NON-NLS-1$ //$NON-NLS-2$
            bundles.add(reference(jar) + platformStart(fields[0]));
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
            Path path = Paths.get(entry).toAbsolutePath().normalize();
            // the reactor's modules, or the project's installed artifacts when a module builds alone
            boolean ours = path.startsWith(root) || path.toString().contains("/com/syroto/tm/"); //$NON-NLS-1$
            // test-classes is left out here and added last as the fragment. Entries without
            // Bundle-SymbolicName are not bundles and stay on the class path only.
            Manifest manifest = ours && !path.equals(testClasses) ? manifest(path) : null;
            if (manifest != null && symbolicName(manifest) != null) {
                String policy = manifest.getMainAttributes().getValue("Bundle-ActivationPolicy"); //$NON-NLS-1$
                bundles.add(reference(path) + (policy != null && policy.startsWith("lazy") ? "" : "@start")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
        // The fragment gets no @start, since a fragment cannot be started.
        bundles.add(reference(testClasses));

        Path area = base.resolve("target/osgi"); //$NON-NLS-1$
        Map<String, String> properties = new HashMap<>();
        properties.put("osgi.bundles", String.join(",", bundles)); //$NON-NLS-1$ //$NON-NLS-2$
        // Bundles given no level, the project's included, start at 4, after the platform bundles
        // set to level 2.
        properties.put("osgi.bundles.defaultStartLevel", "4"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put("osgi.configuration.area", area.resolve("configuration").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put("osgi.instance.area", area.resolve("workspace").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put("osgi.install.area", area.toUri().toString()); //$NON-NLS-1$
        // Cached bundle state from an earlier run is discarded, so rebuilt classes are read again.
        properties.put("osgi.clean", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        // With no application run, the framework is kept up after startup returns.
        properties.put("osgi.noShutdown", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put("eclipse.ignoreApp", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put("eclipse.consoleLog", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        // JUnit, Hamcrest and the harness come from the class path, so classes loaded in the
        // framework share them with surefire's runner. OsgiTestRunner relies on this when it hands
        // a reloaded class to BlockJUnit4ClassRunner.
        properties.put("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put("osgi.compatibility.bootdelegation", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put("org.osgi.framework.bootdelegation", BOOT_DELEGATION); //$NON-NLS-1$
        // The UI bundle's activator needs a running workbench, which the tests do not start: its
        // classes still load once its activation failed.
        properties.put("osgi.compatibility.errorOnFailedStart", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        EclipseStarter.setInitialProperties(properties);
        context = EclipseStarter.startup(new String[0], null);
        // The tests never stop the framework, so this hook does it at JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                EclipseStarter.shutdown();
            } catch (Exception e) {
                // the JVM is ending anyway
            }
        }));

        for (Bundle bundle : context.getBundles()) {
            if (hostName.equals(bundle.getSymbolicName())) {
                host = bundle;
            }
        }
        // INSTALLED means the host, or an import its fragment needs, did not resolve. If several
        // bundles bear the name, the last one found is checked.
        if (host == null || host.getState() == Bundle.INSTALLED) {
            throw new IllegalStateException("bundle " + hostName + " does not resolve"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /** Start levels of the platform bundles, as HOST.md's config.ini gives them. */
    private static String platformStart(String symbolicName) {
        // "@2:start" starts these at level 2, ahead of the project's bundles at level 4;
        // core.runtime is started at the default level.
        switch (symbolicName) {
            case "org.apache.felix.scr": //$NON-NLS-1$
            case "org.eclipse.equinox.common": //$NON-NLS-1$
            case "org.eclipse.equinox.event": //$NON-NLS-1$
                return "@2:start"; //$NON-NLS-1$
            case "org.eclipse.core.runtime": //$NON-NLS-1$
                return "@start"; //$NON-NLS-1$
            default:
                return ""; //$NON-NLS-1$
        }
    }

    private static String reference(Path path) {
        // With reference:file:, Equinox uses the folder or jar in place, which lets target/classes
        // folders act as bundles.
        return "reference:file:" + path; //$NON-NLS-1$
    }

    private static Manifest manifest(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            Path file = path.resolve("META-INF/MANIFEST.MF"); //$NON-NLS-1$
            if (!Files.exists(file)) {
                return null;
            }
            try (InputStream in = Files.newInputStream(file)) {
                return new Manifest(in);
            }
        }
        // Files that are not jars, and entries that do not exist, give null.
        if (!path.toString().endsWith(".jar") || !Files.exists(path)) { //$NON-NLS-1$
            return null;
        }
        try (JarFile jar = new JarFile(path.toFile())) {
            return jar.getManifest();
        }
    }

    private static String symbolicName(Manifest manifest) {
        String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName"); //$NON-NLS-1$
        // Directives such as ";singleton:=true" follow the name and are cut off.
        return name == null ? null : name.split(";")[0].trim(); //$NON-NLS-1$
    }

    private static void writeFragmentManifest(Path testClasses, String hostName) throws IOException {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
        attributes.putValue("Bundle-ManifestVersion", "2"); //$NON-NLS-1$ //$NON-NLS-2$
        attributes.putValue("Bundle-SymbolicName", hostName + ".tests"); //$NON-NLS-1$ //$NON-NLS-2$
        attributes.putValue("Bundle-Version", "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
        attributes.putValue("Fragment-Host", hostName); //$NON-NLS-1$
        // This lets test classes load any package exported in the framework without listing
        // imports.
        attributes.putValue("DynamicImport-Package", "*"); //$NON-NLS-1$ //$NON-NLS-2$
        Files.createDirectories(testClasses.resolve("META-INF")); //$NON-NLS-1$
        try (OutputStream out = Files.newOutputStream(testClasses.resolve("META-INF/MANIFEST.MF"))) { //$NON-NLS-1$
            manifest.write(out);
        }
    }
}
