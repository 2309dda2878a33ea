/*
 * Builds the parcelable Issue the reader receives and starts RendererActivity on it in
 * Robolectric, plus looper-pumping waits. open runs the steps in order: install copies the issue
 * folder into the app's files directory, the optional edit may change that folder, and issue then
 * parses the folder's manifest.json into sections, stacks and pages. The intent goes through a
 * Parcel before the activity is built. Both wait helpers drive the main looper and also sleep in
 * real time, so work on background threads keeps moving while the test waits.
 */
package com.alrefen.imcreader

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import com.alrefen.imcreader.data.Issue
import com.alrefen.imcreader.data.Page
import com.alrefen.imcreader.data.Section
import com.alrefen.imcreader.data.Stack
import com.alrefen.imcreader.renderer.RendererActivity
import com.google.gson.JsonParser
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** The sample issue folder (stubs/data/issues/sample-issue-1) as the app keeps it, and the reader opened on it. */
object SampleIssue {

    fun install(context: Context): File {
        // The source path is relative, so it resolves against the working directory of the test
        // run.
        val dir = File(context.filesDir, "issues/sample-issue-1")
        // overwrite = true lets repeated opens copy over files left by an earlier open, including
        // files an edit changed.
        File("stubs/data/issues/sample-issue-1").copyRecursively(dir, overwrite = true)
        return dir
    }

    // Built from manifest.json the way the storefront builds it (LegacyPdfIssue.toParcelableIssue)
    fun issue(dir: File): Issue {
        // The manifest is parsed twice: the Gson tree is kept on the Issue as manifestJson, and
        // org.json is used to walk it here.
        val text = File(dir, "manifest.json").readText()
        val json = JSONObject(text)
        val issue = Issue()
        issue.manifestJson = JsonParser().parse(text).asJsonObject
        issue.issueId = 42L
        issue.rootDirectory = dir.path
        issue.title = "pTITLE"
        issue.onSaleDate = 0L
        issue.setFileVersion(0)
        issue.isScrubberEnabled = true
        issue.isScrollingEnabled = true
        issue.isNavigationEnabled = true
        issue.sections = mutableListOf()
        // Both counters start at -1, so the first stack gets position 0. Neither is reset per
        // section, so positions run on across sections.
        var portrait = -1
        var landscape = -1
        val sections = json.getJSONObject("sections")
        // Sections are taken in whatever order keys() yields, while stacks are sorted below.
        for (sectionKey in sections.keys()) {
            val sectionJson = sections.getJSONObject(sectionKey)
            val section = Section()
            section.id = sectionJson.getLong("sectionId") - 1
            section.sectionId = sectionJson.getLong("sectionId")
            section.orientation = sectionJson.getInt("orientationMode")
            section.stacks = mutableListOf()
            val stacks = sectionJson.getJSONObject("stacks")
            // Keys are sorted as numbers, so "10" follows "9"; a non-numeric key throws
            // NumberFormatException.
            for (stackKey in stacks.keys().asSequence().sortedBy { it.toInt() }) {
                val stackJson = stacks.getJSONObject(stackKey)
                // Accepts either spelling of the key and falls back to 0 when neither is present.
                val stackId = stackJson.optLong("stackid", stackJson.optLong("stackId"))
                // Every stack gets its own portrait screen. A landscape screen starts at the first
                // stack or at any stack with leftPage 1, and other stacks share the previous one.
                // For example, leftPage flags 0, 1, 0, 1 give portrait 0, 1, 2, 3 and landscape 0,
                // 1, 1, 2.
                portrait++
                if (stackJson.getInt("leftPage") == 1 || landscape == -1) landscape++
                val stack = Stack()
                stack.id = stackId - 1
                stack.stackId = stackId
                // Left-page status comes from the parity of the stack id (even means left), not
                // from the leftPage field used for counting above.
                stack.isLeftPage = stackId % 2 == 0L
                stack.pages = mutableListOf()
                val pages = stackJson.getJSONObject("pages")
                // Pages sit three levels deep under the stack; every page found gets the stack's
                // portrait and landscape positions.
                for (k in pages.keys()) for (o in pages.getJSONObject(k).keys()) {
                    val byId = pages.getJSONObject(k).getJSONObject(o)
                    for (id in byId.keys()) {
                        val p = byId.getJSONObject(id)
                        val page = Page()
                        page.id = p.getLong("pageId")
                        page.pageOrientation = if (section.orientation == 1) "landscape" else "portrait"
                        // pageOrder is zero-based, one less than pageId.
                        page.pageOrder = p.getInt("pageId") - 1
                        page.backgroundColor = "#AA0000"
                        // With a null fallback, a missing path field leaves the property null.
                        page.backgroundPath = p.optString("backgroundSrc", null)
                        page.backgroundType = "pdf"
                        page.objectPath = p.optString("objectPath", null)
                        page.thumbPath = p.optString("thumbPath", null)
                        page.previewPath = p.optString("previewPath", null)
                        page.pagingEnabled = 1
                        page.width = p.getDouble("width").toFloat()
                        page.height = p.getDouble("height").toFloat()
                        page.portraitPosition = portrait
                        page.landscapePosition = landscape
                        stack.pages.add(page)
                    }
                }
                section.stacks.add(stack)
            }
            issue.sections.add(section)
        }
        return issue
    }

    // Starts the reader as the storefront does, the intent crossing a parcel, and waits for its pages;
    // edit may change the installed issue folder first
    fun open(context: Context, page: Int, edit: (File) -> Unit = {}): ActivityController<RendererActivity> {
        // The static counter is reset before the activity starts, so the wait below only sees
        // screens from this activity.
        RendererActivity.pageViewerScreenCount = 0
        val intent = Intent(context, RendererActivity::class.java)
        // also(edit) runs the edit on the installed folder before issue reads manifest.json, so an
        // edited manifest is reflected in the Issue.
        intent.putExtra(RendererActivity.INTENT_KEY_ORM_ISSUE, issue(install(context).also(edit)))
        intent.putExtra(RendererActivity.INTENT_KEY_PAGE, page)
        val parcel = Parcel.obtain()
        // Writing the intent to a Parcel and reading it back makes the Issue go through its parcel
        // code, as it would when crossing between processes.
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val controller = Robolectric.buildActivity(RendererActivity::class.java, Intent.CREATOR.createFromParcel(parcel)).setup()
        parcel.recycle()
        // Waits for the first page screen, then gives posted work another 500 ms.
        idleUntil { RendererActivity.pageViewerScreenCount > 0 }
        idle(500)
        return controller
    }

    fun idleUntil(condition: () -> Boolean) {
        // Gives up silently after 10 seconds, so a condition that never comes true shows up as the
        // caller's next assertion failing.
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    // Lets posted and background work run for the given time
    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Each turn advances the looper clock by 20 ms but sleeps only 10 ms of real time, so
            // idle(200) can move the looper clock by up to about 400 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }
}
