package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import com.brilato.coldplayer.player.isRejectedCertificate
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Xtream Codes credentials'larından playlist içe aktar.
 *
 * Canlı TV hemen yüklenir (kritik yol). Film/Dizi kataloğu arka planda tamamlanır.
 */
suspend fun PlaylistRepository.importPlaylistViaXtreamApi(
    creds: XtreamCredentials,
    forceReset: Boolean,
    url: String,
    name: String?,
): PlaylistRepository.ImportResult.Success {
    // HTTPS→HTTP fallback: kısa timeout ile HTTPS test et — başarısız olursa credentials'ı HTTP'ye düşür.
    var effectiveCreds = creds
    if (creds.baseUrl.startsWith("https://", ignoreCase = true)) {
        try {
            val testUrl = java.net.URL(
                "${creds.baseUrl}/player_api.php" +
                    "?username=${creds.username}&password=${creds.password}",
            )
            (testUrl.openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 5_000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "ColdPlayer/1.0")
            }.also { it.connect() }.disconnect()
            // HTTPS çalışıyor → HTTPS kullan
        } catch (e: java.io.IOException) {
            // HTTPS bağlanamadı (connection refused, SSL hatası vb.) → HTTP'ye düş; reddedilen sertifikada HTTPS kalır
            if (!isRejectedCertificate(e)) {
                effectiveCreds = creds.copy(
                    baseUrl = "http://" + creds.baseUrl.drop(8),
                )
                android.util.Log.d("ColdPlayer/Import", "HTTP-Fallback → HTTP: ${effectiveCreds.baseUrl}")
            }
        } catch (e: Exception) {
            // Diğer hatalar (SecurityException vb.) — HTTPS ile devam et
        }
    }
    // Re-import: önceki kayıttaki çıkış formatını koru.
    // Sadece kullanıcı açıkça belirlemişse (effectiveCreds.outputFormat != null) o kullanılır.
    val previousMeta = if (!forceReset) playlistMetaDao.getByUrl(url) else null
    val resolvedFormat = effectiveCreds.outputFormat
        ?: previousMeta?.outputFormat
    if (resolvedFormat != null && effectiveCreds.outputFormat == null) {
        effectiveCreds = effectiveCreds.copy(outputFormat = resolvedFormat)
    }

    val (categoryMap, vodCategoryMap, seriesCategoryMap, streams, vodList, seriesList) = coroutineScope {
        // Kategoriler + canlı stream'ler + VOD (tümü film) + dizi listesini paralel çek
        val deferredCatalog = async {
            fetchXtreamFetchResult(effectiveCreds)
        }

        deferredCatalog.await()
    }

    if (forceReset) clearChannelsOnly(url)

    val existingNumbers = channelNumberDao.loadAll(url)
    var nextNumber = (existingNumbers.values.maxOrNull() ?: 0) + 1
    var totalCount = 0
    val batch = ArrayList<com.brilato.coldplayer.data.db.entity.ChannelEntity>(10_000)
    val newNumbers = java.util.LinkedHashMap<String, Int>()

    fun flushBatch() {
        if (batch.isEmpty()) return
        channelDao.insertAll(batch)
        channelNumberDao.insertBatch(url, newNumbers)
        totalCount += batch.size
        batch.clear()
        newNumbers.clear()
        _importProgress.tryEmit(PlaylistRepository.ImportProgress.Parsing(totalCount))
    }

    // Aşama: Parse — canlı TV yükleme başlıyor
    _importProgress.tryEmit(PlaylistRepository.ImportProgress.Parsing(0))
    for (stream in streams) {
        val categoryName = categoryMap[stream.categoryId] ?: stream.categoryId
        val streamUrl = effectiveCreds.liveStreamUrl(stream.streamId)
        val channelNumber = existingNumbers[streamUrl]
            ?: newNumbers.getOrPut(streamUrl) { nextNumber++ }
        val channel = com.brilato.coldplayer.data.playlist.model.Channel(
            playlistUrl = url,
            name = stream.name,
            logoUrl = stream.streamIcon,
            tvgId = stream.epgChannelId,
            groupTitle = categoryName,
            streamUrl = streamUrl,
            category = com.brilato.coldplayer.data.playlist.model.ChannelCategory.LIVE_TV,
            channelNumber = channelNumber,
        )
        batch.add(com.brilato.coldplayer.data.db.entity.ChannelEntity.fromDomain(channel))
        if (batch.size >= 10_000) flushBatch()
    }
    flushBatch()

    // Stream sayısını Finished event'ine dahil et
    val estimatedStreamCount = streams.size + vodList.size + seriesList.size

    // EPG URL + kullanıcı bilgisi
    val epgUrl = "${effectiveCreds.baseUrl}/xmltv.php" +
        "?username=${effectiveCreds.username}&password=${effectiveCreds.password}"
    val userInfo = XtreamApi.fetchUserInfo(effectiveCreds)

    val readyResult = PlaylistRepository.ImportResult.Success(estimatedStreamCount)

    playlistMetaDao.insertOrUpdate(
        com.brilato.coldplayer.data.db.entity.PlaylistMetaEntity(
            url = url,
            name = name ?: extractPlaylistName(url),
            epgUrls = epgUrl,
            lastUpdated = System.currentTimeMillis(),
            xtreamHost = effectiveCreds.host,
            xtreamUsername = effectiveCreds.username,
            xtreamPassword = effectiveCreds.password,
            xtreamBaseUrl = effectiveCreds.baseUrl,
            expDate = userInfo?.expDate,
            outputFormat = effectiveCreds.outputFormat,
        ),
    )
    setPlaylistUrl(url)

    // Arka plan film/dizi numaralandırması buradan devam eder
    val readyNumber = nextNumber

    // Finished event fırlat — canlı TV hazır; film/dizi arka planda yüklenir.
    isVodSeriesImporting = true
    _importProgress.tryEmit(PlaylistRepository.ImportProgress.Finished(readyResult))

    // VOD + Series kataloğu arka planda çek ve yaz
    vodSeriesBackgroundJob = repoScope.launch {
        importVodAndSeriesPhase2(
            vodStreams = vodList,
            seriesList = seriesList,
            vodCategoryMap = vodCategoryMap,
            seriesCategoryMap = seriesCategoryMap,
            effectiveCreds = kotlin.jvm.internal.Ref.ObjectRef<XtreamCredentials>().apply { element = effectiveCreds },
            url = url,
            phase2StartNumber = readyNumber,
            existingNumbers = existingNumbers,
        )
    }

    return readyResult
}
