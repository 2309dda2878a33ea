/*
 * Parses a stored manifest JSON string into an internal tree of sections, stacks and pages,
 * collecting download package paths along the way, then maps that tree onto the reader's Issue,
 * Section, Stack and Page objects. Parsing is lazy: downloadZips runs buildIssue while
 * manifestJson is still null, and toParcelableIssue runs it while sections is empty. buildIssue
 * appends to the shared sections and downloadZipList and sets manifestJson last. Required keys are
 * read with org.json getters, so a missing key or a wrong type throws out of whichever caller
 * started the parse.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models.legacy

import com.google.gson.JsonParser
import com.alrefen.imcreader.data.Issue
import com.alrefen.imcreader.data.Page
import com.alrefen.imcreader.data.Section
import com.alrefen.imcreader.data.Stack
import org.json.JSONObject
import uk.co.dorvifen.fabricmobile.devapp.managers.getIntOrNull
import uk.co.dorvifen.fabricmobile.devapp.managers.getStringOrNull

data class LegacyPdfIssue(
    val id: String,
    val issueId: Int,
    val manifestJsonString: String,
    val issueFolderLocation: String)
{

    companion object {
        const val FIELD_ID = "id"
        const val FIELD_LEGACY_ID = "issueId"
        const val FIELD_MANIFEST = "manifestJsonString"
        const val FIELD_DIRECTORY = "directory"
    }
    /**
     * Set only at the end of a completed parse, so it stays null after a parse that threw, and
     * downloadZips treats null as "not parsed yet".
     */
    private var manifestJson: JSONObject? = null
    /**
     * Filled in traversal order: thumbsPath first, then each page's downloadPackage. Duplicates
     * are kept, and each buildIssue run appends again.
     */
    private val downloadZipList = mutableListOf<String>()
    private val sections = mutableListOf<LegacyPdfSection>()
    /**
     * The first access parses the manifest. Later accesses return the list already collected.
     */
    val downloadZips: List<String>
        get() {
            if(manifestJson == null){
                if (!buildIssue()){
                    return mutableListOf()
                }
            }
            return downloadZipList
        }


    /**
     * Walks sections, then stacks, then page groups, then orientation names, then pages, building
     * LegacyPdfSection/Stack/Page objects. An exception part-way leaves the lists partly filled.
     */
    private fun buildIssue(): Boolean {
        var portraitPosition = -1//makes sure the first increment gives index 0
        // Also starts at -1. The check below bumps it on the first stack whatever its side, so the
        // first stack always lands on spread 0.
        var landscapePosition = -1
        val json = JSONObject(manifestJsonString)

        // Get thumbs zip directory
        getStringOrNull(json, "thumbsPath")?.let { downloadZipList.add(it) }

        // Section keys are visited in the iterator's order. Unlike stacks, they are not sorted.
        val sectionsJson = json.getJSONObject("sections")
        val sectionsKeys = sectionsJson.keys()

        // For each section
        while (sectionsKeys.hasNext()) {
            val sectionJson = sectionsJson.getJSONObject(sectionsKeys.next())
            val sectionId = sectionJson.getInt("sectionId")
            val section = LegacyPdfSection(issueId, sectionId, sectionJson.getInt("orientationMode"))

            val stacksJson = sectionJson.getJSONObject("stacks")
            // Process stacks in numeric key order
            var stackKeys = stacksJson.keys()
            // Maps each numeric key back to its original string, so that stacks can be fetched in
            // number order. A non-numeric key throws NumberFormatException, and keys with the same
            // value (such as "01" and "1") collapse to the last one seen.
            val orderedKeys: MutableMap<Int, String> = mutableMapOf()
            while (stackKeys.hasNext()){
                val key = stackKeys.next()
                orderedKeys[key.toInt()] = key
            }
            // Sorting by integer matters: keys "10", "2", "1" are visited as 1, 2, 10, whereas a
            // string sort would give 1, 10, 2.
            val sortedKeys = orderedKeys.toSortedMap()
            val sortedStackKeys = sortedKeys.values
            // For each stack
            stackKeys = sortedStackKeys.iterator()

            while (stackKeys.hasNext()) {
                val stackJson = stacksJson.getJSONObject(stackKeys.next())
                // the stack id key may be in either case
                val stackId = getIntOrNull(stackJson, "stackid") ?: getIntOrNull(stackJson, "stackId") ?: continue
                val stackSide = when (stackJson.getInt("leftPage")) {
                    0 -> LegacyPdfStack.StackSide.RIGHT
                    1 -> LegacyPdfStack.StackSide.LEFT
                    else -> LegacyPdfStack.StackSide.UNKNOWN
                }
                //the portrait position advances with every stack, the landscape one with every left stack
                portraitPosition++
                if (stackSide == LegacyPdfStack.StackSide.LEFT || landscapePosition == -1){
                    landscapePosition++
                }

                val stack = LegacyPdfStack(issueId, sectionId, stackId, stackSide)
                // For each page

                val stackPages = stackJson.getJSONObject("pages")
                val orientationKeys = stackPages.keys()
                while (orientationKeys.hasNext()){
                    // Each value under "pages" maps orientation names to objects of pages keyed by
                    // page id.
                    val orientationPages = stackPages.getJSONObject(orientationKeys.next())
                    val pageIDs = orientationPages.keys()
                    while (pageIDs.hasNext()){
                        // For each page
                        val currOrientation = pageIDs.next() // portrait or landscape
                        if (currOrientation == null){
                            continue
                        }
                        val currOrientationObj = orientationPages.getJSONObject(currOrientation)
                        val pageKeyObj = currOrientationObj.keys()
                        while (pageKeyObj.hasNext()){

                            val pageJson = currOrientationObj.getJSONObject(pageKeyObj.next())
                            // The orientation comes from the key name. Any name other than
                            // portrait or landscape becomes UNKNOWN.
                            val orientation = when (currOrientation) {
                                "portrait" -> LegacyPdfPage.PageOrientation.PORTRAIT
                                "landscape" -> LegacyPdfPage.PageOrientation.LANDSCAPE
                                else -> LegacyPdfPage.PageOrientation.UNKNOWN
                            }
                            // Every page of this stack gets the stack's own portrait and landscape
                            // positions set just below.
                            val page = LegacyPdfPage(issueId, sectionId, stackId, pageJson.getInt("pageId"), orientation)
                            page.backgroundSource = getStringOrNull(pageJson, "backgroundSrc")
                            page.objectSource = getStringOrNull(pageJson, "objectPath")
                            page.previewPath = getStringOrNull(pageJson, "previewPath")
                            page.thumbPath = getStringOrNull(pageJson, "thumbPath")
                            // Width and height are required: getDouble throws if either is missing
                            // or not numeric.
                            page.width = pageJson.getDouble("width")
                            page.height = pageJson.getDouble("height")
                            page.portraitId = portraitPosition
                            page.landscapeId = landscapePosition

                            getStringOrNull(pageJson, "downloadPackage")?.let { downloadZipList.add(it) }
                            stack.pages.add(page)


                        }
                    }
                }
                section.stacks.add(stack)
            }
            sections.add(section)
        }
        // Assigned only after every section has been processed.
        manifestJson = json
        return manifestJson != null
    }

    /**
     * Gives each reader object numbers taken from the parsed tree, while the issue-level metadata
     * below uses fixed values that are not read from the manifest.
     */
    fun toParcelableIssue(directory: String): Issue {
        // A manifest with zero sections is parsed again on every call.
        if(sections.isEmpty()){
            buildIssue()
        }
        val thisIssue = Issue()
        //Set Issue metadata
        val manifestJsonObj = JsonParser().parse(manifestJsonString)
        thisIssue.manifestJson = manifestJsonObj.asJsonObject
        thisIssue.issueId = 1337
        thisIssue.rootDirectory = directory
        thisIssue.billingId = "pBILLING"
        thisIssue.title = "pTITLE"
        thisIssue.description = "pDESCRIPTION"

        thisIssue.setFreeToSubscribers(false)
        thisIssue.setFreeIssue(false)

        thisIssue.setPinchzoom(true)
        thisIssue.setOrientation(0)
        thisIssue.setMinClientVersion("1.0.0")
        thisIssue.setBackgroundColour("#000000")
        thisIssue.setIsSpecialIssue(false)
        thisIssue.setStreamingIssue(false)
        thisIssue.setFileVersion(0)
        thisIssue.setScrubberEnabled(true)
        thisIssue.setScrollingEnabled(true)
        thisIssue.setNavigationEnabled(true)
        thisIssue.setOnSaleDate(0)
        thisIssue.sections = mutableListOf()
        sections.forEach{ section ->
            val thisSection = Section()
            // The id is one less than the manifest section id, e.g. sectionId 1 gives id 0.
            thisSection.setId(section.sectionId.toLong() - 1)
            thisSection.setSectionId(section.sectionId.toLong())
            thisSection.setTitle("")
            thisSection.setDescription("")
            thisSection.setOrientation(section.orientation)
            thisSection.stacks = mutableListOf()
            section.stacks.forEach{ stack ->
                val thisStack = Stack()
                thisStack.setId(stack.stackId.toLong() - 1)
                thisStack.setStackId(stack.stackId.toLong())
                // The left flag is derived from the parity of stackId (stackId 2 gives true, 3
                // gives false), not from the parsed stackSide.
                thisStack.setLeftPage(stack.stackId % 2 == 0)
                thisStack.pages = mutableListOf()
                stack.pages.forEach { page ->
                    val thisPage = Page()
                    thisPage.setId(page.pageId.toLong())
                    // The orientation comes from the section's orientation value (1 means
                    // landscape, anything else portrait), not from the page's own orientation.
                    thisPage.setPageOrientation(if (thisSection.orientation == 1) "landscape" else "portrait")
                    // Order is zero-based from the page id: pageId 1 gives order 0.
                    thisPage.pageOrder = page.pageId - 1
                    thisPage.backgroundColor = "#AA0000"
                    thisPage.backgroundPath = page.backgroundSource
                    thisPage.backgroundType = "pdf"
                    thisPage.objectPath = page.objectSource
                    thisPage.thumbPath = page.thumbPath
                    thisPage.previewPath = page.previewPath
                    thisPage.setPagingEnabled(1)
                    // Pages without a parsed size fall back to 0f.
                    thisPage.width = page.width?.toFloat() ?: 0f
                    thisPage.height = page.height?.toFloat() ?: 0f
                    // Missing positions fall back to 0.
                    thisPage.setPortraitPosition(page.portraitId ?: 0)
                    thisPage.setLandscapePosition(page.landscapeId ?: 0)

                    thisPage.setIsInteractive(false)

                    thisStack.pages.add(thisPage)
                }
                thisSection.stacks.add(thisStack)
            }
            thisIssue.sections.add(thisSection)
        }
        return thisIssue
    }

}
