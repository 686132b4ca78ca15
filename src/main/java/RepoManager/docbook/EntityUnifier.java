/*
 * Points the entity declarations of XML files at the .ent file that sits in their tree. The main
 * walk queues every .ent file. reportResults then walks the directory holding each one and,
 * through a ~ copy, rewrites any XML file whose <!ENTITY line names a different .ent file. The
 * targetFile field carries the current .ent name from reportResults into the anonymous visitor, so
 * it must be set before each inner walk.
 */
package RepoManager.docbook;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;

import ixnetia.IxneTia;

public class EntityUnifier extends IxneTia {

    private String targetFile;

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (Files.isDirectory(file)) {
            return FileVisitResult.CONTINUE;
        }

        PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher("glob:**/*.ent");
        if (!pathMatcher.matches(file)) {
            return FileVisitResult.CONTINUE;
        }

        visitResults.add(file);
        // A regular file has no subtree, so returning SKIP_SUBTREE here lets the walk go on just
        // as CONTINUE would.
        return FileVisitResult.SKIP_SUBTREE;
    }

    @Override
    public void reportResults() throws IOException {
        Path targetPath;

        while ((targetPath = visitResults.poll()) != null) {

            targetFile = targetPath.getFileName().toString();

            // The inner walk covers the .ent file's directory and everything below it. If several
            // .ent files share a directory, each later one rewrites the same XML files again with
            // its own name.
            Files.walkFileTree(targetPath.getParent(), new FileVisitor<Path>() {

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Every file is opened for reading, but only .xml paths are examined and
                    // copied.
                    try (BufferedReader br = Files.newBufferedReader(file)) {
                        PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher("glob:**/*.xml");
                        if (pathMatcher.matches(file)) {
                            try (BufferedWriter bw = Files.newBufferedWriter(Paths.get(file.toAbsolutePath().toString() + "~"),
                                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                                boolean badFile = false;
                                String line;
                                while ((line = br.readLine()) != null) {
                                    if (line.contains(".ent")) {
                                        // Only lines that mention .ent and start with <!ENTITY
                                        // after trimming are rewritten; a line that already names
                                        // targetFile is kept as is.
                                        if (line.trim().startsWith("<!ENTITY") & !line.contains(targetFile)) {
                                            badFile = true;
                                            System.out.println("    Correcting " + file.toAbsolutePath());
                                            // Takes the text between the first and last double
                                            // quote, or single quote on a line without double
                                            // quotes, so a line declaring SYSTEM "../Old.ent"
                                            // yields ../Old.ent.
                                            String quote = line.contains("\"") ? "\"" : "'";
                                            String entity = line.substring(line.indexOf(quote) + 1, line.lastIndexOf(quote));
                                            // Keeps the entity path up to its last slash and
                                            // replaces the rest with targetFile. With targetFile
                                            // Guide.ent, ../Old.ent becomes ../Guide.ent and
                                            // ../../Old.ent becomes ../../Guide.ent. The written
                                            // line always declares BOOK_ENTITIES and drops the
                                            // original indentation.
                                            if (entity.contains("/")) {
                                                bw.write("<!ENTITY % BOOK_ENTITIES SYSTEM \""
                                                        + entity.substring(0, entity.lastIndexOf("/") + 1)
                                                        + targetFile + "\">\n");
                                            } else {
                                                bw.write("<!ENTITY % BOOK_ENTITIES SYSTEM \""
                                                        + targetFile + "\">\n");
                                            }
                                        } else {
                                            bw.write(line + "\n");
                                        }
                                    } else {
                                        bw.write(line + "\n");
                                    }
                                }
                                // Both files are closed first, as some systems refuse to move
                                // or delete an open file. The ~ copy replaces the file only
                                // when a line was rewritten; otherwise it is deleted.
                                bw.close();
                                br.close();
                                if (badFile) {
                                    Files.move(Paths.get(file.toAbsolutePath().toString() + "~"),
                                            Paths.get(file.toAbsolutePath().toString()),
                                            StandardCopyOption.REPLACE_EXISTING);
                                } else {
                                    Files.delete(Paths.get(file.toAbsolutePath().toString() + "~"));
                                }
                            }
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                // Entries that cannot be visited are passed over, so one failure does not stop the
                // walk.
                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    return FileVisitResult.CONTINUE;
                }

            });
        }
    }
}
