package secrets;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Severity {
    INFO, SUCCESS, WARNING, ERROR;

    /**
     * Holds the constants in declaration order, as values() returns them.
     */
    private static final EnumEntries<Severity> entries = EnumEntriesKt.enumEntries((Enum[]) Severity.values());
}
