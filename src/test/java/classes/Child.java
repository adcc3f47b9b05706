package classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs the built jar and git as child processes, as their users run them. */
final class Child {
  /**
   * This path is relative to the working directory, so the tests must run from the project root
   * after the jar is built.
   */
  static final String jar = Path.of("target/template.jar").toAbsolutePath().toString();

  private Child() {
  }

  /** Runs a JVM with the arguments in dir, under a UTF-8 locale with CI false unless env says. */
  static String java(final Path dir, final Map<String, String> env, final String input,
      final String... args) throws IOException, InterruptedException {
    final List<String> command = new ArrayList<>();
    // Uses the java of the JVM running the tests, so the child runs on the same version.
    command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
    command.addAll(List.of(args));
    return run(dir, env, input, command.toArray(String[]::new));
  }

  static String git(final Path dir, final String... args)
      throws IOException, InterruptedException {
    final List<String> command = new ArrayList<>(
        List.of("git", "-c", "user.name=Tester", "-c", "user.email=tester@example.invalid"));
    command.addAll(List.of(args));
    return run(dir, Map.of(), "", command.toArray(String[]::new));
  }

  /** Runs the command in dir and returns what it printed; it must exit with 0. */
  static String run(final Path dir, final Map<String, String> env, final String input,
      final String... command) throws IOException, InterruptedException {
    final ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile())
        .redirectError(Redirect.INHERIT);
    builder.environment().put("CI", "false");
    builder.environment().put("LC_ALL", "C.UTF-8");
    // The caller's env is put in last, so it overrides the CI and locale defaults.
    builder.environment().putAll(env);
    final Process process = builder.start();
    // Closing stdin lets a child that reads to the end of its input see EOF instead of waiting.
    try (var stdin = process.getOutputStream()) {
      stdin.write(input.getBytes(StandardCharsets.UTF_8));
    }
    // All output is read before waitFor, so a child that fills the pipe cannot block; stderr goes
    // to the test's own stderr.
    final String output = new String(process.getInputStream().readAllBytes(),
        StandardCharsets.UTF_8);
    assertTrue(process.waitFor(2, TimeUnit.MINUTES), List.of(command).toString());
    assertEquals(0, process.exitValue(), List.of(command) + " printed " + output);
    return output;
  }
}
