/*
 * Each test here produces one kind of outcome for AgentIT to count: passes and parameterized with
 * 2 succeed. The assertEquals, assertAll, overflow, exception and parameterized with 7 cases fail,
 * aborted is aborted, and skipped is disabled.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Test cases that AgentIT runs with the agent loaded; Surefire and Failsafe skip this name. */
class Fixture {
  @Test
  void passes() {
    assertEquals(2, 1 + 1);
  }

  @Test
  void failsEquals() {
    assertEquals(3, 1 + 1);
  }

  @Test
  void failsOneOfAll() {
    // Only the second executable fails, so assertAll reports a single failure.
    assertAll(() -> assertEquals(2, 1 + 1), () -> assertEquals(4, 1 + 1));
  }

  @Test
  void failsTwoOfAll() {
    assertAll("heading", () -> assertEquals(5, 1 + 1), () -> assertEquals(6, 1 + 1));
  }

  @Test
  void overflows() {
    // Thrown directly instead of by recursion, so the trace stays short.
    throw new StackOverflowError();
  }

  @Test
  void throwsRuntimeException() {
    Integer.parseInt("x");
  }

  @Test
  void aborted() {
    assumeTrue(false);
  }

  @Test
  @Disabled
  void skipped() {
  }

  @ParameterizedTest
  @ValueSource(ints = { 2, 7 })
  void parameterized(final int expected) {
    // Runs twice, once per value, passing for 2 and failing for 7.
    assertEquals(expected, 1 + 1);
  }
}
