/*
 * Command-line entry point that turns the arguments into one IxneTia subclass and runs it over
 * a directory tree. Mode flags may appear anywhere among the arguments and pick the walker. Every
 * other argument is passed on unchanged, either as the walker's source paths or as old and new
 * terms for ChangeFinder. The tree walked is the parent of the working directory. Each walker
 * first queues matches during Files.walkFileTree and then acts on them in reportResults, and
 * propagation is always followed by a second walk with EntityUnifier.
 */
package RepoManager;

import RepoManager.common.ChildFinder;
import RepoManager.common.ChildPropagator;
import RepoManager.common.ChildVerifier;
import RepoManager.docbook.ChangeFinder;
import RepoManager.docbook.EntityUnifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import ixnetia.IxneTia;

public class RepoManager_2 {

    /**
     * Refuses to run without arguments or without a console, because the propagate, verify and
     * change walkers read answers through System.console(). Help and --spike are checked only in
     * the first argument, and both end the program before any walk.
     */
    public static void main(String[] args) {

        printHeader();

        if (args.length == 0) {
            System.out.println("No file specified - exiting...\n");
            return;
        } else if (System.console() == null) {
            System.out.println("No console available - exiting...\n");
            return;
        } else if (args[0].equals("-h") || args[0].equals("--help")) {
            printHelp();
            return;
        } else if (args[0].equals("--spike")) {
            createSpike();
            return;
        }

        String action = "find";
        boolean force = false;

        RepoManager_2 repoManager = new RepoManager_2();

        ArrayList<String> managerArgs = new ArrayList<>();

        // Flags are recognised after trimming and the last mode flag wins. All other arguments
        // keep their order in managerArgs, and that order later decides which is the old term and
        // which the new.
        for (String arg : args) {
            switch (arg.trim()) {
                case "-f":
                case "--force":
                    force = true;
                    break;
                case "--find":
                    action = "find";
                    break;
                case "--propagate":
                    action = "propagate";
                    break;
                case "--verify":
                    action = "verify";
                    break;
                case "--change":
                    action = "change";
                    break;
                case "--unify-entity":
                    action = "entity";
                    break;
                case "--spike":
                    action = "spike";
                    break;
                default:
                    managerArgs.add(arg);
            }
        }

        IxneTia ixneTia;

        switch (action) {
            case "find":
                // Keeps names that exist on disk or end in .adoc or .xml, so a missing intro.xml
                // stays but a missing notes.txt is dropped. If nothing remains, no walk is done.
                managerArgs.removeIf(managerArg -> !repoManager.isValid(managerArg));
                if (managerArgs.isEmpty()) {
                    System.out.println("No eligible files specified - exiting...\n");
                    return;
                }
                ixneTia = new ChildFinder();
                break;
            case "propagate":
                ixneTia = new ChildPropagator();
                // Force matters only to ChildPropagator, where it skips the overwrite prompt.
                ixneTia.setForce(force);
                break;
            case "verify":
                ixneTia = new ChildVerifier();
                break;
            case "entity":
                ixneTia = new EntityUnifier();
                break;
            default:
                // In change mode the first remaining argument is the term to find and the second
                // its replacement. With only one, the empty replacement makes ChangeFinder ask for
                // a new string at every match; a third argument is ignored.
                if (managerArgs.size() < 1) {
                    System.out.println("No eligible arguments specified - exiting...\n");
                    return;
                }
                if (managerArgs.size() == 1) {
                    ixneTia = new ChangeFinder(managerArgs.get(0), "");
                } else {
                    ixneTia = new ChangeFinder(managerArgs.get(0), managerArgs.get(1));
                }
                break;
        }

        try {
            // Every walker receives the same argument array, so in change mode the terms are also
            // passed as source paths.
            ixneTia.setSourcePath(managerArgs.toArray(new String[managerArgs.size()]));
            // Walks the parent of the working directory: running from /work/repo/tools searches
            // all of /work/repo, including sibling directories.
            Path commonFiles = Paths.get("").toAbsolutePath().getParent().toAbsolutePath();
            Files.walkFileTree(commonFiles, ixneTia);
            // reportResults is where the prompting and file writing happen, so it is skipped when
            // the walk queued nothing.
            if (!ixneTia.getVisitResults().isEmpty()) {
                ixneTia.reportResults();
            }
            // The new EntityUnifier gets no source paths. It queues every .ent file under the same
            // root and rewrites entity declarations in the XML files beside and below each one.
            if (ixneTia instanceof ChildPropagator) {
                System.err.println("Correcting entity file declarations...\n");
                ixneTia = new EntityUnifier();
                Files.walkFileTree(commonFiles, ixneTia);
                if (!ixneTia.getVisitResults().isEmpty()) {
                    ixneTia.reportResults();
                }
                System.out.println();
            }
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }

    }

    /**
     * Creates an empty spike.rm marker in the working directory unless one already exists; a
     * failure only prints a message.
     */
    private static void createSpike() {
        Path spike = Paths.get("spike.rm");
        if (!Files.exists(spike)) {
            try {
                Files.createFile(spike);
            } catch (IOException ex) {
                System.out.println("Failed to create spike!\n");
            }
        }
    }

    /**
     * Reports whether the spike.rm marker exists in the working directory.
     */
    private static boolean containsSpike() {
        Path spike = Paths.get("spike.rm");
        if (Files.exists(spike)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Existence is checked first, so any existing file passes whatever its extension.
     */
    private boolean isValid(String fileName) {
        if (Files.exists(Paths.get(fileName))) {
            return true;
        }

        if (fileName.endsWith(".adoc") || fileName.endsWith(".xml")) {
            return true;
        }

        return false;
    }

    private static void printHeader() {
        System.out.println("==================================================");
        System.out.println("Repo Manager                                      ");
        System.out.println("==================================================\n");
    }

    private static void printHelp() {
        System.out.println("Common");
        System.out.println("");
        System.out.println("  --find          Finds all given instances of the files");
        System.out.println("                  supplied as arguments.");
        System.out.println("");
        System.out.println("  --propagate     Finds all given instances of the files");
        System.out.println("                  supplied as arguments and asks the user");
        System.out.println("                  whether to overwrite child copies with the");
        System.out.println("                  master version.");
        System.out.println("");
        System.out.println("  --verify        Finds all given instances of the files");
        System.out.println("                  supplied as arguments and checks whether");
        System.out.println("                  their contents are the same as a master");
        System.out.println("                  file and the previous instance checked, if");
        System.out.println("                  any. A file is deemed as out of sync if its");
        System.out.println("                  contents are different from the master and");
        System.out.println("                  a previously checked instance. The user is");
        System.out.println("                  then prompted whether to overwrite the master,");
        System.out.println("                  overwrite the child, or skip that instance.");
        System.out.println("");
        System.out.println("Docbook");
        System.out.println("");
        System.out.println("  --change        Searches for docbook XML files that contain");
        System.out.println("                  references to a word supplied as an arguments");
        System.out.println("                  prompts the user whether to overwrite the word");
        System.out.println("                  with another supplied as a second argument, or");
        System.out.println("                  supplied during the routine.");
        System.out.println("");
        System.out.println("  --unify-entity  Searches for docbook XML files that contain");
        System.out.println("                  references to a Publican .ent file and checks");
        System.out.println("                  whether the specified .ent file is the correct");
        System.out.println("                  file for the book, replacing the reference");
        System.out.println("                  with the correct reference wherever necessary.");
        System.out.println();
    }
}
