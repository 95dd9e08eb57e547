/*
 * Polls an FTP or FTPS server in a coroutine loop, lists JPEG files under a remote folder and
 * downloads each one once its size and timestamp have stayed the same across two polls. start()
 * runs an outer reconnect loop around an inner polling loop. listJpegs() builds a snapshot of the
 * remote tree, the loop compares it with what is already known, and fetch() writes new files under
 * destination() using a temporary file and a rename. stop() cancels the job and closes the shared
 * client, which may interrupt a transfer that is running.
 */
package com.example.wirelessphotomonitor

import android.content.Context
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import org.apache.commons.net.ftp.FTPSClient

/**
 * 外部FTP/FTPSサーバーを定期巡回して新しいJPEGをダウンロードする。
 * initialDownload が無効なら起動直後の既存ファイルは保存せず、その後に安定して見えた新規ファイルだけ取得する。
 */
class ExternalFtpMonitor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val destination: () -> File,
    private val onStatus: (String) -> Unit,
    private val onPhoto: (File) -> Unit,
) {
    data class Config(
        val host: String,
        val port: Int,
        val username: String,
        val password: String,
        val remoteFolder: String,
        val ftps: Boolean,
        val recursive: Boolean,
        val intervalSeconds: Int,
        val initialDownload: Boolean,
    )

    private data class Entry(val remotePath: String, val size: Long, val modified: Long)

    /**
     * Marked volatile because stop() reads and disconnects it from the caller's thread while the
     * IO coroutine assigns it.
     */
    @Volatile private var client: FTPClient? = null
    private var task: Job? = null

    fun isRunning(): Boolean = task?.isActive == true

    fun start(config: Config) {
        require(config.host.isNotBlank())
        require(config.port in 1..65535)
        require(config.intervalSeconds in 1..30)
        // Cancels any earlier job first, so only one polling loop exists per instance.
        stop()

        task = scope.launch(Dispatchers.IO) {
            // These maps and the primed flag sit outside the reconnect loop, so after a dropped
            // connection the loop neither skips existing files again nor loses sightings already
            // counted.
            val known = linkedMapOf<String, Entry>()
            val pending = linkedMapOf<String, Int>()
            var primed = false

            while (isActive) {
                var ftp: FTPClient? = null
                try {
                    onStatus("${config.host}:${config.port}")
                    ftp = if (!config.ftps) FTPClient() else FTPSClient(false)
                    client = ftp

                    if (ftp is FTPSClient) ftp.isEndpointCheckingEnabled = true
                    ftp.connectTimeout = 10_000
                    ftp.defaultTimeout = 10_000
                    ftp.dataTimeout = Duration.ofSeconds(25)
                    ftp.connect(config.host.trim(), config.port)
                    // The read timeout is set on the open socket, so it follows connect().
                    ftp.soTimeout = 25_000
                    if (!ftp.login(config.username, config.password)) throw IOException("")
                    if (ftp is FTPSClient) {
                        // PBSZ 0 followed by PROT P asks the server to encrypt the data channel as
                        // well as the control channel.
                        ftp.execPBSZ(0)
                        ftp.execPROT("P")
                    }
                    ftp.enterLocalPassiveMode()
                    if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
                        throw IOException("バイナリ転送に変更できません")
                    }
                    // A folder containing "." or ".." segments fails the require, which the
                    // generic catch turns into an error status and a retry every 4 seconds.
                    val remoteRoot = normalizedRemote(config.remoteFolder)
                    onStatus("外部FTP監視中：$remoteRoot")

                    while (isActive) {
                        val current = linkedMapOf<String, Entry>()
                        listJpegs(ftp, remoteRoot, config.recursive, 0, current, 20_000)
                        // On the first listing with initialDownload off, every file present is
                        // marked known and never fetched. With it on, existing files go through
                        // the same two-sighting rule as new ones.
                        if (!primed) {
                            if (!config.initialDownload) {
                                known.putAll(current)
                                onStatus("監視開始：既存${current.size}件をスキップ")
                            }
                            primed = true
                        }

                        for ((key, entry) in current) {
                            if (!isActive) break
                            // Entry is a data class, so this skips a file only when its path, size
                            // and timestamp all match the last download.
                            if (known[key] == entry) continue
                            // 同じサイズ・更新時刻で2回以上見えたファイルだけ取得する
                            val fingerprint = "$key|${entry.size}|${entry.modified}"
                            // Drops counts for older size/time versions of this path, so a file
                            // still being written restarts its count whenever it changes.
                            pending.keys.removeAll { it.startsWith("$key|") && it != fingerprint }
                            val seen = (pending[fingerprint] ?: 0) + 1
                            pending[fingerprint] = seen
                            // Example: a poll sees 5000 bytes at time T, so seen is 1. The next
                            // poll sees the same values, so seen is 2 and the file is fetched.
                            // Zero-byte files are never fetched.
                            if (seen < 2 || entry.size <= 0L) continue

                            val saved = fetch(ftp, entry, remoteRoot, destination())
                            known[key] = entry
                            pending.remove(fingerprint)
                            onPhoto(saved)
                            onStatus(saved.name)
                        }
                        delay(config.intervalSeconds * 1000L)
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation ends the coroutine instead of being treated as
                    // a connection error and retried.
                    throw e
                } catch (e: Exception) {
                    onStatus("外部FTPエラー：${e.message ?: e.javaClass.simpleName}（再接続します）")
                    delay(4_000)
                } finally {
                    // Clears the shared field only if it still holds this attempt's client, so a
                    // client that replaced it is left in place.
                    if (client === ftp) client = null
                    runCatching { ftp?.disconnect() }
                }
            }
        }
    }

    fun stop() {
        task?.cancel()
        task = null
        runCatching { client?.disconnect() }
        client = null
        onStatus("外部FTP監視停止中")
    }

    private fun normalizedRemote(value: String): String {
        val segments = value.replace('\\', '/').split('/').filter { it.isNotBlank() }
        require(segments.all { it != "." && it != ".." })
        return "/" + segments.joinToString("/")
    }

    private fun listJpegs(
        ftp: FTPClient,
        folder: String,
        recursive: Boolean,
        depth: Int,
        out: MutableMap<String, Entry>,
        limit: Int,
    ) {
        // Depth stops after 12 levels, and the one shared output map caps the whole walk at limit
        // entries across all recursion levels.
        if (depth > 12 || out.size >= limit) return
        val files = ftp.listFiles(folder)
        if (!FTPReply.isPositiveCompletion(ftp.replyCode)) {
            throw IOException("フォルダ一覧取得失敗：$folder (${ftp.replyCode})")
        }
        for (file in files) {
            if (out.size >= limit) return
            val name = file.name
            if (name.isEmpty() || name == "." || name == ".." ||
                name.contains('/') || name.contains('\\')
            ) continue
            val path = if (folder == "/") "/$name" else "$folder/$name"
            if (file.isDirectory && recursive) {
                listJpegs(ftp, path, true, depth + 1, out, limit)
            }
            if (file.isFile &&
                (name.endsWith(".jpg", true) || name.endsWith(".jpeg", true))
            ) {
                // A missing timestamp becomes 0. With 0, fetch never treats an existing local file
                // as the same download and does not set its modification time.
                out[path] = Entry(path, file.size, file.timestamp?.timeInMillis ?: 0L)
            }
        }
    }

    private fun fetch(
        ftp: FTPClient,
        entry: Entry,
        root: String,
        localRoot: File,
    ): File {
        // Makes the path relative to the root. For example, root "/DCIM" and "/DCIM/100/a.jpg"
        // give "100/a.jpg". With root "/", the prefix removed is just "/".
        val relative = entry.remotePath
            .removePrefix(root.trimEnd('/') + "/")
            .takeIf { it != entry.remotePath }
            ?: entry.remotePath.trimStart('/')
        val segments = relative.split('/')
        require(segments.isNotEmpty() && segments.none {
            it.isBlank() || it == "." || it == ".." || it.contains(':')
        })

        val rootCanonical = localRoot.canonicalFile
        val target = File(rootCanonical, segments.joinToString(File.separator)).canonicalFile
        // The canonical containment check keeps the resolved target inside the local root even if
        // it is reached through links.
        require(target.path.startsWith(rootCanonical.path + File.separator))
        // mkdirs() returns false when the folder already exists, so an existing directory is
        // accepted as well.
        require(target.parentFile?.mkdirs() == true || target.parentFile?.isDirectory == true)

        var destination = target
        var index = 2
        // An existing file with the same length and a nonzero matching time counts as already
        // downloaded. Otherwise names a_2.jpg, a_3.jpg and so on are tried.
        while (destination.exists()) {
            if (destination.length() == entry.size &&
                destination.lastModified() == entry.modified &&
                entry.modified != 0L
            ) return destination
            destination = File(
                target.parentFile,
                "${target.nameWithoutExtension}_$index.${target.extension}",
            )
            index++
        }

        // The temporary file is created in the target folder, so renameTo stays on one filesystem.
        // After a successful rename, the delete in finally has nothing left to remove.
        val temp = File.createTempFile(".fpp-downloading-", ".part", target.parentFile)
        try {
            temp.outputStream().use { output ->
                if (!ftp.retrieveFile(entry.remotePath, output)) {
                    throw IOException("ダウンロード失敗：${ftp.replyCode}")
                }
                // Flushes the data to disk before the size check and the rename.
                output.fd.sync()
            }
            if (temp.length() != entry.size) {
                throw IOException("サイズ不一致：${entry.remotePath}")
            }
            if (!temp.renameTo(destination)) throw IOException("保存に失敗しました")
            // Copying the remote time here is what lets the duplicate check above recognise this
            // file on a later fetch.
            if (entry.modified > 0L) destination.setLastModified(entry.modified)
        } finally {
            temp.delete()
        }
        return destination
    }
}
