package uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import java.io.File

import kotlin.concurrent.thread

import uk.co.dorvifen.fabricmobile.devapp.Broadcasts
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.DownloadedIssuesRecyclerAdapter
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.OnRecyclerEventListener
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.SwipableViewHolder
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomRecyclerView
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.RecyclerItemTouchHelper

class DownloadedIssuesActivity : AppCompatActivity(), OnRecyclerEventListener,
        ActionMode.Callback, RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {
    companion object {
        val TAG = "Fabric." + DownloadedIssuesActivity::class.java.simpleName
    }

    val databaseService = RealmDatabaseService()
    internal lateinit var adapter: DownloadedIssuesRecyclerAdapter
    private lateinit var recycler: CustomRecyclerView
    private lateinit var broadcastReceiver: BroadcastReceiver
    private var broadcaster: LocalBroadcastManager? = null

    private var dataset: MutableList<ContentObject> = ArrayList()
    internal var issueIdList: MutableList<String> = ArrayList()
    private var actionMode: ActionMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloaded_issues)

        setTheme(R.style.GlobalTheme)

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayUseLogoEnabled(false)
        supportActionBar?.setHomeButtonEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)

        // Initialise the issueDataset
        dataset = generateDataset()

        // Show empty no issues label if needed
        toggleNoIssuesLabel(dataset.isEmpty())

        Log.d(TAG, "Creating library view with an initial issueDataset of ${dataset.size}")

        // Create and attach the recycler adapter
        adapter = DownloadedIssuesRecyclerAdapter(
                this,
                this.supportFragmentManager,
                dataset,
                this
        )

        adapter.setHasStableIds(true)

        // Display as a single column of items
        val manager = GridLayoutManager(this.applicationContext, 1)
        manager.spanSizeLookup = DownloadedIssuesActivityOnCreateClosure2()
        manager.isItemPrefetchEnabled = true
        manager.initialPrefetchItemCount = 100

        // Prepare the recycler
        recycler = findViewById<CustomRecyclerView>(R.id.gv_downloaded_issues).apply {
            this.layoutManager = manager
            this.adapter = this@DownloadedIssuesActivity.adapter
            this.setHasFixedSize(true)
            registerForContextMenu(this)
        }

        // attaching item touch helper to recyclerview
        val itemTouchHelperCallback = RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this)
        ItemTouchHelper(itemTouchHelperCallback)
                .attachToRecyclerView(recycler)

        // Listen for any modified issues
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || context == null) return
                when (intent.action ?: return) {
                    "issueModified" -> onIssueModified(intent)
                }
            }
        }

        Broadcasts.run { listOf("issueModified") }
                .forEach {
                    LocalBroadcastManager.getInstance(applicationContext)
                            .registerReceiver(broadcastReceiver, IntentFilter(it))
                }

        broadcaster = LocalBroadcastManager.getInstance(this)

        // Calculate the issue sizes to display this in the issue screen
        this.calculateAndSendIssueSizes()
    }

    /**
     * Destroy actions
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
    }

    /**
     * Click events
     * @param v
     * @param position
     */
    override fun onClick(v: View, position: Int) {
        val isSelected = v.isSelected
        Log.i(TAG, "On click! $position (selected: ${v.isSelected})")

        updateActionBar()

        // Open issue screen if in basic selection mode
        if (adapter.selected.isEmpty() && !isSelected && dataset.size > 0) {
            val issueId = dataset[position].id

            val issue = DatabaseController(databaseService).getIssue(issueId)

            if (issue != null) {
                // If the issue isn't owned and it isn't free
                if (!issue.owned && !issue.free) {
                    AlertDialog.Builder(this)
                            .apply {
                                setTitle(getString(R.string.downloaded_issues_activity_issue_not_owned_dialog_title))
                                setMessage(getString(R.string.downloaded_issues_activity_issue_not_owned_dialog_message))
                                setPositiveButton(android.R.string.ok, null)
                                show()
                            }
                } else {
                    // Open the issue
                    val intent = Intent("openIssue").apply {
                        putExtra("issueId", dataset[position].id)
                    }

                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                }
            }
        }
    }

    /**
     * Long clicking
     * @param v
     * @param position
     * @return
     */
    override fun onLongClick(v: View, position: Int): Boolean {
        Log.i(TAG, "On long click! $position (selected: ${v.isSelected})")

        updateActionBar()

        return true
    }

    /**
     * Creates the ContextMenu when the user begins to long-click on an element
     */
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        Log.i(TAG, "Action mode: OnCreate")

        mode?.menuInflater?.inflate(R.menu.downloaded_issues_contextual_action_bar, menu)

        return true
    }

    /**
     * Called once when the action has been updated, if applicable upon creation
     */
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        Log.i(TAG, "Action mode: Prepare")

        return false
    }

    /**
     * Clicking on an action mode item
     */
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        Log.i(TAG, "Action mode: click")

        when ((item ?: return false).itemId) {
            R.id.it_downloaded_issue_delete -> {
                // Number of issues selected
                val nSelected = adapter.selected.size

                AlertDialog.Builder(this)
                        .apply {
                            // Show different messages for singular and plural
                            if (nSelected == 1) {
                                setTitle(getString(R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_title))
                                setMessage(R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_singular)
                            } else {
                                setTitle(getString(R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_title_plural))
                                setMessage(R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_plural)
                            }

                            setPositiveButton(
                                    R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_positive_button_text
                            ) { _, _ ->
                                deleteSelectedIssuesAndCloseActionBar()
                            }

                            setNegativeButton(android.R.string.cancel, null)
                                    .show()
                        }

                return true
            }
        }
        return false
    }

    /**
     * Cleanup actions after action mode has been destroyed
     */
    override fun onDestroyActionMode(mode: ActionMode?) {
        Log.i(TAG, "Action mode: Destroy")
        mode.let {

            val selectedList = adapter.selected.toIntArray()
            adapter.selected.clear()
            for (i in selectedList) {
                adapter.notifyItemChanged(i)
            }
        }
    }

    /**
     * Close the action bar
     */
    private fun closeActionBar() {
        adapter.selected.clear()
        actionMode?.finish()
        actionMode = null
    }

    /**
     * Generates the dataset, from a database service
     * @return
     */
    private fun generateDataset(): MutableList<ContentObject> {
        val allIssues: List<Issue> = DatabaseController(databaseService).getIssues(
                sortDescending = "publishDate"
        )

        // Fetch the downloaded issues
        val filteredIssues: MutableList<Issue> = allIssues.filter {
            listOf(
                    Issue.DownloadStatus.DOWNLOADED,
                    Issue.DownloadStatus.DOWNLOADING,
                    Issue.DownloadStatus.UPDATE_NEEDED,
                    Issue.DownloadStatus.QUEUED,
                    Issue.DownloadStatus.PREPARING,
                    Issue.DownloadStatus.FAILED
            ).contains(
                    it.downloadStatus
            )
        }.toMutableList()

        // Collect the issue IDs
        issueIdList = filteredIssues.map { it.id }.toMutableList()

        // Fetch the content object database issues
        return DatabaseController(databaseService).getContentObjects(issueIdList).toMutableList()
    }

    /**
     * Reload the dataset when an issue in it has been modified
     * @param intent
     */
    fun onIssueModified(intent: Intent) {
        // Check if the received intent has the right keys
        if (!intent.hasExtra("issueId")) return

        // Get the passed issue ID
        val issueId = intent.getStringExtra("issueId") ?: return

        // Find the related items for cleanup
        val previousIssue = dataset.filter { it.id == issueId }

        // Get out of here if there is no previous issue
        if (!previousIssue.isNotEmpty())
            return

        // Reset the issueDataset
        updateDataset()

        // Close the action bar
        closeActionBar()

        // Calculate the issue sizes to display this in the issue screen
        calculateAndSendIssueSizes()
    }

    private fun updateDataset(
            newDataset: MutableList<ContentObject> = generateDataset()
    ) {
        dataset = newDataset
        adapter.onNewData(newDataset)
        toggleNoIssuesLabel(newDataset.size == 0)
    }

    /**
     * Delete selected issues and close action bar
     */
    private fun deleteSelectedIssuesAndCloseActionBar() {
        val indexes = adapter.selected.toIntArray()

        val dataset = dataset

        // Iterate over the highlighted views and remove them
        for (i in indexes.sortedDescending()) {
            if (dataset.size > i) {
                broadcastIssueArchival(adapter.issueDataset[i].id)
                dataset.removeAt(i)
            }
        }

        updateDataset(dataset)

        // Close the action bar
        closeActionBar()

        Toast.makeText(this, "${indexes.size} issues deleted", Toast.LENGTH_SHORT).show()
    }

    /**
     * Updates the text in the action bar when the selection changes
     */
    private fun updateActionBar() {
        if (adapter.selected.isEmpty()) {
            actionMode?.finish()
            actionMode = null
        } else {
            if (actionMode == null) {
                actionMode = startActionMode(this)
            }

            val actionBarText: String = "${adapter.selected.size} issues selected"

            actionMode?.title = actionBarText

            Log.i(TAG, "Updated action bar text to $actionBarText")
        }
    }

    /**
     * Toggles the visibility of the no issues label
     * @param show
     */
    private fun toggleNoIssuesLabel(show: Boolean) {
        if (show) {
            findViewById<TextView>(R.id.tv_downloaded_issues_no_issues)?.apply {
                visibility = View.VISIBLE
            }
        } else {
            findViewById<TextView>(R.id.tv_downloaded_issues_no_issues)?.apply {
                visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Callback when a view holder has been swiped
     * @param viewHolder
     * @param direction
     * @param position
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        if (viewHolder !is SwipableViewHolder) return

        if (dataset.size <= position) {
            return
        }

        val targetObject = dataset[position]

        val issue = DatabaseController(databaseService).getIssue(targetObject.id)

        // Archive the issue
        if (issue != null) {
            dataset.removeAt(position)
            updateDataset(dataset)
            broadcastIssueArchival(issue.id)
        }

        Toast.makeText(this, "1 issue deleted", Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends the broadcast telling the main interface to archive the issue with the given
     * ID
     * @param id
     */
    private fun broadcastIssueArchival(id: String) {
        val broadcastIntent = Intent("issueHasBeenArchived").apply {
            putExtra("issueId", id)
        }

        this.broadcaster?.sendBroadcast(broadcastIntent)
    }

    /**
     * Calculate the size of issues in the background
     */
    private fun calculateAndSendIssueSizes() {
        // Calculate the disk usage on a background thread so the UI is not blocked
        thread(block = DownloadedIssuesActivityCalculateAndSendIssueSizesClosure(this))
    }

    /**
     * Calculate the disk space of a directory
     * @param dir
     * @return
     */
    fun getDirSize(dir: File): Long {
        if (!dir.exists() && !dir.isDirectory) {
            return 0
        }

        var size: Long = 0
        for (file in dir.listFiles() ?: arrayOf()) {
            size += if (file.isDirectory) getDirSize(file) else file.length()
        }
        return size
    }
}
