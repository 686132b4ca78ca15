/*
 * Copies each source file over every other same-named file found in the walked tree, asking before
 * each copy unless force is set, and counts the copies. visitFile only queues matches; all copying
 * happens in reportResults after the walk.
 */
package RepoManager.common;

import java.io.Console;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import ixnetia.IxneTia;

public class ChildPropagator extends IxneTia {

    /**
     * Counts the copies made; because it is a field, repeated reportResults calls keep adding to
     * it.
     */
    private int propagateCount = 0;

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        for (String sourcePath : walkerArgs) {
            Path path = Paths.get(sourcePath).toAbsolutePath();
            if (path.getFileName().toString().equals(file.getFileName().toString())) {
                // The source itself is not a copy to overwrite when it lies in the walked tree.
                if (Files.notExists(path) || !Files.isSameFile(path, file)) {
                    visitResults.add(file);
                }
            }
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public void reportResults() throws IOException {
        Path targetPath;
        while ((targetPath = visitResults.poll()) != null) {
            for (String sourcePath : walkerArgs) {
                // Matching is by file name only, so if two sources share a name, each queued file
                // is offered a copy from both.
                if (Paths.get(sourcePath).getFileName().equals(targetPath.getFileName())) {
                    boolean copied = copyFile(Paths.get(sourcePath), targetPath);
                    if (copied) {
                        propagateCount++;
                    }
                }
            }
        }
        if (propagateCount > 0) {
            System.out.println("\nPropagated " + propagateCount + " instances.");
        }
        System.out.println();
    }

    private boolean copyFile(Path sourcePath, Path targetPath) throws IOException {

        Console cn = System.console();

        // With force set, the copy happens without a prompt and is reported; otherwise the user is
        // asked.
        if (getForce()) {
            Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            System.out.print("    Propagated changes to "
                    + sourcePath.toAbsolutePath().relativize(targetPath).toString() + "\n");
            return true;
        }

        String copy = cn.readLine("    Overwrite "
                + sourcePath.toAbsolutePath().relativize(targetPath).toString()
                + "? [y/n] (y): ");

        // An empty answer counts as yes; any text other than y declines and leaves the target
        // untouched.
        if (copy.equals("y") || copy.equals("")) {
            Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            return true;
        }

        return false;
    }
}
