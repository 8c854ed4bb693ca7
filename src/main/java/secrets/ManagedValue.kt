package secrets

/** A managed policy value as its source encoded it — the reader decides what each value means. */
internal sealed interface ManagedValue {
    /**
     * The source's encoding is kept as is; the reader converts types.
     */
    data class Bool(val value: Boolean) : ManagedValue

    data class Number(val value: Long) : ManagedValue

    data class Text(val value: String) : ManagedValue

    data class TextList(val values: List<String>) : ManagedValue
}
