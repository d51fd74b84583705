/*
 * Base class for the UI tests. Each test starts MainActivity with launch, drives the Compose
 * screen by visible text through the helpers, and waits with waitFor, which advances the main
 * looper and Compose together. The rule is empty because ActivityScenario supplies the activity,
 * and the rule finds its composition once it is launched. The Application is shared through
 * Harness, and closeApp closes the activity and stops the services after every test. The remaining
 * helpers reach into Robolectric shadows to grant permissions, install launchable apps, and read
 * started activities and posted notifications.
 */
package com.daldetro.agentbridge

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.daldetro.agentbridge.ui.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** A job driven from the app's own start: MainActivity from the manifest, then the services it asks for. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h6000dp")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * One Application instance comes from Harness for every test.
     */
    val app = Harness.app
    /**
     * A getter, so each use reads app.container at that moment.
     */
    val container get() = app.container
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Services are started only after waitForIdle, once the first composition has settled.
     */
    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        Harness.startRequestedServices()
    }

    @After fun closeApp() {
        // scenario is null when a test never called launch, but services are stopped either way.
        scenario?.close()
        Harness.stopServices()
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * isSelectable picks the tab itself rather than another node that shares its label.
     */
    fun tab(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()

    /**
     * index chooses among nodes with the same text in the order Compose reports them, and 0 takes
     * the first.
     */
    fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()

    /**
     * The field is found by its label text together with a set-text action. Its contents are
     * replaced, not appended to.
     */
    fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    fun shows(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        try {
            // On timeout, waitFor's check throws IllegalStateException. Here that becomes an
            // AssertionError listing every text currently on screen.
            waitFor { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: IllegalStateException) {
            val screen = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            throw AssertionError("\"$text\" not shown; the screen shows ${screen.map { it.config[SemanticsProperties.Text] }}")
        }
        // Returns the node for further assertions. If more than one node matches, onNodeWithText
        // fails.
        return rule.onNodeWithText(text, substring)
    }

    /** Lets the app's threads, the main looper and Compose run until [condition] holds (10 s at most). */
    fun waitFor(condition: () -> Boolean) {
        // Each pass advances the main looper by 20 ms of virtual time, lets Compose settle, then
        // tests the condition. The real 20 ms sleep gives other threads a turn. The 10 second
        // limit is measured in real time.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rule.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /**
     * True when any entry in the event log's recent list has this kind.
     */
    fun logged(kind: String) = container.eventLog.recent.value.any { it.kind == kind }

    /** Installs a launchable app, as the picker and the block find them. */
    fun installApp(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        // Installing the package alone does not make it show up in launcher queries. This
        // ResolveInfo registers it for MAIN with CATEGORY_LAUNCHER.
        pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                nonLocalizedLabel = label
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info }
            },
        )
    }

    /** The next activity the app started whose component or action matches. */
    fun startedActivity(match: (Intent) -> Boolean): Intent? =
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(match)

    /**
     * Reads the notification posted under this id from the shadow NotificationManager, or null
     * when none is posted.
     */
    fun notification(id: Int) =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).getNotification(id)
}
