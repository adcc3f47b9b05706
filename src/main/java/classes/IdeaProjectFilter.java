/*
 * Adapts the template's IntelliJ IDEA files to the project and drops them all in CI. apply puts
 * the project name in place of the template's placeholder, puts the user's Gradle directory into
 * gradle.xml and drops an unchanged gradle.xml. close removes .idea/.gitignore and, when a
 * root-level <name>.iml existed, that module's files inside .idea as well.
 */
package classes;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

@SuppressWarnings("ClassCanBeRecord")
final class IdeaProjectFilter implements Closeable, UnaryOperator<FileEntry> {
    private final Path root;
    private final String projectName;
    private final Path ideaDir;
    private final boolean ci;

    IdeaProjectFilter(final ProjectDescriptor descriptor) {
        super();
        this.root = descriptor.projectDir;
        this.projectName = descriptor.projectName;
        this.ideaDir = descriptor.projectDir.resolve(".idea");
        this.ci = descriptor.ci;
    }

    @Override
    public final void close() throws IOException {
        Files.deleteIfExists(ideaDir.resolve(".gitignore"));
        // The .idea copy and modules.xml are removed only when the root-level .iml was actually
        // deleted.
        if (Files.deleteIfExists(root.resolve(projectName + ".iml"))) {
            Files.deleteIfExists(ideaDir.resolve(projectName + ".iml"));
            Files.deleteIfExists(ideaDir.resolve("modules.xml"));
        }
    }

    @Override
    public final FileEntry apply(final FileEntry entry) {
        if (!(entry.isUnder(".idea/") || entry.isNamed(".editorconfig"))) return entry;
        if (ci) return null;
        if (entry.isNamed(".idea/.name")
                || entry.isNamed(".idea/inspectionProfiles/Project_Default.xml")) {
            return entry.transform(txt -> txt.replace("template.example", projectName));
        }
        final var gradleXml = entry.isNamed(".idea/gradle.xml");
        // An unchanged gradle.xml from the template is not copied; a changed one has $GRADLE_PATH$
        // replaced with the home directory plus "/.gradle", falling back to "." for home.
        if (gradleXml && entry.isDefault()) return null;
        if (gradleXml) {
            return entry.transform(txt -> txt.replace(
                    "$GRADLE_PATH$",
                    Shell.systemProperty("user.home", ".") + "/.gradle"
            ));
        }
        return entry;
    }
}
