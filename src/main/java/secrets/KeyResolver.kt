package secrets

import ge.devtool.app.storage.AppLogger

/**
 * Resolves a key by the name of the store its `secrets.json` was sealed under. Found keys are
 * cached, and a store that fails is not asked again until [reset].
 */
internal class KeyResolver(
  /** Ordered list of key stores on this machine: the system store, when allowed, then the file. */
  private val stores: List<SecretStore>,
  private val storeLookup: (String) -> SecretStore?,
) {
  /**
   * Keyed by store label.
   */
  private val cachedKeys = HashMap<String, ByteArray>()
  private val failedStores = HashSet<String>()

  /** The name of the store last looked up, or null before any lookup. */
  @Volatile
  private var activeStoreName: String? = null

  /** The name of the active store, or of the first store before any lookup. */
  val activeStore: String
    get() = activeStoreName ?: stores.first().label

  /**
   * Returns the key of the store named [name]. A name with no store on this machine is answered
   * as Unavailable.
   */
  @Synchronized
  fun getKey(name: String): KeyLookup {
    val cached = cachedKeys[name]
    if (cached != null) {
      // A cache hit also makes this store the active one.
      return cacheKey(name, cached)
    }
    // A failed name stays Unavailable without asking its store again until reset.
    if (name in failedStores) {
      return KeyLookup.Unavailable
    }
    // A null cause means this machine has no store with this name.
    val store = storeLookup(name) ?: return failStore(name, null)
    val bytes =
      try {
        // Unlike findAnyKey, this never creates a key.
        store.getData()
      } catch (failure: Exception) {
        return failStore(name, failure)
      } catch (failure: LinkageError) {
        // A native library that fails to load counts as a store failure too.
        return failStore(name, failure)
      }
    if (bytes == null) {
      // Missing isn't remembered as a failure, so the store is asked again on the next call.
      return if (store.isCacheable) {
        KeyLookup.Missing
      } else {
        // The store can't tell an absent key from an unreachable one, so this counts as a failure.
        failStore(
          name,
          SecretStoreException(
            "the $name store answered that it has no key; it may be locked or out of reach",
          ),
        )
      }
    }
    // Only 32-byte keys are accepted. Any other length marks the store failed instead of answering
    // Missing.
    if (bytes.size != 32) {
      return failStore(name, IllegalStateException("key has ${bytes.size} bytes"))
    }
    return cacheKey(name, bytes)
  }

  /** Checks the stores in order for a key, creating one in the first store that works. */
  @Synchronized
  fun findAnyKey(): Pair<String, ByteArray>? {
    for (store in stores) {
      // A key cached by an earlier lookup is used before asking the store.
      val bytes = cachedKeys[store.label] ?: loadKeyFrom(store) ?: continue
      return store.label to cacheKey(store.label, bytes).bytes
    }
    return null
  }

  /** Returns the key saved in [store], creating and saving one if none exists, or null if the store fails. */
  private fun loadKeyFrom(store: SecretStore): ByteArray? {
    // Also skips stores that getKey marked failed.
    if (store.label in failedStores) {
      return null
    }
    val failure: Throwable
    try {
      val existing = store.getData()
      if (existing != null) {
        if (existing.size != 32) {
          throw IllegalStateException("key has ${existing.size} bytes")
        }
        return existing
      }
      // No key stored yet: create one and save it.
      val fresh = AesGcmCipher.newKey()
      // If saving throws, the store is marked failed and this fresh key is dropped.
      store.setData(fresh)
      return fresh
    } catch (exception: Exception) {
      failure = exception
    } catch (error: LinkageError) {
      failure = error
    }
    // Unlike failStore, this leaves activeStoreName unchanged.
    failedStores.add(store.label)
    AppLogger.w(
      "SecretKeys",
      "Couldn't use the ${store.label} key store; trying the next one: ${failure.message}",
    )
    return null
  }

  /**
   * Forgets every cached key and every remembered store failure.
   */
  @Synchronized
  fun reset() {
    cachedKeys.clear()
    failedStores.clear()
    activeStoreName = null
  }

  private fun cacheKey(
    name: String,
    bytes: ByteArray,
  ): KeyLookup.Found {
    cachedKeys[name] = bytes
    activeStoreName = name
    return KeyLookup.Found(bytes)
  }

  /**
   * Remembers a store that failed this run. A failure with no cause means that secrets.json was
   * sealed with a store that this machine does not have, which gets its own log line.
   */
  private fun failStore(
    name: String,
    cause: Throwable?,
  ): KeyLookup {
    failedStores.add(name)
    // A failed store still becomes active, so activeStore names the store the secrets were sealed
    // under.
    activeStoreName = name
    if (cause == null) {
      AppLogger.w(
        "SecretKeys",
        "secrets.json is sealed with a $name key, which this system has no store for; " +
          "its secrets are unavailable here",
      )
    } else {
      AppLogger.w(
        "SecretKeys",
        "Couldn't read the $name key; secrets.json is unavailable for this run: ${cause.message}",
      )
    }
    return KeyLookup.Unavailable
  }
}
