/*
 * Checks every same-named copy of each source (master) file for drift and lets the user resolve
 * any difference. visitFile queues matches during the walk. reportResults then takes the first
 * instance found for each source as the comparison copy. A later instance is flagged only when it
 * differs from both that copy and the master, as compared by readFileContents.
 */
package RepoManager.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;

import ixnetia.IxneTia;

public class ChildVerifier extends IxneTia {

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        for (String sourcePath : walkerArgs) {
            Path path = Paths.get(sourcePath).toAbsolutePath();
            if (path.getFileName().toString().equals(file.getFileName().toString())) {
                visitResults.add(file);
            }
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public void reportResults() throws IOException {
        // Maps each source argument to the first instance found for it. Null means none has been
        // seen yet, and the entry is never replaced afterwards.
        HashMap<String, Path> comparatorPathMap = new HashMap<>();
        for (String sourcePath : walkerArgs) {
            comparatorPathMap.put(sourcePath, null);
        }

        Path targetPath;
        while ((targetPath = visitResults.poll()) != null) {
            for (String sourcePath : walkerArgs) {
                if (Paths.get(sourcePath).getFileName().equals(targetPath.getFileName())) {
                    // The first instance is only recorded, never flagged. With master M and
                    // instances X, X, Y, the second X equals the first and passes, while Y differs
                    // from both X and M and is flagged.
                    if (comparatorPathMap.get(sourcePath) == null) {
                        comparatorPathMap.put(sourcePath, targetPath);
                    } else if (!(readFileContents(comparatorPathMap.get(sourcePath)).equals(readFileContents(targetPath)))
                            & !(readFileContents(Paths.get(sourcePath)).equals(readFileContents(targetPath)))) {

                        System.out.println("File out of sync: " + targetPath.toAbsolutePath());

                        final String verifyAction = System.console().readLine("\n"
                                + "  [m] Overwrite master\n"
                                + "  [c] Overwrite child \n"
                                + "  [s] Skip\n"
                                + "\n"
                                + "Choose action [m]: ");

                        // An empty answer overwrites the master with this instance. The master is
                        // read from disk again for each later comparison, so later instances are
                        // checked against the new master.
                        switch (verifyAction) {
                            case "m":
                            case "":
                                Files.copy(targetPath.toAbsolutePath(),
                                        Paths.get(sourcePath).toAbsolutePath(), StandardCopyOption.REPLACE_EXISTING);
                                break;
                            case "c":
                                Files.copy(Paths.get(sourcePath),
                                        targetPath, StandardCopyOption.REPLACE_EXISTING);
                                break;
                            case "s":
                                break;
                            default:
                                System.out.println("No valid action specified - exiting...");
                                break;
                        }
                        System.out.println();
                    }
                }
            }
        }
    }

    /**
     * Lines are joined with no separator, so files differing only in where lines break compare
     * equal: lines 'ab','c' and 'a','bc' both give abc. Any line containing .ent is dropped, not
     * only declarations.
     */
    private String readFileContents(Path targetPath) throws IOException {
        String line;
        StringBuilder fileContents = new StringBuilder();

        // Entity declaration lines are left out of the comparison
        try (BufferedReader br = Files.newBufferedReader(targetPath)) {
            while ((line = br.readLine()) != null) {
                if (!line.contains(".ent")) {
                    fileContents.append(line);
                }
            }
        }

        return fileContents.toString();
    }
}
