/*
 * Gathers the file checks, file reads and tool runs that managed-policy loading depends on.
 */
package secrets;

import java.io.File;
import java.util.List;

public interface ManagedPolicyRunner {

    /**
     * Reads one policy file; runTool runs a policy tool and gives what it printed.
     */
    String readText(File file);

    boolean isReadable(File file);

    String runTool(List<String> args);

}
