/*
 * Finds XML and AsciiDoc files containing a term and replaces it line by line, asking the user at
 * each match. The walk queues each file whose text contains oldTerm. reportResults then writes
 * each queued file into a sibling copy with a trailing ~, and moves that copy over the original
 * only when a match was seen.
 */
package RepoManager.docbook;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;

import ixnetia.IxneTia;

public class ChangeFinder extends IxneTia {

    /**
     * The text searched for and its replacement; an empty newTerm means the replacement is asked
     * for at each match.
     */
    String oldTerm;
    String newTerm;

    private ChangeFinder() {

    }

    public ChangeFinder(String oldTerm, String newTerm) {
        this.oldTerm = oldTerm;
        this.newTerm = newTerm;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (Files.isDirectory(file)) {
            return FileVisitResult.CONTINUE;
        }

        // The glob matches whole paths ending in .xml or .adoc at any depth.
        PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher("glob:{**/*.xml,**/*.adoc}");
        if (!pathMatcher.matches(file)) {
            return FileVisitResult.CONTINUE;
        }

        String line;
        try (BufferedReader br = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            while ((line = br.readLine()) != null) {
                // One matching line is enough to queue the file, so the rest is not read.
                if (line.contains(oldTerm)) {
                    visitResults.add(file);
                    break;
                }
            }
        }

        return FileVisitResult.CONTINUE;
    }

    @Override
    public void reportResults() throws IOException {
        Path targetPath;
        while ((targetPath = visitResults.poll()) != null) {
            System.out.println(targetPath);
            updateMatches(targetPath);
        }

        System.out.println();
    }

    private void updateMatches(Path targetPath) throws IOException {
        String line;

        try (BufferedReader br = Files.newBufferedReader(targetPath, StandardCharsets.UTF_8)) {
            Console cn = System.console();

            // Edited text goes to a name~ file beside the original, for example guide.xml~, so the
            // original stays intact until the final move.
            try (BufferedWriter bw = Files.newBufferedWriter(Paths.get(targetPath.toAbsolutePath().toString() + "~"),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                boolean matchFound = false;
                while ((line = br.readLine()) != null) {
                    if (line.contains(oldTerm)) {
                        matchFound = true;
                        System.out.print("\n    " + line.trim());

                        final String yes;
                        String replacement = newTerm;

                        if (newTerm.equals("")) {
                            // No replacement given on the command line, so the entered string is used
                            replacement = cn.readLine("\n    Specify new string: ");
                            yes = "y";
                        } else {
                            yes = cn.readLine("\n    Change to '" + newTerm + "'? (y/n) [y]: ");
                        }

                        // Any answer containing y, or an empty one, accepts the change. replace
                        // swaps every occurrence on the line: with old foo and new bar, 'foo and
                        // foo' becomes 'bar and bar'.
                        if (yes.contains("y") || yes.equals("")) {
                            // Every line is written back with a \n ending, whatever ending the
                            // file used.
                            bw.write(line.replace(oldTerm, replacement) + "\n");
                        } else {
                            bw.write(line + "\n");
                        }
                    } else {
                        bw.write(line + "\n");
                    }

                }

                // Both files are closed first, as some systems refuse to move or delete an open
                // file. Without a match the temporary copy is deleted and the file is left
                // untouched.
                bw.close();
                br.close();
                if (matchFound) {
                    Files.move(Paths.get(targetPath.toAbsolutePath().toString() + "~"),
                            Paths.get(targetPath.toAbsolutePath().toString()),
                            StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.delete(Paths.get(targetPath.toAbsolutePath().toString() + "~"));
                }
            }
        }

    }
}
