/*
 * A FileVisitor base for walking directory trees. It holds the source paths to walk, a force flag,
 * and a queue of visited paths that callers read through getVisitResults. It prunes some
 * directories before descent and keeps walking past unreadable files. visitFile and reportResults
 * are left to subclasses.
 */
package ixnetia;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedList;
import java.util.Queue;

public abstract class IxneTia implements FileVisitor<Path>, Reportable {
  protected String[] walkerArgs;
  protected boolean force;
  protected Queue<Path> visitResults = new LinkedList<Path>();

  public void setSourcePath(String[] sourcePath) {
    this.walkerArgs = sourcePath;
  }

  public String[] getSourcePath() {
    return this.walkerArgs;
  }

  public Queue<Path> getVisitResults() {
    return visitResults;
  }

  /**
   * Resolved against the process's working directory, not against the walked source paths.
   */
  public boolean isGit() {
    Path git = Paths.get(".git");
    return Files.exists(git);
  }

  public boolean isSVN() {
    Path svn = Paths.get(".svn");
    return Files.exists(svn);
  }

  public void setForce(boolean force) {
    this.force = force;
  }

  public boolean getForce() {
    return force;
  }

  @Override
  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
      throws IOException {
    // Prefix match, so a directory named "commonlib" or ".github" is also pruned.
    if (dir.getFileName().toString().startsWith(".git")
        || dir.getFileName().toString().startsWith("common")) {
      return FileVisitResult.SKIP_SUBTREE;
    }
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult visitFileFailed(Path file, IOException exc)
      throws IOException {
    // A failure is only printed, and the walk carries on.
    System.out.println("Could not check " + file.getFileName() +"!");
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult postVisitDirectory(Path dir, IOException exc)
      throws IOException {
    return FileVisitResult.CONTINUE;
  }
}
