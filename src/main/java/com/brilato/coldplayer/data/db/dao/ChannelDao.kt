/*
 * Reads and writes rows of the channels SQLite table through the given ColdPlayerDbHelper, always
 * scoped by playlist URL and often by category or group title, and keeps the channels_fts
 * full-text table in step with it. Every method that returns entities maps its rows through
 * cursorToEntity, which finds columns by name. Each write changes channels first and then mirrors
 * the change into channels_fts, catching SQLiteException on the full-text side so the channels
 * change stands. Each FTS search turns user text into a prefix MATCH expression and, on
 * SQLiteException, reruns the matching LIKE method with the same arguments.
 */
package com.brilato.coldplayer.data.db.dao

import android.database.Cursor
import android.database.sqlite.SQLiteException
import com.brilato.coldplayer.data.db.ColdPlayerDbHelper
import com.brilato.coldplayer.data.db.entity.ChannelEntity

/**
 * Holds no state beyond the helper: each call gets readableDatabase or writableDatabase itself,
 * and every cursor and compiled statement is closed by use before the method returns.
 */
class ChannelDao(private val db: ColdPlayerDbHelper) {

    /**
     * Required columns go through getColumnIndexOrThrow, so a cursor lacking any of them throws
     * IllegalArgumentException. Only added_ts and rating may be absent or NULL, and both then
     * become null. Because lookup is by name, callers may project the explicit twelve-column list,
     * SELECT * or c.*.
     */
    private fun cursorToEntity(cursor: Cursor): ChannelEntity {
        // rating + added_ts kolonu yoksa index -1 → null döner.
        val addedTsIdx = cursor.getColumnIndex("added_ts")
        val ratingIdx = cursor.getColumnIndex("rating")
        return ChannelEntity(
            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
            playlistUrl = cursor.getString(cursor.getColumnIndexOrThrow("playlistUrl")),
            name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
            logoUrl = cursor.getString(cursor.getColumnIndexOrThrow("logoUrl")),
            tvgId = cursor.getString(cursor.getColumnIndexOrThrow("tvgId")),
            tvgCountry = cursor.getString(cursor.getColumnIndexOrThrow("tvgCountry")),
            groupTitle = cursor.getString(cursor.getColumnIndexOrThrow("groupTitle")),
            streamUrl = cursor.getString(cursor.getColumnIndexOrThrow("streamUrl")),
            category = cursor.getString(cursor.getColumnIndexOrThrow("category")),
            channelNumber = cursor.getInt(cursor.getColumnIndexOrThrow("channelNumber")),
            addedTs = if (addedTsIdx >= 0 && !cursor.isNull(addedTsIdx)) cursor.getLong(addedTsIdx) else null,
            rating = if (ratingIdx >= 0 && !cursor.isNull(ratingIdx)) cursor.getString(ratingIdx) else null
        )
    }

    /**
     * Returns every channel of the playlist in ascending _id order. An unknown URL gives an empty
     * list.
     */
    fun getByPlaylist(url: String): List<ChannelEntity> {
        val result = mutableListOf<ChannelEntity>()
        db.readableDatabase.query(
            "channels",
            arrayOf("_id", "playlistUrl", "name", "logoUrl", "tvgId", "tvgCountry", "groupTitle", "streamUrl", "category", "channelNumber", "added_ts", "rating"),
            "playlistUrl = ?", arrayOf(url), null, null, "_id"
        ).use { while (it.moveToNext()) result.add(cursorToEntity(it)) }
        return result
    }

    /**
     * Same projection and _id order as getByPlaylist, narrowed to one category by exact equality.
     */
    fun getByCategory(url: String, category: String): List<ChannelEntity> {
        val result = mutableListOf<ChannelEntity>()
        db.readableDatabase.query(
            "channels",
            arrayOf("_id", "playlistUrl", "name", "logoUrl", "tvgId", "tvgCountry", "groupTitle", "streamUrl", "category", "channelNumber", "added_ts", "rating"),
            "playlistUrl = ? AND category = ?", arrayOf(url, category), null, null, "_id"
        ).use { while (it.moveToNext()) result.add(cursorToEntity(it)) }
        return result
    }

    /** Belirli bir group-title'a ait kanalları döndür. */
    fun getByGroupTitle(url: String, category: String, groupTitle: String): List<ChannelEntity> {
        val result = mutableListOf<ChannelEntity>()
        db.readableDatabase.query(
            "channels",
            arrayOf("_id", "playlistUrl", "name", "logoUrl", "tvgId", "tvgCountry", "groupTitle", "streamUrl", "category", "channelNumber", "added_ts", "rating"),
            "playlistUrl = ? AND category = ? AND groupTitle = ?",
            arrayOf(url, category, groupTitle), null, null, "_id"
        ).use { while (it.moveToNext()) result.add(cursorToEntity(it)) }
        return result
    }

    /** Kategori için distinct group-title listesi. */
    fun getDistinctGroupTitles(url: String, category: String): List<String> {
        val result = mutableListOf<String>()
        // DISTINCT collapses repeated titles. NULL and empty titles are filtered out, so channels
        // without a group never add a blank entry. There is no ORDER BY, so the order of the
        // result is not defined.
        db.readableDatabase.rawQuery(
            "SELECT DISTINCT groupTitle FROM channels " +
            "WHERE playlistUrl = ? AND category = ? AND groupTitle IS NOT NULL AND groupTitle != ''",
            arrayOf(url, category)
        ).use { while (it.moveToNext()) result.add(it.getString(0)) }
        return result
    }

    /**
     * Kategorideki ilk boş olmayan group-title; yoksa null.
     */
    fun getFirstGroupTitle(url: String, category: String): String? {
        // Returning inside use exits with the first title while still closing the cursor. With no
        // matching row, control falls through to null.
        db.readableDatabase.rawQuery(
            "SELECT groupTitle FROM channels " +
            "WHERE playlistUrl = ? AND category = ? AND groupTitle IS NOT NULL AND groupTitle != '' " +
            "LIMIT 1",
            arrayOf(url, category)
        ).use { if (it.moveToFirst()) return it.getString(0) }
        return null
    }

    fun countByPlaylist(url: String): Int {
        // COUNT(*) always yields exactly one row, so an unknown playlist gets 0 from the query
        // itself; the else branch only guards an empty cursor.
        db.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM channels WHERE playlistUrl = ?", arrayOf(url)
        ).use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    fun countByPlaylistAndCategory(url: String, category: String): Int {
        db.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM channels WHERE playlistUrl = ? AND category = ?",
            arrayOf(url, category)
        ).use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * Inserts the whole batch and rebuilds the full-text index in one transaction, so a failing
     * insert rolls back every row of the batch. An empty list still opens and commits a
     * transaction but touches no FTS rows, because its URL set is empty.
     */
    fun insertAll(channels: List<ChannelEntity>) {
        val wdb = db.writableDatabase
        wdb.beginTransaction()
        try {
            // The statement is compiled once and reused for every channel. _id is not listed, so
            // each row's id comes from the table. OR REPLACE makes a row that breaks a uniqueness
            // constraint replace the old row instead of aborting the batch.
            val stmt = wdb.compileStatement(
                "INSERT OR REPLACE INTO channels (playlistUrl, name, logoUrl, tvgId, tvgCountry, groupTitle, streamUrl, category, channelNumber, added_ts, rating) VALUES (?,?,?,?,?,?,?,?,?,?,?)"
            )
            stmt.use { channels.forEach { c ->
                stmt.clearBindings()
                stmt.bindString(1, c.playlistUrl)
                stmt.bindString(2, c.name)
                // Nullable fields get an explicit bindNull, because bindString does not accept
                // null.
                if (c.logoUrl != null) stmt.bindString(3, c.logoUrl) else stmt.bindNull(3)
                if (c.tvgId != null) stmt.bindString(4, c.tvgId) else stmt.bindNull(4)
                if (c.tvgCountry != null) stmt.bindString(5, c.tvgCountry) else stmt.bindNull(5)
                if (c.groupTitle != null) stmt.bindString(6, c.groupTitle) else stmt.bindNull(6)
                stmt.bindString(7, c.streamUrl)
                stmt.bindString(8, c.category)
                // The Int channel number is widened, since bindLong is the integer bind the
                // statement offers.
                stmt.bindLong(9, c.channelNumber.toLong())
                // addedTs & rating — null olabiliyor
                if (c.addedTs != null) stmt.bindLong(10, c.addedTs) else stmt.bindNull(10)
                if (c.rating != null) stmt.bindString(11, c.rating) else stmt.bindNull(11)
                stmt.executeInsert()
            } }
            // FTS indeksini yeniden kur. SQLiteException sarmalı: FTS tablosu
            // yoksa/başarısızsa channels insert yine de başarılı kalsın; aramada
            // LIKE fallback'ı devreye girer.
            try {
                // Works once per distinct URL in the batch. It wipes that playlist's FTS rows and
                // re-copies all of its channels, not just this batch, with docid set to _id so
                // searches can join back. A NULL groupTitle is stored as an empty string. For
                // example, five channels spread over two URLs cause two deletes and two
                // INSERT…SELECT runs.
                channels.map { it.playlistUrl }.toSet().forEach { url ->
                    wdb.execSQL("DELETE FROM channels_fts WHERE playlistUrl = ?", arrayOf(url))
                    wdb.execSQL(
                        "INSERT INTO channels_fts (docid, name, groupTitle, playlistUrl) " +
                        "SELECT _id, name, COALESCE(groupTitle, ''), playlistUrl " +
                        "FROM channels WHERE playlistUrl = ?",
                        arrayOf(url)
                    )
                }
            } catch (e: SQLiteException) {
                // FTS yok/başarısız — sessizce devam et, LIKE yolu çalışır.
            }
            // Reached only if no exception escaped above. A caught FTS error does not prevent it,
            // so the channel inserts commit even when the index rebuild fails.
            wdb.setTransactionSuccessful()
        } finally {
            // Commits if the transaction was marked successful; otherwise every insert of this
            // call is rolled back.
            wdb.endTransaction()
        }
    }

    /**
     * Runs without a transaction. The channels delete takes effect on its own, so an FTS failure
     * afterwards still leaves the channel rows deleted.
     */
    fun deleteByPlaylist(url: String) {
        db.writableDatabase.delete("channels", "playlistUrl = ?", arrayOf(url))
        // FTS tablosu opsiyonel. Sessiz fail.
        try {
            db.writableDatabase.delete("channels_fts", "playlistUrl = ?", arrayOf(url))
        } catch (e: SQLiteException) {}
    }

    /**
     * Belirli kategori için kanalları sil.
     */
    fun deleteByPlaylistAndCategory(url: String, category: String) {
        // Both steps run on the same writable database without a transaction, in this order. The
        // FTS cleanup depends on the channels rows already being gone.
        db.writableDatabase.let { wdb ->
            // 1) channels satırları
            wdb.delete(
                "channels",
                "playlistUrl = ? AND category = ?",
                arrayOf(url, category)
            )
            // 2) channels'ta artık karşılığı olmayan docid'lere ait FTS satırlarını temizle.
            try {
                // Rows of other categories still exist in channels, so their docids survive. Only
                // FTS rows whose _id is no longer present are removed. Example: if the playlist
                // has ids 1–5 and the category holds 2 and 4, channels keeps 1, 3 and 5, and FTS
                // rows 2 and 4 are dropped.
                wdb.execSQL(
                    "DELETE FROM channels_fts WHERE playlistUrl = ? AND " +
                    "docid NOT IN (SELECT _id FROM channels WHERE playlistUrl = ?)",
                    arrayOf(url, url)
                )
            } catch (e: SQLiteException) {}
        }
    }

    /**
     * channel_numbers tablosunda karşılığı kalmayan kanalları temizle.
     */
    fun deleteObsoleteByPlaylist(playlistUrl: String) {
        // channels tablosundaki satırların channel_numbers'da karşılığı yoksa sil.
        // streamUrl üzerinden match.
        db.writableDatabase.execSQL(
            "DELETE FROM channels WHERE playlistUrl = ? " +
            "AND streamUrl NOT IN " +
            "(SELECT stream_url FROM channel_numbers WHERE playlist_url = ?)",
            arrayOf(playlistUrl, playlistUrl)
        )
        // Performs the same orphan sweep as deleteByPlaylistAndCategory. It drops the FTS rows of
        // this playlist whose docid no longer matches a channel, which covers the channels just
        // removed by their streamUrl.
        try {
            db.writableDatabase.execSQL(
                "DELETE FROM channels_fts WHERE playlistUrl = ? AND " +
                "docid NOT IN (SELECT _id FROM channels WHERE playlistUrl = ?)",
                arrayOf(playlistUrl, playlistUrl)
            )
        } catch (e: SQLiteException) {}
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  SMART VIEWS — en yüksek rating'liler & yeni eklenenler
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * rating >= minRating olan kanallar, rating'e göre azalan sırada.
     * rating TEXT olarak saklandığı için REAL'e cast edilerek karşılaştırılır.
     * Varsayılan limit 500.
     */
    fun getTopRated(playlistUrl: String, category: String, minRating: Float, limit: Int = 500): List<ChannelEntity> {
        // limit is an Int, so pasting it into the SQL can only add digits. minRating is bound as
        // text and compared against the REAL cast. Example: minRating 7.0f binds "7.0"; a rating
        // of "7.5" casts to 7.5 and is kept, while "6.9" is skipped. SELECT * works here because
        // cursorToEntity looks columns up by name.
        val result = mutableListOf<ChannelEntity>()
        db.readableDatabase.rawQuery(
            "SELECT * FROM channels WHERE playlistUrl = ? AND category = ? " +
            "AND rating IS NOT NULL AND CAST(rating AS REAL) >= ? " +
            "ORDER BY CAST(rating AS REAL) DESC LIMIT $limit",
            arrayOf(playlistUrl, category, minRating.toString())
        ).use {
            while (it.moveToNext()) result.add(cursorToEntity(it))
        }
        return result
    }

    /**
     * Son eklenenler — added_ts >= sinceSeconds olan kanalları döndür.
     * added_ts null'ı dışla. DESC sıralama.
     */
    fun getNewlyAdded(playlistUrl: String, category: String, sinceSeconds: Long, limit: Int = 500): List<ChannelEntity> {
        val result = mutableListOf<ChannelEntity>()
        // A null projection selects every column. sinceSeconds and limit are passed as strings, as
        // the query API requires. Rows come newest first by added_ts, and at most limit rows are
        // returned.
        db.readableDatabase.query(
            "channels",
            null,
            "playlistUrl = ? AND category = ? AND added_ts IS NOT NULL AND added_ts >= ?",
            arrayOf(playlistUrl, category, sinceSeconds.toString()),
            null, null, "added_ts DESC", limit.toString()
        ).use { while (it.moveToNext()) result.add(cursorToEntity(it)) }
        return result
    }

    /**
     * Kategorideki ilk (en küçük _id) kanalın stream URL'i. Boş kategori → null.
     */
    fun getFirstStreamUrl(playlistUrl: String, category: String): String? {
        // Ordering by _id ascending with a limit of "1" picks the lowest id. Only the streamUrl
        // column is read.
        db.readableDatabase.query(
            "channels",
            arrayOf("streamUrl"),
            "playlistUrl = ? AND category = ?",
            arrayOf(playlistUrl, category),
            null, null, "_id ASC", "1"
        ).use { if (it.moveToFirst()) return it.getString(0) }
        return null
    }

    /** Global arama: ad veya groupTitle'a göre LIKE, en fazla 200 sonuç. */
    fun search(playlistUrl: String, query: String): List<ChannelEntity> {
        val result = mutableListOf<ChannelEntity>()
        // The query is wrapped in % on both sides and is not escaped, so any % or _ the user types
        // also acts as a wildcard. An empty query becomes "%%", which matches every channel with a
        // non-NULL name or group.
        val q = "%$query%"
        // Results are sorted by category, then name, and capped at 200 rows.
        db.readableDatabase.query(
            "channels",
            arrayOf("_id", "playlistUrl", "name", "logoUrl", "tvgId", "tvgCountry", "groupTitle", "streamUrl", "category", "channelNumber", "added_ts", "rating"),
            "playlistUrl = ? AND (name LIKE ? OR groupTitle LIKE ?)",
            arrayOf(playlistUrl, q, q),
            null, null, "category, name", "200"
        ).use { while (it.moveToNext()) result.add(cursorToEntity(it)) }
        return result
    }

    /** Verilen kategoriler içinde arama. */
    fun searchByCategories(playlistUrl: String, query: String, categories: List<String>): List<ChannelEntity> {
        // Returns early because an empty IN () list would be invalid SQL.
        if (categories.isEmpty()) return emptyList()
        val result = mutableListOf<ChannelEntity>()
        val q = "%$query%"
        // Builds one placeholder per category; three categories give "?,?,?".
        val placeholders = categories.joinToString(",") { "?" }
        // The arguments must follow placeholder order: the URL, then each category, then the
        // pattern twice, once for name and once for groupTitle.
        db.readableDatabase.query(
            "channels",
            arrayOf("_id", "playlistUrl", "name", "logoUrl", "tvgId", "tvgCountry", "groupTitle", "streamUrl", "category", "channelNumber", "added_ts", "rating"),
            "playlistUrl = ? AND category IN ($placeholders) AND (name LIKE ? OR groupTitle LIKE ?)",
            (listOf(playlistUrl) + categories + listOf(q, q)).toTypedArray(),
            null, null, "category, name", "200"
        ).use { while (it.moveToNext()) result.add(cursorToEntity(it)) }
        return result
    }

    /** Global grup önerileri. */
    fun suggestGroups(playlistUrl: String, query: String, limit: Int = 12): List<String> {
        val result = mutableListOf<String>()
        val q = "%$query%"
        // The first argument true makes this a SELECT DISTINCT over groupTitle. Because a NULL
        // title never satisfies LIKE, only non-empty titles come back, sorted alphabetically and
        // capped at limit.
        db.readableDatabase.query(
            true, "channels", arrayOf("groupTitle"),
            "playlistUrl = ? AND groupTitle LIKE ? AND groupTitle != ''",
            arrayOf(playlistUrl, q),
            null, null, "groupTitle", limit.toString()
        ).use { while (it.moveToNext()) result.add(it.getString(0)) }
        return result
    }

    /** Verilen kategoriler içinde grup önerileri. */
    fun suggestGroupsByCategories(playlistUrl: String, query: String, categories: List<String>, limit: Int = 12): List<String> {
        if (categories.isEmpty()) return emptyList()
        val result = mutableListOf<String>()
        val q = "%$query%"
        // Works like suggestGroups. The category placeholders come before the single LIKE pattern
        // in the argument array.
        val placeholders = categories.joinToString(",") { "?" }
        db.readableDatabase.query(
            true, "channels", arrayOf("groupTitle"),
            "playlistUrl = ? AND category IN ($placeholders) AND groupTitle LIKE ? AND groupTitle != ''",
            (listOf(playlistUrl) + categories + listOf(q)).toTypedArray(),
            null, null, "groupTitle", limit.toString()
        ).use { while (it.moveToNext()) result.add(it.getString(0)) }
        return result
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  FTS versiyonları — match query her kelime prefix olacak şekilde çevrilir.
    //  "tr spor" → "tr* spor*" (implicit AND). FTS hatasında LIKE versiyonuna
    //  düşülür.
    // ═══════════════════════════════════════════════════════════════════════

    private fun buildFtsMatchQuery(query: String): String? {
        // Sadece Unicode harf/rakam + boşluk: tırnak vb. özel karakterleri ayıklarız.
        val cleaned = query.replace(Regex("[^\\p{L}\\p{N}\\s]"), " ").trim()
        // Every character that is not a letter, digit or whitespace becomes a space, which keeps
        // quotes and operators out of MATCH. A query made only of punctuation, such as "!!!",
        // yields null.
        if (cleaned.isEmpty()) return null
        // Example: "tr-spor \"hd\"" is cleaned to "tr spor  hd", split into tr, spor and hd, and
        // joined as "tr* spor* hd*". Every token then has to prefix-match.
        val tokens = cleaned.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return null
        // "tok1* tok2* ..." — implicit AND, prefix match
        return tokens.joinToString(" ") { "$it*" }
    }

    fun searchFts(playlistUrl: String, query: String): List<ChannelEntity> {
        // A null match expression returns an empty list without the LIKE fallback, so a
        // punctuation-only query finds nothing here.
        val match = buildFtsMatchQuery(query) ?: return emptyList()
        val result = mutableListOf<ChannelEntity>()
        // Any SQLiteException, such as a missing channels_fts table or a rejected MATCH
        // expression, discards the partial result and reruns search with the original query.
        try {
            db.readableDatabase.rawQuery(
                "SELECT c.* FROM channels_fts f " +
                "JOIN channels c ON c._id = f.docid " +
                "WHERE f.playlistUrl = ? AND f.channels_fts MATCH ? " +
                "ORDER BY c.category, c.name LIMIT 200",
                arrayOf(playlistUrl, match)
            ).use { while (it.moveToNext()) result.add(cursorToEntity(it)) }
        } catch (e: SQLiteException) {
            // FTS yoksa LIKE'a düş
            return search(playlistUrl, query)
        }
        return result
    }

    fun searchByCategoriesFts(playlistUrl: String, query: String, categories: List<String>): List<ChannelEntity> {
        if (categories.isEmpty()) return emptyList()
        // The category check runs before the match is built, so an empty category list returns
        // empty even for a valid query.
        val match = buildFtsMatchQuery(query) ?: return emptyList()
        val placeholders = categories.joinToString(",") { "?" }
        val result = mutableListOf<ChannelEntity>()
        try {
            db.readableDatabase.rawQuery(
                "SELECT c.* FROM channels_fts f " +
                "JOIN channels c ON c._id = f.docid " +
                "WHERE f.playlistUrl = ? AND c.category IN ($placeholders) " +
                "AND f.channels_fts MATCH ? " +
                "ORDER BY c.category, c.name LIMIT 200",
                (listOf(playlistUrl) + categories + listOf(match)).toTypedArray()
            ).use { while (it.moveToNext()) result.add(cursorToEntity(it)) }
        } catch (e: SQLiteException) {
            // The fallback receives the original query and categories, not the prefix expression.
            return searchByCategories(playlistUrl, query, categories)
        }
        return result
    }

    fun suggestGroupsFts(playlistUrl: String, query: String, limit: Int = 12): List<String> {
        val match = buildFtsMatchQuery(query) ?: return emptyList()
        val result = mutableListOf<String>()
        try {
            // Joins FTS hits back to channels through docid equal to _id. The limit is bound as a
            // string argument for LIMIT ?.
            db.readableDatabase.rawQuery(
                "SELECT DISTINCT c.groupTitle FROM channels_fts f " +
                "JOIN channels c ON c._id = f.docid " +
                "WHERE f.playlistUrl = ? AND f.channels_fts MATCH ? " +
                "AND c.groupTitle IS NOT NULL AND c.groupTitle != '' " +
                "ORDER BY c.groupTitle LIMIT ?",
                arrayOf(playlistUrl, match, limit.toString())
            ).use { while (it.moveToNext()) result.add(it.getString(0)) }
        } catch (e: SQLiteException) {
            // On failure the LIKE version runs with the same limit.
            return suggestGroups(playlistUrl, query, limit)
        }
        return result
    }

    fun suggestGroupsByCategoriesFts(playlistUrl: String, query: String, categories: List<String>, limit: Int = 12): List<String> {
        if (categories.isEmpty()) return emptyList()
        val match = buildFtsMatchQuery(query) ?: return emptyList()
        val placeholders = categories.joinToString(",") { "?" }
        val result = mutableListOf<String>()
        try {
            // The arguments follow placeholder order: the URL, each category, the match
            // expression, then the limit.
            db.readableDatabase.rawQuery(
                "SELECT DISTINCT c.groupTitle FROM channels_fts f " +
                "JOIN channels c ON c._id = f.docid " +
                "WHERE f.playlistUrl = ? AND c.category IN ($placeholders) " +
                "AND f.channels_fts MATCH ? " +
                "AND c.groupTitle IS NOT NULL AND c.groupTitle != '' " +
                "ORDER BY c.groupTitle LIMIT ?",
                (listOf(playlistUrl) + categories + listOf(match, limit.toString())).toTypedArray()
            ).use { while (it.moveToNext()) result.add(it.getString(0)) }
        } catch (e: SQLiteException) {
            // Falls back to the category-scoped LIKE suggestions with the same arguments.
            return suggestGroupsByCategories(playlistUrl, query, categories, limit)
        }
        return result
    }
}
