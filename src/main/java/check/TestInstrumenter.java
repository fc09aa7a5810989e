/*
 * A Java agent that, unless the errors property is verbose, registers a transformer that rewrites
 * classes with Javassist as they load. Test methods annotated @Test or @ParameterizedTest in
 * classes outside the listed prefixes get a catch handler that rethrows errors as check.CheckThat
 * types. The JUnit launcher's MutableTestExecutionSummary gets a new printTo(PrintWriter) body
 * that prints a compact result line. premain records the classes already loaded, and the
 * loader-based transform records each class name it receives, grouped per class loader; any
 * failure while rewriting leaves the original bytes in place.
 */
package check;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;

public class TestInstrumenter implements ClassFileTransformer {
  /**
   * Set only by premain when the agent is enabled; otherwise stays null.
   */
  private static TestInstrumenter AGENT = null;

  /**
   * Named modules whose names start with these are left untouched by the module-aware transform.
   */
  private static Set<String> modulePrefixs = Set.of("java.", "jdk.");
  /**
   * Matched with startsWith against slash-separated internal names, so "java" also skips javax and
   * javassist, and "[" skips array types.
   */
  static Set<String> packagePrefixs = Set.of(
      "[",
      "com/sun",
      "java", "jdk.", "jdk/",
      "junit/framework", "junit/runner", "Ljdk.internal", "org/apiguardian", "org/eclipse", "org/hamcrest", "org/junit",
      "org/opentest4j", "sun.", "sun/",
      // should we ignore check package ???
      "check/");

  /**
   * <code>-javaagent:<i>path</i></code>
   * <br/>
   * <code>-Derrors=verbose|<i>other</i></code>
   */
  public static void premain(String agentArguments, Instrumentation instrumentation) {
    // A missing property counts as empty, so only a case-insensitive "verbose" disables the agent.
    final boolean verboseStackTrace = Optional.ofNullable(System.getProperty("errors")).orElse("").toLowerCase().equals("verbose");

    if (verboseStackTrace) {
      return;
    }

    AGENT = new TestInstrumenter();

    // Classes loaded before the transformer is added never reach transform, so they are recorded
    // here.
    for (final Class<?> clazz : instrumentation.getAllLoadedClasses()) {
      AGENT.add(clazz);
    }

    instrumentation.addTransformer(AGENT);
  }

  /**
   * Weak keys let an entry vanish once its loader is collected; boot classes are stored under a
   * null key, which WeakHashMap allows.
   */
  private final Map<ClassLoader, Set<String>> classMap = new WeakHashMap<>();

  private void add(final Class<?> clazz) {
    add(clazz.getClassLoader(), clazz.getName());
  }

  private void add(final ClassLoader loader, final String className) {
    // Class loading can happen on several threads at once, so every access to the map goes through
    // this lock.
    synchronized (this.classMap) {
      Set<String> set = this.classMap.get(loader);

      if (set == null) {
        set = new HashSet<>();
        this.classMap.put(loader, set);
      }

      set.add(className);
    }
  }

  @Override
  public byte[] transform(final ClassLoader loader,
      final String className,
      final Class<?> classBeingRedefined,
      final ProtectionDomain protectionDomain,
      byte[] classfileBuffer) throws IllegalClassFormatException {
    this.add(loader, className);

    // Checked before the prefix filter, because the org/junit prefix would otherwise skip this
    // class.
    if (className.equals("org/junit/platform/launcher/listeners/MutableTestExecutionSummary")) {
      return this.modifyClassJUnitSummary(className, classfileBuffer);
    }

    if (packagePrefixs.stream().noneMatch(className::startsWith)) {
      return this.modifyClass(className, classfileBuffer);
    }

    return classfileBuffer;
  }

  @Override
  public byte[] transform(final Module module,
      final ClassLoader loader,
      final String className,
      final Class<?> classBeingRedefined,
      final ProtectionDomain protectionDomain,
      final byte[] classfileBuffer) throws IllegalClassFormatException {
    // A null name means the class is in an unnamed module or no module was given.
    final String moduleName = module == null ? null : module.getName();

    if (className.equals("org/junit/platform/launcher/listeners/MutableTestExecutionSummary")) {
      return this.modifyClassJUnitSummary(className, classfileBuffer);
    }

    // Classes in named modules are filtered by module name and the rest by package prefix; the
    // delegate then checks package prefixes again, so a class in a module named com.x whose name
    // starts with org/junit is still left alone.
    if (moduleName != null && modulePrefixs.stream().noneMatch(moduleName::startsWith)
        || moduleName == null && packagePrefixs.stream().noneMatch(className::startsWith)) {
      return this.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
    }

    return classfileBuffer;
  }

  private byte[] modifyClass(final String className, byte[] classfileBuffer) {
    // The class is looked up by name in the pool's class path, not parsed from classfileBuffer,
    // and detach is passed as the cleanup action.
    final ClassPool cp = ClassPool.getDefault();
    String dottedName = className.replace("/", ".");

    try (Resource<CtClass> clazz = Resource.of(cp.get(dottedName), CtClass::detach)) {
      classfileBuffer = this.instrumentCatch(classfileBuffer, clazz.get());
    } catch (Exception e) {
      // ignore
    }

    return classfileBuffer;
  }

  private byte[] modifyClassJUnitSummary(final String className, byte[] classfileBuffer) {
    final ClassPool cp = ClassPool.getDefault();
    String dottedName = className.replace("/", ".");

    try (Resource<CtClass> clazz = Resource.of(cp.get(dottedName), CtClass::detach)) {
      classfileBuffer = this.instrumentJUnitSummary(classfileBuffer, clazz.get());
    } catch (Exception e) {
      // ignore
    }

    return classfileBuffer;
  }

  private byte[] instrumentJUnitSummary(final byte[] classfileBuffer, final CtClass clazz) throws Exception {
    // "full" keeps JUnit's own summary, "time" adds a duration line, and any other value,
    // including the default, prints only the counts.
    final String summaryOpt = System.getProperty("summary", "off");

    if (summaryOpt.equals("full")) {
      return classfileBuffer;
    }

    final boolean printTime = summaryOpt.equals("time");

    // $1 is the PrintWriter parameter; %% survives formatted as a single % for printf, and the
    // first %s becomes either a timed format string or an empty one. With 5 found, 3 succeeded and
    // 1 skipped, failCount is 1, giving "[3/5 tests successful] [1/5 test failed] [1/5 test
    // skipped]".
    String newBody = """
        {
          $1.printf(%s,
            new Object[]{
              Long.valueOf(java.time.Duration.ofNanos(this.timeFinishedNanos - this.timeStartedNanos).toMillis())
            }
          );

          $1.printf("[%%s%%d/%%d test%%s successful]",
            new Object[]{
              getTestsSucceededCount() == getTestsFoundCount() ? "All " : "",
              Long.valueOf(getTestsSucceededCount()),
              Long.valueOf(getTestsFoundCount()),
              getTestsSucceededCount() == 1 ? "" : "s"
            }
          );

          long failCount = getTestsFoundCount() - getTestsSucceededCount() - getTestsSkippedCount()
              - getTestsAbortedCount();

          if (failCount != 0L) {
            $1.printf(" [%%s%%d/%%d test%%s failed]",
              new Object[]{
                failCount == getTestsFoundCount() ? "All " : "",
                Long.valueOf(failCount),
                Long.valueOf(getTestsFoundCount()),
                failCount == 1L ? "" : "s"
              }
            );
          }

          if (getTestsSkippedCount() != 0L) {
            $1.printf(" [%%d/%%d test%%s skipped]",
              new Object[]{
                Long.valueOf(getTestsSkippedCount()),
                Long.valueOf(getTestsFoundCount()),
                getTestsSkippedCount() == 1L ? "" : "s"
              }
            );
          }

          $1.println();
          $1.flush();
        }
        """.formatted(printTime ? "\"Test run finished after %d ms%n\"" : "\"\"");

    // Only a printTo whose single parameter is a PrintWriter is replaced.
    Arrays.stream(clazz.getDeclaredMethods())
        .filter(m -> m.getName().equals("printTo"))
        .filter(m -> {
          try {
            return Arrays.stream(m.getParameterTypes())
                .map(CtClass::getName)
                .toList()
                .equals(List.of("java.io.PrintWriter"));

          } catch (Exception e) {
            // A parameter type that cannot be resolved excludes the method.
            return false;
          }
        })
        .forEach(m -> {
          try {
            m.setBody(newBody);
          } catch (Exception e) {
            System.out.println("exc");

            e.printStackTrace();
          }
        });

    return clazz.toBytecode();
  }

  private byte[] instrumentCatch(final byte[] classfileBuffer, final CtClass clazz)
      throws IOException, CannotCompileException {
    List<CtMethod> instrumentedMethods = Arrays.stream(clazz.getDeclaredMethods())
        .filter(m -> m.hasAnnotation(Test.class) || m.hasAnnotation(ParameterizedTest.class))
        .toList();

    if (instrumentedMethods.isEmpty()) {
      // Classes without test methods keep their original bytes.
      return classfileBuffer;
    }

    // A failure on one method is reported and the remaining methods are still instrumented.
    instrumentedMethods.forEach(m -> {
          try {
            addCatch(m);
          } catch (Exception e) {
            System.err.println("CheckThat error message simplification problem");
            e.printStackTrace(System.err);
          }
        });

    return clazz.toBytecode();
  }


  public void addCatch(CtMethod m) throws CannotCompileException, NotFoundException {
    // The handler catches java.lang.Error and its subclasses, so exceptions that are not Errors
    // propagate unchanged. A MultipleFailuresError holding exactly one AssertionFailedError is
    // unwrapped to ToThePointEq, other MultipleFailuresErrors become ToThePoints, and any other
    // Error becomes ToThePoint.
    final CtClass etype = ClassPool.getDefault().get("java.lang.Error");
    // Rethrows assertion errors wrapped in the CheckThat types
    m.addCatch("""
        if ($e instanceof org.opentest4j.AssertionFailedError) {
            throw new check.CheckThat.ToThePointEq((org.opentest4j.AssertionFailedError)$e);
        } else {
            if ($e instanceof org.opentest4j.MultipleFailuresError) {
                org.opentest4j.MultipleFailuresError mfe = (org.opentest4j.MultipleFailuresError)$e;
                if (mfe.getFailures().size() == 1 && mfe.getFailures().get(0) instanceof org.opentest4j.AssertionFailedError) {
                    throw new check.CheckThat.ToThePointEq((org.opentest4j.AssertionFailedError)mfe.getFailures().get(0));
                }
                throw new check.CheckThat.ToThePoints(mfe);
            } else {
                throw new check.CheckThat.ToThePoint($e);
            }
        }
        """, etype);
  }
}
