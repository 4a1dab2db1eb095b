package com.brilato.coldplayer.domain.message

import android.app.Activity
import android.content.Context
import com.brilato.coldplayer.data.diag.AdminMessage
import com.brilato.coldplayer.data.diag.DiagApiClient
import com.brilato.coldplayer.data.license.SignatureValidator
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import com.brilato.coldplayer.ui.common.showAdminMessageDialog
import com.brilato.coldplayer.util.AppLog
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holt Admin-Nachrichten vom Worker und zeigt sie als Modal im
 * Player. Mehrere eingehende Nachrichten werden in einer FIFO-Queue
 * gehalten — die naechste wird erst angezeigt, wenn das vorige Modal
 * geschlossen wurde.
 *
 * Ablauf pro Nachricht:
 *  1. fetchMessages() liefert die Liste der AdminMessages.
 *  2. Signatur via SignatureValidator verifizieren (nur wenn ein
 *     Signierungs-Schluessel gesetzt ist). Bei ungueltiger Signatur wird
 *     die Nachricht verworfen (nicht zur Queue hinzugefuegt).
 *  3. Zur Queue hinzufuegen, falls id noch nicht gesehen.
 *  4. showNext() entnimmt die naechste Nachricht und oeffnet ein Modal.
 *     Nach dem Schliessen: markMessageRead() an den Worker, dann
 *     showNext() fuer die naechste Nachricht.
 */
object MessageSync {

    private const val TAG = "MessageSync"

    // Application-Scope fuer Fire-and-Forget-Operationen. Nicht an einen
    // Activity-Lifecycle gebunden.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * queue and queuedIds are read and changed only while holding queue's monitor.
     */
    private val queue = ArrayDeque<AdminMessage>()
    private val queuedIds = mutableSetOf<String>()

    @Volatile
    private var dialogShowing = false

    @Volatile
    private var signingKey: ByteArray? = null

    /**
     * Initialisiert den Manager mit dem App-Context und dem Signierungs-
     * Schluessel.
     */
    fun init(context: Context, key: ByteArray?) {
        // ApplicationContext statt Activity-Context halten.
        this.appContext = context.applicationContext
        this.signingKey = key
    }

    /**
     * Test-Helper: setzt den Signing-Schluessel zum Verify-Test.
     */
    internal fun initForTest(key: ByteArray) {
        this.signingKey = key
    }

    /**
     * Test-Helper: setzt den internen Zustand zurueck.
     */
    internal fun resetForTest() {
        synchronized(queue) {
            queue.clear()
            queuedIds.clear()
        }
        dialogShowing = false
    }

    /**
     * Test-Helper: gibt die Queue-Groesse zurueck.
     */
    internal fun queuedCount(): Int = synchronized(queue) { queue.size }

    @Volatile
    private var appContext: Context? = null

    /**
     * Pollt den Worker nach neuen Nachrichten. Signatur wird verifiziert;
     * ohne Signierungs-Schluessel passiert nichts. Bereits gesehene
     * Nachrichten (queuedIds) werden ignoriert.
     */
    suspend fun fetchAndQueue(deviceId: String, deviceToken: String) {
        // Kompletter Catch — nie eine Exception nach aussen werfen.
        // Faengt auch CancellationException.
        try {
        // With no key, no request is sent and nothing is queued.
        val key = signingKey ?: return  // ohne Key keine Verifizierung
        val result = DiagApiClient.fetchMessages(deviceId, deviceToken)
        if (result !is DiagApiClient.MessagesResult.Success) {
            // Empty/Ignored: nichts zu tun.
            return
        }
        // Holding the lock for the whole batch means showNext only sees the queue once every
        // message in the batch has been checked.
        synchronized(queue) {
            for (msg in result.messages) {
                val sigValid = SignatureValidator.validateMessageResponse(
                    messageId = msg.id,
                    deviceId = msg.deviceId,
                    text = msg.text,
                    timestamp = msg.timestamp,
                    nonce = msg.nonce,
                    signature = msg.signature,
                    signingKey = key,
                )
                // A rejected message is not added to queuedIds, so a later fetch that returns it
                // with a valid signature can still queue it.
                if (!sigValid) {
                    AppLog.w(TAG, "Nachricht ${msg.id} verworfen: ungueltige Signatur")
                    continue
                }
                // queuedIds is cleared only by resetForTest, so an id stays recorded after
                // showNext removes its message, and a later fetch never queues that message again.
                if (msg.id !in queuedIds) {
                    queuedIds.add(msg.id)
                    queue.addLast(msg)
                }
            }
        }
        } catch (t: Throwable) {
            AppLog.w(TAG, "fetchAndQueue still fehlgeschlagen: ${t.message}")
        }
    }

    /**
     * Holt device_id + token aus LicenseSecurePrefs und ruft fetchAndQueue
     * auf, sofern beide vorhanden sind.
     */
    suspend fun fetchAndQueueFromPrefs(context: Context) {
        val deviceId = LicenseSecurePrefs.getDeviceId(context)
        val deviceToken = LicenseSecurePrefs.getDeviceToken(context)
        // A blank value counts as missing, so no request is made.
        if (deviceId.isNullOrBlank() || deviceToken.isNullOrBlank()) return
        fetchAndQueue(deviceId, deviceToken)
    }

    /**
     * Zeigt die naechste Nachricht aus der Queue als Modal. Scheitert
     * still, wenn kein Dialog erlaubt ist (Activity beendet/zerstoert,
     * bereits ein Dialog aktiv). Der [context] sollte die aktuelle Activity sein.
     */
    fun showNext(context: Context) {
        if (dialogShowing) return
        val activity = context as? Activity
        // Only an Activity gets the lifecycle check. Any other context goes straight on to the
        // queue.
        if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
        // The message leaves the queue before the dialog opens, so a second showNext cannot pick
        // it up again.
        val msg = synchronized(queue) { queue.removeFirstOrNull() } ?: return
        dialogShowing = true
        showAdminMessageDialog(context, msg) {
            // The flag must be cleared before the recursive showNext below, or that call would
            // return at once.
            dialogShowing = false
            // Nach Schliessen: Mark-as-read an den Worker, dann naechste Nachricht.
            // Eigene appContext-Aufloesung statt des Lambda-Contexts, falls der
            // Activity-Context zwischenzeitlich freigegeben wurde.
            val ctx = appContext ?: context.applicationContext
            val deviceId = LicenseSecurePrefs.getDeviceId(ctx)
            val deviceToken = LicenseSecurePrefs.getDeviceToken(ctx)
            // Mark-as-read is skipped when credentials are missing or blank, but the next message
            // is still shown.
            if (!deviceId.isNullOrBlank() && !deviceToken.isNullOrBlank()) {
                scope.launch {
                    DiagApiClient.markMessageRead(msg.id, deviceId, deviceToken)
                }
            }
            // Reuses the original context. If that activity is finishing or destroyed, the rest of
            // the queue waits for the next showNext call.
            showNext(context)
        }
    }
}
