/*
 * Wraps one numeric version segment in a BigInteger and orders it against other item kinds: above
 * kinds 1 to 4, by value against another kind 0, and through VersionItem's default compareItem for
 * any other kind.
 */
package classes;

import java.math.BigInteger;

/**
 * Kind 0. A number of nineteen digits or more.
 */
final class BigIntegerItem implements VersionItem {

  private final BigInteger value;

  BigIntegerItem(String str) {
    this.value = new BigInteger(str);
  }

  @Override
  public final int getKind() {
    return 0;
  }

  @Override
  public final boolean isPlaceholder() {
    return (value.signum() == 0);
  }

  @Override
  public final int compareItem(VersionItem that) {
    if (null == that) {
      // Null stands for a segment the other version lacks, so a zero value ties with it and any
      // other value sorts above.
      return isPlaceholder() ? 0 : 1;
    }
    switch (that.getKind()) {
    case 0:
      return value.compareTo(((BigIntegerItem) that).value);
    case 1:
    case 2:
    case 3:
    case 4:
      return 1;
    default:
      return VersionItem.super.compareItem(that);
    }
  }

  @Override
  public final boolean equals(Object obj) {
    return (obj instanceof BigIntegerItem other) && value.equals(other.value);
  }

  @Override
  public final int hashCode() {
    return value.hashCode();
  }

  @Override
  public final String toString() {
    return value.toString();
  }
}
