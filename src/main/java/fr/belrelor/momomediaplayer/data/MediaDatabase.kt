/*
 * Keeps resume positions, play history, a media library, IPTV streams, IPTV channels and key-value
 * settings in one SQLite file opened through SQLiteOpenHelper. Each public method takes a readable
 * or writable handle from the helper and runs one statement, or one transaction for a channel
 * batch. Read methods map cursor rows into record classes. Most writes are keyed on a uri, url or
 * key column, so a repeated call replaces, merges or skips the row instead of adding a second one.
 * History rows increment a play counter.
 */
package fr.belrelor.momomediaplayer.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * MediaDatabase — gestion SQLite de l'historique de lecture, la médiathèque et les flux IPTV.
 */
class MediaDatabase(context: Context) : SQLiteOpenHelper(context, "momo_media.db", null, 2) {

    /**
     * Every statement uses IF NOT EXISTS, so this method can run again on an existing file without
     * failing: it only adds missing tables and leaves the columns and rows of existing tables as
     * they are.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Table des positions de lecture (resume playing)
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS playback_positions (
                uri TEXT PRIMARY KEY,
                position_ms INTEGER NOT NULL DEFAULT 0,
                duration_ms INTEGER NOT NULL DEFAULT 0,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )

        // Table de l'historique de lecture
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS history (
                uri TEXT PRIMARY KEY,
                title TEXT NOT NULL,
                media_type TEXT NOT NULL,
                played_at INTEGER NOT NULL,
                play_count INTEGER NOT NULL DEFAULT 1
            )
            """.trimIndent(),
        )

        // Table de la médiathèque SQLite
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS library (
                uri TEXT PRIMARY KEY,
                title TEXT NOT NULL,
                media_type TEXT NOT NULL,
                fmt TEXT NOT NULL,
                duration_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )

        // Table IPTV SQLite
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS iptv_streams (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                url TEXT NOT NULL UNIQUE,
                group_name TEXT DEFAULT 'IPTV'
            )
            """.trimIndent(),
        )

        // Table IPTV Channels avec filtres, logos et favoris
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS iptv_channels (
                url TEXT PRIMARY KEY,
                title TEXT NOT NULL,
                country TEXT NOT NULL DEFAULT 'Autre',
                language TEXT NOT NULL DEFAULT 'Autre',
                category TEXT NOT NULL DEFAULT 'Général',
                logo_url TEXT DEFAULT '',
                tvg_id TEXT DEFAULT '',
                is_favorite INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )

        // Table des paramètres applicatifs (clé-valeur)
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS app_settings (
                key TEXT PRIMARY KEY,
                value TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Reruns table creation only, so an upgraded file gains any missing tables while its
        // existing tables keep their old columns and data.
        onCreate(db)
    }

    /**
     * Enregistre ou met à jour la position de lecture.
     * Pour un média de plus de 30s, si la lecture est à moins de 5s de la fin, la position est remise à zéro.
     */
    fun savePosition(uri: String, posMs: Long, durMs: Long) {
        // A blank uri or a negative position is dropped silently and nothing is written.
        if (uri.isBlank() || posMs < 0) return
        // Example: durMs 120000 and posMs 116000 give 116000 >= 115000, so 0 is stored and the
        // next play starts over. With durMs 20000 the 30 s threshold is not passed and 19000 is
        // kept as is; an unknown duration of 0 also keeps the raw position.
        val safePos = if (durMs > 30_000L && posMs >= durMs - 5_000) 0L else posMs

        val values = ContentValues().apply {
            put("uri", uri)
            put("position_ms", safePos)
            put("duration_ms", durMs)
            // Stored in whole seconds since the epoch, unlike the millisecond position and
            // duration.
            put("updated_at", System.currentTimeMillis() / 1000)
        }
        // REPLACE on the uri primary key overwrites the earlier row, so each uri has only its
        // latest position.
        writableDatabase.insertWithOnConflict(
            "playback_positions",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Récupère la position de lecture enregistrée pour une source.
     */
    fun getPosition(uri: String): Long {
        // use closes the cursor even when the return inside the lambda leaves the method early.
        readableDatabase.rawQuery(
            "SELECT position_ms FROM playback_positions WHERE uri = ?",
            arrayOf(uri),
        ).use { c ->
            if (c.moveToFirst()) return c.getLong(0)
        }
        // An unknown uri yields 0, the same value savePosition stores after a near-end reset, so
        // callers start from the beginning in both cases.
        return 0L
    }

    /**
     * Enregistre un visionnage dans l'historique.
     */
    fun recordHistory(uri: String, title: String, mediaType: String) {
        // Seconds, matching the unit of updated_at in playback_positions.
        val now = System.currentTimeMillis() / 1000
        // The first play of a uri inserts play_count 1. Each later play refreshes title, type and
        // played_at and adds one to the stored count, so a third play leaves play_count 3.
        writableDatabase.execSQL(
            """
            INSERT INTO history(uri, title, media_type, played_at, play_count)
            VALUES(?, ?, ?, ?, 1)
            ON CONFLICT(uri) DO UPDATE SET
                title = excluded.title,
                media_type = excluded.media_type,
                played_at = excluded.played_at,
                play_count = history.play_count + 1
            """.trimIndent(),
            arrayOf(uri, title, mediaType, now),
        )
    }

    /**
     * Récupère la liste de l'historique.
     */
    fun getHistory(limit: Int = 100): List<HistoryRecord> {
        val out = mutableListOf<HistoryRecord>()
        // Newest first. The limit is bound as text because rawQuery only takes string arguments.
        readableDatabase.rawQuery(
            "SELECT uri, title, media_type, played_at, play_count FROM history ORDER BY played_at DESC LIMIT ?",
            arrayOf(limit.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    HistoryRecord(
                        uri = c.getString(0),
                        title = c.getString(1),
                        mediaType = c.getString(2),
                        playedAt = c.getLong(3),
                        playCount = c.getInt(4),
                    ),
                )
            }
        }
        return out
    }

    /**
     * Vide complètement l'historique.
     */
    fun clearHistory() {
        // Removes every history row but leaves playback_positions untouched, so resume points
        // survive a clear.
        writableDatabase.delete("history", null, null)
    }

    /**
     * Ajoute ou met à jour un média dans la médiathèque SQLite.
     */
    fun upsertLibrary(item: MediaItemRecord) {
        val values = ContentValues().apply {
            put("uri", item.uri)
            put("title", item.title)
            put("media_type", item.mediaType)
            put("fmt", item.format)
            put("duration_ms", item.durationMs)
        }
        // REPLACE on uri: adding an existing uri again overwrites all five columns with the new
        // record.
        writableDatabase.insertWithOnConflict(
            "library",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Requête filtrée sur les médias de la base SQLite.
     */
    fun queryLibrary(typeFilter: String = "all"): List<MediaItemRecord> {
        val out = mutableListOf<MediaItemRecord>()
        // "all" is the only value that skips filtering. Any other string must equal media_type
        // exactly, so an unknown type returns an empty list. Both queries sort titles
        // case-insensitively.
        val (query, args) = if (typeFilter == "all") {
            "SELECT uri, title, media_type, fmt, duration_ms FROM library ORDER BY title COLLATE NOCASE ASC" to null
        } else {
            "SELECT uri, title, media_type, fmt, duration_ms FROM library WHERE media_type = ? ORDER BY title COLLATE NOCASE ASC" to arrayOf(typeFilter)
        }
        // args is null for the unfiltered query because it has no placeholder.
        readableDatabase.rawQuery(query, args).use { c ->
            while (c.moveToNext()) {
                out.add(
                    MediaItemRecord(
                        uri = c.getString(0),
                        title = c.getString(1),
                        mediaType = c.getString(2),
                        format = c.getString(3),
                        durationMs = c.getLong(4),
                    ),
                )
            }
        }
        return out
    }

    /**
     * Ajoute une chaîne IPTV à la base SQLite locale.
     */
    fun addIptvStream(title: String, url: String, group: String = "IPTV") {
        val values = ContentValues().apply {
            put("title", title)
            put("url", url)
            put("group_name", group)
        }
        // IGNORE together with the UNIQUE url: adding a url that already exists inserts nothing
        // and keeps the first title and group.
        writableDatabase.insertWithOnConflict("iptv_streams", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Récupère la liste complète des flux IPTV enregistrés.
     */
    fun getIptvStreams(): List<IptvRecord> {
        val out = mutableListOf<IptvRecord>()
        // AUTOINCREMENT ids only grow, so descending id lists the most recently added streams
        // first.
        readableDatabase.rawQuery("SELECT id, title, url, group_name FROM iptv_streams ORDER BY id DESC", null).use { c ->
            while (c.moveToNext()) {
                out.add(
                    IptvRecord(
                        id = c.getLong(0),
                        title = c.getString(1),
                        url = c.getString(2),
                        groupName = c.getString(3),
                    ),
                )
            }
        }
        return out
    }

    /**
     * Récupère une valeur persistée de configuration (clé-valeur).
     */
    fun getSetting(key: String, defaultVal: String = ""): String {
        // The default is returned only when the key has no row; the value column is NOT NULL, so a
        // stored row always yields a string.
        readableDatabase.rawQuery("SELECT value FROM app_settings WHERE key = ?", arrayOf(key)).use { c ->
            if (c.moveToFirst()) return c.getString(0)
        }
        return defaultVal
    }

    /**
     * Sauvegarde une valeur en base locale de façon persistante.
     */
    fun setSetting(key: String, value: String) {
        val vals = ContentValues().apply {
            put("key", key)
            put("value", value)
        }
        // REPLACE on the key primary key, so setting a key again overwrites its value.
        writableDatabase.insertWithOnConflict("app_settings", null, vals, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Insère ou met à jour une liste de chaînes TV dans la base SQLite.
     */
    fun upsertTvChannels(channels: List<TvChannelRecord>) {
        // The whole list goes into a single transaction, so it is committed at once rather than
        // one commit per row.
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (ch in channels) {
                // For an existing url the title is always overwritten. Country, language,
                // category, logo and tvg id change only when the incoming value differs from its
                // placeholder ('Autre', 'Général' or empty). For example, a stored 'France'
                // survives an incoming 'Autre'. is_favorite is set only on first insert and is
                // never reset by a re-import.
                db.execSQL(
                    """
                    INSERT INTO iptv_channels(url, title, country, language, category, logo_url, tvg_id, is_favorite)
                    VALUES(?, ?, ?, ?, ?, ?, ?, ?)
                    ON CONFLICT(url) DO UPDATE SET
                        title = excluded.title,
                        country = CASE WHEN excluded.country != 'Autre' THEN excluded.country ELSE iptv_channels.country END,
                        language = CASE WHEN excluded.language != 'Autre' THEN excluded.language ELSE iptv_channels.language END,
                        category = CASE WHEN excluded.category != 'Général' THEN excluded.category ELSE iptv_channels.category END,
                        logo_url = CASE WHEN excluded.logo_url != '' THEN excluded.logo_url ELSE iptv_channels.logo_url END,
                        tvg_id = CASE WHEN excluded.tvg_id != '' THEN excluded.tvg_id ELSE iptv_channels.tvg_id END
                    """.trimIndent(),
                    arrayOf(
                        ch.url,
                        ch.title,
                        ch.country,
                        ch.language,
                        ch.category,
                        ch.logoUrl,
                        ch.tvgId,
                        if (ch.isFavorite) 1 else 0,
                    ),
                )
            }
            // If any row throws, this call is skipped and endTransaction rolls back the whole
            // batch.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Filtre les chaînes TV selon pays, langue, catégorie, statut favori et recherche texte.
     */
    fun queryTvChannels(
        country: String = "Tous",
        language: String = "Toutes",
        category: String = "Toutes",
        favoritesOnly: Boolean = false,
        search: String = "",
    ): List<TvChannelRecord> {
        // "1=1" seeds the list so the joined WHERE clause stays valid when no filter is set.
        val clauses = mutableListOf("1=1")
        val args = mutableListOf<String>()

        // "Tous" for country and "Toutes" for language and category mean "no filter"; any other
        // value must match the column exactly.
        if (country != "Tous") {
            clauses.add("country = ?")
            args.add(country)
        }
        if (language != "Toutes") {
            clauses.add("language = ?")
            args.add(language)
        }
        if (category != "Toutes") {
            clauses.add("category = ?")
            args.add(category)
        }
        if (favoritesOnly) {
            clauses.add("is_favorite = 1")
        }
        if (search.isNotBlank()) {
            // The lowercased column and the lowercased pattern give a case-insensitive substring
            // match across title, country and category.
            clauses.add("(LOWER(title) LIKE ? OR LOWER(country) LIKE ? OR LOWER(category) LIKE ?)")
            // Example: a search of " News " becomes "%news%", and the same pattern is bound to all
            // three placeholders.
            val query = "%${search.trim().lowercase()}%"
            args.add(query)
            args.add(query)
            args.add(query)
        }

        // Each clause and its arguments are appended together, so the order of args matches the
        // order of the placeholders in the joined text.
        val where = clauses.joinToString(" AND ")
        // Favorites come first, then titles in case-insensitive order.
        val sql = "SELECT url, title, country, language, category, logo_url, tvg_id, is_favorite FROM iptv_channels WHERE $where ORDER BY is_favorite DESC, title COLLATE NOCASE ASC"

        val out = mutableListOf<TvChannelRecord>()
        readableDatabase.rawQuery(sql, args.toTypedArray()).use { c ->
            while (c.moveToNext()) {
                out.add(
                    TvChannelRecord(
                        url = c.getString(0),
                        title = c.getString(1),
                        country = c.getString(2),
                        language = c.getString(3),
                        category = c.getString(4),
                        logoUrl = c.getString(5),
                        tvgId = c.getString(6),
                        isFavorite = c.getInt(7) == 1,
                    ),
                )
            }
        }
        return out
    }

    /**
     * Bascule le statut favori d'un canal via son URL et renvoie le nouvel état.
     */
    fun toggleTvFavorite(url: String): Boolean {
        var currentFav = false
        readableDatabase.rawQuery("SELECT is_favorite FROM iptv_channels WHERE url = ?", arrayOf(url)).use { c ->
            if (c.moveToFirst()) {
                // The stored flag is read first. A url with no row counts as not favorite.
                currentFav = c.getInt(0) == 1
            }
        }
        val newFav = !currentFav
        // Writes the inverse of the flag read above; for example, a stored 1 becomes 0 and false
        // is returned.
        writableDatabase.execSQL(
            "UPDATE iptv_channels SET is_favorite = ? WHERE url = ?",
            arrayOf(if (newFav) 1 else 0, url),
        )
        return newFav
    }

    /**
     * Compte le nombre total de chaînes TV en base locale.
     */
    fun countTvChannels(): Int {
        // COUNT(*) always returns one row, so the fallback 0 covers only a cursor that cannot
        // move.
        readableDatabase.rawQuery("SELECT COUNT(*) FROM iptv_channels", null).use { c ->
            if (c.moveToFirst()) return c.getInt(0)
        }
        return 0
    }
}
