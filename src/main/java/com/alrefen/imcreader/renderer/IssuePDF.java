/*
 * Keeps one issue at a time as a process-wide singleton and answers page-view questions by
 * resolving (page, position) through the issue's stacks to a Page, then to files under the issue's
 * root directory. getInstance(context, issue) swaps the singleton when the issue id changes,
 * destroying the old instance's PDF cores first. Drawing funnels through drawBackground, which
 * decodes image backgrounds with BitmapFactory or renders PDF backgrounds through a PDFCore cached
 * per file path. countPages also refreshes the public static issuePageCount.
 */
package com.alrefen.imcreader.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alrefen.imcreader.data.ImageParams;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.Page;
import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.data.Stack;
import com.alrefen.imcreader.util.FileHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The issue being read, shared by every page view: screen counts and positions for portrait and
 * landscape, and per page its files, size and section orientation, and its drawing. A page is
 * addressed as (page, position): page is the stack's portrait position in the issue and position
 * the page's index in that stack. Files are resolved under the issue's root directory.
 */
public class IssuePDF {

    private static final String TAG = RendererActivity.TAG_PREFIX + ".IssuePDF";

    /**
     * Replaced by getInstance(context, issue) and cleared by cleanIssuePDF.
     */
    private static IssuePDF instance;

    // The number of portrait pages (stacks) of the issue
    public static int issuePageCount = 0;

    private Issue issue;
    private RendererActivity renderer;
    /**
     * PDF cores keyed by full file path, opened on first draw and destroyed together in
     * cleanIssuePDF; both of those methods hold this instance's lock while touching the map.
     */
    private final Map<String, PDFCore> cores = new HashMap<>();

    private IssuePDF(Issue issue) {
        this.issue = issue;
    }

    public static synchronized IssuePDF getInstance(Context context, Issue issue) {
        // A new instance is made when none exists, when the current one has been cleaned (issue is
        // null), or when the ids differ. A matching id returns the existing instance unchanged, so
        // the Issue object passed in is not stored.
        if (instance == null || instance.issue == null || !instance.issue.getIssueId().equals(issue.getIssueId())) {
            if (instance != null) instance.cleanIssuePDF();
            instance = new IssuePDF(issue);
        }
        return instance;
    }

    /**
     * Returns null before the first getInstance(context, issue) call or after cleanIssuePDF;
     * PDFFragment checks for this before building a screen.
     */
    public static IssuePDF getInstance() {
        return instance;
    }

    /**
     * Afterwards issue is null, so only getIssueId and the lookups built on getPage or getFilePath
     * fall back to null or defaults; methods that read issue directly need a fresh instance.
     */
    public synchronized void cleanIssuePDF() {
        for (PDFCore core : cores.values()) core.onDestroy();
        cores.clear();
        issue = null;
        renderer = null;
        issuePageCount = 0;
        // Clears the singleton only if it still points here, so cleaning an instance that was
        // already replaced leaves the new one in place.
        if (instance == this) instance = null;
    }

    public void setRenderer(RendererActivity renderer) {
        this.renderer = renderer;
    }

    public Issue getIssue() {
        return issue;
    }

    public Long getIssueId() {
        return issue != null ? issue.getIssueId() : null;
    }

    public boolean scrubberEnabled() {
        return issue.isScrubberEnabled();
    }

    public boolean navigationEnabled() {
        return issue.isNavigationEnabled();
    }

    public boolean scrollingEnabled() {
        return issue.isScrollingEnabled();
    }

    // Pager screens: one per stack in portrait, one per landscape position in landscape
    public int countPages(boolean landscape) {
        issue.getStackAtPosition(0);
        // Refreshed on every call, in either orientation, before the landscape count is worked
        // out.
        issuePageCount = issue.getStackListSize();
        if (!landscape || issuePageCount == 0) return issuePageCount;
        // Landscape screens are numbered by the stacks' landscape positions, so the last stack's
        // position plus one is the count. For example, 7 stacks where the last has landscape
        // position 4 give 5 screens.
        return issue.getStackAtPosition(issuePageCount - 1).landscapePosition() + 1;
    }

    public int getLandscapePositionFromPortraitPosition(int portraitPosition) {
        Stack stack = issue.getStackAtPosition(portraitPosition);
        // A portrait position with no stack falls back to screen 0.
        return stack != null ? stack.landscapePosition() : 0;
    }

    // The stack shown on a landscape screen: its left-hand page when leftSidePageOnly and it has one, else its first
    public int getPortraitPositionFromLandscapePosition(int landscapePosition, boolean leftSidePageOnly) {
        Stack stack = issue.getStackGivenLandscapePosition(landscapePosition, leftSidePageOnly);
        // If the stack matching leftSidePageOnly is not found, the plain landscape lookup is
        // tried; if that also fails, the result is portrait position 0.
        if (stack == null) stack = issue.getStackGivenLandscapePosition(landscapePosition);
        return stack != null ? stack.portraitPosition() : 0;
    }

    public int pagePositionForLeftHandPage(int landscapePosition) {
        return getPortraitPositionFromLandscapePosition(landscapePosition, true);
    }

    public int portraitPosition(int page, int position) {
        Page p = getPage(page, position);
        // An index outside the stack falls back to the stack's own position, page.
        return p != null ? p.getPortraitPosition() : page;
    }

    public int landscapePosition(int page, int position) {
        Page p = getPage(page, position);
        return p != null ? p.getLandscapePosition() : getLandscapePositionFromPortraitPosition(page);
    }

    // The orientation of the section holding the screen at position, or -1
    public int getPageOrientationForSection(int position, boolean landscape) {
        // When landscape is true, position is a landscape screen; otherwise it is a stack index.
        // The first section whose stack list contains the stack gives the orientation, and the
        // result is -1 when there is no stack, no section list or no holding section.
        Stack stack = landscape ? issue.getStackGivenLandscapePosition(position) : issue.getStackAtPosition(position);
        if (stack != null && issue.getSections() != null) {
            for (Section section : issue.getSections()) {
                if (section.getStacks() != null && section.getStacks().contains(stack)) return section.getOrientation();
            }
        }
        return -1;
    }

    public int pageCountForStack(int page) {
        Stack stack = issue.getStackAtPosition(page);
        return stack != null && stack.getPages() != null ? stack.getPages().size() : 0;
    }

    /**
     * Every per-page getter goes through this lookup. It returns null when there is no issue, no
     * stack at page, or position outside 0 to pages-1, so the getters return null, 0 or false
     * instead of throwing.
     */
    private Page getPage(int page, int position) {
        if (issue == null) return null;
        Stack stack = issue.getStackAtPosition(page);
        if (stack == null || stack.getPages() == null || position < 0 || position >= stack.getPages().size()) return null;
        return stack.getPages().get(position);
    }

    private String getFilePath(String relativePath) {
        if (relativePath == null || relativePath.isEmpty() || issue == null) return null;
        // Adds a leading slash and collapses doubled slashes in the relative part only, so
        // "pages/1.pdf" and "/pages/1.pdf" both become root + "/pages/1.pdf". A slash at the end
        // of the root directory is not collapsed.
        return issue.getRootDirectory() + ("/" + relativePath).replace("//", "/");
    }

    public String getThumbnailPathForPage(int page, int position) {
        Page p = getPage(page, position);
        return p != null ? getFilePath(p.getThumbPath()) : null;
    }

    public String getLowResPathForPage(int page, int position) {
        Page p = getPage(page, position);
        return p != null ? getFilePath(p.getPreviewPath()) : null;
    }

    public String getBackgroundColorForPage(int page, int position) {
        Page p = getPage(page, position);
        return p != null ? p.getBackgroundColor() : null;
    }

    public String getObjectJsonPathForPage(int page, int position) {
        Page p = getPage(page, position);
        return p != null ? getFilePath(p.getObjectPath()) : null;
    }

    public boolean hasObjects(int page, int position) {
        // Decided by the resolved object JSON file on disk, not by the page's metadata alone.
        return FileHelper.fileExists(getObjectJsonPathForPage(page, position));
    }

    public boolean isRotationPage(int page, int position) {
        Page p = getPage(page, position);
        // Compared case-sensitively with "rotate"; a null background type gives false.
        return p != null && "rotate".equals(p.getBackgroundType());
    }

    public float getWidth(int page, int position) {
        Page p = getPage(page, position);
        return p != null ? p.getWidth() : 0;
    }

    public float getHeight(int page, int position) {
        Page p = getPage(page, position);
        return p != null ? p.getHeight() : 0;
    }

    // The page's "showCI", from the page or else from its entry in the manifest
    public String getCustomInterfaceIdForPage(int page, int position) {
        Page p = getPage(page, position);
        if (p == null) return null;
        if (p.getCustomInterfaceIdentifier() != null) return p.getCustomInterfaceIdentifier();
        // Falls back to searching the whole manifest for the object whose pageId equals the page's
        // id.
        JsonObject pageJson = findPageJson(issue.getManifestJson(), p.getId());
        return pageJson != null && pageJson.has("showCI") ? pageJson.get("showCI").getAsString() : null;
    }

    /**
     * Depth-first: array items are scanned in order, and an object is checked for its own pageId
     * before each member value is searched. The first match in document order wins.
     */
    private JsonObject findPageJson(JsonElement element, Long pageId) {
        if (element == null || pageId == null) return null;
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                JsonObject found = findPageJson(item, pageId);
                if (found != null) return found;
            }
            return null;
        }
        if (!element.isJsonObject()) return null;
        JsonObject object = element.getAsJsonObject();
        // Gson's getAsLong parses string primitives, so a pageId stored as "12" also matches page
        // id 12.
        if (object.has("pageId") && object.get("pageId").isJsonPrimitive() && object.get("pageId").getAsLong() == pageId) return object;
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonObject found = findPageJson(entry.getValue(), pageId);
            if (found != null) return found;
        }
        return null;
    }

    // The interface's object JSON, named in the issue's custom interfaces or the manifest's "customInterfaces"
    public String getObjectJsonPathForInterface(String interfaceId) {
        // The issue's own map wins over the manifest; either value is a path relative to the root
        // directory.
        if (issue.getCustomInterfaces() != null && issue.getCustomInterfaces().containsKey(interfaceId)) {
            return getFilePath(issue.getCustomInterfaces().get(interfaceId));
        }
        JsonObject manifest = issue.getManifestJson();
        if (manifest != null && manifest.has("customInterfaces") && manifest.getAsJsonObject("customInterfaces").has(interfaceId)) {
            return getFilePath(manifest.getAsJsonObject("customInterfaces").get(interfaceId).getAsString());
        }
        return null;
    }

    /**
     * Synchronized so that page views drawing the same file share one core. A null core from the
     * factory is not cached, so the next call tries to open the file again.
     */
    private synchronized PDFCore getCore(String path) {
        PDFCore core = cores.get(path);
        if (core == null) {
            core = PDFCoreFactory.getPDFCore(PDFCoreFactory.CORE_TYPE_MU, path);
            if (core != null) cores.put(path, core);
        }
        return core;
    }

    // The page's background (a PDF, or an image) drawn at fullWidth x fullHeight, the patch at (x, y) of w x h
    private Bitmap drawBackground(int page, int position, int fullWidth, int fullHeight, int x, int y, int w, int h) {
        Page p = getPage(page, position);
        String path = p != null ? getFilePath(p.getBackgroundPath()) : null;
        // Nothing is drawn for a missing background file or a target size that is not positive.
        if (!FileHelper.fileExists(path) || fullWidth <= 0 || fullHeight <= 0) return null;
        if (!path.toLowerCase().endsWith("pdf")) {
            Bitmap image = BitmapFactory.decodeFile(path);
            if (image == null) return null;
            Bitmap scaled = Bitmap.createScaledBitmap(image, fullWidth, fullHeight, true);
            // Any path not ending in "pdf" (any case) is scaled as an image to the full size and
            // then cut to the patch, clipped at the right and bottom. For example, a 300-wide
            // patch at x=900 on a 1000-wide page comes out 100 wide.
            return Bitmap.createBitmap(scaled, x, y, Math.min(w, fullWidth - x), Math.min(h, fullHeight - y));
        }
        PDFCore core = getCore(path);
        // PDF backgrounds always render the file's page 0; the core applies the full size and the
        // patch offset.
        return core != null ? core.drawPage(0, fullWidth, fullHeight, x, y, w, h) : null;
    }

    // A patch of the page scaled to pdfWidth x pdfHeight
    public Bitmap drawPage(PDFPatch patch) {
        // pdfWidth x pdfHeight is the whole page's drawn size, and left/top is the patch's corner
        // within it.
        return drawBackground(patch.page, patch.position, patch.pdfWidth, patch.pdfHeight, patch.left, patch.top, patch.patchWidth, patch.patchHeight);
    }

    // The whole page fitted into patchWidth x patchHeight, keeping its aspect ratio
    public Bitmap drawPageToScale(PDFPatch patch) {
        float width = getWidth(patch.page, patch.position);
        float height = getHeight(patch.page, patch.position);
        if (width <= 0 || height <= 0) return null;
        // The smaller ratio makes both sides fit. For example, a 600x800 page in a 300x300 patch
        // gets scale min(0.5, 0.375) = 0.375 and becomes a 225x300 bitmap.
        float scale = Math.min(patch.patchWidth / width, patch.patchHeight / height);
        int w = Math.round(width * scale);
        int h = Math.round(height * scale);
        Log.v(TAG, "Drawing page " + patch.page + "/" + patch.position + " at " + w + "x" + h);
        return drawBackground(patch.page, patch.position, w, h, 0, 0, w, h);
    }

    // The first page of a PDF file drawn at the image's size, cut to the image's tile
    public Bitmap drawPDFToScale(String path, ImageParams imageParams) {
        // Shares the per-path core cache with page backgrounds; the float tile values are rounded
        // to whole pixels.
        PDFCore core = getCore(path);
        if (core == null) return null;
        return core.drawPage(0, imageParams.getOriginalWidth(), imageParams.getOriginalHeight(), Math.round(imageParams.getX()), Math.round(imageParams.getY()),
                Math.round(imageParams.getWidth()), Math.round(imageParams.getHeight()));
    }
}
