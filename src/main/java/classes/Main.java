/*
 * Entry point that reads the entries of its own code location as a zip into the project directory,
 * passing each entry through a chain of filters. -h or --help prints the bundled about.txt
 * instead. One Scanner on standard input is shared by the interactive filters and closed only
 * after extraction, followed by Shell.cleanup.
 */
package classes;

import java.net.URL;
import java.util.Optional;
import java.util.Scanner;
import java.util.function.UnaryOperator;

public final class Main {

    private static final Class<Main> selfClass = Main.class;

    public static void main(String[] args) {
        final URL codeUrl;
        // Without a code location there is nothing to extract; exit status 1 is tried, and if a
        // SecurityException blocks it, main just returns.
        if ((codeUrl = codeLocation()) == null) {
            try {
                System.exit(1);
            } catch (SecurityException e) { // intentional no-op
            }
            return;
        }
        // Help is shown only when it is the sole argument.
        if (args.length == 1 && "-h".equals(args[0]) || args.length == 1 && "--help".equals(args[0])) {
            final Optional<String> helpText = Shell.readResource("about.txt");
            if (helpText.isPresent()) {
                System.out.println(helpText.get());
            }
            return;
        }

        final ProjectDescriptor context = ProjectDescriptor.getInstance();
        final Scanner scanner = new Scanner(System.in);

        // Filters run in this order for each entry; LicenseStep must come after the filters that
        // drop or handle entries first, and FileEntry::extract is the final catch-all.
        FileEntry.extractZip(context.projectDir, codeUrl, new UnaryOperator[]{
            FileEntry.relocateUnder("git", "idea")
            ,new GlobalGradlePropertiesFilter(context)
            ,new TemplateFileFilter()
            ,new InitialFilesFilter()
            ,new IdeaProjectFilter(context)
            ,new GitFilter(context, scanner)
            ,new GradleWrapperFilter(context, scanner)
            ,new LicenseStep(context, scanner)
            ,(UnaryOperator<FileEntry>) FileEntry::extract
        });
        scanner.close();
        Shell.cleanup();
    }

    private static URL codeLocation() {
        try {
            // A SecurityException yields null, which main treats as fatal.
            return selfClass.getProtectionDomain().getCodeSource().getLocation();
        } catch (SecurityException e) {
            return null;
        }
    }
}
