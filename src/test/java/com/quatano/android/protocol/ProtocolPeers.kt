/*
 * Starts several file-sharing daemons as child processes on loopback, all serving the same
 * temporary folder, and later shuts them down. start has to run before any peer is used: it builds
 * the folder, writes a config file for each daemon under the temp root, spawns the daemons, and
 * returns only once every port accepts a connection. stop kills the processes in reverse start
 * order and deletes the root. The FTP, WebDAV and NFS ports are chosen when the object
 * initializes, so tests can read ftpPort and davPort even before start.
 */
package com.quatano.android.protocol

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Test helper: starts the real protocol peers from Debian on 127.0.0.1, all serving one folder that it fills
 * (Movies/Extras/ and Movies/"my clip.mkv"): samba (share "Videos" on port 445, user USER), vsftpd (user USER,
 * chrooted to the folder, PASV on 127.0.0.1), rclone serve webdav (Basic auth USER), nfs-ganesha (NFSv3, export
 * = the folder) with rpcbind on port 111. Needs root and the packages that .ci/run installs.
 */
object ProtocolPeers {
    const val USER = "avtest"
    const val PASS = "avpass"
    /**
     * Seeding the Random with 5 makes the same 300,000 bytes on every run, so tests can compare
     * downloaded files against this array.
     */
    val CLIP = ByteArray(300_000).also { Random(5).nextBytes(it) }
    lateinit var data: File
    val ftpPort = freePort()
    val davPort = freePort()
    private val nfsPort = freePort()
    private val mntPort = freePort()
    private lateinit var root: File
    private val procs = mutableListOf<Process>()

    fun start() {
        root = Files.createTempDirectory("avpeers").toFile()
        data = File(root, "data")
        File(data, "Movies/Extras").mkdirs()
        File(data, "Movies/my clip.mkv").writeBytes(CLIP)
        File(root, "empty").mkdirs()
        File(root, "smb").mkdirs()
        // a+rX lets daemons running as other users read the files and enter the folders; the user
        // is created only when id fails, and the password is set again on every start.
        sh("chmod -R a+rX $root; id $USER || useradd -m -s /bin/sh $USER; echo $USER:$PASS | chpasswd")

        File(root, "smb.conf").writeText(
            """
            [global]
            interfaces = 127.0.0.1
            bind interfaces only = yes
            smb ports = 445
            disable netbios = yes
            map to guest = bad user
            ${listOf("private dir", "lock directory", "state directory", "cache directory", "pid directory", "ncalrpc dir")
                .joinToString("\n") { "$it = $root/smb" }}
            log file = $root/smb.log
            [Videos]
            path = $data
            read only = yes
            """.trimIndent()
        )
        // -s reads the password twice from stdin, and the user is added to the share's own
        // password database.
        sh("printf '$PASS\\n$PASS\\n' | smbpasswd -c $root/smb.conf -s -a $USER")
        // In a session of its own: smbd signals its whole process group when it stops.
        spawn("setsid", "smbd", "--foreground", "--no-process-group", "-s", "$root/smb.conf")

        File(root, "vsftpd.conf").writeText(
            """
            listen=YES
            listen_address=127.0.0.1
            listen_port=$ftpPort
            background=NO
            anonymous_enable=NO
            local_enable=YES
            local_root=$data
            chroot_local_user=YES
            pasv_address=127.0.0.1
            secure_chroot_dir=$root/empty
            pam_service_name=vsftpd
            seccomp_sandbox=NO
            """.trimIndent() + "\n"
        )
        spawn("vsftpd", "$root/vsftpd.conf")

        spawn("rclone", "serve", "webdav", "--addr", "127.0.0.1:$davPort", "--user", USER, "--pass", PASS, "$data")

        // rpcbind is spawned only when nothing already answers on port 111, and ganesha starts
        // only after that port answers.
        if (!isOpen(111)) spawn("rpcbind", "-f")
        awaitPort(111)
        File(root, "ganesha.conf").writeText(
            """
            NFS_CORE_PARAM { Protocols = 3; NFS_Port = $nfsPort; MNT_Port = $mntPort; Bind_addr = 127.0.0.1; Enable_NLM = false; Enable_RQUOTA = false; }
            NFSV4 { Graceless = true; }
            EXPORT { Export_Id = 1; Path = $data; Pseudo = $data; Access_Type = RO; Squash = No_Root_Squash; Protocols = 3; Transports = TCP; FSAL { Name = VFS; } }
            """.trimIndent()
        )
        spawn("ganesha.nfsd", "-F", "-f", "$root/ganesha.conf", "-L", "$root/ganesha.log", "-p", "$root/ganesha.pid")
        // The ports are awaited only after every daemon has been spawned, so the daemons start up
        // in parallel.
        listOf(445, ftpPort, davPort, nfsPort, mntPort).forEach(::awaitPort)
    }

    fun stop() {
        for (p in procs.reversed()) {
            p.destroy()
            // destroy asks the process to stop; a process still alive after 10 s is killed
            // forcibly.
            if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroyForcibly().waitFor()
        }
        procs.clear()
        root.deleteRecursively()
    }

    private fun spawn(vararg cmd: String) {
        // Each daemon's stdout and stderr go together to a file named after its command, inside
        // the root.
        procs += ProcessBuilder(*cmd).redirectErrorStream(true)
            .redirectOutput(File(root, cmd[0] + ".out")).start()
    }

    private fun sh(cmd: String) {
        // This waits for the shell to finish but ignores its exit status, and each call overwrites
        // sh.out.
        ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).redirectOutput(File(root, "sh.out")).start().waitFor()
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun isOpen(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    private fun awaitPort(port: Int) {
        // At most 150 tries 200 ms apart, about 30 s, before failing with the root directory where
        // the logs are.
        repeat(150) { if (isOpen(port)) return; Thread.sleep(200) }
        error("no peer on port $port; see the logs in $root")
    }
}
