/*
 * The two update modes a ManagedSettings value can carry.
 */
package secrets;

public enum UpdateMode {
    NORMAL,
    MANAGED;
}
