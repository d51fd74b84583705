package com.daldetro.agentbridge

import android.app.Application
import android.app.Service
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.daldetro.agentbridge.ui.Tabs
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** What the host does for the app under Robolectric: start the services it asks for, read screens. */
object Harness {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val running = mutableListOf<ServiceController<out Service>>()

    /** Starts every service the app asked the system to start, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun startRequestedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            if (running.none { it.get().javaClass == cls }) running += Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
    }

    fun stopServices() {
        running.forEach { it.destroy() }
        running.clear()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Every text on the Compose screen under [root], top to bottom, with its node. */
    fun nodes(root: View): List<Pair<String, SemanticsNode>> {
        fun find(v: View): ViewRootForTest? =
            v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        fun walk(n: SemanticsNode): List<Pair<String, SemanticsNode>> =
            ((n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()) +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).map { it.text to n } +
                n.children.flatMap { walk(it) }
        return find(root)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) } ?: emptyList()
    }

    fun texts(root: View): List<String> = nodes(root).map { it.first }

    /** Clicks the nearest clickable node around the [index]th text equal to [text]. */
    fun clickText(root: View, text: String, index: Int = 0) {
        var node: SemanticsNode? = nodes(root).filter { it.first == text }[index].second
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    val tabs = Tabs.entries.map { it.label }
}
