/*
 * Static helpers for a command-line tool. They read environment variables and system properties
 * with blank values treated as absent, and read classpath resources. They run external processes,
 * draining output on a shared thread pool, and write zip entries only inside a target directory.
 * Other helpers manage files, prompt on the console and escape XML text. cleanup shuts the shared
 * pool down, and after it any process call is rejected by the executor.
 */
package classes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

final class Shell {
  /**
   * Used with a leading "/" so resource paths resolve from the classpath root, not from this
   * class's package.
   */
  private static final Class<Shell> clazz = Shell.class;
  /**
   * TRUNCATE_EXISTING makes a shorter entry replace an existing file fully instead of leaving its
   * old tail in place.
   */
  private static final OpenOption[] writeOptions = { StandardOpenOption.WRITE,
      StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,};
  /**
   * Also accepts a sign and a decimal part, but parseChoiceIndex then rejects "-2" or "1.5",
   * because parseUnsignedInt throws for them and the result is -1.
   */
  private static final Pattern numberPattern =
      Pattern.compile("-?\\d+(\\.\\d+)?");

  /**
   * Shared by every process call to drain stdout and stderr and wait for the exit; after
   * cleanup nothing more can run on it.
   */
  private static final ExecutorService executor =
      Executors.newCachedThreadPool();

  /**
   * Shuts down in two steps: it waits up to one second for running tasks, then interrupts them and
   * waits one more second. If the calling thread is itself interrupted, it forces shutdown and
   * restores the interrupt flag.
   */
  static void cleanup() {
    var pool = executor;
    pool.shutdown(); // Disable new tasks

    try {
      // Wait a while for tasks to finish
      if (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
        pool.shutdownNow(); // Cancel currently running tasks
        // Wait a while for tasks to respond to being cancelled
        if (!pool.awaitTermination(1, TimeUnit.SECONDS))
          System.err.println("Pool did not terminate");
      }
    } catch (InterruptedException ie) {
      // (Re-)Cancel if current thread also interrupted
      pool.shutdownNow();
      // Preserve interrupt status
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Throwing here blocks instantiation even through reflection.
   */
  private Shell() {
    throw new AssertionError();
  }

  /**
   * True only when the value parses as "true", ignoring case. An unset or blank variable falls
   * back to "false".
   */
  static boolean hasEnv(String name) {
    return Boolean.parseBoolean(getEnvOrDefault(name, "false"));
  }

  /**
   * A value that is empty or only whitespace counts as unset and yields defaultValue.
   */
  static String getEnvOrDefault(String name, String defaultValue) {
    return Optional.ofNullable(System.getenv(name)).filter(Shell::isNonEmpty)
        .filter(Shell::isNotBlank).orElse(defaultValue);
  }

  private static boolean isNonEmpty(String s) {
    return !s.isEmpty();
  }

  private static boolean isNotBlank(String s) {
    return !s.isBlank();
  }

  static String systemProperty(String name, String defaultValue) {
    return Optional.ofNullable(System.getProperty(name))
        .filter(Shell::isNonEmpty).filter(Shell::isNotBlank).orElse(defaultValue);
  }

  /**
   * A missing resource, blank content or a read failure all give an empty Optional.
   */
  static Optional<String> readResource(String path) {
    try (var stream = clazz.getResourceAsStream("/" + path)) {
      return Optional.ofNullable(stream).flatMap(Shell::readNonBlank);
    } catch (IOException e) {
      return Optional.empty();
    }
  }

  /**
   * Decodes with the platform default charset, unlike readUtf8.
   */
  static Optional<String> readNonBlank(InputStream entry) {
    try {
      return Optional.of(new String(entry.readAllBytes()))
          .filter(Shell::isNonEmpty).filter(Shell::isNotBlank);
    } catch (IOException e) {
      return Optional.empty();
    }
  }

  /**
   * Consumes the stream to its end. For a ZipInputStream, that is the current entry's data.
   */
  static String readUtf8(InputStream stream) {
    try {
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static URL toUrl(String url) {
    try {
      return new URL(url);
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Any failure, including a non-zero exit, is printed to stderr and swallowed. The output is
   * discarded.
   */
  static void runQuietly(String... commands) {
    try {
      runProcess(commands);
    } catch (Throwable e) {
      System.err.println(e.getMessage());
    }
  }

  /**
   * Prints the failure and rethrows it. SneakyThrows lets checked throwables pass without being
   * declared.
   */
  @SneakyThrows
  static String runCommand(String... commands) {
    try {
      return runProcess(commands);
    } catch (Throwable e) {
      System.err.println(e.getMessage());
      throw e;
    }
  }

  /**
   * stdout and stderr are drained on the pool while the exit is awaited, so a child that fills one
   * pipe does not stall. A non-zero exit throws a RuntimeException whose message is the joined
   * stderr text. Otherwise the joined stdout is returned.
   */
  private static String runProcess(String... commands) {
    try {
      final Process process = Runtime.getRuntime().exec(commands);
      final Supplier<BufferedReader> errReader = process::errorReader;
      final CompletableFuture<String> errFuture =
          readStreamAsync(errReader, Shell::readLines);
      final Supplier<BufferedReader> processReader = process::inputReader;
      final CompletableFuture<String> outFuture =
          readStreamAsync(processReader, Shell::readLines);

      final CompletableFuture<Integer> exitFuture = CompletableFuture.supplyAsync(() -> {
        try {
          return process.waitFor();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new RuntimeException(e);
        }
      }, executor);
      try {
        // join wraps a failure of the waiting task in a CompletionException.
        int exitCode = exitFuture.join();
        if (exitCode != 0) {
          String error = errFuture.join();
          throw new RuntimeException(error);
        }
        return outFuture.join();
      } finally {
        // destroy runs on every path out of the try, including when a join throws.
        process.destroy();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The reader is opened and closed inside the pool task. Any exception becomes a
   * RuntimeException, which join reports wrapped in a CompletionException.
   */
  private static <R extends AutoCloseable, T> CompletableFuture<T> readStreamAsync(
      final Supplier<R> readerSupplier,
      Function<? super R, ? extends T> f) {
    return CompletableFuture.supplyAsync(() -> {
      try (var reader = readerSupplier.get()) {
        return f.apply(reader);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }, executor);
  }

  /**
   * Lines are joined with the platform separator, so a trailing newline is dropped.
   */
  private static String readLines(BufferedReader stream) {
    return stream.lines().collect(Collectors.joining(System.lineSeparator()));
  }

  /**
   * Concatenates the arrays in order into a new array whose runtime type is componentType[]. For
   * example, String.class with {"a"} and {"b","c"} gives String[]{"a","b","c"}. An element of
   * another type throws ArrayStoreException.
   */
  static Object[] flattenToArray(final Class<?> componentType,
      Object[]... arrays) {
    return Stream.of(arrays).flatMap(Stream::of)
        .toArray(size -> (Object[]) Array.newInstance(componentType, size));
  }

  /**
   * A name ending in "/" becomes a directory with the slash removed. Any other name becomes a file
   * filled from the stream.
   */
  static void extractEntry(Path root, String name, InputStream stream) {
    final InputStream data;
    if (endsWithSegment(name, "/")) {
      data = null;
    } else {
      data = stream;
    }
    final UnaryOperator<String> stripTrailingSlash =
        s -> s.substring(0, s.length() - 1);
    final Path base = root.toAbsolutePath().normalize();
    final Path file =
        root.resolve((data == null) ? stripTrailingSlash.apply(name) : name);
    try {
      // Both sides are absolute and normalized, so a name such as "../x" that resolves outside
      // root fails with an IOException.
      if (!file.toAbsolutePath().normalize().startsWith(base)) {
        throw new IOException("Entry is outside of the target dir: " + name);
      }
      if (data == null) {
        Files.createDirectories(file);
      } else {
        try (final var channel = FileChannel.open(file, writeOptions)) {
          // A count of Long.MAX_VALUE means it copies until the source stream is exhausted.
          channel.transferFrom(Channels.newChannel(data), 0, Long.MAX_VALUE);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * "/" is tested literally. Any other segment gets a "." in front, so ("a.b.jar", "jar") is true
   * but "xjar" is not.
   */
  static boolean endsWithSegment(String str, String segment) {
    return str.endsWith(("/".equals(segment)) ? segment : "." + segment);
  }

  /**
   * True only when the path was absent and creating it succeeded. Null or existing paths give
   * false.
   */
  static boolean createDirectories(Path path) {
    if ((path != null) && !Files.exists(path)) {
      try {
        Files.createDirectories(path);
        return true;
      } catch (IOException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Works on paths[0]. It deletes that path directly and returns the result, which is false when
   * the path is absent. A non-empty directory falls through to the walk below.
   */
  static boolean deleteRecursively(Path... paths) {
    try {
      return Files.deleteIfExists(paths[0]);
    } catch (DirectoryNotEmptyException e) {
      // delete the contents below, then retry
    } catch (IOException e) {
      return false;
    }

    // Files.walk visits a parent before its children, so a directory still holding files fails
    // File.delete on this pass. Recursing while at least one delete succeeds removes the tree
    // level by level. A pass that deletes nothing returns false.
    try (Stream<Path> walk = Files.walk(paths[0])) {
      if (walk.map(Path::toFile).map(File::delete).filter(b -> b)
          .count() > 0) {
        return deleteRecursively(paths[0]);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return false;
  }

  static boolean createFileIfAbsent(Path path) {
    if (!Files.exists(path)) {
      try {
        Files.createFile(path);
        return true;
      } catch (IOException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Files.writeString writes UTF-8 and creates or truncates the file. An IOException gives false.
   */
  static boolean writeFile(Path path, String contents) {
    try {
      Files.writeString(path, contents);
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  /**
   * Blank file content and read errors both give fallback. This includes OutOfMemoryError on a
   * file too large to hold.
   */
  static String readFileOrDefault(Path path, String fallback) {
    try {
      return nonBlankOr(Files.readString(path), fallback);
    } catch (IOException | SecurityException | OutOfMemoryError e) {
      return fallback;
    }
  }

  static String nonBlankOr(String string, String fallback) {
    return (isMeaningful(string)) ? string : fallback;
  }

  static boolean isMeaningful(String s) {
    return (s != null) && !s.isEmpty() && !s.isBlank()
        && !s.equals(System.lineSeparator());
  }

  /**
   * Lists the sorted keys, 1-based, through renamer, and returns the map value of the chosen key.
   * defValue is only displayed. For example, keys {b,a} with defaultCheck matching "b" sort to
   * [a,b], so defIdx is 1 and blank input becomes "2", which returns map.get("b").
   */
  static String promptChoice(Scanner userInput, Map<String, String> map,
      UnaryOperator<String> renamer, String prompt, Predicate<String> defaultCheck,
      String defValue) {
    final var ids = map.keySet().stream().sorted().toList();
    {
      System.out.println(prompt + ":");
      for (int i = 0; i < ids.size(); ++i) {
        System.out.printf("%d: %s\n", i + 1, renamer.apply(ids.get(i)));
      }
    }

    // The first sorted key accepted by defaultCheck is the default; -1 means there is none, so
    // blank input re-prompts.
    final int defIdx =
        ids.indexOf(ids.stream().filter(defaultCheck).findFirst().orElse(""));
    final var def = String.format(" (default: %s)", defValue);
    final String defaultSuffix = (defIdx != -1) ? def : "";

    // Substituted for blank input as a 1-based choice. If no key matched defaultCheck, it stays
    // blank and the input is re-asked.
    final String defaultValue = (defIdx != -1) ? String.valueOf(defIdx + 1) : "";
    int num;
    do {
      System.out.printf("Select%s [%d..%d]: ", defaultSuffix, 1, ids.size());
    } while (-1 == (num = parseChoiceIndex(userInput.nextLine(), defaultValue, ids
        .size())));
    // parseChoiceIndex only returns 1..size, so num - 1 is a valid index. An empty map accepts no
    // number.
    return map.get(ids.get(num - 1));
  }

  /**
   * Characters below 0x80 stay literal or become entities. Anything else becomes a hex character
   * reference.
   */
  static String escapeXml(CharSequence str) {
    final var result = new StringBuilder();
    final int len = str.length();
    for (int i = 0; i < len; i++) {
      int codepoint = str.charAt(i);
      if (codepoint >= Character.MIN_HIGH_SURROGATE
          && codepoint <= Character.MAX_HIGH_SURROGATE) {
        if (i + 1 < len) {
          // combine the surrogate pair into one code point
          final int lowSurrogate = str.charAt(i + 1) & 0x3ff;
          // Subtracting 0xD7C0 combines removing the 0xD800 base with adding the 0x10000 offset.
          // For example, D83D DE00 gives (0x7D << 10) | 0x200 = 0x1F600, written "&#x1f600;".
          codepoint = (codepoint - 0xd7c0) << 10 | lowSurrogate;
          i++;
        }
      }
      // Control characters other than tab, LF and CR become "&#xfffd;".
      if (codepoint < 0x80) {
        if ((codepoint < 0x20) && (codepoint != 0x9) && (codepoint != 0xd) && (codepoint != 0xa)) {
          result.append("&#xfffd;");
        } else {
          switch (codepoint) {
            case '&':
              result.append("&amp;");
              break;
            case '<':
              result.append("&lt;");
              break;
            case '>':
              result.append("&gt;");
              break;
            case '\'':
              result.append("&apos;");
              break;
            case '\"':
              result.append("&quot;");
              break;
            case '$':
              result.append("&amp;#36;");
              break;
            // Numeric references keep tab, LF and CR intact through XML attribute-value
            // normalization, which turns literal ones into spaces.
            case 9:
              result.append("&#9;");
              break;
            case 10:
              result.append("&#10;");
              break;
            case 13:
              result.append("&#13;");
              break;
            default:
              result.append((char) codepoint);
          }
        }
      } else if (((codepoint < 0xd800) || (codepoint > 0xdfff))
          && (codepoint != 0xfffe) && (codepoint != 0xffff)) {
        result.append("&#x");
        result.append(Integer.toHexString(codepoint));
        result.append(';');
      } else {
        result.append("&#xfffd;");
      }
    }
    return result.toString();
  }

  /**
   * Returns a choice in 1..range, or -1 to re-prompt. Blank input takes defaultValue. A value too
   * large for an int, such as "99999999999", matches the pattern but throws in parsing, so it also
   * yields -1.
   */
  private static int parseChoiceIndex(String read, String defaultValue,
      int range) {
    final int max = range + 1;
    final String actual = nonBlankOr(read, defaultValue);
    if (!numberPattern.matcher(actual).matches()) {
      return -1;
    }
    try {
      final int value = Integer.parseUnsignedInt(actual);
      if ((value > 0) && (value < max)) {
        return value;
      }
    } catch (NumberFormatException e) {
      // not a valid choice
    }
    return -1;
  }

  /**
   * format is used as a printf format, so any % in it must be escaped. Blank input returns
   * defaultValue.
   */
  static String ask(Scanner userInput, String format,
      String defaultValue) {
    System.out.printf(format + " (default: %s): ", defaultValue);
    return nonBlankOr(userInput.nextLine(), defaultValue);
  }
}
