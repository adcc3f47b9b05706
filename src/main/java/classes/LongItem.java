/*
 * Holds one numeric version segment as a long and ranks it between the kinds: below a kind 0 item,
 * above kinds 1 to 3, and by value against another kind 4.
 */
package classes;

/**
 * Kind 4. A number of ten to eighteen digits.
 */
final class LongItem implements VersionItem {

  private final long value;

  LongItem(String str) {
    this.value = Long.parseLong(str);
  }

  @Override
  public final int getKind() {
    return 4;
  }

  @Override
  public final boolean isPlaceholder() {
    return (value == 0);
  }

  @Override
  public final int compareItem(VersionItem that) {
    // Null means the other version has no segment here, and only zero ties with that.
    if (null == that) {
      return (value == 0) ? 0 : 1;
    }
    switch (that.getKind()) {
    case 0:
      return -1;
    case 1:
    case 2:
    case 3:
      return 1;
    case 4:
      return Long.compare(value, ((LongItem) that).value);
    default:
      return VersionItem.super.compareItem(that);
    }
  }

  @Override
  public final boolean equals(Object obj) {
    return (obj instanceof LongItem other) && (value == other.value);
  }

  @Override
  public final int hashCode() {
    return Long.hashCode(value);
  }

  @Override
  public final String toString() {
    return Long.toString(value);
  }
}
