/*
 * Wraps one zip archive entry: its name, its data stream and the directory it would be written
 * under, and lets callers rename it or rewrite its content before writing. extractZip opens an
 * archive from a URL, builds an entry for each zip record and passes it through the given
 * operators in order. An operator that returns null ends processing of that entry. extract does
 * this after writing the entry to disk, and transform does it when the content is unchanged. Every
 * entry reads the one shared zip stream, so each entry must be fully handled before the next
 * record is fetched.
 */
package classes;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
final class FileEntry {
  final InputStream stream;
  final String entryName;
  /**
   * Target directory that entry names are resolved against. mapName and transform pass it
   * unchanged to the entries they create.
   */
  private final Path root;

  final Path resolvePath() {
    return root.resolve(entryName);
  }

  final FileEntry withContent(String content) {
    return transform(old -> content);
  }

  /**
   * Reads the stream to its end and maps the text. A null result, or text equal to what the target
   * file already holds, returns null and ends the operator chain. A blank file on disk reads as
   * null here. Otherwise the new entry serves the mapped text as in-memory UTF-8 bytes.
   */
  final FileEntry transform(UnaryOperator<String> stringMapper) {
    final String newContent =
        stringMapper.apply(Shell.readUtf8(stream));
    if (null == newContent) {
      return null;
    }
    final String oldContent =
        Shell.readFileOrDefault(this.resolvePath(), null);
    if (Objects.equals(oldContent, newContent)) {
      return null;
    }

    return new FileEntry(new ByteArrayInputStream(newContent.getBytes(StandardCharsets.UTF_8)),
        entryName, root);
  }

  /**
   * True when a file or directory already exists at the resolved target path.
   */
  final boolean isDefault() {
    return Files.exists(this.resolvePath());
  }

  /**
   * This is a plain string prefix test, so the prefix "lib" also matches "library/x".
   */
  final boolean isUnder(String prefix) {
    return (this.entryName.startsWith(prefix));
  }

  final boolean isInDirectory(String directoryName) {
    return Shell.endsWithSegment(entryName, directoryName);
  }

  final boolean isNamed(String name) {
    return Objects.equals(entryName, name);
  }

  /**
   * Writes the entry, then returns null so that no later operator in the chain sees it.
   */
  final FileEntry extract() {
    Shell.extractEntry(root, entryName, stream);
    return null;
  }

  @Override
  public final String toString() {
    return String.format("Zip[%s]", entryName);
  }

  /**
   * Replaces every occurrence of oldStr anywhere in the name, not only a prefix.
   */
  static UnaryOperator<FileEntry> replacing(String oldStr,
      String newStr) {
    return entry -> entry
        .mapName(name -> name.replace(oldStr, newStr));
  }

  private FileEntry mapName(UnaryOperator<String> nameMapper) {
    return new FileEntry(this.stream,
        nameMapper.apply(entryName), this.root);
  }

  /**
   * Puts a dot in front of names under any of the given top-level directories. For example,
   * "bin/run" with parent "bin" becomes ".bin/run". "binx/run" does not match because "/" is
   * appended to each parent before the test.
   */
  static UnaryOperator<FileEntry> relocateUnder(
      String... possibleParents) {
    return entry -> {
      if (Stream.of(possibleParents).map(s -> s + "/")
          .anyMatch(entry.entryName::startsWith)) {
        final String oldName = entry.entryName;
        final String newName = ("." + entry.entryName);

        return entry.mapName(name -> name.replace(oldName, newName));
      }
      return entry;
    };
  }

  @SafeVarargs
  static void extractZip(Path binDir, URL url, UnaryOperator<FileEntry>... ops) {
    try (final var zipStream = new ZipInputStream(url.openStream())) {
      FileEntry entry;
      // Each call to getNextEntry moves the shared stream on, so the previous entry's data can no
      // longer be read.
      while ((null != (entry = nextEntry(zipStream, binDir)))) {
        for (var transformation : ops) {
          if ((null == (entry = transformation.apply(entry))))
            break;
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // close any Closeable operators
    for (var op : ops) {
      // Reached only when the whole archive was processed without an exception.
      if (op instanceof Closeable) {
        try {
          ((Closeable) op).close();
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    }
  }

  private static FileEntry nextEntry(ZipInputStream nextStream,
      Path targetDir) throws IOException {
    // A null entry marks the end of the archive and ends the loop in extractZip.
    final ZipEntry zipEntry = nextStream.getNextEntry();
    if (zipEntry == null) {
      return null;
    }
    return new FileEntry(nextStream, zipEntry.getName(), targetDir);
  }

}
