package classes;

import java.util.Deque;
import java.util.Locale;

/** Parses and compares version strings. */
public final class SemVer implements Comparable<SemVer> {

  final VersionList items;
  private final String canonical;
  private final String original;

  /** Creates a SemVer instance from a version string. */
  public SemVer(String str) {
    this.original = str;
    items = new VersionList();
    VersionList list = items;
    // Holds the root list and every sub-list, so each can be trimmed after parsing.
    final Deque<VersionList> stack = new VersionStack(this);
    final String version = str.toLowerCase(Locale.ENGLISH);

    int startIndex = 0;
    boolean isNumber = false;
    for (int i = 0; i < version.length(); i++) {
      final char c = version.charAt(i);

      if (c == '.') {
        if (i == startIndex) {
          // An empty segment, as in "1..2", is recorded as zero.
          list.add(IntItem.ZERO);
        } else {
          list.add(createItem(isNumber, version.substring(startIndex, i)));
        }
        startIndex = i + 1;
      } else if (c == '-') {
        if (i == startIndex) {
          list.add(IntItem.ZERO);
        } else {
          list.add(createItem(isNumber, version.substring(startIndex, i)));
        }
        startIndex = i + 1;

        list.add(list = new VersionList());
        stack.push(list);
      } else if (Character.isDigit(c)) {
        // A letter-to-digit switch, as in "alpha1", stores "alpha" flagged true and opens a
        // sub-list for the number.
        if (!isNumber && i > startIndex) {
          if (!list.isEmpty()) {
            list.add(list = new VersionList());
            stack.push(list);
          }
          list.add(new StringItem(version.substring(startIndex, i), true));
          startIndex = i;

          // the number goes into a new sub-list
          list.add(list = new VersionList());
          stack.push(list);
        }
        isNumber = true;
      } else {
        if (isNumber && i > startIndex) {
          list.add(createItem(true, version.substring(startIndex, i)));
          startIndex = i;

          // reset for non-number
          list.add(list = new VersionList());
          stack.push(list);
        }
        isNumber = false;
      }
    }

    if (version.length() > startIndex) {
      if (!isNumber) {
        if (!list.isEmpty()) {
          list.add(list = new VersionList());
          stack.push(list);
        }
      }
      list.add(createItem(isNumber, version.substring(startIndex)));
    }

    // Normalize then purge "empty" version items
    while (!stack.isEmpty()) {
      // Within each list, trailing placeholder items are removed and nested lists are skipped; the
      // first other item stops the trim.
      final var current = stack.pop();
      // trim trailing "null" items from lists
      for (int i = current.size() - 1; (i >= 0); --i) {
        VersionItem versionItem = current.get(i);
        if (versionItem.isPlaceholder()) {
          current.remove(i);
        } else if (!(versionItem instanceof VersionList)) {
          break;
        }
      }
    }

    // Computed after trimming, so it reflects the normalized items.
    canonical = items.toString();
  }

  private static VersionItem createItem(boolean isNumber, String value) {
    if (isNumber) {
      value = stripLeadingZeros(value);
      final int length = value.length();
      // At most 9 digits always fit an int and at most 18 always fit a long.
      if (length <= 9) {
        return new IntItem(value);
      } else if (length <= 18) {
        return new LongItem(value);
      }
      return new BigIntegerItem(value);
    }
    return new StringItem(value, false);
  }

  /**
   * Null or empty gives "0"; "007" gives "7".
   */
  private static String stripLeadingZeros(String orig) {
    if ((orig == null) || (orig.isEmpty())) {
      return "0";
    }
    for (int i = 0; i < orig.length(); ++i) {
      if (orig.charAt(i) != '0') {
        return orig.substring(i);
      }
    }
    return orig;
  }

  @Override
  public final String toString() {
    // Returns the input as given, not the canonical form.
    return original;
  }

  @Override
  public final boolean equals(Object obj) {
    // Equality uses parsed items, so inputs differing only in letter case are equal.
    return (obj instanceof SemVer other) && items.equals(other.items);
  }

  @Override
  public final int hashCode() {
    return items.hashCode();
  }

  /**
   * Compares the parsed version items.
   *
   * @param o the object to be compared.
   * @return a negative integer, zero, or a positive integer as this object is
   *         less than, equal to, or greater than the specified object.
   * @throws ClassCastException if the specified object's type prevents it from
   *                            being compared to this object.
   */
  @Override
  public final int compareTo(SemVer o) {
    return items.compareItem(o.items);
  }
}
