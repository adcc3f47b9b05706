/*
 * A version part that holds nested parts, compares them in order and prints them joined by '.' or
 * '-'.
 */
package classes;

import java.util.ArrayList;
import java.util.Iterator;

final class VersionList extends ArrayList<VersionItem> implements VersionItem {

  @Override
  public final int getKind() {
    return 2;
  }

  @Override
  public final boolean isPlaceholder() {
    return (size() == 0);
  }

  /**
   * Against null, an empty list is equal. Otherwise the first item's non-zero comparison with null
   * decides. Kinds 0, 3 and 4 rank above a list and kind 1 below it. Two lists compare pair by
   * pair, and the shorter one is padded with null. For example, [1,2] against [1] is decided by 2
   * against null. When this list runs out first, the other item's result against null is negated.
   */
  @Override
  public final int compareItem(VersionItem that) {
    if (null == that) {
      if (size() == 0) { // same version
        return 0;
      }
      for (VersionItem this_i : this) {
        final int result = this_i.compareItem(null);
        if (0 != result) {
          return result;
        }
      }
      return 0;
    }

    switch (that.getKind()) {
    case 0:
    case 3:
    case 4:
      return -1;
    case 1:
      return 1;
    case 2: // list
      final Iterator<VersionItem> this_i = iterator();
      final Iterator<VersionItem> that_i =
          ((VersionList) that).iterator();

      int result = 0;
      while (this_i.hasNext() || that_i.hasNext()) {
        final VersionItem this_item =
            this_i.hasNext() ? this_i.next() : null;
        final VersionItem that_item =
            that_i.hasNext() ? that_i.next() : null;

        if (this_item == null) {
          result = (that_item == null)
              ? 0
              : (-1 * that_item.compareItem(null));
        } else {
          result = this_item.compareItem(that_item);
        }

        if (0 != result) {
          return result;
        }
      }
      return result;
    default:
      return VersionItem.super.compareItem(that);
    }
  }

  @Override
  public final String toString() {
    StringBuilder buffer = new StringBuilder();

    // A nested list is preceded by '-' and any other item by '.', so [1, [2]] prints "1-2".
    for (VersionItem item : this) {
      if (buffer.length() > 0) {
        buffer.append(
            (item instanceof VersionList) ? '-' : '.');
      }
      buffer.append(item);
    }

    return buffer.toString();
  }
}
