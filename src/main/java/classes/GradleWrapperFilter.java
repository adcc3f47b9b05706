/*
 * Sets up a Gradle wrapper for a newly named project. apply sees settings.gradle.kts: it drops an
 * unchanged copy and otherwise rewrites it with the project name and marks that setup is needed.
 * close then prompts for a distribution URL and version, and downloads that distribution's lib
 * directory into the project. It runs the Gradle CLI jar found there to generate the wrapper and
 * deletes the unpacked distribution. Last it adds an extra shellcheck directive to gradlew.
 */
package classes;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

@SuppressWarnings("OptionalUsedAsFieldOrParameterType")
final class GradleWrapperFilter implements Closeable, UnaryOperator<FileEntry> {
    private final Path root;
    private final String projectName;
    private final boolean ci;
    private final Scanner scanner;
    /**
     * Written by apply on settings.gradle.kts and read by close, so apply must run first.
     */
    private boolean needSetup = false;

    GradleWrapperFilter(final ProjectDescriptor descriptor,
                        final Scanner scanner) {
        super();
        this.root = descriptor.projectDir;
        this.projectName = descriptor.projectName;
        this.ci = descriptor.ci;
        this.scanner = scanner;
    }

    @Override
    public final void close() {
        if (!needSetup) return;
        // The check is relative to the process working directory, not to root.
        if (new File("gradle").exists()) return;
        final var distributionUrl = Shell.ask(
                scanner,
                "Gradle distribution url",
                "https://services.gradle.org/distributions"
        );
        final var version = Shell.ask(
                scanner,
                "Gradle distribution ver",
                "8.14.3"
        );
        // With the default version: binaryName "gradle-8.14.3", fullName "gradle-8.14.3-all", zip
        // ".../distributions/gradle-8.14.3-all.zip".
        final var binaryName = String.format("gradle-%s", version);
        final var type = "all";
        final var networkTimeout = "10000";
        // The arguments are split on spaces, so none of the values may contain one.
        final var wrapper = String.format(
                "wrapper --rerun --distribution-type %1$s " +
                "--gradle-version %2$s --network-timeout %3$s",
                type,
                version,
                networkTimeout
        ).split(" ");
        final var fullName = String.format("%s-%s", binaryName, type);
        final var distributionZip = String.format("%s/%s.zip", distributionUrl, fullName);
        final var distUrl = Shell.toUrl(distributionZip);
        final var cliJarRef = new AtomicReference<Path>();
        // Entries pass in order: the top-level folder prefix is stripped, anything outside lib/ is
        // dropped, the CLI jar's path is recorded, and the rest is extracted.
        FileEntry.extractZip(
                root.resolve(binaryName),
                distUrl,
                Stream.<UnaryOperator<FileEntry>>of(
                        FileEntry.replacing(binaryName + "/", ""),
                        e -> e.isUnder("lib/") ? e : null,
                        e -> {
                            if (e.isUnder("lib/gradle-gradle-cli-main-")) {
                                cliJarRef.set(e.resolvePath());
                            }
                            return e;
                        },
                        FileEntry::extract
                ).toArray(UnaryOperator[]::new)
        );
        // The archive must contain the CLI jar or this is null; two levels up from it, past lib,
        // is the unpacked distribution, deleted after the wrapper task runs.
        final var cliJar = cliJarRef.get();
        final var home = cliJar.getParent().getParent();
        Shell.runCommand((String[]) Shell.flattenToArray(
                String.class,
                new String[]{"java", "-jar", cliJar.toString()},
                wrapper
        ));
        Shell.deleteRecursively(home);

        final var gradlew = root.resolve("gradlew");
        final var script = Shell.readFileOrDefault(gradlew, "");
        final var toReplace = "# shellcheck disable=SC3045";
        final var replacement = "\n\t\t\t\t# shellcheck disable=SC2039";
        // The added directive line goes straight after the existing one; if that text is absent
        // the script is written back unchanged.
        Shell.writeFile(gradlew, script.replace(toReplace, toReplace + replacement));
    }

    @Override
    public final FileEntry apply(final FileEntry entry) {
        if (!entry.isNamed("settings.gradle.kts")) return entry;
        if (ci) return null;
        // An unchanged settings file from the template is dropped and no wrapper setup follows;
        // otherwise it becomes rootProject.name = "demo" for a project named demo.
        needSetup = !entry.isDefault();
        if (!needSetup) return null;
        return entry.withContent(String.format("rootProject.name = \"%s\"\n", projectName));
    }
}
