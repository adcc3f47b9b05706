/*
 * A deque of version lists that starts with the given SemVer's top-level items list.
 */
package classes;

import java.util.ArrayDeque;

final class VersionStack extends ArrayDeque<VersionList> {

  VersionStack(SemVer semVer) {
    super();
    push(semVer.items);
  }

}
