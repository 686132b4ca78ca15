/*
 * Lists, for each source path, every other file in the walked tree with the same file name. Each
 * match is recorded as a path relative to the source and printed once the walk is over.
 */
package RepoManager.common;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

import ixnetia.IxneTia;

public class ChildFinder extends IxneTia {

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        for (String sourcePath : getSourcePath()) {
            Path path = Paths.get(sourcePath).toAbsolutePath();
            if (path.getFileName().toString().equals(file.getFileName().toString())) {
                if (Files.notExists(path) || !Files.isSameFile(path, file)) {
                    visitResults.add(path.relativize(file));
                }
            }
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public void reportResults() throws IOException {
        Path targetPath;
        while ((targetPath = visitResults.poll()) != null) {
            // The relative path starts with '..' steps, and the first two elements are dropped.
            // From /repo/a/doc/x.xml to /repo/b/doc/x.xml the queued path is ../../../b/doc/x.xml,
            // and ../b/doc/x.xml is printed.
            System.out.println(targetPath.subpath(2, targetPath.getNameCount()));
        }
        System.out.println();
    }
}
