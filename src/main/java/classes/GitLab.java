/*
 * Command-line tool for CI jobs, dispatched on the first argument: commit, version, tag, fix or
 * mr. Each command reads the parameters after its name and does nothing when too few are given.
 * Most commands run git through Shell, and some point the remote at a URL with the token embedded;
 * mr instead pages through the merge-request diffs HTTP API and prints affected modules. version
 * derives a module's next semantic version from markers in commit messages since its last tag, and
 * tag pushes a given version as that module's tag. Any exception prints a stack trace and exits
 * with status 1.
 */
package classes;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Support for GitLab CI. */
public class GitLab {

    private static final String lineSeparator = System.lineSeparator();
    /**
     * Group 2 is the path text up to the next double quote in the raw JSON body.
     */
    private static final Pattern pathPattern = Pattern.compile("\"(new|old)_path\":\"(.*?)\"");
    /**
     * One HTTP/2 client is shared by every API request.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
    private static final HttpResponse.BodyHandler<String> bodyHandler = HttpResponse.BodyHandlers.ofString();

    public static void main(String[] args) {
        try {
            if (args.length == 0) return;
            if ("commit".equals(args[0])) {
                final String[] params;
                final String string1, string2;
                if ((params = withoutCommand(args)).length >= 2 &&
                    (string1 = params[0]) != null && (string2 = params[1]) != null &&
                    string1.contains(string2)) {
                    // git log -2 --pretty=%B prints the messages of the last two commits; skip(1)
                    // drops only the first output line, the subject of HEAD.
                    final String log = runGitOutput("log", "-2", "--pretty=%B").lines().skip(1).collect(Collectors.joining(lineSeparator));
                    final String clean = log.replace(lineSeparator + lineSeparator, lineSeparator).replace("* ", "");

                    // Prints only when cleaning changed something, so no output means the log had
                    // no doubled line breaks and no "* " bullets.
                    if (!Objects.equals(log, clean)) {
                        System.out.println(clean);
                    }
                }
            } else
            if ("version".equals(args[0])) {
                final String[] params;
                final String module, token, url;
                if ((params = withoutCommand(args)).length >= 3 &&
                    (module = params[0]) != null && (token = params[1]) != null && (url = params[2]) != null) {
                    // A fourth parameter equal to "true" makes the command print the latest tagged
                    // version and stop.
                    final boolean debug = params.length > 3 && Objects.equals(params[3], "true");
                    final String contextUrl = authenticatedUrl(token, url);
                    // For module app the tags look like app/v1.2.3.
                    final String tagNamePrefix = "%s/v".formatted(module);
                    final String tagNameVersion;
                    final String newVersion;

                    // Each ls-remote line splits on "/" into the hash plus "refs", then "tags",
                    // the module and "v<version>"; the leading "v" is cut. The versions are sorted
                    // in reverse of SemVer order and the first is kept, or "" when the module has
                    // no tag.
                    if (!(tagNameVersion = runGitOutput("ls-remote", "--tags", "--sort", "-v:refname", contextUrl)
                            .lines().map(line -> line.split("/"))
                            .filter(split -> Objects.equals(module, split[2]))
                            .map(split -> split[3])
                            .map(tag -> tag.substring(1))
                            .map(SemVer::new).sorted(Comparator.reverseOrder()).map(SemVer::toString).findFirst().orElse(""))
                            .isEmpty()) {
                        if (debug) {
                            System.out.println(tagNameVersion);
                            return;
                        }

// Re-sync local tags with the remote; reset to the main branch while the log since the tag can't be read:
                        String tagName = tagNamePrefix + tagNameVersion, branchName = "main", gitLog;

                        // Each pass deletes all local tags and fetches them again. If the log over
                        // tagName...HEAD starts with "fatal:", the checkout is hard-reset to
                        // origin/main, cleaned and the pass repeats.
                        while (true) {
                            Stream.of(runGitOutput("tag").split(lineSeparator))
                                .filter(tag -> !tag.isEmpty())
                                .forEach(tag -> runGit("tag", "-d", tag));
                            runGit("fetch", "--tags");
                            // The three-dot range gives the commits on either side but not both;
                            // --format=%B yields their full messages, where the markers are
                            // searched.
                            if (!(gitLog = runGitOutput("log", "--pretty=oneline", "--decorate-refs-exclude=refs/tag", "--format=%B", tagName + "...HEAD")).startsWith("fatal:")) {
                                break;
                            }

                            runGit("reset", "--hard", "origin/" + branchName);
                            runGit("clean", "-d", "--force");
                            runGit("rev-parse", "HEAD");
                        }
                        final String log = gitLog;

                        // The version must split into three integer parts; otherwise an exception
                        // ends the job with status 1.
                        final String[] oldVersion = tagNameVersion.split("\\.");
                        final int majorVersion = Integer.parseInt(oldVersion[0]), minorVersion = Integer.parseInt(oldVersion[1]), patchVersion = Integer.parseInt(oldVersion[2]);

                        // Markers are tried from major to patch, so the strongest wins: from
                        // 1.4.2, a log with both "✨ app: " and "✅ app: " gives 1.5.0. With no
                        // marker nothing is printed.
                        if (hasChangeMarker(log, module, "💥")) {
                            newVersion = bumpVersion(majorVersion, minorVersion, patchVersion, "💥");
                        } else
                        if (hasChangeMarker(log, module, "✨")) {
                            newVersion = bumpVersion(majorVersion, minorVersion, patchVersion, "✨");
                        } else
                        if (hasChangeMarker(log, module, "✅")) {
                            newVersion = bumpVersion(majorVersion, minorVersion, patchVersion, "✅");
                        } else {
                            newVersion = null;
                        }
                    } else {
                        // A module without any tag starts at 0.0.0.
                        newVersion = "0.0.0";
                    }
                    if (newVersion != null) System.out.println(newVersion);
                }
            } else
            if ("tag".equals(args[0])) {
                final String[] params;
                final String module, token, url, version;
                // A version equal to "true" is rejected, so nothing is tagged.
                if ((params = withoutCommand(args)).length >= 4 &&
                    (module = params[0]) != null && (token = params[1]) != null && (url = params[2]) != null &&
                    (version = params[3]) != null && !Objects.equals(params[3], "true")) {
                    final String tagNamePrefix = "%s/v".formatted(module);
                    final String tagName = tagNamePrefix + version;
                    // --force moves an existing local tag of that name to HEAD, and the forced
                    // push replaces it on the remote.
                    runGit("tag", tagName, "--force");
                    setRemoteUrl(authenticatedUrl(token, url));
                    runGitOutput("push", "origin", tagName, "--force");
                }
            } else
            if ("fix".equals(args[0])) {
                final String[] params;
                final String message, token, url, authorName, authorEmail, branchName;
                if ((params = withoutCommand(args)).length >= 6 &&
                    (message = params[0]) != null && (token = params[1]) != null && (url = params[2]) != null &&
                    (authorName = params[3]) != null && (authorEmail = params[4]) != null && (branchName = params[5]) != null) {
                    // When set, CI_COMMIT_AUTHOR overrides the given author and must have the form
                    // "Name <email>", because index 1 of the split on " <" is read.
                    final String ciValue = Shell.getEnvOrDefault("CI_COMMIT_AUTHOR", authorName + " <" + authorEmail + ">");
                    final String name = ciValue.split(" <")[0];
                    final String email = ciValue.split(" <")[1].replace(">", "");
                    setConfig("user.name", name);
                    setConfig("user.email", email);
                    setRemoteUrl(authenticatedUrl(token, url));
                    runGit("fetch");

                    // Lists only a local branch named exactly branchName; without one it is
                    // created.
                    if (runGitOutput("branch", "--list", branchName).isBlank()) {
                        runGit("checkout", "-b", branchName);
                    } else {
                        runGit("checkout", branchName);
                    }
                    runGit("reset", "--soft", "HEAD~2"); // undo the last two commits, keeping their changes
                    // -a commits the changes kept by the soft reset, so the last two commits are
                    // replaced by one with the given message.
                    runGit("commit", "-am", message);
                    // The forced push replaces the remote branch; the ci.skip push option asks
                    // GitLab not to start a pipeline for it.
                    runGitOutput("push", "--set-upstream", "origin", branchName, "--force", "-o", "ci.skip");
                }
            } else
            if ("mr".equals(args[0])) {
                final String[] params;
                final String token, mergeRequestId;
                if ((params = withoutCommand(args)).length >= 2 &&
                    (token = params[0]) != null && (mergeRequestId = params[1]) != null) {
                    // The set drops module lines repeated across files and pages.
                    final Set<String> modules = new LinkedHashSet<>();
                    int page = 1;
                    while ((page = collectMrChanges(modules, token, Integer.parseInt(mergeRequestId), page)) != 0) ;
                    modules.stream().sorted().forEach(System.out::println);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A non-zero exit makes the CI job fail.
            Runtime.getRuntime().exit(1);
        } finally {
            Shell.cleanup();
        }
    }

    /**
     * For example, ["tag", "app", "t", "u", "1.2.0"] becomes ["app", "t", "u", "1.2.0"].
     */
    private static String[] withoutCommand(String[] args) {
        return Arrays.copyOfRange(args, 1, args.length);
    }

    /**
     * Looks for "<symbol> <module>: " anywhere in the log, for example "✨ app: " for module app.
     */
    private static boolean hasChangeMarker(String log, String module, String symbol) {
        return log.contains("%1$s %2$s: ".formatted(symbol, module));
    }

    /**
     * An unknown symbol matches no case and returns the version unchanged; (1, 4, 2, "💥") gives
     * "2.0.0" and (1, 4, 2, "✅") gives "1.4.3".
     */
    private static String bumpVersion(int majorVersion, int minorVersion, int patchVersion, String changeSymbol) {
        switch (changeSymbol) {
            case "💥" -> {
                majorVersion++;
                minorVersion = 0;
                patchVersion = 0;
            }
            case "✨" -> {
                minorVersion++;
                patchVersion = 0;
            }
            case "✅" -> {
                patchVersion++;
            }
        }
        return "%1$d.%2$d.%3$d".formatted(majorVersion, minorVersion, patchVersion);
    }

    private static void setConfig(String key, String value) {
        runGit("config", key, value);
    }

    private static void setRemoteUrl(String url) {
        runGit("remote", "set-url", "origin", url);
    }

    /**
     * Puts "oauth2:<token>@" right after the https scheme and appends ".git"; a URL without that
     * scheme gets only the suffix.
     */
    private static String authenticatedUrl(String token, String url) {
        return url.replace("https://", "https://oauth2:%s@".formatted(token)) + ".git";
    }

    private static void runGit(String... args) {
        // Output is discarded; runGitOutput is used where the output is parsed or must be waited
        // on.
        Shell.runQuietly((String[]) Shell.flattenToArray(String.class, new String[]{"git"}, args));
    }

    private static String runGitOutput(String... args) {
        return Shell.runCommand((String[]) Shell.flattenToArray(String.class, new String[]{"git"}, args));
    }

    private static int collectMrChanges(Set<String> modules, String token, int mergeRequestId, int page) {
        // SPVCS_HOST and SPVCS_PROJECT must be set; a missing or non-numeric project id makes
        // parseInt throw NumberFormatException.
        final String host = System.getenv("SPVCS_HOST"), urlAction = "/api/v4/projects/%d/merge_requests/%d/diffs?page=%d".formatted(Integer.parseInt(System.getenv("SPVCS_PROJECT")), mergeRequestId, page);
        final HttpResponse<String> response = send(HttpRequest.newBuilder().uri(toUri("https://%s%s".formatted(host, urlAction))).header("Authorization", "Bearer " + token).GET().build());
        final String payload = response.body();
        final Matcher matcher;

        // find() only checks that any path exists; reset() rewinds the matcher so results()
        // streams every match from the start. Both old and new paths count, so a moved file marks
        // both modules.
        if ((matcher = pathPattern.matcher(payload)).find()) {
            matcher.reset().results().forEach(result -> {
                final String module;
                if ((module = moduleOf(result.group(2))).isEmpty()) return;
                // Each module becomes a line in the form hasChangeMarker matches for a patch bump.
                modules.add("%1$s %2$s: Rebuild  ".formatted("✅", module));
            });
        }

        try {
            // A missing header fails at get(0) and a non-numeric one fails at parseInt; either way
            // 0 is returned and paging stops.
            return Integer.parseInt(response.headers().allValues("x-next-page").get(0));
        } catch (Throwable t) {
            return 0;
        }
    }

    private static HttpResponse<String> send(HttpRequest request) {
        try {
            // Checked failures become RuntimeException, so main's catch exits with status 1.
            return httpClient.send(request, bodyHandler);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static URI toUri(String url) {
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    // Maps a changed file path to the module it belongs to; empty if none.
    private static String moduleOf(String path) {
        // The checks run in order, so the specific prefixes win over the general "ogon/" rule. For
        // example, "tools/tools-x/a.kt" gives "tools-x", "ogon/lib/core/b.kt" gives "core", and
        // "ogon/readme" gives "" because index 2 does not exist.
        if (path.startsWith("ogon/ogon-app/")) return "ogon-app";
        if (path.startsWith("tools-gradle-settings/")) return "tools-gradle-settings";
        if (path.startsWith("gradle/") && path.endsWith(".versions.toml")) return "tools-gradle-versions";
        if (path.startsWith("tools-gradle-versions/")) return "tools-gradle-versions";
        if (path.startsWith("tools/tools-")) return path.split("/")[1];

        try {
            if (!path.startsWith("ogon/")) return "";
            return path.split("/")[2];
        } catch (Throwable e) {
            return "";
        }
    }
}
