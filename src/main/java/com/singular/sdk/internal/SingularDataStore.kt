/*
 * Keeps a named key/value store in memory and persists it with Jetpack Preferences DataStore,
 * importing a SharedPreferences file of the same name on first load. Reads come from a lazily
 * loaded, immutable Preferences snapshot. Writes swap in a new snapshot at once and queue the disk
 * edit on a single-threaded IO scope. If the first DataStore read throws, the instance reads and
 * writes that SharedPreferences file directly instead. The companion hands out one shared instance
 * per name.
 */
package com.singular.sdk.internal

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * A lightweight Jetpack DataStore wrapper that provides key/value storage for the Singular SDK.
 */
class SingularDataStore private constructor(context: Context, private val name: String) {

	// Do NOT launch work on Dispatchers.Main; all background work runs on Dispatchers.IO.
	private val appContext = context.applicationContext
	/**
	 * Runs DataStore's internal work and preload(); the SupervisorJob keeps one failed job from
	 * cancelling the others.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	// Dedicated serial scope for write() so concurrent writes ordered.
	private val writeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

	/**
	 * Preferences DataStore file. App's own storage directory, not shared with other apps.
	 */
	private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
		migrations = listOf(SharedPreferencesMigration(appContext, name)),
		scope = scope,
		produceFile = { appContext.preferencesDataStoreFile(name) },
	)

	/**
	 * Null until first load, then replaced wholesale by write() and remove() rather than mutated,
	 * so lock-free readers always see a complete snapshot.
	 */
	@Volatile
	private var cache: Preferences? = null

	// When the DataStore cannot be read, fall back to plain SharedPreferences so the SDK still
	// has persistent storage; the in-memory cache is then written through to SharedPreferences.
	@Volatile
	private var usingLegacyPrefs = false

	/**
	 * Double-checked locking: the fast path reads the volatile field without a lock, and only the
	 * first caller performs the blocking disk read while the others wait on the same monitor that
	 * write() and remove() use.
	 */
	private fun loadedCache(): Preferences {
		val existing = cache
		if (existing != null) return existing
		return synchronized(this) {
			cache ?: loadInitialSnapshot().also { cache = it }
		}
	}

	private fun loadInitialSnapshot(): Preferences = try {
		// Blocks the calling thread until DataStore emits its first snapshot, which includes
		// running the SharedPreferences migration.
		runBlocking { dataStore.data.first() }.also { usingLegacyPrefs = false }
	} catch (e: Throwable) {
		logger.error("SingularDataStore init failed for '$name'; falling back to SharedPreferences", e)
		// Set before the snapshot is cached, so any write() that sees the cache also sees this
		// flag.
		usingLegacyPrefs = true
		readLegacyPreferences(name)
	}

	/**
	 * Starts the first load in the background so that later get calls find the cache filled and do
	 * not block.
	 */
	fun preload() {
		scope.launch {
			try {
				loadedCache()
			} catch (e: Throwable) {
				logger.error("SingularDataStore preload failed for '$name'", e)
			}
		}
	}

	/**
	 * Makes the read-copy-replace of cache atomic with remove() and other writes, so two puts to
	 * different keys cannot drop each other's value.
	 */
	@Synchronized
	private fun <T> write(key: Preferences.Key<T>, value: T) {
		val mutablePrefs = loadedCache().toMutablePreferences()
		mutablePrefs[key] = value
		cache = mutablePrefs
		if (usingLegacyPrefs) {
			writeLegacyPreference(key.name, value)
		} else {
			// writeScope runs one job at a time, so edits reach disk in call order: putInt("a", 1)
			// then putInt("a", 2) leaves 2 stored. A failed edit is only logged, and the cached
			// value stays.
			writeScope.launch {
				try {
					dataStore.edit { it[key] = value }
				} catch (e: Throwable) { logger.error("DataStore write failed", e) }
			}
		}
	}

	// Reads a SharedPreferences file into a Preferences snapshot
	private fun readLegacyPreferences(name: String): Preferences {
		return try {
			val sharedPrefs = appContext.getSharedPreferences(name, Context.MODE_PRIVATE)
			val mutablePref = mutablePreferencesOf()
			// Only String, Long, Int and Boolean entries are copied; entries of any other type are
			// dropped.
			sharedPrefs.all.forEach { (key, value) ->
				when (value) {
					is String -> mutablePref[stringPreferencesKey(key)] = value
					is Long   -> mutablePref[longPreferencesKey(key)] = value
					is Int    -> mutablePref[intPreferencesKey(key)] = value
					is Boolean -> mutablePref[booleanPreferencesKey(key)] = value
				}
			}
			mutablePref
		} catch (e: Throwable) {
			logger.error("Reading legacy SharedPreferences failed for '$name'", e)
			// With an empty snapshot, every getter returns its default value.
			emptyPreferences()
		}
	}

	// Used to write values to SharedPreferences, when on fall back
	private fun writeLegacyPreference(key: String, value: Any?) {
		try {
			val sp = appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
			when (value) {
				is String  -> sp.putString(key,  value)
				is Long    -> sp.putLong(key,    value)
				is Int     -> sp.putInt(key,     value)
				is Boolean -> sp.putBoolean(key, value)
			}
			// apply() updates the in-memory SharedPreferences at once and writes to disk
			// asynchronously.
			sp.apply()
		} catch (e: Throwable) { logger.error("SharedPreferences write failed for '$name'", e) }
	}

	private fun removeLegacyPreferences(keysToRemove: List<String>) {
		try {
			val sp = appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
			keysToRemove.forEach(sp::remove)
			sp.apply()
		} catch (e: Throwable) { logger.error("SharedPreferences remove failed for '$name'", e) }
	}

	fun getString(key: String, defaultValue: String?): String? {
		// The as? cast returns the default rather than throwing when the value stored under this
		// name is not a String.
		return (loadedCache().asMap()[stringPreferencesKey(key)] as? String) ?: defaultValue
	}

	fun putString(key: String, value: String) = write(stringPreferencesKey(key), value)

	fun getLong(key: String, defaultValue: Long): Long {
		return (loadedCache().asMap()[longPreferencesKey(key)] as? Long) ?: defaultValue
	}

	fun putLong(key: String, value: Long) = write(longPreferencesKey(key), value)

	fun getInt(key: String, defaultValue: Int): Int {
		return (loadedCache().asMap()[intPreferencesKey(key)] as? Int) ?: defaultValue
	}

	fun putInt(key: String, value: Int) = write(intPreferencesKey(key), value)

	fun getBoolean(key: String, defaultValue: Boolean): Boolean {
		return (loadedCache().asMap()[booleanPreferencesKey(key)] as? Boolean) ?: defaultValue
	}

	fun putBoolean(key: String, value: Boolean) = write(booleanPreferencesKey(key), value)

	/**
	 * Returns true if [key] currently has any value in the store (regardless of type).
	 */
	fun contains(key: String): Boolean =
		loadedCache().asMap().keys.any { it.name == key }

	@Synchronized
	fun remove(key: String) {
		// Matches by name alone, so entries of every type stored under this name are removed.
		val matchingKeys = loadedCache().asMap().keys.filter { it.name == key }
		// Returns early so that no empty edit is queued.
		if (matchingKeys.isEmpty()) return
		val mutablePrefs = loadedCache().toMutablePreferences()
		matchingKeys.forEach { mutablePrefs.remove(it) }
		cache = mutablePrefs
		if (usingLegacyPrefs) {
			removeLegacyPreferences(matchingKeys.map { it.name })
		} else {
			writeScope.launch {
				try {
					dataStore.edit { prefs -> matchingKeys.forEach { prefs.remove(it) } }
				} catch (e: Throwable) { logger.error("DataStore remove failed", e) }
			}
		}
	}

	companion object {
		private val instances = ConcurrentHashMap<String, SingularDataStore>()

		/**
		 * Obtain (or create) a store backed by a named DataStore file.
		 */
		@JvmStatic
		fun get(context: Context, name: String): SingularDataStore {
			// Lock-free fast path. The synchronized block below ensures that two racing callers
			// still get a single instance per name, and the context is used only when that
			// instance is first created.
			instances[name]?.let { return it }
			return synchronized(instances) {
					instances[name] ?: SingularDataStore(context, name).also { instances[name] = it }
			}
		}
	}
}
