/*
 * Runs a command with given standard input under a timeout.
 */
package secrets;

import java.util.List;

public interface CommandRunner {

    ProcessResult run(List<String> args, String input, long timeoutMillis);
}
