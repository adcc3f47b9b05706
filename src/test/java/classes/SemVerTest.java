/*
 * Tests SemVer ordering and equality through two helpers: one checks that each listed version
 * sorts below the next in both directions, the other that two strings compare as zero, are equal
 * and hash alike.
 */
package classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

final class SemVerTest {
  /** Each version sorts strictly below the next, both ways round. */
  private static void assertOrder(final String... versions) {
    for (int i = 1; i < versions.length; i++) {
      final SemVer lower = new SemVer(versions[i - 1]), higher = new SemVer(versions[i]);
      assertTrue(lower.compareTo(higher) < 0, lower + " < " + higher);
      assertTrue(higher.compareTo(lower) > 0, higher + " > " + lower);
    }
  }

  private static void assertSameVersion(final String one, final String two) {
    assertEquals(0, new SemVer(one).compareTo(new SemVer(two)), one + " = " + two);
    assertEquals(new SemVer(one), new SemVer(two));
    assertEquals(new SemVer(one).hashCode(), new SemVer(two).hashCode());
  }

  @Test
  void numbersCompareByValueAcrossKinds() {
    // Neighbours cross item kinds: 999999999 and 1000000000 straddle the int and long kinds,
    // 999999999999999999 and 1000000000000000000 the long and BigInteger kinds.
    assertOrder("1.9", "1.10", "1.999999999", "1.1000000000", "1.999999999999999999",
        "1.1000000000000000000", "1.1000000000000000001", "2");
    assertSameVersion("1.007", "1.7");
    // A zero of any length must equal a missing segment, which each numeric kind's isPlaceholder
    // and null comparison allow.
    assertSameVersion("1.0000000000000000000000", "1");
  }

  @Test
  void qualifiersSortByKnownOrderThenUnknownByText() {
    // 1.0-sp follows 1.0 because the empty release qualifier ranks just below sp in StringItem's
    // list.
    assertOrder("1.0-alpha1", "1.0-alpha2", "1.0-beta", "1.0-milestone1", "1.0-rc1",
        "1.0-SNAPSHOT", "1.0", "1.0-sp", "1.0-abc", "1.0-xyz", "1.0.1", "1.10");
    assertSameVersion("1.0-a1", "1.0-alpha1");
    assertSameVersion("1.0-b1", "1.0-beta1");
    assertSameVersion("1.0-m1", "1.0-milestone1");
    assertSameVersion("1.0-cr1", "1.0-rc1");
    assertSameVersion("1.0-ga", "1.0");
    assertSameVersion("1.0-final", "1.0-release");
    // Without a following digit, "a" is not expanded to alpha, so it is an unknown qualifier and
    // sorts after sp.
    assertOrder("1.0-alpha", "1.0-sp", "1.0-a");
  }

  @Test
  void letterCaseIsIgnoredButKeptInTheText() {
    assertSameVersion("1.0-RC1", "1.0-rc1");
    assertEquals("1.0-RC1", new SemVer("1.0-RC1").toString());
  }

  @Test
  void trailingZerosAndEmptySegmentsAreDropped() {
    assertSameVersion("1", "1.0.0");
    assertSameVersion("1..0", "1");
    assertSameVersion("1.0-0", "1");
    assertOrder("1..1", "1.1");
  }

  @Test
  void subListsSortBelowNumbersAndAboveQualifiers() {
    assertOrder("1-sp", "1-1", "1.1");
    assertOrder("1", "1-1", "1-1-1");
    assertOrder("1.0-alpha", "1.0-alpha-1", "1.0-alpha.1");
  }
}
