/*
 * Keeps one JSON snapshot per owner on disk and tracks which user code is the active owner. A
 * Session records the owner and generation at the moment it is taken. Loads and mutations go ahead
 * only while that session still equals the current one, so work begun before an owner switch is
 * dropped. Each mutation reads the snapshot or starts a fresh one, transforms it, stamps version,
 * owner and domain time, then writes through a temp file. All shared state is touched under one
 * lock.
 */
package com.dalbenex.eltatec.data.local

import com.google.gson.Gson
import com.dalbenex.eltatec.data.model.User
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A stored snapshot whose version differs from this is deleted when it is read.
 */
private const val SNAPSHOT_SCHEMA_VERSION = 1
private const val ACTIVE_OWNER_FILE = "active_owner"
private const val SNAPSHOT_FILE = "snapshot.json"

class BusinessDataCache(private val cacheDir: File) {
  private val lock = Any()
  private val gson = Gson()
  private var generation = 0L
  private var owner: String? = null
  /**
   * Makes the owner file be read only once; after that the in-memory owner decides.
   */
  private var ownerLoaded = false

  data class Session(
    internal val owner: String?,
    internal val generation: Long
  )

  /**
   * The lock is reentrant, so the other locked methods can call this while holding it.
   */
  fun currentSession(): Session = synchronized(lock) {
    if (!ownerLoaded) {
      owner = runCatching {
        File(cacheDir, ACTIVE_OWNER_FILE).readText(Charsets.UTF_8).trim().toString()
      }.getOrNull()?.takeIf { it.isNotEmpty() }
      ownerLoaded = true
    }
    Session(owner, generation)
  }

  /** Makes [ownerUserCode] the signed-in owner; a new owner starts a new session generation. */
  fun activate(ownerUserCode: String): Unit = synchronized(lock) {
    val code = ownerUserCode.trim().takeIf { it.isNotEmpty() } ?: return
    // Activating the same owner again keeps the generation, so sessions taken earlier stay valid.
    if (currentSession().owner == code) return
    owner = code
    // Example: a session taken at generation 3 for owner A stops matching once B is activated at
    // generation 4.
    generation++
    File(cacheDir, ACTIVE_OWNER_FILE).writeFileAtomically(code)
  }

  fun isCurrentSession(session: Session): Boolean = synchronized(lock) { session == currentSession() }

  fun launchWrite(scope: CoroutineScope, block: suspend (Session) -> Unit) {
    // The session is taken before launch, so a block that runs after an owner switch carries the
    // stale session and its loads and mutations do nothing.
    val session = currentSession()
    scope.launch { block(session) }
  }

  suspend fun loadActiveSnapshot(session: Session): BusinessCacheSnapshot? = withContext(Dispatchers.IO) {
    synchronized(lock) {
      if (!isCurrentSession(session)) {
        return@synchronized null
      }
      session.owner?.let { readSnapshot(it) }
    }
  }

  suspend fun mutateActive(
    session: Session,
    domain: String,
    transform: (BusinessCacheSnapshot) -> BusinessCacheSnapshot
  ) {
    withContext(Dispatchers.IO) {
      synchronized(lock) {
        if (!isCurrentSession(session)) {
          return@withContext
        }
        val currentOwner = session.owner ?: return@withContext
        // The active owner file is rewritten on every accepted mutation.
        File(cacheDir, ACTIVE_OWNER_FILE).writeFileAtomically(currentOwner)
        BusinessDataCache.mutateSnapshot(this@BusinessDataCache, currentOwner, domain, transform)
      }
    }
  }

  // Each owner gets its own directory named after the hex SHA-256 of the user code.
  private fun ownerDir(ownerUserCode: String): File {
    val digest = MessageDigest.getInstance("SHA-256")
      .digest(ownerUserCode.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
    return File(cacheDir, digest)
  }

  private fun readSnapshot(ownerUserCode: String): BusinessCacheSnapshot? {
    val file = File(ownerDir(ownerUserCode), SNAPSHOT_FILE)
    if (!file.isFile) {
      return null
    }
    val snapshot = runCatching {
      gson.fromJson(file.readText(Charsets.UTF_8), BusinessCacheSnapshot::class.java)
    }.getOrNull()
    // A parse failure gives null and takes this branch too, so unreadable, old-version and
    // other-owner files are all deleted.
    if (snapshot?.schemaVersion != SNAPSHOT_SCHEMA_VERSION || snapshot.ownerUserCode != ownerUserCode) {
      file.delete()
      return null
    }
    return snapshot
  }

  suspend fun updateProfile(user: User, session: Session) {
    // A profile whose trimmed code is not the session owner is ignored.
    if (user.userCode.trim() != session.owner) {
      return
    }
    mutateActive(session, "profile") { snapshot ->
      snapshot.copy(userProfile = user)
    }
  }

  companion object {
    private fun mutateSnapshot(
      cache: BusinessDataCache,
      ownerUserCode: String,
      domain: String,
      transform: (BusinessCacheSnapshot) -> BusinessCacheSnapshot
    ) {
      val current = cache.readSnapshot(ownerUserCode) ?: BusinessCacheSnapshot(
        ownerUserCode = ownerUserCode
      )
      val transformed = transform(current)
      val next = transformed.copy(
        schemaVersion = SNAPSHOT_SCHEMA_VERSION,
        ownerUserCode = ownerUserCode,
        updatedAt = transformed.updatedAt + (domain to System.currentTimeMillis())
      )
      File(cache.ownerDir(ownerUserCode), SNAPSHOT_FILE).writeFileAtomically(cache.gson.toJson(next))
    }

    private fun File.writeFileAtomically(content: String) {
      parentFile?.mkdirs()
      // The temp file sits in the same directory as the target so the move stays on one file
      // system.
      val temp = File(parentFile, "$name.tmp")
      FileOutputStream(temp).use { output ->
        output.write(content.toByteArray(Charsets.UTF_8))
        // Flushes the bytes to storage before the rename makes them visible.
        output.fd.sync()
      }
      // Retry without ATOMIC_MOVE if the atomic move fails.
      try {
        Files.move(
          temp.toPath(),
          toPath(),
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING
        )
      } catch (_: Throwable) {
        Files.move(
          temp.toPath(),
          toPath(),
          StandardCopyOption.REPLACE_EXISTING
        )
      }
    }
  }
}
