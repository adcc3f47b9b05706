/*
 * Prepends a license header comment to a file unless the file already starts with a comment,
 * picking the comment markers from the file's extension. headerUpdater returns a consumer that
 * reads the file, builds a header from the file name and the license text, prefixes the header's
 * inner lines and writes the header followed by the old content.
 */
package classes;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

enum CommentStyle {

    /**
     * Each constant holds the start marker, the inner-line prefix, the end marker and the
     * extensions it covers; XML's prefix is empty.
     */
    XML("<!--", "", "-->", "xml"), CODE("/*", " *", " */", "java", "kts", "txt"),
    TEXT("#", "#", "#", "properties");

    private final Set<String> extensions;
    private final String startMarker, linePrefix, endMarker;

    private CommentStyle(final String startMarker, final String linePrefix, final String endMarker, final String... extensions) {
        this.extensions = Set.of(extensions);
        this.startMarker = startMarker;
        this.linePrefix = linePrefix;
        this.endMarker = endMarker;
    }

    static Consumer<Path> headerUpdater(String licenseHeader) {
        return (file) -> {
            final String fileContent = Shell.readFileOrDefault(file, "");
            // The first constant with a matching suffix wins; a file with no listed extension
            // makes orElseThrow throw.
            final CommentStyle style = Stream.of(CommentStyle.values()).filter(format -> format.extensions.stream().anyMatch(ext -> file.toString().endsWith("." + ext))).findFirst().orElseThrow();

            // Skipping files that already start with the marker keeps repeated runs from stacking
            // headers.
            if (fileContent.startsWith(style.startMarker)) return;
            final String fileName = file.getFileName().toString();
            final String[] lines = (style.startMarker + "\n" + fileName + "\n\n" + licenseHeader + "\n" + style.endMarker + "\n").split("\n");
            int j = lines.length - 1;
            for (int i = 0; i < lines.length; i++) {
                if (i > 0 && i < j) {
                    lines[i] = style.linePrefix + " " + lines[i];
                }
            }
            Shell.writeFile(file, (String.join("\n", lines) + "\n").replace(style.linePrefix + " " + "\n", style.linePrefix + "\n") + fileContent);
        };
    }
}
