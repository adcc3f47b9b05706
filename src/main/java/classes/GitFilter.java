/*
 * Rewrites the template's Git files while they are copied into the project, then tidies the hooks
 * directory on close. apply lets non-Git entries through unchanged and drops every Git entry in
 * CI. For .git/config it merges the template with the file already at the entry's destination and
 * prompts through the shared Scanner for user and origin values the existing file lacks. It then
 * writes the result back as INI text. close runs after copying: it deletes sample hooks and marks
 * the remaining hook files executable.
 */
package classes;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings({"ClassCanBeRecord", "OptionalUsedAsFieldOrParameterType"})
final class GitFilter implements Closeable, UnaryOperator<FileEntry> {
    private final Path root;
    private final String projectName;
    private final Scanner scanner;
    private final boolean ci;

    GitFilter(final ProjectDescriptor descriptor,
              final Scanner scanner) {
        super();
        this.root = descriptor.projectDir;
        this.projectName = descriptor.projectName;
        this.ci = descriptor.ci;
        this.scanner = scanner;
    }

    @Override
    public final void close() {
        // In CI apply dropped every Git entry, so there are no hooks to adjust.
        if (ci) return;
        final var hooks = root.resolve(".git/hooks");
        // Samples are deleted before the executable pass so that they are never touched by it;
        // Files.walk also yields the hooks directory itself.
        try (final var stream = Files.walk(hooks)) {
            stream.map(Path::toFile)
                    .filter(file -> file.getName().endsWith(".sample"))
                    .forEach(File::delete);
        } catch (final IOException ioe) {
            // A missing hooks directory makes Files.walk throw, which surfaces here as
            // UncheckedIOException.
            throw new UncheckedIOException(ioe);
        }
        try (final var stream = Files.walk(hooks)) {
            stream.map(Path::toFile)
                    .filter(file -> !file.canExecute())
                    .forEach(file -> file.setExecutable(true));
        } catch (final IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    // Creates the section if needed and offers the key's current non-blank value, or else
    // defaultValue, as the suggestion; whatever Shell.ask returns replaces the key.
    private static void setDefault(final String section,
                                   final String key,
                                   final String defaultValue,
                                   final String text,
                                   final Scanner scanner,
                                   final Map<String, Map<String, String>> entries) {
        final var s = entries
                .computeIfAbsent(section, GitFilter::newSection);
        final var value = Shell.ask(
                scanner,
                text,
                Shell.nonBlankOr(s.get(key), defaultValue)
        );
        s.put(key, value);
    }

    // Each section becomes a "[name]" line followed by tab-indented "key = value" lines, all
    // joined by newlines with no trailing one; {user={name=dev}} gives "[user]\n\tname = dev".
    private static String toIni(final Map<String, Map<String, String>> sections) {
        return sections.entrySet()
                .stream()
                .flatMap(GitFilter::entryLines)
                .collect(Collectors.joining("\n"));
    }

    private static Stream<String> entryLines(final Map.Entry<String, Map<String, String>> entry) {
        return Stream.concat(
                Stream.of(String.format("[%1$s]", entry.getKey())),
                entry.getValue()
                        .entrySet()
                        .stream()
                        .map(keyValue -> String.format("\t%1$s = %2$s", keyValue.getKey(), keyValue.getValue()))
        );
    }

    // The key is ignored; insertion order is kept so sections and keys serialize in the order they
    // were added.
    private static Map<String, String> newSection(final String key) {
        return new LinkedHashMap<>();
    }

    // One alternative matches a header line "[name]\n" with the name in group 2; the other matches
    // an indented "key = value" line with a word-character key in group 6 and the rest of the line
    // in group 8.
    private static final Function<String, Map<String, Map<String, String>>> parser = IniParser.parse(Pattern.compile(
            "(\\[)(.*)(\\]\\n)" + "|" + "((\\s*)(\\w+)(\\s*=\\s*)(.*)(\\n?))"
    ));

    private static final Function<Map<String, Map<String, String>>, String> serializer = GitFilter::toIni;

    @Override
    public final FileEntry apply(final FileEntry entry) {
        if (!(entry.isUnder(".git/") || entry.isNamed(".gitattributes") || entry.isNamed(".gitignore") || entry.isNamed(".gitconfig"))) return entry;
        if (ci) return null;
        // An unchanged HEAD from the template is not copied.
        if (entry.isNamed(".git/HEAD") && entry.isDefault()) return null;
        if (entry.isNamed(".git/description")) return entry.withContent(projectName);
        if (entry.isNamed(".git/config")) {
            // The existing config at the entry's destination, or null if there is none; it is
            // parsed as text that Shell.isMeaningful may reject, giving an empty map.
            final var globalConfig = Shell.readFileOrDefault(entry.resolvePath(), null);
            return entry.transform(localConfig -> {
                final var local = parser.apply(localConfig);
                final var global = parser.apply(globalConfig);
                // Sections from both files are combined; where both have a section, the existing
                // file's keys overwrite the template's in the template's map, and template-only
                // sections keep their place first.
                final var result = Stream.concat(
                        local.entrySet().stream(),
                        global.entrySet().stream()
                ).collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (one, two) -> {
                            //noinspection OverwrittenKey
                            one.putAll(two);
                            return one;
                        },
                        LinkedHashMap::new
                ));
                // Only keys missing from the existing file are asked for; the signing key is asked
                // for only when that file has no user section at all.
                if (!global.containsKey("user") || !global.get("user").containsKey("name")) {
                    setDefault("user", "name", "example-user", "Git user name", scanner, result);
                }
                if (!global.containsKey("user") || !global.get("user").containsKey("email")) {
                    setDefault("user", "email", "user@mail.example", "Git user mail", scanner, result);
                }
                if (!global.containsKey("user")) {
                    setDefault("user", "signingkey", "NULL", "Git user sign", scanner, result);
                }
                // The origin section is built only if the existing file has none; a url already in
                // the template is kept and no questions are asked.
                if (!global.containsKey("remote \"origin\"")) {
                    final var origin = result
                            .computeIfAbsent("remote \"origin\"", GitFilter::newSection);
                    origin.putIfAbsent("fetch", "+refs/heads/*:refs/remotes/origin/*");
                    // user.name is always present here, either from the existing file or set just
                    // above; the default path is the part before any '@'.
                    final var user = result.get("user").get("name");
                    final var name = user.split("@")[0];
                    origin.computeIfAbsent("url", key -> {
                        final var proto = Shell.promptChoice(scanner,
                                Map.of("ssh", "git@", "https", "https://"),
                                val -> val.equals("ssh") ? "GIT" : "HTTP",
                                "Origin proto",
                                v -> v.equals("https"),
                                "HTTP"
                        );
                        final var host = Shell.ask(scanner, "Origin host", "github.com");
                        final var memberOrGroup = Shell.ask(scanner, "Origin path", name);
                        final var repoName = Shell.ask(scanner, "Origin repo", projectName);
                        final var place = "git@".equals(proto) ? ":" : "/";
                        return String.format("%1$s%2$s%3$s%4$s/%5$s.git", proto, host, place, memberOrGroup, repoName);
                    });
                }
                // Requires a commit section in the merged map, from the template or the existing
                // file.
                final var commit = result
                        .get("commit");
                final var user = result.get("user");
                // The two-argument remove drops the key only while it still holds the "NULL"
                // placeholder, so gpgsign becomes true only for a real key.
                user.remove("signingkey", "NULL");
                commit.put("gpgsign", String.valueOf(
                        user.containsKey("signingkey")
                ));
                return serializer.apply(result);
            });
        }
        return entry;
    }
}
