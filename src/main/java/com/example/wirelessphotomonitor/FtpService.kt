/*
 * Runs an Apache FtpServer inside a foreground service. Each onStartCommand stops any previous
 * server and builds a new one from the current port setting and the given root. The server, its
 * listener and the running flag live in the companion, so the UI can ask isRunning and
 * getConnections and can set onUpload without holding the service. onDestroy stops the server and
 * clears that shared state.
 */
package com.example.wirelessphotomonitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.InetSocketAddress
import org.apache.ftpserver.ConnectionConfigFactory
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.listener.Listener
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission

/**
 * The clients connected to the FTP server now, by their remote addresses.
 */
data class FtpConnections(val addresses: List<String> = emptyList())

/**
 * Serves FTP in the foreground on the port setting, rooted at the folder in the intent's "root"
 * extra. Cameras log in as "anonymous" with any password and upload there, subfolders included.
 */
class FtpService : Service() {
    /**
     * Returns null, so the service cannot be bound and is used only through start commands.
     */
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a root extra the service neither goes to the foreground nor starts a server.
        val root = intent?.getStringExtra("root") ?: return START_NOT_STICKY
        val port = ftpPort(this)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel("ftp", "FTP", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, "ftp").setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(tr("FTP server on port $port", "FTPサーバー稼働中（ポート$port）")).build()
        // The service enters the foreground before the server starts: notification id 1, data-sync
        // type.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // A second start replaces the running server, so a new port or a new root takes effect.
        server?.stop()
        val factory = FtpServerFactory()
        // The listener is kept so that getConnections can read its sessions.
        listener = ListenerFactory().also { it.port = port }.createListener()
        factory.addListener("default", listener)
        factory.connectionConfig = ConnectionConfigFactory().apply { isAnonymousLoginEnabled = true }.createConnectionConfig()
        factory.userManager = PropertiesUserManagerFactory().createUserManager().apply {
            // mkdirs creates the root if it is missing; WritePermission is the only authority
            // granted, and it allows uploads.
            save(BaseUser().apply { name = "anonymous"; homeDirectory = File(root).apply { mkdirs() }.absolutePath; authorities = listOf(WritePermission()) })
        }
        factory.ftplets = mutableMapOf("upload" to object : DefaultFtplet() {
            override fun onUploadEnd(session: FtpSession, request: FtpRequest): FtpletResult? {
                // Runs for every completed upload, before the default handling.
                onUpload?.invoke()
                return super.onUploadEnd(session, request)
            }
        })
        // A port that is taken leaves the server off.
        server = runCatching { factory.createServer().also { it.start() } }.getOrNull()
        // When start failed, running becomes false and the service stops itself.
        running.value = server != null
        if (server == null) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        server?.stop()
        server = null
        listener = null
        running.value = false
        super.onDestroy()
    }

    companion object {
        /**
         * Volatile because the service thread writes these fields and other threads read them.
         */
        @Volatile private var server: FtpServer? = null
        @Volatile private var listener: Listener? = null
        private val running = mutableStateOf(false)

        /** Called on the server's thread after each completed upload. */
        @Volatile var onUpload: (() -> Unit)? = null

        fun isRunning() = running.value

        /**
         * No listener gives an empty list; sessions whose address is not an InetSocketAddress are
         * dropped.
         */
        fun getConnections() = FtpConnections(
            listener?.activeSessions?.mapNotNull { (it.remoteAddress as? InetSocketAddress)?.address?.hostAddress }.orEmpty()
        )

        /**
         * Port 2121 when no "ftp_port" is set.
         */
        fun ftpPort(context: android.content.Context) = viewerPrefs(context).getInt("ftp_port", 2121)
    }
}
