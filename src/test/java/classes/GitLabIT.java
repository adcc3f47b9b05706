/*
 * Runs classes.GitLab from the built jar as a child process in a fresh clone and checks its output
 * and what it leaves in a bare repository that serves as the remote. Each test prepares commits
 * and tags with git, then runs one subcommand. Child.run asserts a zero exit, so a failing
 * subcommand shows up as an AssertionError.
 */
package classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each command in a clone of a local bare repository that stands for the remote. */
final class GitLabIT {
  @TempDir
  Path temp;
  Path remote;
  Path clone;

  @BeforeEach
  void cloneTheRemote() throws Exception {
    remote = temp.resolve("remote.git");
    Child.git(temp, "init", "-q", "--bare", "-b", "main", remote.toString());
    // Without this setting the remote rejects pushes that carry options, and the hook would have
    // nothing to record.
    Child.git(remote, "config", "receive.advertisePushOptions", "true");
    Files.writeString(remote.resolve("hooks/pre-receive"),
        "#!/bin/sh\necho \"$GIT_PUSH_OPTION_0\" > \"$GIT_DIR/push-option\"\n");
    remote.resolve("hooks/pre-receive").toFile().setExecutable(true);
    Child.git(temp, "clone", "-q", remote.toString(), "clone");
    clone = temp.resolve("clone");
  }

  private void commit(final String message) throws Exception {
    Files.writeString(clone.resolve("file.txt"), message);
    Child.git(clone, "add", "file.txt");
    Child.git(clone, "commit", "-q", "-m", message);
  }

  private String gitLab(final Map<String, String> env, final String... args) throws Exception {
    final String[] command = new String[args.length + 3];
    System.arraycopy(new String[] {"-cp", Child.jar, "classes.GitLab"}, 0, command, 0, 3);
    System.arraycopy(args, 0, command, 3, args.length);
    return Child.java(clone, env, "", command);
  }

  /** The url argument as CI passes it: the command appends ".git". */
  private String url() {
    return temp.resolve("remote").toString();
  }

  @Test
  void commitPrintsTheCleanedMessagesWhenTheFirstArgumentHoldsTheSecond() throws Exception {
    commit("Older\n\n* one\n\n* two");
    commit("Newest subject");
    // The newest subject is not expected, and the older message comes out without blank lines or
    // bullet marks; "y" does not occur in "feature/x", so nothing is printed.
    assertEquals("\nOlder\none\ntwo\n", gitLab(Map.of(), "commit", "feature/x", "x"));
    assertEquals("", gitLab(Map.of(), "commit", "feature/x", "y"));
  }

  @Test
  void versionBumpsTheNewestTagByTheMarkersSinceIt() throws Exception {
    commit("first");
    Child.git(clone, "tag", "core/v1.9.0");
    Child.git(clone, "tag", "docs/v1.0.0");
    commit("✅ core: fix");
    // Compared numerically, 1.10.0 is newer than 1.9.0, so this tag is the base the later commits
    // are counted from.
    Child.git(clone, "tag", "core/v1.10.0");
    commit("✅ core: another fix");
    commit("✨ core: feature");
    commit("💥 other: break");
    Child.git(clone, "push", "-q", "origin", "main", "--tags");
    // A core fix and a core feature follow the base, so the minor part rises, while the break
    // belongs to another module; with "true" the base itself is expected, and docs, with no docs
    // commit since its tag, prints nothing.
    assertEquals("1.11.0\n", gitLab(Map.of(), "version", "core", "token", url()));
    assertEquals("1.10.0\n", gitLab(Map.of(), "version", "core", "token", url(), "true"));
    assertEquals("", gitLab(Map.of(), "version", "docs", "token", url()));
  }

  @Test
  void versionOfAModuleWithoutTagIsZero() throws Exception {
    commit("💥 core: break");
    Child.git(clone, "tag", "other/v2.0.0");
    Child.git(clone, "push", "-q", "origin", "main", "--tags");
    // No core tag exists, so even a breaking core commit yields 0.0.0.
    assertEquals("0.0.0\n", gitLab(Map.of(), "version", "core", "token", url()));
  }

  @Test
  void tagCreatesTheModulesTagAndPushesIt() throws Exception {
    commit("first");
    Child.git(clone, "push", "-q", "origin", "main");
    gitLab(Map.of(), "tag", "core", "token", url(), "2.0.0");
    // Both sides print a hash and a newline, so equal output means the remote tag points at the
    // local HEAD.
    assertEquals(Child.git(clone, "rev-parse", "HEAD"),
        Child.git(remote, "rev-parse", "core/v2.0.0"));
  }

  @Test
  void fixSquashesTheLastTwoCommitsAsTheCiAuthorAndForcePushes() throws Exception {
    commit("base");
    commit("second");
    commit("third");
    Child.git(clone, "push", "-q", "origin", "main");
    gitLab(Map.of("CI_COMMIT_AUTHOR", "Ci Bot <ci@bot.example>"), "fix", "Squashed", "token",
        url(), "Argument Name", "argument@example.invalid", "main");
    // The two newest commits became one, authored by CI_COMMIT_AUTHOR rather than the name and
    // email given as arguments, and the base commit stays.
    assertEquals("Ci Bot <ci@bot.example> Squashed\nTester <tester@example.invalid> base\n",
        Child.git(remote, "log", "--format=%an <%ae> %s", "main"));
    // The hook kept the push's first option, so the push asked the remote to skip CI.
    assertEquals("ci.skip\n", Files.readString(remote.resolve("push-option")));
    commit("fourth");
    Files.writeString(remote.resolve("hooks/pre-receive"), "#!/bin/sh\nexit 1\n");
    // The hook now refuses every push, and the non-zero exit fails Child.run's assertion.
    assertThrows(AssertionError.class, () -> gitLab(Map.of(), "fix", "Refused", "token", url(),
        "Argument Name", "argument@example.invalid", "main"));
  }

  @Test
  void mrListsTheModulesOfTheChangedFilesOnAllPages() throws Exception {
    final Path data = Files.createDirectories(temp.resolve("api/42"));
    Files.writeString(data.resolve("7.txt"), "ogon/libs/core/src/A.kt\n"
        + "tools/tools-lint/build.gradle.kts\ndocs/readme.md\nogon/libs/core/src/A.kt\n"
        + "ogon/ogon-app/src/Main.kt\n");
    // Port 0 lets GitLabStub pick a free port, which it reports on its first output line.
    final Process server = new ProcessBuilder("bash", "stubs/gitlab/start.sh", "0",
        data.getParent().toString()).redirectError(Redirect.INHERIT).start();
    try {
      final String started = new BufferedReader(new InputStreamReader(server.getInputStream(),
          StandardCharsets.UTF_8)).readLine();
      final String port = started.substring(started.lastIndexOf(':') + 1);
      final String trustStore = data.resolveSibling("truststore.p12").toString();
      // Five changed paths fill three of GitLabStub's two-entry pages, so this output needs every
      // page read; the repeated core path appears once, docs/readme.md yields no module, and
      // modules come out sorted by name.
      assertEquals("✅ core: Rebuild  \n✅ ogon-app: Rebuild  \n✅ tools-lint: Rebuild  \n",
          Child.java(clone, Map.of("SPVCS_HOST", "localhost:" + port, "SPVCS_PROJECT", "42"), "",
              "-Djavax.net.ssl.trustStore=" + trustStore,
              "-Djavax.net.ssl.trustStorePassword=changeit", "-cp", Child.jar, "classes.GitLab",
              "mr", "token", "7"));
    } finally {
      server.destroy();
    }
  }
}
