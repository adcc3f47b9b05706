/*
 * Checks that classes.Setup javaHome prints the running JVM's java.home and a line separator
 * despite an extra argument, and that Setup without arguments prints nothing.
 */
package classes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class SetupIT {
  @Test
  void javaHomePrintsTheHomeOfTheJvmThatRunsIt(@TempDir final Path dir) throws Exception {
    assertEquals(System.getProperty("java.home") + System.lineSeparator(),
        Child.java(dir, Map.of(), "", "-cp", Child.jar, "classes.Setup", "javaHome", "extra"));
    assertEquals("", Child.java(dir, Map.of(), "", "-cp", Child.jar, "classes.Setup"));
  }
}
