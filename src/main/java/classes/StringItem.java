package classes;

import java.util.List;
import java.util.Map;

/**
 * Kind 1. A qualifier: known ones sort in the order of qualifiers, and an unknown one after all of
 * them, unknown ones among themselves by text.
 */
final class StringItem implements VersionItem {

  /** "" is the release qualifier. */
  private static final List<String> qualifiers =
      List.of("alpha", "beta", "milestone", "rc", "snapshot", "", "sp");
  private static final QualifierAliases aliases = new QualifierAliases();
  /** A single letter followed by a digit, as in "1.0-b2". */
  private static final Map<String, String> letters =
      Map.of("a", "alpha", "b", "beta", "m", "milestone");
  private final String value;

  StringItem(String value, boolean followedByDigit) {
    // Only a, b and m directly before a digit are short forms, so "1.0-b2" is beta 2 while "1.0-a"
    // stays the unknown qualifier "a".
    final String name = followedByDigit ? letters.getOrDefault(value, value) : value;
    this.value = aliases.getProperty(name, name);
  }

  private static int rank(String qualifier) {
    final int index = qualifiers.indexOf(qualifier);
    // All unknown qualifiers share one rank, the one after "sp", so they sort after every known
    // qualifier.
    return (index == -1) ? qualifiers.size() : index;
  }

  @Override
  public final int getKind() {
    return 1;
  }

  @Override
  public final boolean isPlaceholder() {
    return value.isEmpty();
  }

  @Override
  public final int compareItem(VersionItem that) {
    // Null means the other side ran out, which stands for the release qualifier.
    if (null == that) {
      return Integer.compare(rank(value), rank(""));
    }
    switch (that.getKind()) {
    case 0:
    case 2:
    case 3:
    case 4:
      // A qualifier sorts below every number and below kind 2.
      return -1;
    case 1:
      final String other = ((StringItem) that).value;
      final int result = Integer.compare(rank(value), rank(other));
      // Ranks tie only for the same known qualifier or for two unknown ones; String order then
      // decides, so "abc" sorts before "xyz".
      return (0 != result) ? result : value.compareTo(other);
    default:
      return VersionItem.super.compareItem(that);
    }
  }

  @Override
  public final boolean equals(Object obj) {
    return (obj instanceof StringItem other) && value.equals(other.value);
  }

  @Override
  public final int hashCode() {
    return value.hashCode();
  }

  @Override
  public final String toString() {
    return value;
  }
}
