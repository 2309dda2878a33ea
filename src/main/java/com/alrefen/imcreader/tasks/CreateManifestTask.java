/*
 * Counts an issue's pages on a background thread and hands the count to a callback on the UI
 * thread. The count comes from the IssuePDF instance built for the issue and context, using the
 * device's current landscape state.
 */
package com.alrefen.imcreader.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alrefen.imcreader.callbacks.CreateManifestCallback;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.SupportUtilities;

public class CreateManifestTask extends AsyncTask<Issue, Void, Integer> {
    public static final String TAG = "IMCR.CreManTask";
    private Context context;
    private CreateManifestCallback cmc;

    public CreateManifestTask(Context c, CreateManifestCallback cmc) {
        this.context = c;
        this.cmc = cmc;
    }

    @Override
    protected Integer doInBackground(Issue... params) {
        Log.v(TAG, "<><>CreateManifestTask");
        // Only the first issue passed to execute is used, and any further issues are ignored.
        return IssuePDF.getInstance(context, params[0]).countPages(SupportUtilities.isLandscape(context));
    }

    @Override
    protected void onPostExecute(Integer pageCount) {
        Log.v(TAG, "<><>CreateManifestTask finished");
        cmc.finishedCreatingManifest(pageCount);
    }
}
