package secrets;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum StorageMode {
    NORMAL,
    MANAGED;

    /**
     * Lists NORMAL then MANAGED, the declaration order values() gives.
     */
    private static final EnumEntries<StorageMode> entries = EnumEntriesKt.enumEntries((Enum[]) StorageMode.values());
}
