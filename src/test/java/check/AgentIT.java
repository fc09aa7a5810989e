/*
 * Launches the JUnit console launcher in a child JVM with the test-instrumenter agent, then checks
 * the text it prints. run puts the running JVM's java binary first, then any extra JVM options,
 * the agent, a classpath of the standalone launcher plus test classes, and a selector. It returns
 * everything the child writes. The jar and class paths are relative, so the build must have
 * produced them under target in the working directory.
 */
package check;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Runs the console launcher over sample.Fixture in a child JVM with the agent, as a user does. */
class AgentIT {
  /**
   * Part of JUnit's own boxed summary table, so its presence shows the full table was printed.
   */
  private static final String TABLE = "[         6 tests failed          ]";

  private static String run(final String selector, final String... jvmOptions) throws Exception {
    final List<String> command = new ArrayList<>();
    command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
    // Extra options such as -Dsummary go here because JVM options must come before the main class
    // name.
    command.addAll(List.of(jvmOptions));
    command.addAll(List.of("-javaagent:target/test-instrumenter.jar",
        "-cp", "target/junit-platform-console-standalone.jar" + File.pathSeparator + "target/test-classes",
        "org.junit.platform.console.ConsoleLauncher", "execute", "--disable-ansi-colors", selector));
    // Merging stderr into stdout means text from either stream is searched, and readAllBytes
    // blocks until the child closes its output.
    final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    return new String(process.getInputStream().readAllBytes());
  }

  private static void assertFinds(final String regex, final String output) {
    // find matches anywhere in the output, and the message, with the whole output, is built only
    // on failure.
    assertTrue(Pattern.compile(regex).matcher(output).find(), () -> regex + " not in:\n" + output);
  }

  @Test
  void summaryIsOneLineChosenBySummaryProperty() throws Exception {
    final String off = run("--select-class=sample.Fixture");
    // Fixture yields 10 tests: passes and parameterized with 2 succeed, six fail, skipped is
    // disabled, and aborted is not in this line.
    assertTrue(off.contains("\n[2/10 tests successful] [6/10 tests failed] [1/10 test skipped]\n"), off);
    assertFalse(off.contains("Test run finished") || off.contains(TABLE), off);
    // Selecting the single passing test gives the All form.
    assertTrue(run("--select-method=sample.Fixture#passes").endsWith("\n[All 1/1 test successful]\n"));
    assertFinds("\nTest run finished after \\d+ ms\n\\[2/10 tests successful\\]",
        run("--select-class=sample.Fixture", "-Dsummary=time"));
    final String full = run("--select-class=sample.Fixture", "-Dsummary=full");
    assertTrue(full.contains(TABLE) && !full.contains("[2/10"), full);
  }

  @Test
  void verboseLeavesJUnitOutput() throws Exception {
    final String verbose = run("--select-class=sample.Fixture", "-Derrors=verbose");
    assertTrue(verbose.contains(TABLE), verbose);
    assertTrue(verbose.contains("=> org.opentest4j.AssertionFailedError: expected: <3> but was: <2>"), verbose);
  }

  @Test
  void failuresAreReportedToThePoint() throws Exception {
    final String output = run("--select-class=sample.Fixture");
    // The test's own frame is the only one beneath the message.
    assertFinds("\n    => expected: <3> but was: <2>\n {7}sample\\.Fixture\\.failsEquals\\(Fixture\\.java:\\d+\\)\n(?! {7})",
        output);
    assertFinds("=> expected: <4> but was: <2>\n", output);
    assertFalse(output.contains("Multiple Failures"), output);
    assertFinds("=> heading \\(2 failures\\)\n\texpected: <5> but was: <2>\n\texpected: <6> but was: <2>\n", output);
    assertFinds("=> java.lang.StackOverflowError\n {7}sample\\.Fixture\\.overflows", output);
    assertFinds("=> expected: <7> but was: <2>\n {7}sample\\.Fixture\\.parameterized", output);
    // parseInt throws from inside the JDK, so a java.base frame comes right after the message.
    assertFinds("=> java.lang.NumberFormatException: For input string: \"x\"\n {7}java\\.base/", output);
  }
}
