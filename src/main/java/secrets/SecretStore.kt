/*
 * Lets callers read and replace a labelled byte blob without knowing where an implementation keeps
 * it; getData may return null.
 */
package secrets

/**
 * A key store: an object that has a label and contains byte data.
 */
interface SecretStore {
    val label: String

    /**
     * False unless an implementation overrides it, so stores are not cacheable by default.
     */
    val isCacheable: Boolean
        get() = false

    fun getData(): ByteArray?

    fun setData(data: ByteArray)
}
