/*
 * Drops the template's own packaging from the copy: about.txt, initial.txt, META-INF, compiled
 * classes, sources, and entries inside class or java directories; every other entry passes
 * unchanged.
 */
package classes;

import java.util.function.UnaryOperator;

final class TemplateFileFilter implements UnaryOperator<FileEntry> {
    @Override
    public final FileEntry apply(final FileEntry entry) {
        return entry.isNamed("about.txt")
                || entry.isNamed("initial.txt")
                || entry.isUnder("META-INF/")
                || entry.isUnder("classes/")
                || entry.isUnder("sources/")
                || entry.isInDirectory("class")
                || entry.isInDirectory("java") ? null : entry;
    }
}
