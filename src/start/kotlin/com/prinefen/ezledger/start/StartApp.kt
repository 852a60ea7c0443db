package com.prinefen.ezledger.start

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.MainActivity
import com.prinefen.ezledger.auth.ApiBase
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.MediaStoreFolderProvider
import stubs.VendorApiServer

/**
 * The start command (`./start`, see README "Start"): MainActivity under Robolectric with the real
 * EzLedgerApplication, driven by the steps in the file named by -Dezledger.start.steps (one a line):
 *   click:TEXT       click the first clickable node showing TEXT (or with that content description), else
 *                    the first node showing it
 *   tick:TEXT        click the check box (a clickable node) inside or beside the node that click:TEXT finds
 *   type:LABEL=VALUE replace the text of the field labelled LABEL
 *   back             press back
 *   work             run the queued background work, and what it queues, until no one-time work is left
 *   restart          close the activity and start it again
 *   share:FILE[,FILE] share files of the media folder to the running app (SEND / SEND_MULTIPLE)
 *   wait:MS          let MS milliseconds pass: real time (replies of the web API, database queries), with
 *                    the main looper and Compose's clock moving along
 * After the start and after each step it writes the visible texts of the screen (and the latest toast) to
 * -Dezledger.start.out (and a PNG next to it where Robolectric's native graphics runs).
 * The web API stand-in (stubs.VendorApiServer) runs beside it with the users of
 * -Dezledger.start.users ("name:password,…"), and the app's API setting points at it; the device's
 * MediaStore is the stand-in stubs.MediaStoreFolderProvider over the folder -Dezledger.start.media.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val out = File(System.getProperty("ezledger.start.out") ?: "target/start/screens.txt")
    private var screen = 0
    private var toastsShown = 0

    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val steps = System.getProperty("ezledger.start.steps")?.let { File(it).readLines() }.orEmpty()
            .map { it.trim() }.filter { it.isNotEmpty() }
        out.parentFile?.mkdirs()
        out.writeText("")
        // The device's shared storage, which MainActivity asks about on start.
        ShadowEnvironment.addExternalDir("emulated/0")
        val users = (System.getProperty("ezledger.start.users") ?: "demo:secret").split(',')
            .filter { ':' in it }.associate { it.substringBefore(':') to it.substringAfter(':') }
        val options = VendorApiServer.Options().apply {
            // -Dezledger.start.update=FILE:VERSION_CODE:VERSION_NAME offers an app update.
            System.getProperty("ezledger.start.update")?.takeIf { it.isNotBlank() }?.split(':')?.let { (file, code, name) ->
                updateFile = File(file).toPath()
                updateVersionCode = code.toLong()
                updateVersionName = name
            }
        }
        val server = VendorApiServer.start(0, users, File(out.parentFile, "server").toPath(), options)
        // -Dezledger.start.rules=FILE:VERSION serves the JSON in FILE as the active rule config.
        System.getProperty("ezledger.start.rules")?.takeIf { it.isNotBlank() }?.let {
            server.setRuleConfig(File(it.substringBeforeLast(':')).readText(), it.substringAfterLast(':'))
        }
        System.setProperty(ApiBase.PROPERTY, server.baseUrl())
        val media = File(System.getProperty("ezledger.start.media") ?: File(out.parentFile, "media").path).apply { mkdirs() }
        val mediaStore = MediaStoreFolderProvider.install(context, media)
        // The person at the device grants the media permissions the app asks for.
        shadowOf(context as android.app.Application).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        var activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        show("start")
        for (step in steps) {
            val verb = step.substringBefore(':')
            val arg = step.substringAfter(':', "")
            when (verb) {
                "click" -> find(arg).apply { runCatching { performScrollTo() } }.performClick()
                "tick" -> find(arg).let { listOf(it.onChildren(), it.onSiblings()) }.map { it.filter(hasClickAction()) }
                    .first { it.fetchSemanticsNodes().isNotEmpty() }.onFirst().apply { runCatching { performScrollTo() } }.performClick()
                "type" -> compose.onAllNodes(hasSetTextAction() and hasText(arg.substringBefore('='), substring = true))
                    .onFirst().performTextReplacement(arg.substringAfter('='))
                "back" -> activity.get().onBackPressedDispatcher.onBackPressed()
                "work" -> runQueuedWork(context)
                "restart" -> {
                    activity.pause().stop().destroy()
                    activity = Robolectric.buildActivity(MainActivity::class.java).setup()
                }
                "share" -> {
                    val uris = arg.split(',').map { mediaStore.uriOf(File(media, it.trim())) }
                    val intent = if (uris.size == 1) {
                        Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.single())
                    } else {
                        Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                    }
                    activity.newIntent(intent.setType("*/*"))
                }
                "wait" -> {
                    // Real time, a slice at a time, with the compositions' clock (Compose's test clock drives
                    // their delays) and the looper's moving along, so that background replies reach the screen.
                    var left = arg.toLong()
                    while (left > 0) {
                        val slice = minOf(left, 50L)
                        Thread.sleep(slice)
                        compose.mainClock.advanceTimeBy(slice)
                        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(slice))
                        left -= slice
                    }
                }
                else -> error("unknown step: $step")
            }
            show(step)
        }
        activity.pause().stop().destroy()
        server.stop()
    }

    private fun find(text: String): SemanticsNodeInteraction {
        val matchers = listOf(hasText(text), hasContentDescription(text), hasText(text, substring = true))
        for (matcher in matchers.map { it and hasClickAction() } + matchers) {
            val nodes = compose.onAllNodes(matcher)
            if (nodes.fetchSemanticsNodes().isNotEmpty()) return nodes.onFirst()
        }
        error("nothing on the screen shows \"$text\"")
    }

    /** Runs every queued one-time work request, and what those queue, until nothing is left (or fails after 10 minutes). */
    private fun runQueuedWork(context: Context) {
        val manager = WorkManager.getInstance(context)
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        val done = HashSet<java.util.UUID>()
        val deadline = System.currentTimeMillis() + 600_000
        while (System.currentTimeMillis() < deadline) {
            compose.waitForIdle()
            val infos = manager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get()
                .filter { it.periodicityInfo == null }
            if (infos.isEmpty()) return
            val ready = infos.filter { it.state == WorkInfo.State.ENQUEUED && done.add(it.id) }
            ready.forEach {
                driver.setAllConstraintsMet(it.id)
                driver.setInitialDelayMet(it.id)
            }
            if (ready.isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
                done.clear()
            }
        }
        error("background work still queued or running after 10 minutes: " +
            manager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get().map { it.tags })
    }

    private fun show(step: String) {
        compose.waitForIdle()
        screen++
        val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false)
            .flatMap { texts(it) }
        // A toast shown since the last screen is printed with it.
        val toasts = ShadowToast.shownToastCount()
        val toast = if (toasts > toastsShown) "toast: " + ShadowToast.getTextOfLatestToast() + "\n" else ""
        toastsShown = toasts
        out.appendText("=== screen $screen, after: $step ===\n" + toast + texts.joinToString("\n") + "\n\n")
        runCatching {
            val bitmap = compose.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
            File(out.parentFile, "screen-$screen.png").outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }

    private fun texts(node: SemanticsNode): List<String> = buildList {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank()) add(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { add("[${it.text}]") }
        node.children.forEach { addAll(texts(it)) }
    }
}
