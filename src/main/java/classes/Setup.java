/*
 * Small command dispatcher: with "javaHome" as the first argument it prints the running JVM's
 * java.home, and other arguments print nothing. Errors print a stack trace and exit with status 1.
 */
package classes;

import java.util.logging.Logger;

/** Command-line helper used during the project setup. */
public class Setup {

    private static final String
            lineSeparator = System.lineSeparator()
            ;
    private static final Logger logger = Logger.getLogger(Setup.class.getSimpleName());

    public static void main(String[] args) {
        try {
            if (args.length == 0) return;

            if ("javaHome".equals(args[0])) {
                System.out.println(System.getProperty("java.home"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Runtime.getRuntime().exit(1);
        } finally {
            Shell.cleanup();
        }
    }
}
