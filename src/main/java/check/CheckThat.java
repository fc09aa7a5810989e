package check;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.opentest4j.AssertionFailedError;
import org.opentest4j.MultipleFailuresError;

/**
 * The errors that the catch added by TestInstrumenter throws in place of a test's own. Each is
 * reported by its message alone, with the frames of the test and the code it calls.
 */
public class CheckThat {
  /**
   * Gives the error the frames of the one it replaces, less those of the classes that
   * TestInstrumenter leaves uninstrumented. No cause is chained, as that would print the whole
   * trace again.
   */
  private static void toThePoint(final Throwable error, final Throwable replaced) {
    error.setStackTrace(Arrays.stream(replaced.getStackTrace())
        .filter(frame -> TestInstrumenter.packagePrefixs.stream()
            .noneMatch(frame.getClassName().replace('.', '/')::startsWith))
        .toArray(StackTraceElement[]::new));
  }

  /** Keeps the expected and actual values, so that IDEs still show the difference. */
  public static class ToThePointEq extends AssertionFailedError {
    public ToThePointEq(final AssertionFailedError error) {
      super(error.getMessage(), error.getExpected(), error.getActual());
      toThePoint(this, error);
    }

    @Override
    public String toString() {
      return this.getMessage();
    }
  }

  /** Any other error, such as a StackOverflowError, reported by its own toString(). */
  public static class ToThePoint extends AssertionError {
    public ToThePoint(final Error error) {
      super(error.toString());
      toThePoint(this, error);
    }

    @Override
    public String toString() {
      return this.getMessage();
    }
  }

  /** The heading of an assertAll, then a tab-indented line per failure. */
  public static class ToThePoints extends AssertionError {
    public ToThePoints(final MultipleFailuresError error) {
      super(error.getMessage().lines().findFirst().orElse("") + error.getFailures().stream()
          .map(failure -> "\n\t" + (failure instanceof AssertionFailedError ? failure.getMessage() : failure.toString()))
          .collect(Collectors.joining()));
      toThePoint(this, error);
    }

    @Override
    public String toString() {
      return this.getMessage();
    }
  }
}
