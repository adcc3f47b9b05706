/*
 * A parsed version part: getKind tags its type, and compareItem throws unless overridden.
 */
package classes;

interface VersionItem {
  boolean isPlaceholder();

  int getKind();

  default int compareItem(VersionItem that) {
    throw new IllegalStateException("Invalid item: " + that.getClass());
  }
}
