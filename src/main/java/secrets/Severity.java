/*
 * Four severity levels whose ordinals and compareTo follow declaration order.
 */
package secrets;

public enum Severity {
    INFO, SUCCESS, WARNING, ERROR;
}
