/*
 * Turns INI-style text into an ordered map of sections to key/value maps. parse returns a function
 * that runs a caller-supplied pattern over the text and folds the matches through a custom
 * Collector into an IniParser. accept starts a new group at each header match and appends other
 * matches to the latest group. toMap then turns each group into one section entry. The pattern
 * must put the section name in group 2, keys in group 6 and values in group 8.
 */
package classes;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collector;
import java.util.stream.Collectors;

@SuppressWarnings("ClassCanBeRecord")
final class IniParser {
    /**
     * Each inner list starts with its header match, followed by that section's key/value matches.
     */
    private final LinkedList<LinkedList<MatchResult>> sections;
    private final Predicate<MatchResult> isSectionStart;
    private final Function<MatchResult, String> sectionMapper;
    private final Function<MatchResult, String> keyMapper;
    private final Function<MatchResult, String> valueMapper;

    private IniParser(final Predicate<MatchResult> isSectionStart,
                      final Function<MatchResult, String> sectionMapper,
                      final Function<MatchResult, String> keyMapper,
                      final Function<MatchResult, String> valueMapper) {
        this(isSectionStart, sectionMapper, keyMapper, valueMapper, new LinkedList<>());
    }

    private IniParser(final Predicate<MatchResult> isSectionStart,
                      final Function<MatchResult, String> sectionMapper,
                      final Function<MatchResult, String> keyMapper,
                      final Function<MatchResult, String> valueMapper,
                      final LinkedList<LinkedList<MatchResult>> sections) {
        super();
        this.isSectionStart = isSectionStart;
        this.sectionMapper = sectionMapper;
        this.keyMapper = keyMapper;
        this.valueMapper = valueMapper;
        this.sections = sections;
    }

    /**
     * <p>
     * Returns a function which parses text to a map, mapped to map structure.
     * </p>
     *
     * @param pattern pattern with groups corresponding regexp
     * @return function which parses text to a map
     */
    static Function<String, Map<String, Map<String, String>>> parse(final Pattern pattern) {
        return text -> {
            // Text that Shell.isMeaningful rejects yields an empty map rather than a parse.
            if (!Shell.isMeaningful(text)) return new LinkedHashMap<>();
            // group 2 holds a section name, group 6 a key and group 8 its value
            final int valueGroup = 8, keyGroup = 6;
            final Function<MatchResult, String> section = result -> result.group(2);
            final Function<MatchResult, String> key = result -> result.group(keyGroup);
            final Function<MatchResult, String> value = result -> result.group(valueGroup);
            // Group 2 is non-null only when the header alternative matched.
            final Predicate<MatchResult> isSection = result -> section.apply(result) != null;
            // "[core]\n\tbare = false\n" gives two matches, a header then a key line, and results
            // in {core={bare=false}}; the combiner only joins group lists and does not apply to
            // sequential streams.
            return pattern.matcher(text)
                    .results()
                    .collect(Collector.of(
                            () -> new IniParser(isSection, section, key, value),
                            IniParser::accept,
                            (left, right) -> {
                                final var result = new LinkedList<LinkedList<MatchResult>>();
                                result.addAll(left.sections);
                                result.addAll(right.sections);
                                return new IniParser(isSection, section, key, value, result);
                            },
                            IniParser::toMap
                    ));
        };
    }

    /**
     * The text must start with a header; a key line before any header makes getLast throw
     * NoSuchElementException.
     */
    private void accept(final MatchResult match) {
        if (isSectionStart.test(
                match
        )) {
            final var section = new LinkedList<MatchResult>();
            section.add(match);
            sections.add(section);
            return;
        }
        sections.getLast().add(match);
    }

    /**
     * Repeated section headers are merged, with keys from later occurrences winning.
     */
    private Map<String, Map<String, String>> toMap() {
        return sections.stream().collect(Collectors.toMap(
                this::sectionValue,
                this::sectionToMap,
                IniParser::merge,
                LinkedHashMap::new
        ));
    }

    private String sectionValue(final LinkedList<MatchResult> section) {
        // The header match is removed from the group. Collectors.toMap calls the key mapper before
        // the value mapper for each group, since Java evaluates arguments left to right, so
        // sectionToMap sees only key/value matches.
        return sectionMapper.apply(section.removeFirst());
    }

    private Map<String, String> sectionToMap(final LinkedList<MatchResult> section) {
        // A key repeated within one header's group makes Collectors.toMap throw
        // IllegalStateException.
        return section.stream().collect(Collectors.toMap(keyMapper, valueMapper));
    }

    private static Map<String, String> merge(final Map<String, String> v, final Map<String, String> w) {
        v.putAll(w);
        return v;
    }
}
