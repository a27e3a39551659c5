/*
 * Runs a bound Android service that syncs per-key state strings and bookmark files between a
 * client app and a Google Drive sync folder. Clients send messages to IncomingHandler through the
 * Messenger binder, and each request is handed to a BackgroundTask whose result goes back to the
 * client's replyTo messenger. Uploads that cannot reach Drive are written to a local cache
 * directory. A network callback is then registered so that uploadSyncCache retries them when a
 * network becomes available; it is unregistered once the cache is empty. The companion object
 * holds the shared state: the live service instance, the foreground and callback flags, the wake
 * and Wi-Fi locks, and the time of the last remote cleanup.
 */
package com.weldabex.avarSync

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.os.RemoteException
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.services.drive.model.File as DriveFile
import com.google.api.services.drive.model.Property
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.weldabex.avarSync.chrome.GoogleDriveSupport

import app.state.AndroidIds
import app.state.StateManager
import app.taskutil.AppContext
import app.taskutil.AppLog
import app.taskutil.BackgroundTask
import app.taskutil.FileEx
import app.taskutil.FileUtil

import daldaria.AvarConnector

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList

/**
 * Holds the driveSupport helper and the client messenger saved by the start request; the rest of
 * its state lives in the companion object, so background tasks can reach it without a service
 * reference.
 */
class StateSyncService : Service() {
    /**
     * Set by the MSG_GSYNC_START request and read by sendSyncCanceled; it stays null until a
     * client has sent that request.
     */
    private var replyMessenger: Messenger? = null
    private var driveSupport: GoogleDriveSupport? = null
    /**
     * Messenger whose binder onBind returns; every client request reaches IncomingHandler through
     * it.
     */
    private val incomingMessenger = Messenger(IncomingHandler())

    /**
     * Nested rather than inner, so it reaches the service through getService() and drops a message
     * when no instance is live; it runs on the main looper, so slow work is handed to
     * BackgroundTask.
     */
    class IncomingHandler() : Handler(Looper.getMainLooper()) {
        override fun handleMessage(inMsg: Message) {
            val service = getService() ?: return
            when (inMsg.what) {
                // Stores the caller's replyTo for later cancel notices, then replies with the
                // account once driveSupport has connected; if driveSupport is null nothing is
                // sent.
                2001 -> { // MSG_GSYNC_START
                    service.replyMessenger = inMsg.replyTo
                    val ds = service.driveSupport
                    ds?.connectThen {
                        replyWithAccount(service, inMsg)
                    }
                }
                // The cache path is built from the key parsed out of the state string, e.g. key
                // abc gives .uplCache/abc.state; a null key or missing syncStr gets no reply.
                2020 -> { // MSG_UPLOAD_STATE
                    val syncStr = inMsg.data?.getString("syncStr")
                    AppLog.debug("Received MSG_UPLOAD_STATE: ", syncStr)
                    if (syncStr != null) {
                        val messenger: Messenger? = inMsg.replyTo
                        val hash = StateManager.parseKey(syncStr)
                        if (hash != null) {
                            val path = cacheDir.absolutePath + '/' + hash + ".state"
                            // A key containing segments such as ../ resolves outside the cache, so
                            // the request is ignored without a reply.
                            if (isInCacheDir(path))
                                BackgroundTask.createDefault(UploadStateTask(hash, syncStr, path, service, messenger)).executeSafely()
                        }
                    }
                }
                2021 -> { // MSG_GET_SYNC_DATA: get sync files, if they are new, or the caller has no such files
                    // Without data or a replyTo there is nobody to answer, so the request is
                    // dropped.
                    if (inMsg.data == null || inMsg.replyTo == null)
                        return
                    val fileHash = inMsg.data.getString("fileHash")
                    AppLog.debug("Received MSG_GET_SYNC_DATA, fileHash: ", fileHash)
                    // getLong yields 0 when the key is absent, so any remote bookmark file with a
                    // positive modified time counts as newer.
                    val lastBmkSyncTime: Long = inMsg.data.getLong("lastBmkSyncTime")
                    val mergeBmkUri = inMsg.data.getString("mergeBmkUri")
                    AppLog.debug("mergeBmkUri: ", mergeBmkUri)
                    val replyMessenger = inMsg.replyTo
                    // A null fileHash gets no reply; a fileHash of 0 also ends without a reply
                    // inside SyncDataTask.
                    if (fileHash != null)
                        BackgroundTask.createDefault(SyncDataTask(fileHash, mergeBmkUri, lastBmkSyncTime, replyMessenger)).executeSafely()
                }
                2024 -> { // MSG_UPLOAD_BOOKMARKS
                    val uriStr = inMsg.data?.getString("uriStr")
                    val fname = inMsg.data?.getString("fname")
                    AppLog.debug("Got MSG_UPLOAD_BOOKMARKS, fname: ", fname, ", uriStr: ", uriStr)
                    // Only names ending in .bmk are accepted, which also guarantees that
                    // UploadBookmarkTask finds a dot to cut the name at.
                    if (uriStr != null  &&  fname != null && fname.endsWith(".bmk"))
                        BackgroundTask.createDefault(UploadBookmarkTask(fname, uriStr)).executeSafely()
                }
                2022 -> { // MSG_ENABLE_SYNC
                    // arg1 of 1 stores true and replies with the account. arg1 of 0 stores false,
                    // stops network watching and deletes every file in the upload cache, so
                    // pending uploads are dropped.
                    val prefs = AppContext.getDefaultPrefs()
                    prefs.edit().putBoolean("syncEnabled", inMsg.arg1 == 1).apply()
                    if (inMsg.arg1 == 0) {
                        unregisterNetCallback()
                        // cacheDir.list() returns null on an I/O error, in which case nothing is
                        // deleted.
                        val cachedFiles = cacheDir.list()
                        if (cachedFiles != null) {
                            for (cachedFile in cachedFiles) {
                                val strPath = cacheDir.absolutePath + '/' + cachedFile
                                File(strPath).delete()
                            }
                        }
                    } else {
                        // The reply reuses the MSG_ENABLE_SYNC code and carries accountName only
                        // when one is known.
                        val outMsg = Message.obtain()
                        outMsg.what = 2022

                        val accountName = GoogleDriveSupport.getAccountName()
                        if (accountName != null) {
                            val bundle = Bundle()
                            bundle.putString("accountName", accountName)
                            outMsg.data = bundle
                        }
                        try {
                            inMsg.replyTo?.send(outMsg)
                        } catch (e: RemoteException) {
                            AppLog.error("Could not send MSG_GSYNC_START reply message.")
                            e.printStackTrace()
                        }
                    }
                }
                else -> super.handleMessage(inMsg)
            }
        }
    }

    /**
     * Sets the shared instance so IncomingHandler and the companion helpers can find the running
     * service.
     */
    override fun onCreate() {
        instance = this
        if (driveSupport == null)
            driveSupport = GoogleDriveSupport.getInstance()
        AppLog.debug("StateSyncService from onCreate()")
    }

    override fun onBind(intent: Intent): IBinder? {
        AppLog.debug("StateSyncService: onBind()")
        val avarVer = intent.getIntExtra("AVAR_VERSION", 0)
        // A client reporting a version below this value, or none at all (default 0), gets no
        // binder; AvarConnector.checkAvarVersion runs a second later on the main thread instead.
        if (avarVer < 1625000000) {
            Handler(Looper.getMainLooper()).postDelayed( {
                AvarConnector.checkAvarVersion()
            },1000L)
            return null
        }
        // Repeats the onCreate setup so the binder is not handed out with a null driveSupport or
        // instance.
        if (driveSupport == null)
            driveSupport = GoogleDriveSupport.getInstance()
        instance = this
        return incomingMessenger.getBinder()
    }

    override fun onDestroy() {
        // Clearing the instance makes IncomingHandler ignore messages and keeps tasks from
        // updating this service's notification.
        instance = null
    }

    // Tapping the upload notification sends its cancel action here
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the notif-act value 2 placed by buildNotification's PendingIntent removes the
        // notification; START_NOT_STICKY keeps the system from restarting the service after it is
        // killed.
        if (intent != null && intent.hasExtra("notif-act") && intent.getIntExtra("notif-act", 0) == 2)
            removeNotification()
        return START_NOT_STICKY
    }

    fun showNotification(progress: Int, info: String, ongoing: Boolean) {
        // Skips the update while the screen is not interactive. The first notification shown
        // promotes the service with startForeground, and later ones replace it under the same
        // NOTIFICATION_ID; progress is a 0–100 percentage.
        val pm = getSystemService(POWER_SERVICE) as PowerManager?
        if (pm != null && ! pm.isInteractive)
            return  // it's off, don't wakelock...
        val notification = buildNotification(progress, info, ongoing)
        if (notification != null) {
            if (foregroundStarted)
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
            else {
                startForeground(NOTIFICATION_ID, notification)
                foregroundStarted = true
            }
        }
    }

    fun removeNotification() {
        try {
            // Leaves foreground state and cancels the notification by ID; any exception is logged
            // rather than passed on to the task's result callback.
            stopForeground(true)
            val notificationManager = getApplicationContext().getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(NOTIFICATION_ID)
        } catch (e: Exception) {
            AppLog.error("Exception in doRemoveNotification(): ", e)
            e.printStackTrace()
        }
    }

    fun sendSyncCanceled() {
        // Notifies the client that saved its replyTo through MSG_GSYNC_START that sync was
        // canceled; without such a client it does nothing.
        if (replyMessenger == null)
            return
        val outMsg = Message.obtain()
        outMsg.what = 2105 // SYNC_CANCELED
        AppLog.debug("Sending SYNC_CANCELED message to @Voice...")
        try {
            replyMessenger!!.send(outMsg)
            AppLog.debug("- done.")
        } catch (e : RemoteException) {
            AppLog.debug("Could not send SYNC_CANCELED message.")
            e.printStackTrace()
        }
    }

    fun startForegroundNotification() {
        val context = SyncApp.getContext()
        try {
            // On Android 8 and later, starts this service as a foreground service and promotes the
            // live instance with a progress-0 notification; older versions use a plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(Intent(context, StateSyncService::class.java))
                AppLog.debug("CacheUploadService startForeground() from onServiceConnected()")
                instance?.startForeground(NOTIFICATION_ID, buildNotification(0, "Cache upload progress", true))
                foregroundStarted = true
            } else
                context.startService(Intent(context, StateSyncService::class.java))
            foregroundStarted = true
        } catch (fse: Exception) {
            // Android 12 and later can refuse a foreground start with
            // ForegroundServiceStartNotAllowedException; only that case is logged and swallowed,
            // and any other exception propagates to the caller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && fse is ForegroundServiceStartNotAllowedException)
                AppLog.debug("Ignore ForegroundServiceStartNotAllowedException")
            else
                throw fse
        }
    }

    companion object {
        /**
         * Channel ID used by buildNotification both to create the channel and to post every
         * notification.
         */
        val channelId = "com.example.avarSync.N1"
        const val NOTIFICATION_ID = 3000

        /**
         * Both directories are resolved under the app's external files directory and created when
         * the companion is first initialized; getExternalFilesDir must return non-null at that
         * point, or the !! throws.
         */
        val cacheDir: File = run {
            val ctx = SyncApp.getContext()
            val dir =  File(ctx.getExternalFilesDir(null)!!.absolutePath + "/.uplCache")
            dir.mkdirs()
            dir
        }

        val downloadDir: File = run {
            val ctx = SyncApp.getContext()
            val dir =  File(ctx.getExternalFilesDir(null)!!.absolutePath + "/.download")
            dir.mkdirs()
            dir
        }

        /**
         * Shared by the service and the tasks: once startForeground has run it switches
         * showNotification to plain updates and stops buildNotification from recreating the
         * channel.
         */
        private var foregroundStarted = false
        private var connectivityManager: ConnectivityManager? = null

        private var wifiLock: WifiManager.WifiLock? = null
        private var wakeLock: PowerManager.WakeLock? = null

        /**
         * Returns null whenever no service is created or bound, so callers must skip work that
         * needs the service.
         */
        fun getService() : StateSyncService? {
            return instance
        }

        private var instance: StateSyncService? = null

        /**
         * If driveSupport holds an error, launches InvisibleActivity with runOp 2 and replies with
         * arg1 0; otherwise replies with arg1 1, plus accountName when one is known. A null
         * driveSupport counts as no error.
         */
        private fun replyWithAccount(service: StateSyncService, inMsg: Message) {
            val ds = service.driveSupport
            val lastError = ds?.error
            val outMsg = Message.obtain()
            outMsg.what = 2001 // MSG_GSYNC_START
            if (lastError != null) {
                val tmpIntent = Intent(service, InvisibleActivity::class.java)
                tmpIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                tmpIntent.putExtra("runOp", 2)
                service.startActivity(tmpIntent)
                outMsg.arg1 = 0
            }
            else {
                val accountName = GoogleDriveSupport.getAccountName()
                if (accountName != null) {
                    val bundle = Bundle()
                    bundle.putString("accountName", accountName)
                    outMsg.data = bundle
                }
                outMsg.arg1 = 1
            }
            try {
                inMsg.replyTo?.send(outMsg)
            } catch (e: RemoteException) {
                AppLog.error("Could not send MSG_GSYNC_START reply message.")
                e.printStackTrace()
            }
        }

        private fun isInCacheDir(path: String) : Boolean {
            // Compares canonical paths, so .. segments and symlinks are resolved first; the
            // trailing separator stops a sibling such as .uplCacheX from passing the prefix test.
            val basePath = cacheDir.canonicalPath + File.separator
            return File(path).canonicalPath.startsWith(basePath)
        }

        private fun isSyncFile(dir: File, fn: String) : Boolean {
            // Accepts only names ending in .state or .bmk.
            return fn.endsWith(".state") || fn.endsWith(".bmk")
        }

        /**
         * Does nothing when the cache holds no sync files. Otherwise it takes the wake and Wi-Fi
         * locks, goes foreground if the service is live and starts UploadSyncCacheTask, whose
         * result releases the locks again.
         */
        fun uploadSyncCache() {
            // Get array of sync file names (.state, .bmk)
            val syncFiles: Array<String>? = cacheDir.list { dir, name -> isSyncFile(dir, name) }
            if (syncFiles != null && syncFiles.isNotEmpty()) {
                acquireWakeLock()
                val service = getService()
                service?.startForegroundNotification()
                BackgroundTask.createDefault(UploadSyncCacheTask(syncFiles)).executeSafely()
            }
        }

        /**
         * 0 means not yet loaded; uploadPendingFiles reads the stored value from preferences on
         * first use.
         */
        private var lastRemoteCleanTime: Long = 0L

        /**
         * Uploads the given cache file names, then decides from what remains in the cache whether
         * to keep watching the network.
         */
        private class UploadSyncCacheTask(private val fnames: Array<String>) : BackgroundTask.TaskCallback<Int>() {
            override fun compute(): Int {
                try {
                    // Now, try uploading
                    val gds = GoogleDriveSupport.getInstance()
                    gds.connectThen {
                        uploadPendingFiles(gds, fnames)
                    }
                    // Tzzz... When no files to upload, let's go offline
                    if (cacheDir.list()?.isEmpty() != false)
                        unregisterNetCallback()
                    else
                        registerNetCallback()
                } catch (e: Exception) {
                    AppLog.debug("Exception in uploadSyncCache(): ", e)
                }
                return 0
            }
            /**
             * The result is fixed at 0, and onUploadFinished ignores it: it removes the
             * notification if a service is live and releases the locks.
             */
            override fun onResult(result: Int) {
                onUploadFinished(result)
            }

            fun onUploadFinished(result: Int) {
                instance?.removeNotification()
                releaseLocks()
            }
        }

        /**
         * Returns early if driveSupport reports an error. Remote files are listed once up front so
         * that each state file's mod_time can be compared without another request.
         */
        private fun uploadPendingFiles(gds: GoogleDriveSupport, fnames: Array<String>) {
            try {
                val ge = gds.error
                if (ge != null) {
                    AppLog.error("Error in GoogleDriveSupport init(): ", ge)
                    return
                }
                // Make sure we have the sync folder on Google Drive
                val syncFolder: DriveFile? = gds.syncFolder
                if (syncFolder != null) {
                    // Get all sync files from Google Drive, we need the properties
                    val driveFiles = gds.listFilesInFolder(syncFolder.id, null, "title")

                    // Loop through all sync-related files in the upload cache
                    var prgs = 0
                    for (fn in fnames) {
                        val service = getService()
                        if (service != null) {
                            ++prgs
                            // Progress is the share of files reached so far: with 3 files the bar
                            // shows 33, 66 and then 100.
                            service.showNotification(prgs * 100 / fnames.size, "Uploading", true)
                        }
                        val path = cacheDir.absolutePath + '/' + fn
                        // Field 4 of a bookmark's first line, if present, is used as the hex
                        // mod_time; otherwise the current time in hex is used. The file is
                        // uploaded with that time and the device's Android ID and is deleted
                        // locally only if the upload returned a file.
                        if (fn.endsWith(".bmk")) {
                            val line = FileUtil.readFirstLine(path)
                            val sts = StateManager.PIPE_PATTERN.split(line)
                            var timeHex = if (sts.size > 4) sts[4] else  java.lang.Long.toHexString(System.currentTimeMillis())
                            val props = ArrayList<Property>()
                            props.add(Property().setKey("mod_time").setValue(timeHex))
                            props.add(Property().setKey("dev_id").setValue(AndroidIds.getAndroidId()))
                            val dfile = gds.createOrUpdateFile(fn, syncFolder.id, "text/plain",  path, props)
                            if (dfile != null) {
                                AppLog.debug("Uploaded ", fn)
                                File(path).delete()
                            }
                        }
                        else if (fn.endsWith(".state")) {
                            val stateLine = File(path).readText(Charsets.UTF_8)
                            // Split with a limit of 4, so the fourth field keeps any remaining
                            // separators; lines with fewer than 4 fields are discarded without an
                            // upload.
                            val sts = StateManager.PIPE_PATTERN.split(stateLine, 4)
                            if (sts.size < 4) {
                                File(path).delete()
                                continue
                            }
                            // Local time is decimal and Drive mod_time is hex. For line
                            // ab|cd|1000|..., the file ab.cd.state with mod_time 3e8 (1000) is not
                            // newer, so the local state overwrites it; with 3e9 (1001) the local
                            // copy is deleted without an upload.
                            val localTimeStamp = AppContext.parseDecimal(sts[2])
                            val df = driveFiles.find { it.getTitle() == sts[0] + "." + sts[1] + ".state" }
                            val timeString: String? = df?.properties?.find {it.key == "mod_time"}?.value
                            // With no matching Drive file, or no mod_time on it, the local state
                            // is uploaded over it.
                            if (timeString != null) {
                                val driveTimeStamp = AppContext.parseHex(timeString)
                                if (driveTimeStamp > localTimeStamp) {
                                    File(path).delete()
                                    continue
                                }
                            }
                            // Overwrite Google Drive
                            val retFile = gds.saveState(syncFolder.id, stateLine)
                            // The cache copy is kept when saveState returns null, so a later run
                            // retries it.
                            if (retFile != null) {
                                File(path).delete()
                            }
                        }
                    }
                    val now = System.currentTimeMillis()
                    if (lastRemoteCleanTime == 0L)
                        lastRemoteCleanTime = AppContext.getDefaultPrefs().getLong("mLastRemoteCleanTime", 0)
                    // Remote cleanup runs at most once per 24 hours (86,400,000 ms), and the time
                    // is persisted so that a restart does not rerun it early; with nothing stored
                    // both values are 0, and cleanup runs on the first pass.
                    if (now - lastRemoteCleanTime > 24 * 60 * 60 * 1000L) {
                        val fileIdsToDelete = java.util.ArrayList<String>()
                        val driveFiles = gds.listFilesInFolder(syncFolder.id, null, "title")
                        // The folder is listed again so that files just uploaded are included.
                        // Files with no properties, and files whose mod_time is over 30 days old
                        // (2,592,000,000 ms), are trashed; files with properties but no mod_time
                        // are kept.
                        for (df in driveFiles) {
                            if (df.properties == null)
                                fileIdsToDelete.add(df.id)
                            else {
                                val modTimeHex: String? = df.properties.find{it.key == "mod_time"}?.value
                                if (modTimeHex != null) {
                                    val msTime: Long = AppContext.parseHex(modTimeHex)
                                    if (now - msTime > 30 * 24 * 60 * 60 * 1000L) // 30 days in ms
                                        fileIdsToDelete.add(df.id)
                                }
                            }
                        }
                        if (fileIdsToDelete.isNotEmpty())
                            gds.trashFiles(fileIdsToDelete)
                        // The clean time is recorded even when nothing was trashed.
                        lastRemoteCleanTime = now
                        AppContext.getDefaultPrefs().edit().putLong("mLastRemoteCleanTime", lastRemoteCleanTime).apply()
                    }
                } else
                    AppLog.error("syncFolder is null in uploadSyncCache()")
            } catch (e: Exception) {
                AppLog.error("Exception in GoogleDriveSupport.init(): ", e)
            }
        }

        /**
         * Creates the locks only when no wake lock exists, so repeated calls before releaseLocks
         * do nothing; the wake lock times out after one hour (3,600,000 ms) even if it is never
         * released.
         */
        fun acquireWakeLock() {
            if (wakeLock == null) {
                var tag = "com.example.avar:downLinksLock"
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.MANUFACTURER == "Huawei")
                    tag = "LocationManagerService"
                val pm = SyncApp.getContext().getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag)
                wakeLock?.acquire(60 * 60 * 1000L)
                AppLog.debug("downloadLinks() wakeLock acquired.")

                // Keep the wifi lock from downloading links...
                val wifiManager = AppContext.getApplication().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.example.avar:MyWifiLock")
                // Not reference-counted, so the single release in releaseLocks frees it however
                // many acquires ran.
                wifiLock?.setReferenceCounted(false)
                wifiLock?.acquire()
            }
        }

        /**
         * Releases whichever lock is still held and clears both fields, so the next
         * acquireWakeLock builds fresh locks; a RuntimeException from the wake lock release is
         * ignored.
         */
        fun releaseLocks() {
            if (wakeLock != null && wakeLock!!.isHeld) {
                try {
                    wakeLock!!.release()
                } catch (rte: RuntimeException) {
                    // ignore runtime exception on release lock
                }
            }
            wakeLock = null
            if (wifiLock != null && wifiLock!!.isHeld)
                wifiLock!!.release()
            wifiLock = null
        }

        /**
         * Builds the progress notification from the cache_notification layout. On any exception it
         * reports to Crashlytics and returns null, and showNotification then shows nothing.
         */
        fun buildNotification(progress: Int, info: String, ongoing: Boolean) : Notification? {
            val remoteViews = RemoteViews(AppContext.getAppContext2().packageName, R.layout.cache_notification)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // For Android 8 and later we need "notification channels"
                    if (!foregroundStarted) {
                        val importance = NotificationManager.IMPORTANCE_DEFAULT
                        val notificationChannel = NotificationChannel(channelId,"@Voice Sync Plugin", importance)
                        notificationChannel.setSound(null, null)
                        notificationChannel.setShowBadge(false)
                        val notificationManager = AppContext.getAppContext2().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.createNotificationChannel(notificationChannel)
                    }
                }
                // Tapping delivers notif-act 2 to onStartCommand under request code 1002;
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with that
                // code.
                val intent = Intent(AppContext.getAppContext2(), StateSyncService::class.java)
                intent.putExtra("notif-act", 2)
                val pendIntent = PendingIntent.getService(AppContext.getAppContext2(), 1002, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                val notBuilder = NotificationCompat.Builder(AppContext.getAppContext2(), channelId)
                    .setSmallIcon(R.drawable.at_voice_notif)
                    .setContentTitle("@Voice")
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOnlyAlertOnce(true)
                    .setOngoing(ongoing)
                notBuilder.setContent(remoteViews)
                notBuilder.setContentIntent(pendIntent)
                remoteViews.setTextViewText(R.id.upload_info, info)
                // The bar maximum of 100 matches the percentages computed in uploadPendingFiles.
                remoteViews.setProgressBar(R.id.upload_progress, 100, progress, false)
                return notBuilder.build()
            }
            catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                AppLog.error("Exception in CacheUploadService.progressNotification(): $e")
                e.printStackTrace()
                return null
            }
        }

        /**
         * Tracks whether networkCallback is registered, not whether the device is online; it keeps
         * the same callback object from being registered twice or unregistered when it is absent.
         */
        private var connected = false
        // Get notified when Internet comes and goes...
        fun registerNetCallback() {
            if (connectivityManager == null)
                connectivityManager = SyncApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (!connected) {
                connected = true
                val networkRequest = NetworkRequest.Builder().build()
                connectivityManager?.registerNetworkCallback(networkRequest, networkCallback)
                AppLog.debug("Net callback registered.")
            }
        }
        fun unregisterNetCallback() {
            if (!connected)
                return
            if (connectivityManager == null)
                connectivityManager = SyncApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connected = false
            connectivityManager?.unregisterNetworkCallback(networkCallback)
            AppLog.debug("Net callback UNREGISTERED")
        }
        /**
         * When a network matching the default request becomes available, cached uploads are
         * retried; onLost only logs.
         */
        val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                val networkInfo = connectivityManager!!.getNetworkInfo(network)
                if (networkInfo != null) {
                    AppLog.debug("Internet connection is ACTIVE: ", networkInfo.type)
                    uploadSyncCache()
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                AppLog.debug("losing active connection")
            }
        }
    }

    /**
     * Looks up Drive sync files for fileHash and builds a single reply. In arg1, bit 1 means a
     * state string is in state, and bit 2 means the first listed bookmark file was downloaded to
     * bmkUri and named in mergeBmkFn, so both together give 3. arg1 0 means nothing usable was
     * found.
     */
    private class SyncDataTask(private val fileHash: String, private val bmkUri: String?,
                               private val lastBmkSyncTime: Long, private val replyMessenger: Messenger) : BackgroundTask.TaskCallback<Message?>() {
        override fun compute(): Message? {
            try {
                val gds = GoogleDriveSupport.getInstance()
                val syncFolder = gds.syncFolder
                // A fileHash of 0 yields null, so no reply is sent.
                if (fileHash == "0")
                    return null

                val replyMsg = Message.obtain()
                val d = Bundle()
                replyMsg.what = 2021 // MSG_GET_SYNC_DATA
                replyMsg.arg1 = 0
                d.putString("fileHash", fileHash)
                replyMsg.data = d
                if (syncFolder != null) {
                    val syncFiles = gds.getSyncFiles2(syncFolder.id, fileHash)
                    for (file in syncFiles) {
                        // Only the first .state file that has a description is used; that
                        // description carries the state string.
                        if (file.getTitle().endsWith(".state")  &&  file.description != null) {
                            replyMsg.arg1 = 1  // there is content from .state file
                            replyMsg.data.putString("state", file.description)
                            break
                        }
                    }
                    if (bmkUri != null) {
                        val bmkFiles = syncFiles.filter { it.title.endsWith(".bmk") }
                        // The download happens only when that file's Drive modified time, in
                        // milliseconds, is later than the caller's lastBmkSyncTime.
                        if (bmkFiles.isNotEmpty() && bmkFiles[0].modifiedDate.value > lastBmkSyncTime) {
                            val bmkFile = gds.downloadFile(bmkFiles[0], FileEx(bmkUri))
                            if (bmkFile != null) {
                                replyMsg.data.putString("mergeBmkFn", bmkFile.getName())
                                replyMsg.arg1 = replyMsg.arg1 or 2
                            }
                        }
                    }
                }

                return replyMsg
            } catch (e: Exception) {
                // Any exception leads to a null result, and sendReply then sends nothing.
                AppLog.debug("Exception in handling MSG_GET_SYNC_DATA: ", e)
            }
            return null
        }
        override fun onResult(result: Message?) {
            sendReply(result)
        }
        fun sendReply(replyMsg: Message?) {
            if (replyMsg != null) {
                try {
                    replyMessenger.send(replyMsg)
                } catch (e: Exception) {
                    AppLog.error("Exception in sending reply to MSG_GET_SYNC_DATA: ", e)
                }
            }
        }
    }

    /**
     * Copies the bookmark at uriStr into the upload cache under a device-specific name, then calls
     * uploadSyncCache; the copy stays cached until an upload succeeds. Example: fname list.bmk
     * becomes list.<androidId>.bmk.
     */
    private class UploadBookmarkTask(private val fname: String, private val uriStr: String) : BackgroundTask.TaskCallback<Int>() {
        override fun compute(): Int {
            val dirPath: String = cacheDir.absolutePath
            val toDelete: String = fname.substring(0, fname.lastIndexOf('.') + 1)
            // Save local copy of the bookmark file, so in case internet connection is not available now, it will be uploaded later
            val devId = AndroidIds.getAndroidId()
            val uplPath = dirPath + "/" + toDelete + devId + ".bmk"
            // A name that resolves outside the cache is refused before anything is copied.
            if (!isInCacheDir(uplPath))
                return 0
            if (FileUtil.copyFile(FileEx(uriStr), FileEx(uplPath))) {
                AppLog.debug("- saved to local cache, uploading...")
                uploadSyncCache()   // any pending files
            }
            return 0
        }
    }

    /**
     * Tries to save the state straight to Drive. Result 2 means uploaded, 1 means written to the
     * cache for a later retry, and 0 means both failed; the caller receives it as arg1 of an
     * MSG_UPLOAD_STATE reply.
     */
    private class UploadStateTask(private val hash: String, private val state: String, private val path: String, private val service: StateSyncService, private val replyMessenger: Messenger?) : BackgroundTask.TaskCallback<Int>() {
        override fun compute(): Int {
            var result = 0
            try {
                AppLog.debug("- uploading file name: ", hash, ".state, state: ", state)
                val gds = GoogleDriveSupport.getInstance()
                val syncFolder = gds.syncFolder
                if (syncFolder != null) {
                    // Overwrite Google Drive
                    val stateFile = gds.saveState(syncFolder.id, state)
                    if (stateFile != null) {
                        File(path).delete()
                        result = 2
                        // After a successful upload, any other pending cache files are pushed as
                        // well.
                        uploadSyncCache()
                    } else
                        AppLog.debug("- stateFile was null")
                } else
                    AppLog.debug("- syncFolder was null")
            } catch (e: Exception) {
                AppLog.debug("Exception in uploading state to Drive: ", e)
                // An auth error the user can resolve is stored in driveSupport, and
                // InvisibleActivity is launched with runOp 3; the state still falls through to the
                // cache write below.
                if (e is UserRecoverableAuthIOException) {
                    AppLog.debug("Ask for Google Drive Auth")
                    val ds = service.driveSupport
                    if (ds != null) {
                        ds.setError(e)
                        val tmpIntent = Intent(service, InvisibleActivity::class.java)
                        tmpIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        tmpIntent.putExtra("runOp", 3)
                        service.startActivity(tmpIntent)
                    }
                }
            }
            try {
                // Did not succeeded in uploading to Google Drive?
                if (result < 2) {
                    AppLog.debug("- result was: ", result, ", saving to local cache.")
                    // Create local copy of the same file
                    FileOutputStream(path).use { outputStream ->
                        outputStream.write(state.toByteArray(Charsets.UTF_8))
                    }
                    result = 1
                    // Registering the network callback makes the cached copy upload when a network
                    // next becomes available.
                    registerNetCallback()
                }
            } catch (e: Exception) {
                AppLog.error("Exception in saving state to cache: ", e)
                e.printStackTrace()
            }
            return result
        }

        override fun onResult(result: Int) {
            sendProgress(result)
        }
        fun sendProgress(result: Int) {
            // Callers that sent no replyTo get no result.
            if (replyMessenger != null) {
                val replyMsg = Message.obtain()
                replyMsg.what = 2020 // MSG_UPLOAD_STATE
                replyMsg.arg1 = result
                try {
                    replyMessenger.send(replyMsg)
                } catch (e: RemoteException) {
                    AppLog.error("Could not send MSG_UPLOAD_STATE reply message.")
                }
            }
        }
    }
}
