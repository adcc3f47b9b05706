/*
 * Stand-in for a Gradle distribution's command-line entry point: Gradle is a host program that is
 * not served here. It knows only the wrapper task, for which it writes what the set-up reads next:
 * an executable gradlew that runs no build, and gradle/wrapper/gradle-wrapper.properties.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class GradleStub {
    public static void main(final String[] args) throws IOException {
        if (args.length == 0 || !"wrapper".equals(args[0])) {
            System.err.println("Gradle stand-in: only the wrapper task is known");
            System.exit(1);
        }
        // Options with a value, such as "--gradle-version 8.14.3"; flags such as "--rerun" are skipped.
        final Map<String, String> options = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i++) {
            if (args[i].startsWith("--") && !args[i + 1].startsWith("--")) options.put(args[i], args[++i]);
        }
        final Path properties = Path.of("gradle", "wrapper", "gradle-wrapper.properties");
        Files.createDirectories(properties.getParent());
        Files.writeString(properties, String.format(
                "distributionUrl=https\\://services.gradle.org/distributions/gradle-%1$s-%2$s.zip\nnetworkTimeout=%3$s\n",
                options.get("--gradle-version"), options.getOrDefault("--distribution-type", "bin"),
                options.getOrDefault("--network-timeout", "10000")));
        // Gradle's wrapper task also writes gradle-wrapper.jar and gradlew.bat, which this does
        // not; this gradlew always exits with 1.
        final Path gradlew = Path.of("gradlew");
        Files.writeString(gradlew, "#!/bin/sh\n# Written by the Gradle stand-in, which runs no build.\n"
                + "# shellcheck disable=SC3045\necho 'Gradle stand-in: no build is run' >&2\nexit 1\n");
        gradlew.toFile().setExecutable(true);
    }
}
