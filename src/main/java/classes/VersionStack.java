package classes;

import java.util.ArrayDeque;

final class VersionStack extends ArrayDeque<VersionList> {

  private SemVer version;

  /**
   * The root list is pushed first, so it is popped last.
   */
  VersionStack(SemVer semVer) {
    super();
    this.version = semVer;
    push(version.items);
  }

}
