/*
 * A Properties table that maps ga, final and release to an empty string and cr to rc.
 */
package classes;

import java.util.Properties;

final class QualifierAliases extends Properties {


  QualifierAliases() {
    put("ga", "");
    put("final", "");
    put("release", "");
    put("cr", "rc");
  }
}
