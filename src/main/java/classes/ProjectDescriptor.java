/*
 * Describes the project as the current working directory. It holds the directory as an absolute
 * path, its last segment as the project name, and a CI flag set when the CI environment variable
 * exists. One lazily created instance is shared through getInstance, which uses double-checked
 * locking on a volatile field so the instance is built once and is fully constructed before other
 * threads see it.
 */
package classes;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

@SuppressWarnings("ClassCanBeRecord")
final class ProjectDescriptor {
    private static final Object lock = new Object();
    private static volatile ProjectDescriptor instance;
    final Path projectDir;
    final String projectName;
    final boolean ci;

    ProjectDescriptor() {
        super();
        this.projectDir = Paths.get(Shell.systemProperty("user.dir", "")).toAbsolutePath();
        this.projectName = projectDir.getFileName().toString();
        this.ci = Shell.hasEnv("CI");
    }

    @Override
    public final int hashCode() {
        // Uses only the directory; this stays consistent with equals, since equal descriptors
        // always share a directory.
        return Objects.hash(projectDir);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ProjectDescriptor that = (ProjectDescriptor) o;
        return projectDir.equals(that.projectDir)
                && projectName.equals(that.projectName)
                && ci == that.ci;
    }

    @Override
    public final String toString() {
        final var checked = ci ? "☒" : "☐";
        final var dir = projectDir.toString();
        return String.format("ProjectDescriptor[%s%s:%s]", projectName, checked, dir);
    }

    static ProjectDescriptor getInstance() {
        ProjectDescriptor result;
        // The volatile field is read once into a local, so the fast path costs a single volatile
        // read.
        if ((result = instance) == null) {
            synchronized (lock) {
                if ((result = instance) == null) {
                    instance = result = new ProjectDescriptor();
                }
            }
        }
        return result;
    }
}
