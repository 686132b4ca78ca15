/*
 * Contract for printing or writing out collected walk results.
 */
package ixnetia;

import java.io.IOException;

public interface Reportable {
  public void reportResults() throws IOException;
}
