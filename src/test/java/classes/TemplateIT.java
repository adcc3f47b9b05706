/*
 * Runs the built jar's set-up as a child process against a fresh git repository, feeding its
 * prompts from a scripted standard input, and checks the files it writes. A Gradle distribution is
 * prepared once for the class by a script into a static temporary folder, and user.home points
 * into the test's own folder so the Gradle properties land there. The tests cover help output, a
 * first interactive run, a rerun over edited files and a run with CI set to true.
 */
package classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class TemplateIT {
  @TempDir
  static Path dist;
  @TempDir
  Path temp;

  /** The Gradle distribution stand-in, at the URL the set-up is answered with. */
  @BeforeAll
  static void buildDistribution() throws Exception {
    Child.run(Path.of("."), Map.of(), "", "bash", "stubs/gradle/distribution.sh", "8.14.3",
        dist.toString());
  }

  private Path project() throws Exception {
    final Path project = Files.createDirectories(temp.resolve("my-project"));
    Files.createDirectories(temp.resolve("home"));
    Child.git(project, "init", "-q");
    return project;
  }

  private String setUp(final Path project, final String ci, final String input) throws Exception {
    // Overriding user.home keeps the set-up away from the real home folder, where it writes
    // gradle.properties under .gradle.
    return Child.java(project, Map.of("CI", ci), input,
        "-Duser.home=" + temp.resolve("home"), "-jar", Child.jar);
  }

  private static String read(final Path file) throws IOException {
    return Files.readString(file);
  }

  /** Answers the first set-up: git user and origin (a choice out of range first), Gradle, licence. */
  private Path firstSetUp() throws Exception {
    final Path project = project();
    final String output = setUp(project, "false", String.join("\n", "jdoe",
        "jdoe@mail.example", "", "5", "2", "gitlab.example", "", "", "file://" + dist, "",
        "Acme Corp", "A project for tests", "", ""));
    // The prompt appearing twice in a row shows that the out-of-range 5 was asked again before 2
    // was taken.
    assertTrue(output.contains("Select (default: HTTP) [1..2]: Select (default: HTTP) [1..2]: "),
        output);
    return project;
  }

  @Test
  void helpPrintsAboutTxt() throws Exception {
    final String about = read(Path.of("src/main/resources/about.txt"));
    for (final String option : new String[] {"--help", "-h"}) {
      assertEquals(about + System.lineSeparator(),
          Child.java(project(), Map.of(), "", "-jar", Child.jar, option));
    }
  }

  @Test
  void firstSetUpWritesTheProjectFromTheAnswers() throws Exception {
    final Path project = firstSetUp();
    final String year = String.valueOf(Year.now().getValue());
    for (final String[] keyValue : new String[][] {{"commit.gpgsign", "false"},
        {"pull.rebase", "true"}, {"core.bare", "false"}, {"user.name", "jdoe"},
        {"user.email", "jdoe@mail.example"},
        {"remote.origin.url", "git@gitlab.example:jdoe/my-project.git"}}) {
      // Reading with --file limits the lookup to the repository's own config, so global settings
      // cannot satisfy it.
      assertEquals(keyValue[1] + "\n", Child.git(project, "config", "--file", ".git/config", keyValue[0]), keyValue[0]);
    }
    assertEquals("my-project", read(project.resolve(".git/description")));
    assertEquals("my-project", read(project.resolve(".idea/.name")));
    // The Gradle user home written for the IDE must be the redirected one, in quotes.
    assertTrue(read(project.resolve(".idea/gradle.xml"))
        .contains("\"" + temp.resolve("home/.gradle") + "\""));
    final String settings = read(project.resolve("settings.gradle.kts"));
    // The header carries the current year and the organization answered earlier.
    assertTrue(settings.startsWith("/*\n * settings.gradle.kts\n *\n * Copyright (c) " + year
        + ", Acme Corp\n"), settings);
    assertTrue(settings.endsWith(" */\nrootProject.name = \"my-project\"\n"), settings);
    assertTrue(read(project.resolve("gradlew"))
        .contains("# shellcheck disable=SC3045\n\t\t\t\t# shellcheck disable=SC2039\n"));
    final String wrapper = read(project.resolve("gradle/wrapper/gradle-wrapper.properties"));
    assertTrue(wrapper.startsWith("#\n# gradle-wrapper.properties\n#\n# Copyright (c) " + year
        + ", Acme Corp\n"), wrapper);
    assertTrue(wrapper.contains("distributionUrl=https\\://services.gradle.org/distributions/"
        + "gradle-8.14.3-all.zip\n"), wrapper);
    assertTrue(read(project.resolve("LICENSE"))
        .startsWith("MIT License\n\nCopyright (c) " + year + ", Acme Corp\n\nPermission"));
    final String readme = read(project.resolve("README.md"));
    // The README starts with the logo line, the project name, the answered description and the MIT
    // license.
    assertTrue(readme.startsWith("![Acme Corp](https://images.example/logo.png)\n\n"
        + "# my-project\n\nA project for tests\n\n## License\n\nMIT License\n"), readme);
    assertTrue(read(project.resolve(".idea/copyright/Acme_Corp.xml"))
        .contains("<option name=\"myName\" value=\"Acme Corp\"/>"));
    assertTrue(read(project.resolve(".idea/copyright/profiles_settings.xml"))
        .contains("<settings default=\"Acme Corp\"/>"));
    final String properties = read(temp.resolve("home/.gradle/gradle.properties"));
    assertTrue(properties.contains("org.gradle.java.home=") && properties.contains(
        "org.gradle.caching=true"), properties);
    try (Stream<Path> files = Files.list(project)) {
      // The project root must hold exactly these entries and nothing else.
      assertEquals(List.of(".git", ".idea", "LICENSE", "README.md", "build.gradle.kts", "gradle",
          "gradlew", "settings.gradle.kts"), files.map(file -> file.getFileName().toString())
          .sorted().toList());
    }
    try (Stream<Path> hooks = Files.list(project.resolve(".git/hooks"))) {
      // The hooks folder must end up empty.
      assertEquals(List.of(), hooks.toList());
    }
  }

  @Test
  void secondRunKeepsTheUsersFilesAndRenewsTheLicense() throws Exception {
    final Path project = firstSetUp();
    final Path build = project.resolve("build.gradle.kts");
    Files.writeString(build, "// mine\n");
    final Path readme = project.resolve("README.md");
    // Only the description changes, and the rerun must keep it.
    Files.writeString(readme, read(readme).replace("A project for tests", "My own words"));
    // Answers only the organization and blanks, and questions answered on the first run must not
    // be asked again.
    final String output = setUp(project, "false", "Other Org\n\n\n");
    assertFalse(output.contains("Git user") || output.contains("Origin")
        || output.contains("Gradle distribution"), output);
    assertEquals("// mine\n", read(build));
    final String license = read(project.resolve("LICENSE"));
    assertTrue(license.contains(", Other Org\n") && !license.contains("Acme Corp"), license);
    final String text = read(readme);
    // The organization in the logo line and license is renewed while the name and the user's
    // description stay, as ReadmeDoc.merge combines a fresh and an existing README.
    assertTrue(text.startsWith("![Other Org](https://images.example/logo.png)\n\n"
        + "# my-project\n\nMy own words\n\n## License\n\n") && text.contains(", Other Org\n"), text);
  }

  @Test
  void inCiOnlyTheGradlePropertiesAreWritten() throws Exception {
    final Path project = project();
    // With CI true no prompt may appear, so the output is empty even though stdin is empty.
    assertEquals("", setUp(project, "true", ""));
    try (Stream<Path> files = Files.list(project)) {
      assertEquals(List.of(project.resolve(".git")), files.toList());
    }
    // The description git init wrote must stay untouched.
    assertFalse(read(project.resolve(".git/description")).contains("my-project"));
    final String properties = read(temp.resolve("home/.gradle/gradle.properties"));
    assertTrue(properties.contains("org.gradle.java.home=") && properties.contains(
        "org.gradle.parallel=true"), properties);
    // A file that cannot be loaded is left as it is.
    final String mine = "org.gradle.jvmargs=-Xmx2g\ncache=C:\\users\\me\n";
    Files.writeString(temp.resolve("home/.gradle/gradle.properties"), mine);
    setUp(project, "true", "");
    // Not even the java.home line may be added.
    assertEquals(mine, read(temp.resolve("home/.gradle/gradle.properties")));
  }
}
