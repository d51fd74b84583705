// STAND-IN for the Shizuku service, the privileged program that runs on a device (not rebuilt here).
// It answers only what the app's calls reach: ping, attach, permission, and newProcess, whose
// process runs nothing and ends with the exit code the run sets. It is handed to the real Shizuku
// API through the app's ShizukuProvider ("sendBinder"), the way the service does on a device.
package stubs.shizuku

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import java.io.File

class ShizukuServiceStandIn(
    @Volatile var permissionGranted: Boolean = true,
    @Volatile var exitCode: Int = 0,
) : IShizukuService.Stub() {
    /** Every command line the app asked to run, in order. */
    val commands = mutableListOf<String>()
    @Volatile var permissionRequests = 0
    @Volatile private var running = true

    /** Hands this service to the app the way the Shizuku service does on a device. */
    fun handTo(context: Context) {
        val extras = Bundle().apply { putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(this@ShizukuServiceStandIn)) }
        context.contentResolver.call(Uri.parse("content://${context.packageName}.shizuku"), "sendBinder", null, extras)
    }

    /** The service stops: its binder no longer answers a ping. */
    fun stop() {
        running = false
    }

    override fun pingBinder(): Boolean = running

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        application.bindApplication(Bundle().apply {
            putInt("shizuku:attach-reply-version", 13)
            putInt("shizuku:attach-reply-uid", 2000)
            putBoolean("shizuku:attach-reply-permission-granted", permissionGranted)
        })
    }

    override fun checkSelfPermission(): Boolean = permissionGranted

    override fun requestPermission(requestCode: Int) {
        permissionRequests++
    }

    override fun getVersion(): Int = 13

    override fun getUid(): Int = 2000

    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
        synchronized(commands) { commands += cmd.last() }
        val code = exitCode
        return object : IRemoteProcess.Stub() {
            override fun getOutputStream(): ParcelFileDescriptor = empty(ParcelFileDescriptor.MODE_WRITE_ONLY)
            override fun getInputStream(): ParcelFileDescriptor = empty(ParcelFileDescriptor.MODE_READ_ONLY)
            override fun getErrorStream(): ParcelFileDescriptor = empty(ParcelFileDescriptor.MODE_READ_ONLY)
            override fun waitFor(): Int = code
            override fun exitValue(): Int = code
            override fun destroy() = Unit
            override fun alive(): Boolean = false
            override fun waitForTimeout(timeout: Long, unit: String?): Boolean = true
        }
    }

    private fun empty(mode: Int): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("shizuku-stand-in", null).apply { deleteOnExit() }, mode)

    override fun checkPermission(permission: String?): Int = unsupported()
    override fun getSELinuxContext(): String = unsupported()
    override fun getSystemProperty(name: String?, defaultValue: String?): String = unsupported()
    override fun setSystemProperty(name: String?, value: String?) = unsupported()
    override fun addUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = unsupported()
    override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = unsupported()
    override fun shouldShowRequestPermissionRationale(): Boolean = false
    override fun exit() = stop()
    override fun attachUserService(binder: IBinder?, options: Bundle?) = unsupported()
    override fun dispatchPackageChanged(intent: Intent?) = unsupported()
    override fun isHidden(uid: Int): Boolean = unsupported()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = unsupported()
    override fun getFlagsForUid(uid: Int, mask: Int): Int = unsupported()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not part of the stand-in")
}
