/*
 * Keeps one process-wide SQLite database with a single hotspots table and exposes its reads and
 * writes through a HotspotDao object. getInstance builds the helper lazily, so callers share one
 * instance. On first open the table is created, and on a version change it is dropped and rebuilt,
 * which discards stored rows. Each DAO method is a suspend function that switches to the IO
 * dispatcher before touching the database, so callers can invoke it from the main thread.
 */
package com.torvevia.speedcam.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SQLite database for storing speed camera hotspots.
 * Implemented using [SQLiteOpenHelper].
 */
class AppDatabase private constructor(context: Context) : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * The id primary key is what lets upsertAll replace an existing row instead of adding a
     * duplicate. The column defaults are never relied on by upsertAll, because it binds all nine
     * columns.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_HOTSPOTS (
                id TEXT PRIMARY KEY,
                road TEXT NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                speed_limit INTEGER NOT NULL,
                tier TEXT NOT NULL,
                risk_score INTEGER NOT NULL,
                deployments INTEGER NOT NULL DEFAULT 0,
                notes TEXT NOT NULL DEFAULT ''
            )
        """.trimIndent())
    }

    /**
     * There is no data migration: every row is deleted when the version changes, so hotspots must
     * be loaded again, for example through upsertAll.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_HOTSPOTS")
        onCreate(db)
    }

    /**
     * Anonymous implementation that uses the enclosing helper's readableDatabase and
     * writableDatabase, so it shares that helper's lifetime and connection.
     */
    val hotspotDao: HotspotDao = object : HotspotDao {
        override suspend fun getAllHotspots(): List<HotspotEntity> = withContext(Dispatchers.IO) {
            val list = mutableListOf<HotspotEntity>()
            // Rows with higher risk_score come first, and deployments breaks ties. For example,
            // two rows with risk 80 and deployments 12 and 5 come back with the 12 first.
            val cursor = readableDatabase.rawQuery(
                "SELECT id, road, latitude, longitude, speed_limit, tier, risk_score, deployments, notes FROM $TABLE_HOTSPOTS ORDER BY risk_score DESC, deployments DESC",
                null
            )
            // use closes the cursor even if a column lookup throws. The column indices are
            // resolved once, before the row loop, instead of once per row.
            cursor.use { c ->
                val idIdx = c.getColumnIndexOrThrow("id")
                val roadIdx = c.getColumnIndexOrThrow("road")
                val latIdx = c.getColumnIndexOrThrow("latitude")
                val lonIdx = c.getColumnIndexOrThrow("longitude")
                val limitIdx = c.getColumnIndexOrThrow("speed_limit")
                val tierIdx = c.getColumnIndexOrThrow("tier")
                val riskIdx = c.getColumnIndexOrThrow("risk_score")
                val depIdx = c.getColumnIndexOrThrow("deployments")
                val notesIdx = c.getColumnIndexOrThrow("notes")

                while (c.moveToNext()) {
                    list += HotspotEntity(
                        id = c.getString(idIdx),
                        road = c.getString(roadIdx),
                        latitude = c.getDouble(latIdx),
                        longitude = c.getDouble(lonIdx),
                        speedLimit = c.getInt(limitIdx),
                        tier = c.getString(tierIdx),
                        riskScore = c.getInt(riskIdx),
                        deployments = c.getInt(depIdx),
                        notes = c.getString(notesIdx)
                    )
                }
            }
            list
        }

        // All rows are written in one transaction, so a failing bind or insert rolls back the
        // whole list. An empty list commits an empty transaction.
        override suspend fun upsertAll(hotspots: List<HotspotEntity>) = withContext(Dispatchers.IO) {
            val db = writableDatabase
            db.beginTransaction()
            var stmt: SQLiteStatement? = null
            try {
                // INSERT OR REPLACE removes any row with the same id before inserting, so every
                // column of the stored row comes from the new entity.
                stmt = db.compileStatement("""
                    INSERT OR REPLACE INTO $TABLE_HOTSPOTS 
                    (id, road, latitude, longitude, speed_limit, tier, risk_score, deployments, notes)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """.trimIndent())

                // The statement is compiled once and reused for each row, with old bindings
                // cleared first. Int fields are widened to Long because SQLiteStatement binds
                // integers only as long.
                hotspots.forEach { h ->
                    stmt.clearBindings()
                    stmt.bindString(1, h.id)
                    stmt.bindString(2, h.road)
                    stmt.bindDouble(3, h.latitude)
                    stmt.bindDouble(4, h.longitude)
                    stmt.bindLong(5, h.speedLimit.toLong())
                    stmt.bindString(6, h.tier)
                    stmt.bindLong(7, h.riskScore.toLong())
                    stmt.bindLong(8, h.deployments.toLong())
                    stmt.bindString(9, h.notes)
                    stmt.executeInsert()
                }
                // Without this mark, endTransaction rolls back every insert.
                db.setTransactionSuccessful()
            } finally {
                // The transaction is ended even when compileStatement threw. In that case stmt is
                // still null, which is why it is closed with a safe call.
                db.endTransaction()
                stmt?.close()
            }
        }

        override suspend fun clearAll() {
            withContext(Dispatchers.IO) {
                // A null where clause deletes every row, and the table itself is kept.
                writableDatabase.delete(TABLE_HOTSPOTS, null, null)
            }
        }

        override suspend fun getHotspotsCount(): Int = withContext(Dispatchers.IO) {
            val cursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE_HOTSPOTS", null)
            // COUNT(*) yields one row even for an empty table, so the 0 fallback only applies if
            // moveToFirst fails.
            cursor.use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
        }

        override suspend fun getHotspotsByTier(tier: String): List<HotspotEntity> = withContext(Dispatchers.IO) {
            val list = mutableListOf<HotspotEntity>()
            // The tier is bound as a parameter and matched by exact equality. Rows are ordered by
            // risk_score only, so unlike getAllHotspots, deployments does not break ties here.
            val cursor = readableDatabase.rawQuery(
                "SELECT id, road, latitude, longitude, speed_limit, tier, risk_score, deployments, notes FROM $TABLE_HOTSPOTS WHERE tier = ? ORDER BY risk_score DESC",
                arrayOf(tier)
            )
            cursor.use { c ->
                val idIdx = c.getColumnIndexOrThrow("id")
                val roadIdx = c.getColumnIndexOrThrow("road")
                val latIdx = c.getColumnIndexOrThrow("latitude")
                val lonIdx = c.getColumnIndexOrThrow("longitude")
                val limitIdx = c.getColumnIndexOrThrow("speed_limit")
                val tierIdx = c.getColumnIndexOrThrow("tier")
                val riskIdx = c.getColumnIndexOrThrow("risk_score")
                val depIdx = c.getColumnIndexOrThrow("deployments")
                val notesIdx = c.getColumnIndexOrThrow("notes")

                while (c.moveToNext()) {
                    list += HotspotEntity(
                        id = c.getString(idIdx),
                        road = c.getString(roadIdx),
                        latitude = c.getDouble(latIdx),
                        longitude = c.getDouble(lonIdx),
                        speedLimit = c.getInt(limitIdx),
                        tier = c.getString(tierIdx),
                        riskScore = c.getInt(riskIdx),
                        deployments = c.getInt(depIdx),
                        notes = c.getString(notesIdx)
                    )
                }
            }
            list
        }
    }

    companion object {
        private const val DATABASE_NAME = "hotspots.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_HOTSPOTS = "hotspots"
        
        /**
         * Volatile makes a new instance visible to other threads' unlocked first check.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppDatabase(context.applicationContext).also { INSTANCE = it }
            }
    }
}
