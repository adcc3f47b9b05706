package classes;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * README.md of the set-up project: the logo, the project's name, its description and its license.
 */
final class ReadmeDoc {
    // Group 1 is the organization and group 2 the logo of the image line, group 3 the name of the
    // "# " line and group 4 the description; the license follows the "## License" line.
    private static final Pattern head = Pattern.compile("(?s)(?:!\\[(.*?)]\\((.*?)\\)\\s*)?(?:# ([^\\n]*))?(.*)");
    private static final Pattern licenseLine = Pattern.compile("(?m)^## License$");

    private final String organization, name, description, license, logo;

    ReadmeDoc(final String organization, final String name, final String description, final String license, final String logo) {
        this.organization = organization;
        this.name = name;
        this.description = description;
        this.license = license;
        this.logo = logo;
    }

    static ReadmeDoc read(final Path readme) {
        final String text = Shell.readFileOrDefault(readme, null);
        if (text == null) return null;
        // Splits at the first "## License" line only, so everything after it is the license,
        // including any later License heading.
        final String[] parts = licenseLine.split(text, 2);
        final Matcher matcher = head.matcher(parts[0].strip());
        // Every part of head is optional, so matches() succeeds on any text; groups 1 to 3 may
        // then be null, and group 4 never is.
        matcher.matches();
        return new ReadmeDoc(matcher.group(1), matcher.group(3), matcher.group(4).strip(), (parts.length > 1) ? parts[1].strip() : "", matcher.group(2));
    }

    static ReadmeDoc merge(final ReadmeDoc fresh, final ReadmeDoc existing) {
        if (existing == null) return fresh;
        // The name and description the user wrote survive a new run; organization, license and
        // logo always come from the fresh answers.
        return new ReadmeDoc(fresh.organization, Shell.nonBlankOr(existing.name, fresh.name), existing.description, fresh.license, fresh.logo);
    }

    @Override
    public final String toString() {
        return "![%1$s](%2$s)\n\n# %3$s\n\n%4$s\n\n## License\n\n%5$s\n".formatted(organization, logo, name, description, license.strip());
    }
}
