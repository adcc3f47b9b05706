package classes;

/**
 * Kind 3. A number of at most nine digits; SemVer strips leading zeros, so a number of a longer
 * kind is always the larger one.
 */
final class IntItem implements VersionItem {

  static final IntItem ZERO = new IntItem("0");
  private final int value;

  IntItem(String str) {
    this.value = Integer.parseInt(str);
  }

  @Override
  public final int getKind() {
    return 3;
  }

  @Override
  public final boolean isPlaceholder() {
    return (value == 0);
  }

  @Override
  public final int compareItem(VersionItem that) {
    if (null == that) {
      // A missing item counts as zero, so "1" ties with "1.0" while "1.5" is larger than "1".
      return (value == 0) ? 0 : 1;
    }
    switch (that.getKind()) {
    // Kinds 0 and 4 have more digits and so are larger; kinds 1 and 2 sort below every number.
    case 0:
    case 4:
      return -1;
    case 1:
    case 2:
      return 1;
    case 3:
      return Integer.compare(value, ((IntItem) that).value);
    default:
      return VersionItem.super.compareItem(that);
    }
  }

  @Override
  public final boolean equals(Object obj) {
    return (obj instanceof IntItem other) && (value == other.value);
  }

  @Override
  public final int hashCode() {
    return Integer.hashCode(value);
  }

  @Override
  public final String toString() {
    return Integer.toString(value);
  }
}
