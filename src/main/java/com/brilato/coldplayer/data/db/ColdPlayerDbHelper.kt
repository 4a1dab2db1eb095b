/*
 * Defines the single SQLite database behind the player: every table, column and index name lives
 * as a constant in the companion object, together with the CREATE statements built from them.
 * SQLiteOpenHelper calls onConfigure first, then onCreate for a fresh file or onUpgrade for an
 * older one. onCreate builds the current schema in one pass. onUpgrade replays numbered steps,
 * from the stored version up to DB_VERSION. Other code reads and writes through the same
 * constants, so a column name changed here changes every query that uses it, but not columns that
 * already exist on disk.
 */
package com.brilato.coldplayer.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

// ---------------------------------------------------------------------
// ColdPlayerDbHelper.kt — SQLite yardımcı sınıfı
//
// Tek bir veritabanını yönetir; tablo adları ve şemalar burada tanımlanır.
//
// Tablolar:
// channels (M3U kanal listesi)
// playlist_meta (Playlist adı + Xtream bilgileri)
// epg_programs (EPG program bilgisi)
// channel_numbers (Kanal numaraları)
// favorite_lists (Kullanıcı favori listeleri — v4+)
// favorite_items (Listeye eklenen kanallar — v4+)
// watch_progress, category_settings, reminders, channels_fts
// Tablo adları ve kolon adları bu sınıfın companion object'inde tutulur.

class ColdPlayerDbHelper(context: Context) : SQLiteOpenHelper( context.applicationContext, DB_NAME,
    null, DB_VERSION)
{
    /**
     * Constants shared by the DDL below and by callers. Changing a constant's value renames
     * nothing in an installed database; that needs an upgrade step in onUpgrade.
     */
    companion object
    {
        const val DB_NAME    = "coldplayer.db"
        // Stored in the database file and compared on open. Raising it to 22 means adding an `if
        // (oldVersion < 22)` block at the end of onUpgrade and making the same change in onCreate,
        // so fresh and upgraded installs end with the same schema.
        const val DB_VERSION = 21

        // ── channels ──
        const val TABLE_CHANNELS = "channels"
        // The same "_id" name is the AUTOINCREMENT key of channels, epg_programs,
        // category_settings and reminders; the favorite tables use "id" instead.
        const val COL_ID = "_id"
        const val COL_NAME = "name"
        const val COL_LOGO = "logoUrl"
        const val COL_GROUP = "groupTitle"
        const val COL_TVG_ID = "tvgId"
        const val COL_STREAM = "streamUrl"
        const val COL_CATEGORY = "category"
        const val COL_TVG_COUNTRY = "tvgCountry"
        // Sits under the channels heading but is only used as the NOT NULL lastUpdated column of
        // playlist_meta.
        const val COL_UPDATED = "lastUpdated"

        // Fresh tables create it as NOT NULL DEFAULT 0, and the v3 step adds it the same way, so
        // rows that never got a number read back as 0, not null.
        const val COL_CHANNEL_NUMBER = "channelNumber"
        const val COL_ADDED_TS      = "added_ts"
        const val COL_RATING        = "rating"
        // A plain text copy of the playlist URL; no foreign key in this schema ties it to
        // playlist_meta.url.
        const val COL_PLAYLIST = "playlistUrl"
        // ── playlist_meta ──
        const val TABLE_META = "playlist_meta"
        const val COL_URL = "url"                      // playlist URL = birincil anahtar
        const val COL_META_NAME = "name"
        const val COL_EPG_URLS  = "epgUrls"

        const val COL_XTREAM_HOST     = "xtreamHost"
        const val COL_XTREAM_USERNAME = "xtreamUsername"
        const val COL_XTREAM_PASSWORD = "xtreamPassword"
        const val COL_XTREAM_BASE_URL = "xtreamBaseUrl"
        const val COL_ETAG            = "etag"
        const val COL_LAST_MODIFIED   = "lastModified"
        // Added in v12 as a nullable INTEGER, so playlists stored before that step read back null
        // here.
        const val COL_EXP_DATE        = "expDate"

        // İlk içe aktarma tamamlandı mı?
        const val COL_FIRST_IMPORT_DONE = "first_import_done"
        // Sunucu ID'si
        const val COL_SERVER_ID     = "server_id"
        // Stream çıkış formatı
        const val COL_OUTPUT_FORMAT = "output_format"

        // ── epg_programs ──
        const val TABLE_EPG_PROGRAMS = "epg_programs"
        // Stored as TEXT; the EPG index pairs it with start so lookups by channel and time range
        // can use that index.
        const val COL_EPG_CHANNEL_ID = "channel_id"
        const val COL_EPG_TITLE = "title"
        const val COL_EPG_START = "start"
        const val COL_EPG_STOP = "stop"
        const val COL_EPG_DESCRIPTION = "description"

        // ── channel_numbers ──
        const val TABLE_CHANNEL_NUMBERS = "channel_numbers"
        // channel_numbers is keyed by (playlist_url, stream_url), so each stream in a playlist
        // holds at most one number; writing another number for the same pair hits the primary key.
        const val COL_CN_PLAYLIST = "playlist_url"
        const val COL_CN_STREAM = "stream_url"
        const val COL_CN_NUMBER = "channel_number"

        // ── favorite_lists ──
        const val TABLE_FAVORITE_LISTS = "favorite_lists"
        // Each favorite list belongs to one playlist URL and, from v15 on, to one category.
        const val COL_FL_PLAYLIST = "playlist_url"
        const val COL_FL_NAME = "name"
        const val COL_FL_SORT_ORDER = "sort_order"
        const val COL_FL_CREATED_AT = "created_at"
        const val COL_FL_ID = "id"
        // Favori listesinin kategorisi
        const val COL_FL_CATEGORY = "category"

        // ── favorite_items ──
        const val TABLE_FAVORITE_ITEMS = "favorite_items"
        const val COL_FI_LIST_ID = "list_id"
        // Stores a channel number, not a channels._id, so favorites are matched by number within
        // the list's playlist.
        const val COL_FI_CHANNEL_NUMBER = "channel_number"
        const val COL_FI_POSITION = "position"
        const val COL_FI_ID = "id"

        // ── watch_progress ──
        const val TABLE_WATCH_PROGRESS = "watch_progress"
        const val COL_WP_PLAYLIST         = "playlist_url"
        const val COL_WP_CHANNEL_NUMBER   = "channel_number"
        // episode_id: dizi bölümünün id'si.
        // Diğer içerik türlerinde boş string ("")
        const val COL_WP_EPISODE_ID       = "episode_id"
        // Position and duration are millisecond counts that default to 0, so a row with duration 0
        // has no known length.
        const val COL_WP_POSITION_MS      = "position_ms"
        const val COL_WP_DURATION_MS      = "duration_ms"
        const val COL_WP_LAST_WATCHED = "last_watched_at"

        // ── category_settings ──
        const val TABLE_CATEGORY_SETTINGS = "category_settings"
        const val COL_CS_PLAYLIST      = "playlist_url"
        const val COL_CS_CATEGORY_TYPE = "category_type"
        const val COL_CS_CATEGORY_NAME = "category_name"
        // SQLite has no boolean type; these flags are INTEGER columns that default to 0.
        const val COL_CS_IS_HIDDEN     = "is_hidden"
        const val COL_CS_IS_PINNED     = "is_pinned"
        const val COL_CS_PIN_ORDER     = "pin_order"

        // ── channels_fts ──
        const val TABLE_CHANNELS_FTS = "channels_fts"

        // ── known_streams ──
        const val TABLE_KNOWN_STREAMS      = "known_streams"
        // Only the v14 upgrade step uses the known_streams DDL and index; onCreate never builds
        // this table, and the v17 step drops it.
        const val COL_KS_PLAYLIST          = "playlist_url"
        const val COL_KS_STREAM            = "stream_url"
        const val COL_KS_ADDED_AT          = "added_at"
        const val SQL_CREATE_IDX_KNOWN_STREAMS_PLAYLIST =
            "CREATE INDEX IF NOT EXISTS idx_known_streams_playlist ON known_streams (playlist_url)"

        // Serves lookups that filter category_settings by playlist and category type together.
        const val SQL_CREATE_IDX_CS_PLAYLIST_TYPE =
            "CREATE INDEX IF NOT EXISTS idx_cs_playlist_type " +
                "ON category_settings (playlist_url, category_type)"

        // ── reminders — Bildirimi istenen yayınlar ──────────────────────
        const val TABLE_REMINDERS           = "reminders"
        const val COL_REMINDER_CHANNEL_ID   = "channel_id"
        const val COL_REMINDER_CHANNEL_NAME = "channel_name"
        const val COL_REMINDER_LOGO_URL     = "logo_url"
        const val COL_REMINDER_PROGRAM_TITLE     = "program_title"
        // start_ms and stop_ms hold millisecond timestamps; stop defaults to 0 when not given.
        const val COL_REMINDER_START        = "start_ms"
        const val COL_REMINDER_STOP         = "stop_ms"
        const val COL_REMINDER_CREATED_AT   = "created_at_ms"

        // CREATE TABLE
        private val SQL_CREATE_CHANNELS = """
            CREATE TABLE IF NOT EXISTS $TABLE_CHANNELS (
                $COL_ID             INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_PLAYLIST       TEXT    NOT NULL,
                $COL_NAME           TEXT    NOT NULL,
                $COL_LOGO           TEXT,
                $COL_TVG_ID         TEXT,
                $COL_TVG_COUNTRY    TEXT,
                $COL_GROUP          TEXT,
                $COL_STREAM         TEXT    NOT NULL,
                $COL_CATEGORY       TEXT    NOT NULL,
                $COL_CHANNEL_NUMBER INTEGER NOT NULL DEFAULT 0,
                $COL_ADDED_TS       INTEGER,
                $COL_RATING         TEXT
            )
        """.trimIndent()
        // lastUpdated is NOT NULL with no default, so every insert must supply it; epgUrls
        // defaults to an empty string and first_import_done to 0.
        private val SQL_CREATE_PLAYLIST_META = """
            CREATE TABLE IF NOT EXISTS $TABLE_META (
                $COL_URL       TEXT PRIMARY KEY,
                $COL_META_NAME TEXT,
                $COL_EPG_URLS  TEXT NOT NULL DEFAULT '',
                $COL_UPDATED   INTEGER NOT NULL,
                $COL_XTREAM_HOST TEXT,
                $COL_XTREAM_USERNAME TEXT,
                $COL_XTREAM_PASSWORD TEXT,
                $COL_XTREAM_BASE_URL TEXT,
                $COL_ETAG          TEXT,
                $COL_LAST_MODIFIED TEXT,
                $COL_EXP_DATE      INTEGER,
                $COL_FIRST_IMPORT_DONE INTEGER NOT NULL DEFAULT 0,
                $COL_SERVER_ID     TEXT,
                $COL_OUTPUT_FORMAT TEXT
            )
        """.trimIndent()
        // start and stop are NOT NULL INTEGER times, and description is the only optional column.
        private val SQL_CREATE_EPG_PROGRAMS = """
            CREATE TABLE IF NOT EXISTS $TABLE_EPG_PROGRAMS (
                $COL_ID              INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_EPG_CHANNEL_ID  TEXT    NOT NULL,
                $COL_EPG_TITLE       TEXT    NOT NULL,
                $COL_EPG_START       INTEGER NOT NULL,
                $COL_EPG_STOP        INTEGER NOT NULL,
                $COL_EPG_DESCRIPTION TEXT
            )
        """.trimIndent()
        // The composite primary key also indexes lookups by playlist_url alone, because that is
        // its leading column.
        private val SQL_CREATE_CHANNEL_NUMBERS = """
            CREATE TABLE IF NOT EXISTS $TABLE_CHANNEL_NUMBERS (
                $COL_CN_PLAYLIST TEXT NOT NULL,
                $COL_CN_STREAM   TEXT NOT NULL,
                $COL_CN_NUMBER   INTEGER NOT NULL,
                PRIMARY KEY ($COL_CN_PLAYLIST, $COL_CN_STREAM)
            )
        """.trimIndent()
        // category defaults to 'LIVE_TV', so inserts that omit it land in that category;
        // sort_order and created_at default to 0.
        val SQL_CREATE_FAVORITE_LISTS = """
            CREATE TABLE IF NOT EXISTS $TABLE_FAVORITE_LISTS (
                $COL_FL_ID         INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_FL_PLAYLIST   TEXT    NOT NULL,
                $COL_FL_CATEGORY   TEXT    NOT NULL DEFAULT 'LIVE_TV',
                $COL_FL_NAME       TEXT    NOT NULL,
                $COL_FL_SORT_ORDER INTEGER NOT NULL DEFAULT 0,
                $COL_FL_CREATED_AT INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent()

        // Deleting a favorite_lists row removes its items through ON DELETE CASCADE, but only
        // while foreign keys are on (see onConfigure). UNIQUE(list_id, channel_number) rejects
        // adding channel 12 to list 3 a second time.
        val SQL_CREATE_FAVORITE_ITEMS = """
            CREATE TABLE IF NOT EXISTS $TABLE_FAVORITE_ITEMS (
                $COL_FI_ID             INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_FI_LIST_ID        INTEGER NOT NULL,
                $COL_FI_CHANNEL_NUMBER INTEGER NOT NULL,
                $COL_FI_POSITION       INTEGER NOT NULL DEFAULT 0,
                FOREIGN KEY ($COL_FI_LIST_ID)
                    REFERENCES $TABLE_FAVORITE_LISTS($COL_FL_ID) ON DELETE CASCADE,
                UNIQUE ($COL_FI_LIST_ID, $COL_FI_CHANNEL_NUMBER)
            )
        """.trimIndent()
        // In SQLite a non-INTEGER primary key column may hold NULL, and NULLs never collide under
        // uniqueness. NOT NULL DEFAULT '' on episode_id keeps exactly one row per (playlist,
        // channel, episode). Two saves for live channel 5 in playlist P both map to (P, 5, '') and
        // so hit the same key.
        val SQL_CREATE_WATCH_PROGRESS = """
            CREATE TABLE IF NOT EXISTS $TABLE_WATCH_PROGRESS (
                $COL_WP_PLAYLIST       TEXT    NOT NULL,
                $COL_WP_CHANNEL_NUMBER INTEGER NOT NULL,
                $COL_WP_EPISODE_ID     TEXT    NOT NULL DEFAULT '',
                $COL_WP_POSITION_MS    INTEGER NOT NULL DEFAULT 0,
                $COL_WP_DURATION_MS    INTEGER NOT NULL DEFAULT 0,
                $COL_WP_LAST_WATCHED   INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY ($COL_WP_PLAYLIST, $COL_WP_CHANNEL_NUMBER, $COL_WP_EPISODE_ID)
            )
        """.trimIndent()
        // UNIQUE(playlist, type, name) gives each category one settings row per playlist; a second
        // insert for the same triple violates it.
        val SQL_CREATE_CATEGORY_SETTINGS = """
            CREATE TABLE IF NOT EXISTS $TABLE_CATEGORY_SETTINGS (
                $COL_ID                INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_CS_PLAYLIST       TEXT    NOT NULL,
                $COL_CS_CATEGORY_TYPE  TEXT    NOT NULL,
                $COL_CS_CATEGORY_NAME  TEXT    NOT NULL,
                $COL_CS_IS_HIDDEN      INTEGER NOT NULL DEFAULT 0,
                $COL_CS_IS_PINNED      INTEGER NOT NULL DEFAULT 0,
                $COL_CS_PIN_ORDER      INTEGER NOT NULL DEFAULT 0,
                UNIQUE ($COL_CS_PLAYLIST, $COL_CS_CATEGORY_TYPE, $COL_CS_CATEGORY_NAME)
            )
        """.trimIndent()

        // The composite primary key allows one row per stream within a playlist; added_at defaults
        // to 0.
        val SQL_CREATE_KNOWN_STREAMS = """
            CREATE TABLE IF NOT EXISTS $TABLE_KNOWN_STREAMS (
                $COL_KS_PLAYLIST TEXT    NOT NULL,
                $COL_KS_STREAM   TEXT    NOT NULL,
                $COL_KS_ADDED_AT INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY ($COL_KS_PLAYLIST, $COL_KS_STREAM)
            )
        """.trimIndent()

        // UNIQUE(channel_id, start_ms) allows only one reminder per channel and start time, so
        // scheduling the same program twice hits the constraint.
        val SQL_CREATE_REMINDERS = """
            CREATE TABLE IF NOT EXISTS $TABLE_REMINDERS (
                $COL_ID                       INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_REMINDER_CHANNEL_ID      TEXT    NOT NULL,
                $COL_REMINDER_CHANNEL_NAME    TEXT    NOT NULL,
                $COL_REMINDER_PROGRAM_TITLE   TEXT    NOT NULL,
                $COL_REMINDER_START           INTEGER NOT NULL,
                $COL_REMINDER_STOP            INTEGER NOT NULL DEFAULT 0,
                $COL_REMINDER_LOGO_URL        TEXT,
                $COL_REMINDER_CREATED_AT      INTEGER NOT NULL DEFAULT 0,
                UNIQUE ($COL_REMINDER_CHANNEL_ID, $COL_REMINDER_START)
            )
        """.trimIndent()

        // Indexes start_ms so reminders can be searched or ordered by start time.
        const val SQL_CREATE_IDX_REMINDERS_START = "CREATE INDEX IF NOT EXISTS idx_reminders_start ON $TABLE_REMINDERS ($COL_REMINDER_START)"

        // FTS4 sanal tablo
        // docid=_id ile channels_fts.docid channels._id ile eşleşir
        // playlistUrl saklanır fakat arama sorgusunda INDEX dışı (UNINDEXED) tutulur
        const val SQL_CREATE_CHANNELS_FTS = "CREATE VIRTUAL TABLE IF NOT EXISTS $TABLE_CHANNELS_FTS USING " +
                "fts4(name, $COL_GROUP, $COL_PLAYLIST UNINDEXED, tokenize=unicode61)"

        // M3U kanallarında aynı (playlist, stream, grup) üçlüsünü kısıtlar.
        // Farklı gruplardaki aynı stream URL'si normal kalır.
        private const val SQL_CREATE_CHANNELS_UNIQUE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_channels_playlist_stream_group " +
                        "ON $TABLE_CHANNELS ($COL_PLAYLIST, $COL_STREAM, IFNULL($COL_GROUP, ''))"

        // Serves channel queries that filter by playlist and then category.
        private const val SQL_CREATE_IDX_CHANNELS_CATEGORY = "CREATE INDEX IF NOT EXISTS idx_channels_playlist_category " +
                        "ON $TABLE_CHANNELS ($COL_PLAYLIST, $COL_CATEGORY)"

        // Serves channel queries by playlist ordered or filtered by channel number.
        private const val SQL_CREATE_IDX_CHANNELS_NUMBER =
            "CREATE INDEX IF NOT EXISTS idx_channels_playlist_number " +
                "ON $TABLE_CHANNELS ($COL_PLAYLIST, $COL_CHANNEL_NUMBER)"

        // Serves lookups of favorite lists by playlist alone.
        private const val SQL_CREATE_IDX_FL_PLAYLIST = "CREATE INDEX IF NOT EXISTS idx_fl_playlist " +
                        "ON $TABLE_FAVORITE_LISTS ($COL_FL_PLAYLIST)"

        // Created only on fresh installs and in the v15 step, after the category column exists.
        private const val SQL_CREATE_IDX_FL_PLAYLIST_CATEGORY = "CREATE INDEX IF NOT EXISTS idx_fl_playlist_category " +
                        "ON $TABLE_FAVORITE_LISTS ($COL_FL_PLAYLIST, $COL_FL_CATEGORY)"

        // Serves item lookups by list_id, which the cascade delete from favorite_lists also
        // filters on.
        private const val SQL_CREATE_IDX_FI_LIST_ID = "CREATE INDEX IF NOT EXISTS idx_fi_list_id " +
                        "ON $TABLE_FAVORITE_ITEMS ($COL_FI_LIST_ID)"

        // Same pairing as the EPG DDL: channel first, then start time.
        private const val SQL_CREATE_EPG_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_epg_channel_start " +
                "ON $TABLE_EPG_PROGRAMS ($COL_EPG_CHANNEL_ID, $COL_EPG_START)"
    }

    /**
     * Runs in the constructor, before any connection is opened, so the setting applies when the
     * database is first opened.
     */
    init
    {
        // Write-ahead logging lets readers go on while one writer commits.
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * SQLiteOpenHelper calls this on each open, before onCreate, onUpgrade or onOpen.
     */
    override fun onConfigure(db: SQLiteDatabase)
    {
        super.onConfigure(db)
        // The foreign_keys setting is per connection and has no effect inside a transaction, so it
        // must be set here. Without it the favorite_items cascade never fires.
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Runs only when the file has no schema yet, and builds the final schema directly instead of
     * replaying onUpgrade; SQLiteOpenHelper wraps it in a transaction. It creates no known_streams
     * table, and it leaves channels_fts empty.
     */
    override fun onCreate(db: SQLiteDatabase)
    {
        db.execSQL(SQL_CREATE_CHANNELS)
        // The unique index is built while channels is still empty, so no existing duplicates can
        // make it fail.
        db.execSQL(SQL_CREATE_CHANNELS_UNIQUE_INDEX)
        db.execSQL(SQL_CREATE_PLAYLIST_META)
        db.execSQL(SQL_CREATE_EPG_PROGRAMS)
        db.execSQL(SQL_CREATE_EPG_INDEX)
        db.execSQL(SQL_CREATE_CHANNEL_NUMBERS)
        db.execSQL(SQL_CREATE_FAVORITE_LISTS)
        db.execSQL(SQL_CREATE_FAVORITE_ITEMS)
        db.execSQL(SQL_CREATE_WATCH_PROGRESS)
        db.execSQL(SQL_CREATE_CATEGORY_SETTINGS)
        db.execSQL(SQL_CREATE_REMINDERS)
        db.execSQL(SQL_CREATE_IDX_REMINDERS_START)
        db.execSQL(SQL_CREATE_IDX_CHANNELS_CATEGORY)
        db.execSQL(SQL_CREATE_IDX_CHANNELS_NUMBER)
        db.execSQL(SQL_CREATE_IDX_FL_PLAYLIST)
        db.execSQL(SQL_CREATE_IDX_FL_PLAYLIST_CATEGORY)
        db.execSQL(SQL_CREATE_IDX_FI_LIST_ID)
        db.execSQL(SQL_CREATE_IDX_CS_PLAYLIST_TYPE)
        // FTS table rows are linked to channels only by docid = _id; nothing here fills or syncs
        // them.
        db.execSQL(SQL_CREATE_CHANNELS_FTS)
    }

    /**
     * Steps are independent ifs, not else-ifs, so an old database runs every later step in
     * ascending order. From version 12 to 21 that means steps 13 through 21. Later steps rely on
     * earlier ones: v15 expects favorite_lists from v4, and v10 copies from the watch_progress
     * made in v5. SQLiteOpenHelper runs the whole call in one transaction, so a thrown
     * SQLiteException outside the FTS try blocks rolls back every step.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    {
        if (oldVersion < 2)
        {
            db.execSQL(SQL_CREATE_EPG_PROGRAMS)
            db.execSQL(SQL_CREATE_EPG_INDEX)
        }
        if (oldVersion < 3)
        {
            // SQLite rejects ADD COLUMN ... NOT NULL without a default, so DEFAULT 0 is required
            // here and also fills existing rows.
            db.execSQL("ALTER TABLE $TABLE_CHANNELS ADD COLUMN $COL_CHANNEL_NUMBER INTEGER NOT NULL DEFAULT 0")
            db.execSQL(SQL_CREATE_CHANNEL_NUMBERS)
            // This single-table favorites layout exists only between v3 and v4; the v4 step drops
            // it, so a database coming from below 3 creates it and then drops it in the same
            // upgrade.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS favorites (
                playlist_url TEXT NOT NULL, channel_number INTEGER NOT NULL,
                added_at INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (playlist_url, channel_number))""")
        }
        if (oldVersion < 4)
        {
            // Dropping favorites discards its rows; nothing copies them into the new list tables.
            db.execSQL("DROP TABLE IF EXISTS favorites")
            db.execSQL(SQL_CREATE_FAVORITE_LISTS)
            db.execSQL(SQL_CREATE_FAVORITE_ITEMS)
        }
        // The DDL already includes episode_id, so for databases older than 5 the v10 rebuild
        // copies from a table that already has the new shape.
        if (oldVersion < 5) { db.execSQL(SQL_CREATE_WATCH_PROGRESS) }

        if (oldVersion < 6)
        {
            // Aynı (playlist, stream) için tekrarlanan kayıtlardan yalnızca en yenisi kalır
            db.execSQL("""
                DELETE FROM $TABLE_CHANNELS
                WHERE $COL_ID NOT IN (
                  SELECT MAX($COL_ID) FROM $TABLE_CHANNELS
                  GROUP BY $COL_PLAYLIST, $COL_STREAM
                )""")
            // Rows with _id 3 and 7 and the same (playlist, stream) lose 3 and keep 7. Because
            // duplicates of (playlist, stream) are gone, the stricter (playlist, stream, group)
            // unique index cannot fail on existing rows.
            db.execSQL(SQL_CREATE_CHANNELS_UNIQUE_INDEX)
        }
        if (oldVersion < 7)
        {
            // Kategori, kanal numarası ve favori listeleri için indeksler
            db.execSQL(SQL_CREATE_IDX_CHANNELS_CATEGORY)
            // All CREATE INDEX statements use IF NOT EXISTS, so running them here is harmless if
            // an index already exists.
            db.execSQL(SQL_CREATE_IDX_CHANNELS_NUMBER)
            db.execSQL(SQL_CREATE_IDX_FL_PLAYLIST)
            db.execSQL(SQL_CREATE_IDX_FI_LIST_ID)
        }
        if (oldVersion < 8)
        {
            // Xtream kimlik bilgisi kolonları
            db.execSQL("ALTER TABLE $TABLE_META ADD COLUMN $COL_XTREAM_HOST TEXT")
            db.execSQL("ALTER TABLE $TABLE_META ADD COLUMN $COL_XTREAM_USERNAME TEXT")
            db.execSQL("ALTER TABLE $TABLE_META ADD COLUMN $COL_XTREAM_PASSWORD TEXT")
        }
        if (oldVersion < 9)
        {
            // HTTP önbellek alanları (etag/lastModified)
            db.execSQL("ALTER TABLE $TABLE_META ADD COLUMN $COL_ETAG TEXT")
            db.execSQL("ALTER TABLE $TABLE_META ADD COLUMN $COL_LAST_MODIFIED TEXT")
        }
        // SQLite cannot change a primary key with ALTER TABLE, so the table is copied into a new
        // one with the new key and then swapped in.
        if (oldVersion < 10)
        {
            // watch_progress tablosuna `episode_id` sütunu eklendi
            // Primary key'e dahil olduğundan mevcut kayıtları taşıyabilmek için tablo yeniden oluşturuluyor.
            // Mevcut tüm satırlar episode_id = '' ile migrate edilir.
            db.execSQL("""
            CREATE TABLE IF NOT EXISTS watch_progress_new (
                $COL_WP_PLAYLIST       TEXT    NOT NULL,
                $COL_WP_CHANNEL_NUMBER INTEGER NOT NULL,
                $COL_WP_EPISODE_ID     TEXT    NOT NULL DEFAULT '',
                $COL_WP_POSITION_MS    INTEGER NOT NULL DEFAULT 0,
                $COL_WP_DURATION_MS    INTEGER NOT NULL DEFAULT 0,
                $COL_WP_LAST_WATCHED   INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY ($COL_WP_PLAYLIST, $COL_WP_CHANNEL_NUMBER, $COL_WP_EPISODE_ID)
            )
        """)
            // Every copied row gets episode_id '', so each old (playlist, channel) key maps to
            // exactly one new key and the insert cannot collide.
            db.execSQL("""
            INSERT INTO watch_progress_new
                ($COL_WP_PLAYLIST, $COL_WP_CHANNEL_NUMBER, $COL_WP_EPISODE_ID,
                 $COL_WP_POSITION_MS, $COL_WP_DURATION_MS, $COL_WP_LAST_WATCHED)
            SELECT $COL_WP_PLAYLIST, $COL_WP_CHANNEL_NUMBER, '',
                   $COL_WP_POSITION_MS, $COL_WP_DURATION_MS, $COL_WP_LAST_WATCHED
            FROM $TABLE_WATCH_PROGRESS
        """)
            // Drop comes before rename because watch_progress_new cannot take a name that is still
            // in use.
            db.execSQL("DROP TABLE $TABLE_WATCH_PROGRESS")
            // Only the table is renamed; the column names already match the current constants.
            db.execSQL("ALTER TABLE watch_progress_new RENAME TO $TABLE_WATCH_PROGRESS")
        }
        if (oldVersion < 11)
        {
            // Xtream base URL'si meta tablosuna kaydediliyor
            db.execSQL("ALTER TABLE $TABLE_META ADD COLUMN $COL_XTREAM_BASE_URL TEXT")
        }
        if (oldVersion < 12)
        {
            // Xtream hesap bitiş tarihi; null kalabilir
            db.execSQL("ALTER TABLE $TABLE_META ADD COLUMN $COL_EXP_DATE INTEGER")
        }
        if (oldVersion < 13)
        {
            // Kategori ayarları tablosu
            db.execSQL(SQL_CREATE_CATEGORY_SETTINGS)
            db.execSQL(SQL_CREATE_IDX_CS_PLAYLIST_TYPE)
        }
        if (oldVersion < 14)
        {
            // known_streams tablosu ve first_import_done kolonu
            // Mevcut playlistlerde first_import_done=0
            db.execSQL(SQL_CREATE_KNOWN_STREAMS)
            db.execSQL(SQL_CREATE_IDX_KNOWN_STREAMS_PLAYLIST)
            // Existing playlist rows get first_import_done = 0 from the default.
            db.execSQL("ALTER TABLE $TABLE_META ADD COLUMN $COL_FIRST_IMPORT_DONE INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 15)
        {
            // Kategori bazlı listeler: varolan tüm listeler LIVE_TV kabul edilir.
            // Tables created by the v4 step above already have the category column.
            if (oldVersion >= 4)
                // A database below version 4 got favorite_lists from SQL_CREATE_FAVORITE_LISTS in
                // the v4 step, with category already in it. Adding the column again would throw a
                // duplicate column error and roll back the whole upgrade. Existing lists get
                // 'LIVE_TV'.
                db.execSQL("ALTER TABLE $TABLE_FAVORITE_LISTS " +
                        "ADD COLUMN $COL_FL_CATEGORY TEXT NOT NULL DEFAULT 'LIVE_TV'")
            // Runs in both cases, because the category column exists by this point either way.
            db.execSQL(SQL_CREATE_IDX_FL_PLAYLIST_CATEGORY)
        }
        if (oldVersion < 16)
        {
            // Sunucu ID'si. Nullable; eski playlistlerde null.
            db.execSQL("ALTER TABLE $TABLE_META ADD COLUMN $COL_SERVER_ID TEXT")
        }
        if (oldVersion < 17)
        {
            // Eski (playlist, stream) indeksi yerine grubu da içeren benzersiz indeks
            db.execSQL("DROP INDEX IF EXISTS idx_channels_playlist_stream")
            // If the v6 step already created this index, IF NOT EXISTS makes this a no-op.
            db.execSQL(SQL_CREATE_CHANNELS_UNIQUE_INDEX)
            // Nullable with no default, so channels that existed before v17 keep null in added_ts.
            db.execSQL("ALTER TABLE $TABLE_CHANNELS ADD COLUMN $COL_ADDED_TS INTEGER")
            // known_streams tablosu kaldırılıyor
            db.execSQL("DROP TABLE IF EXISTS $TABLE_KNOWN_STREAMS")
        }
        if (oldVersion < 18)
        {
            // Kanal başına rating ve playlist başına stream çıkış formatı.
            // Nullable; eski kayıtlarda null
            db.execSQL("ALTER TABLE $TABLE_CHANNELS ADD COLUMN $COL_RATING TEXT")
            db.execSQL("ALTER TABLE $TABLE_META ADD COLUMN $COL_OUTPUT_FORMAT TEXT")
        }
        if (oldVersion < 19)
        {
            // FTS4 sanal tablo ekleniyor
            // Mevcut kanallar docid=_id eşleşmesiyle aktarılır
            try
            {
                // A failure here is swallowed, so the upgrade can finish without a channels_fts
                // table; the v20 DELETE then also throws and is caught.
                db.execSQL(SQL_CREATE_CHANNELS_FTS)
                // docid takes channels._id, so a search hit's docid can be joined back to
                // channels; COALESCE stores a null group as ''.
                db.execSQL("INSERT INTO $TABLE_CHANNELS_FTS (docid, name, $COL_GROUP, $COL_PLAYLIST) " +
                        "SELECT $COL_ID, $COL_NAME, COALESCE($COL_GROUP, ''), $COL_PLAYLIST FROM $TABLE_CHANNELS")

            } catch (_: SQLiteException) { // FTS hatası yükseltmeyi durdurmaz

            }
        }

        if (oldVersion < 20)
        {
            // FTS tablosu kanallardan yeniden dolduruluyor; yineleme güvenli
            // (DELETE eski içerikleri temizler, INSERT yeniden ekler)
            try
            {
                // From a version below 19, both steps run: v19 fills the FTS table and this step
                // clears and refills it. Clearing first avoids inserting a docid that is already
                // present. From exactly 19, only this refill runs.
                db.execSQL("DELETE FROM $TABLE_CHANNELS_FTS")
                db.execSQL("INSERT INTO $TABLE_CHANNELS_FTS (docid, name, $COL_GROUP, $COL_PLAYLIST) " +
                    "SELECT $COL_ID, $COL_NAME, COALESCE($COL_GROUP, ''), $COL_PLAYLIST " +
                        "FROM $TABLE_CHANNELS")
            }
            catch (_: SQLiteException)
            {
                // FTS hatası yükseltmeyi durdurmaz
            }
        }
        // Also added to onCreate, so fresh installs and upgraded ones both end with reminders and
        // its start index.
        if (oldVersion < 21) {
            // v21: Hatırlatıcılar tablosu
            db.execSQL(SQL_CREATE_REMINDERS)
            // IF NOT EXISTS keeps this safe to run even if the index already exists.
            db.execSQL(SQL_CREATE_IDX_REMINDERS_START)
        }
    }
}
