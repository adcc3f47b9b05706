/*
 * Drops each entry that is listed in the initial.txt resource, one name per line, but only while
 * its content is still the template default; all other entries pass through.
 */
package classes;

import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class InitialFilesFilter implements UnaryOperator<FileEntry> {
    private static final Set<String> initialFiles = Shell.readResource("initial.txt")
            .map(s -> s.split("\n"))
            .stream()
            .flatMap(Stream::of)
            .collect(Collectors.toUnmodifiableSet());

    @Override
    public final FileEntry apply(final FileEntry entry) {
        if (!initialFiles.contains(entry.entryName) || !entry.isDefault()) {
            return entry;
        }
        return null;
    }
}
