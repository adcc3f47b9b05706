/*
 * Collects the template's properties entries into the user's global Gradle properties file and
 * writes that file back on close. The constructor finds or creates ~/.gradle/gradle.properties and
 * seeds the properties with the running JVM's home. apply merges the text of each matching entry,
 * so values from later entries replace earlier ones, and it keeps these entries out of the
 * project.
 */
package classes;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.function.UnaryOperator;

final class GlobalGradlePropertiesFilter implements Closeable, UnaryOperator<FileEntry> {
    private final Properties props;
    private final File globalFile;
    private final boolean ci;
    /**
     * Set only by a successful load; close writes nothing unless it is true.
     */
    private boolean loaded;

    GlobalGradlePropertiesFilter(final ProjectDescriptor descriptor) {
        this.props = new Properties();
        this.globalFile = locateGlobalFile();
        this.ci = descriptor.ci;
        // Without a global file nothing is loaded; the file is loaded only if java.home could be
        // set first, and values from the file override it. A file not loaded is never written.
        if (globalFile == null) return;
        if (!setJavaHome(this.props)) return;
        loaded = loadFile(globalFile, this.props);
    }

    /**
     * Points Gradle at the home of the JVM running this code; returns false when a security
     * manager refuses the read.
     */
    private static boolean setJavaHome(final Properties props) {
        try {
            props.put("org.gradle.java.home", System.getProperty("java.home"));
            return true;
        } catch (final SecurityException ignored) {
            return false;
        }
    }

    private static boolean loadFile(final File file,
                                    final Properties props) {
        try (final var stream = new FileInputStream(file)) {
            return loadStream(stream, props);
        } catch (final IOException | SecurityException ignored) {
            return false;
        }
    }

    private static boolean loadStream(final InputStream stream,
                                      final Properties props) {
        try {
            props.load(stream);
            return true;
        } catch (final IOException | IllegalArgumentException ignored) {
            return false;
        }
    }

    @Override
    public final void close() {
        if (globalFile == null || !loaded) return;
        storeFile(globalFile, props, "Global Gradle Properties");
    }

    private static boolean storeFile(final File file,
                                     final Properties props,
                                     final String comments) {
        try (final var stream = new FileOutputStream(file)) {
            props.store(stream, comments);
            return true;
        } catch (final IOException | SecurityException ignored) {
            return false;
        }
    }

    /**
     * Creates ~/.gradle and an empty gradle.properties when missing; returns null if either cannot
     * be created or the user's home cannot be read.
     */
    private static File locateGlobalFile() {
        try {
            final var directory = new File(System.getProperty("user.home"), ".gradle");
            if (!directory.exists() && !directory.mkdir()) return null;
            final var file = new File(directory, "gradle.properties");
            if (!file.exists() && !file.createNewFile()) return null;
            return file;
        } catch (final IOException | SecurityException ignored) {
            return null;
        }
    }

    @Override
    public final FileEntry apply(final FileEntry entry) {
        final var path = entry.entryName;
        final var stream = entry.stream;
        // Matching entries are consumed whether or not they are loaded, and the properties/
        // directory entry itself is dropped too.
        final var isProps = entry.isInDirectory(".properties") || entry.isUnder("properties/");
        if (entry.isNamed("properties/")) return null;
        if (isProps && Shell.endsWithSegment(path, "properties")) loadStream(stream, props);
        // In CI every other entry is dropped as well, so nothing reaches the files that follow.
        if (isProps || ci) return null;
        return entry;
    }
}
