package classes;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Year;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * Filters out the "licenses" directory while collecting its license texts, and on close writes the chosen
 * license into "LICENSE", the IntelliJ IDEA copyright profile and the headers of some build files.
 */
final class LicenseStep implements Closeable, UnaryOperator<FileEntry> {

    /**
     * Holds license entry names mapped to their non-blank text, filled only by apply.
     */
    private final Map<String, String> licenseTexts = new HashMap<>();
    private final Path licenseFile, readmeFile, copyrightDir, copyrightSettings;
    private final String projectName;
    private final Scanner sc;
    private final boolean ci;

    LicenseStep(ProjectDescriptor context, Scanner sc) {
        projectName = context.projectName;
        licenseFile = context.projectDir.resolve("LICENSE");
        readmeFile = context.projectDir.resolve("README.md");
        copyrightDir = context.projectDir.resolve(".idea").resolve("copyright");
        copyrightSettings = copyrightDir.resolve("profiles_settings.xml");
        ci = context.ci;
        this.sc = sc;
    }

    @Override
    public final void close() {
        // In CI close does nothing, and apply consumes license entries without reading them.
        if (ci) return;

        final ReadmeDoc existingDoc = ReadmeDoc.read(readmeFile);
        // close goes on only when README.md could not be read or deleteRecursively reported true
        // for LICENSE.
        final boolean licenseDeleted = Shell.deleteRecursively(licenseFile);

        if (existingDoc != null && !licenseDeleted) {
            return;
        }
        final int year = Year.now().getValue();
        final String name, description, license;
        name = prompt(sc, "Organization (default: %s): ", "Example Organization");
        description = prompt(sc, "Description (default: %s): ", "Unified codebase of Android products, as well as internal development tools");
        license = Shell.promptChoice(sc, licenseTexts, LicenseStep::licenseName, "License", txt -> txt.endsWith("MIT.license"), "MIT");
        // The chosen text is looked up by value, so identical texts resolve to whichever key the
        // HashMap yields first; the last segment of that key decides whether the "MIT License"
        // heading is added.
        final String[] shortName = licenseTexts.entrySet().stream().filter(e -> Objects.equals(e.getValue(), license)).findFirst().map(Map.Entry::getKey).orElseThrow().split("/");
        final String licenseContent = (shortName[shortName.length - 1].startsWith("MIT.") ? "MIT License\n\n" : "") + license.replace("Copyright (c)", "Copyright (c) %1$d, %2$s".formatted(year, name));
        final ReadmeDoc mergeDoc = new ReadmeDoc(name, projectName, description, licenseContent, "https://images.example/logo.png");

        Shell.writeFile(licenseFile, licenseContent);
        Shell.createDirectories(copyrightDir);
        // Runs of non-word characters become "_", so "My Org, Inc." gives My_Org_Inc_.xml.
        final Path filePath = copyrightDir.resolve(name.replaceAll("\\W+", "_") + ".xml");
        // IntelliJ IDEA copyright template that keeps the original year of an existing notice
        final String noticeContent = Shell.escapeXml("$file.fileName\n\n" + license.replace("Copyright (c)", "Copyright (c) $originalComment.match(\"Copyright \\(c\\) (\\d+)\", 1, \"-\", \"$today.year\")$today.year, " + name));
        // Escaped by hand for attribute values, while the notice goes through Shell.escapeXml.
        final String xmlName = name.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        Shell.deleteRecursively(filePath);
        Shell.writeFile(filePath, """
            <?xml version="1.0" encoding="UTF-8"?>
            <component name="CopyrightManager">
              <copyright>
                <option name="notice" value="%1$s"/>
                <option name="allowReplaceRegexp" value="%2$s"/>
                <option name="myName" value="%2$s"/>
                <option name="keyword" value="%3$s"/>
                <option name="myLocal" value="true"/>
              </copyright>
            </component>""".formatted(noticeContent, xmlName, "Copyright"));
        Shell.deleteRecursively(copyrightSettings);
        Shell.writeFile(copyrightSettings, """
            <?xml version="1.0" encoding="UTF-8"?>
            <component name="CopyrightManager">
              <settings default="%1$s"/>
            </component>""".formatted(xmlName));

        final ReadmeDoc merged;
        // When merge returns null, README.md is left as it is.
        if ((merged = ReadmeDoc.merge(mergeDoc, existingDoc)) != null) {
            Shell.writeFile(readmeFile, merged.toString());
        }
        final Path dir = licenseFile.getParent();
        // The headers leave out the "MIT License" heading. The properties file gets "#" comments
        // and the .kts file gets block comments, and either is skipped if it already starts with
        // its marker.
        final Consumer<Path> headerFixer = CommentStyle.headerUpdater(licenseContent.replace("MIT License\n\n", ""));

        Stream.of(dir.resolve("gradle/wrapper/gradle-wrapper.properties"), dir.resolve("settings.gradle.kts")).forEach(headerFixer);
    }

    private static String prompt(Scanner sc, String title, String defaultVal) {
        System.out.printf(title, defaultVal);

        // Blank input yields the default.
        return Shell.nonBlankOr(sc.nextLine(), defaultVal);
    }

    private static String licenseName(String text) {
        // Takes the last path segment without ".license" and upper-cases its first letter, so
        // "licenses/mit.license" gives "Mit".
        final String nameExt = text.split("/")[text.split("/").length - 1];
        final String name = nameExt.replace(".license", "");

        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    @Override
    public final FileEntry apply(FileEntry entry) {
        // Only entries named ".licenses" or under "licenses/" are examined; all others pass
        // through unchanged.
        if (entry.isNamed(".licenses") || entry.isUnder("licenses/")) {
            if (ci) return null;

            // The directory entry itself is consumed.
            if (entry.isNamed("licenses/")) return null;
            String fileName = entry.entryName;
            InputStream is = entry.stream;
            boolean fileMatches;

            Optional<String> maybeTxt;
            // Only names whose last segment matches "license" per Shell.endsWithSegment are read.
            // A non-blank text is stored and the entry consumed, while a blank or non-matching
            // entry is passed on.
            if ((maybeTxt = (fileMatches = Shell.endsWithSegment(fileName, "license")) ? Shell.readNonBlank(is) : Optional.empty()).isPresent()) {
                licenseTexts.put(fileName, maybeTxt.get());
            }
            if (fileMatches && maybeTxt.isPresent()) return null;
        }
        return entry;
    }
}
