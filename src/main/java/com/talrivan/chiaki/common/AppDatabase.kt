/*
 * Defines the app's Room database: two tables, one for registered hosts and one for manual hosts,
 * with a DAO for each. Converters store a Target as its Int value and a MacAddress as its Long, so
 * both fit plain integer columns. getDatabase builds the database once and hands the same instance
 * back for the same application context. The getAll queries return Flows that emit again when
 * their table changes, and the other DAO calls are suspend functions that run once.
 */
package com.talrivan.chiaki.common

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.Transaction
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import androidx.room.Update
import com.talrivan.chiaki.lib.Target
import kotlinx.coroutines.flow.Flow

class Converters {
    @TypeConverter
    fun targetToInt(target: Target) = target.value

    @TypeConverter
    fun intToTarget(value: Int) = Target.values().first { it.value == value }

    @TypeConverter
    fun macToLong(mac: MacAddress) = mac.value

    @TypeConverter
    fun longToMac(value: Long) = MacAddress(value)
}

@Dao
interface RegisteredHostDao {
    @Query("SELECT * FROM registered_host")
    fun getAll(): Flow<List<RegisteredHost>>

    /**
     * server_mac has a unique index, so at most one row can match; null when none does.
     */
    @Query("SELECT * FROM registered_host WHERE server_mac = :mac LIMIT 1")
    suspend fun getByMac(mac: MacAddress): RegisteredHost?

    @Query("DELETE FROM registered_host WHERE server_mac = :mac")
    suspend fun deleteByMac(mac: MacAddress)

    /**
     * Returns the new row id; because server_mac is unique, inserting a MAC that is already stored
     * fails, which is why import deletes by MAC first.
     */
    @Insert
    suspend fun insert(host: RegisteredHost): Long

    @Delete
    suspend fun delete(host: RegisteredHost)
}

@Dao
interface ManualHostDao {
    @Query("SELECT * FROM manual_host")
    fun getAll(): Flow<List<ManualHost>>

    /**
     * Loads the manual hosts and their linked registered hosts in one transaction, so both come
     * from the same state of the database.
     */
    @Transaction
    @Query("SELECT * FROM manual_host")
    fun getAllJoined(): Flow<List<ManualHostAndRegisteredHost>>

    @Query("SELECT * FROM manual_host WHERE id = :id")
    suspend fun getById(id: Long): ManualHost

    /**
     * Passing null clears the link without touching the host's address.
     */
    @Query("UPDATE manual_host SET registered_host = :registeredHostId WHERE id = :id")
    suspend fun assignRegisteredHost(id: Long, registeredHostId: Long?)

    @Insert
    suspend fun insert(host: ManualHost): Long

    @Update
    suspend fun update(host: ManualHost)

    @Delete
    suspend fun delete(host: ManualHost)
}

@Database(entities = [RegisteredHost::class, ManualHost::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun registeredHostDao(): RegisteredHostDao
    abstract fun manualHostDao(): ManualHostDao
}

/**
 * The built database together with the application context it was built for; null until the first
 * call.
 */
private var database: Pair<Context, AppDatabase>? = null

/** The app's single database, built once per application context (each Robolectric test has its own). */
@Synchronized
fun getDatabase(context: Context): AppDatabase {
    val app = context.applicationContext
    // Compares by identity: any other application context builds a fresh database, which then
    // replaces this pair.
    database?.let { if (it.first === app) return it.second }
    return Room.databaseBuilder(app, AppDatabase::class.java, "chiaki").build().also { database = app to it }
}
