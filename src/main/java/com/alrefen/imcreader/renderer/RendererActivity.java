/*
 * Shows one issue as full-screen pages in a view pager and keeps the reading position in step
 * across orientation changes. onCreate reads the issue and start page from the intent and starts a
 * CreateManifestTask on the thread pool. When the task calls finishedCreatingManifest, the
 * IssuePDF singleton is set up and the page count is stored. The scrubber and action bar fragments
 * are added hidden, the pager gets its adapter, and after a short delay the pager moves to the
 * saved or requested page. Each page selection hides the overlays and sends a local broadcast of
 * the last read page as a portrait index. Inline audio uses a MediaPlayer owned here, while
 * overlay audio lives in a tagged fragment whose state can be packed into a Bundle.
 */
package com.alrefen.imcreader.renderer;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.callbacks.CreateManifestCallback;
import com.alrefen.imcreader.callbacks.ParentGuardInterface;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.models.BasicIssueModel;
import com.alrefen.imcreader.objects.TogglableViewPager;
import com.alrefen.imcreader.renderer.objects.AudioObject;
import com.alrefen.imcreader.renderer.objects.OverlayAudioObject;
import com.alrefen.imcreader.renderer.objects.SoundManager;
import com.alrefen.imcreader.renderer.pageviews.CustomInterfaceView;
import com.alrefen.imcreader.tasks.CreateManifestTask;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.IOException;

/**
 * Activity for rendering issue content on the device.
 */
@SuppressWarnings("deprecation")
public class RendererActivity extends FragmentActivity implements RendererInterface, CreateManifestCallback, RendererScrubber.RendererScrubberListener, ParentGuardInterface {

    public static final String TAG_PREFIX = "IMCR";
    private static final String TAG = TAG_PREFIX + ".Render";
    /**
     * Static flags are shared by every instance and keep their values after this activity is gone.
     */
    public static boolean isProofApp = false;
    public static boolean standaloneApp = false;
    public static boolean pinchZoomEnabled = true;
    public static boolean parentGuardEnabled = false;
    /**
     * Reset to false on every page selection.
     */
    public static boolean hasMovedPage = false;

    /**
     * Static copy of the state passed to the latest onCreate; null on a fresh start.
     */
    public static Bundle savedBundle = null;

    public FragAdapter fragAdapter;

    /**
     * Static and read by FragAdapter.getCount; a value left by an earlier renderer stays until the
     * next manifest callback overwrites it.
     */
    public static int pageViewerScreenCount = 0; // the number of screens shown by the pager

    public TogglableViewPager viewPager;
    private MediaPlayer audioPlayer;

    private RelativeLayout overlayView;
    /**
     * onResume only reads this bundle when it is non-null, to rebuild the overlay audio player.
     */
    private Bundle restoreBundle = null;
    /**
     * Stops a second overlay fragment being added while the first add transaction is still
     * pending, because findFragmentByTag does not see a fragment until its commit has run.
     * removeAudioOverlayPlayer resets it.
     */
    private boolean overlayAudioCreated = false;
    /**
     * Last pager position from onPageSelected, in the orientation that was active then;
     * setCurrentOrientation converts it.
     */
    private int currentPos = 0;

    private Issue issue;
    private RendererScrubber rendererScrubber;
    private RendererActionBar rendererActionBar;

    public static String encodedBitmap = null;

    /**
     * Orientation that the pager positions are expressed in. It starts at 0, which matches neither
     * portrait nor landscape, so the first setCurrentOrientation call always goes through.
     */
    private int currentOrientation;

    private int portraitPagePosition = 0;
    /**
     * A value of -1 means no saved page. Values come from the saved state in onCreate, are used
     * once in the manifest callback and are then reset to -1.
     */
    private int savedPortraitPage = -1;
    private int savedLandscapePage = -1;
    /**
     * Counts onPageSelected calls while it is non-negative. goToPage sets it to -1 in landscape,
     * and from then on it no longer increments.
     */
    private int pageSelectionCounter = 0;

    public boolean rendererOpen = false;
    /**
     * Lets finishedCreatingManifest return early when the manifest task finishes after onDestroy.
     */
    public boolean activityDestroyed = false;

    /**
     * Set at the end of onCreate; onSaveInstanceState saves nothing before then.
     */
    private boolean screenLoaded = false;

    private Long issueId; // The ID of the issue we are rendering

    /**
     * Both positions are saved so a restore can start from either orientation.
     */
    public static final String LANDSCAPE_POSITION = "landscapePosition";
    public static final String PORTRAIT_POSITION = "portraitposition";

    /**
     * Action of the local broadcast sent on each page selection. It carries a portrait-based page
     * index under INTENT_KEY_HISTORIC_PAGE.
     */
    public static final String BROADCAST_HISTORIC_PAGE_MODIFIED = "com.alrefen.imcreader.HISTORIC_PAGE_MODIFIED";
    public static final String INTENT_KEY_HISTORIC_PAGE = "com.alrefen.imcreader.HISTORIC_PAGE";
    public static final String INTENT_KEY_ISSUE = "com.alrefen.imcreader.ISSUE";
    /**
     * onCreate requires this extra to hold a Parcelable Issue, because the issue is dereferenced
     * straight after it is read.
     */
    public static final String INTENT_KEY_ORM_ISSUE = "com.alrefen.imcreader.ORM_ISSUE";
    /**
     * Page to open when there is no saved position; defaults to 0.
     */
    public static final String INTENT_KEY_PAGE = "com.alrefen.imcreader.ISSUE_PAGE";

    private int lastLandscapePage = 0;
    private int lastPortraitPage = 0;
    /**
     * Page opened when there is no saved position. It starts from the intent and is then
     * overwritten with the pager item on every page selection.
     */
    private int lastPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "Renderer create");

        // Static copy of the restore state, null on a fresh start.
        savedBundle = savedInstanceState;

        // Set transition animation when opening the renderer

        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);

        // Remove the title, go full screen and hide the action bar if there is one
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getActionBar() != null) getActionBar().hide();

        rendererOpen = true;

        // Read intents and inflate layout
        Intent intent = getIntent();
        Bundle bundle = getIntent().getExtras();
        BasicIssueModel basicIssue = intent.getParcelableExtra(INTENT_KEY_ISSUE);
        issue = (Issue) intent.getParcelableExtra(INTENT_KEY_ORM_ISSUE);
        // longValue() gives a primitive that is boxed back into a Long, so issueId is non-null
        // after this line.
        issueId = issue.getIssueId().longValue();

        // lastPage is 0 on every new instance, so the intent page is read here.
        if (lastPage == 0)
            lastPage = intent.getIntExtra(INTENT_KEY_PAGE, 0);

        if (savedInstanceState != null && issueId == null)
            issueId = savedInstanceState.getLong("issueId");

        if (savedInstanceState != null)
        {
            int newOrientation = getResources().getConfiguration().orientation;
            // The saved orientation is restored so setCurrentOrientation compares against the
            // orientation the saved positions were recorded in.
            currentOrientation = savedInstanceState.getInt("currentOrientation", 0);
            if (newOrientation != Configuration.ORIENTATION_PORTRAIT && portraitPagePosition > 0) { Log.v(TAG, "[][]" + String.valueOf(lastPage) ); }
        }

        // setContentView comes after requestWindowFeature, which Android requires to be called
        // before any content is set.
        setContentView(R.layout.renderer_main);
        overlayView = (RelativeLayout) findViewById(R.id.overlayView);
        viewPager = (TogglableViewPager) findViewById(R.id.viewPager);

        // Keeps one page on each side of the current one alive in the pager.
        viewPager.setOffscreenPageLimit(1);

        // Track page changes to hide the scrubber and store the last read page
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "OnPageSelected: " + position);
                // Once goToPage has set the counter to -1, it stays frozen there.
                if (pageSelectionCounter >= 0)
                    pageSelectionCounter++;
                currentPos = position;
                hasMovedPage = false;
                // Posts a hide of both the scrubber and the action bar.
                showRendererScrubber(false);
                layoutPageViewer();
                // Updates lastPage and broadcasts the new read position.
                savePortraitPositionToDatabase();
            }

            @Override
            public void onPageScrolled(int currentPage, float arg1, int arg2) { }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Create the manifest
        if (issueId != null)
            new CreateManifestTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issue);
        // From here on, onSaveInstanceState writes positions. The pager still has no adapter until
        // the manifest callback arrives.
        screenLoaded = true;

        if (savedInstanceState != null) {
            // getInt returns 0 for an absent key. So any restored bundle makes the manifest
            // callback open the saved page, which is page 0 if nothing was stored, instead of
            // lastPage.
            savedLandscapePage = savedInstanceState.getInt(LANDSCAPE_POSITION);
            savedPortraitPage = savedInstanceState.getInt(PORTRAIT_POSITION);
            Log.i(TAG, "S");
        }

    }

    @Override
    public void onDestroy() {
        // Sound from the shared SoundManager and the inline player is stopped so it does not keep
        // playing after the renderer closes.
        super.onDestroy();

        SoundManager.getInstance().stopPlaying();
        stopInlineAudio();

        // The pager views are cleared and the references set to null. Later callbacks such as the
        // delayed page jump check viewPager for null before using it.
        viewPager.destroyDrawingCache();
        viewPager.removeAllViewsInLayout();
        viewPager.removeAllViews();
        viewPager = null;
        rendererScrubber = null;
        rendererActionBar = null;
        rendererOpen = false;
        // If the manifest task finishes after this point, finishedCreatingManifest sees this flag
        // and returns early.
        activityDestroyed = true;
        // The IssuePDF singleton is cleaned up only when one exists.
        if (IssuePDF.getInstance() != null) {
            IssuePDF.getInstance().cleanIssuePDF();
        }
    }


    /**
     * Replaces the overlay content with a single new CustomInterfaceView set up for the given id.
     * Any existing CustomInterfaceView children get cleanUp called before all children are
     * removed.
     */
    public void loadCustomInterfaceWithId(String id)
    {
        for (int i = 0; i < overlayView.getChildCount(); i++)
            if (overlayView.getChildAt(i) instanceof CustomInterfaceView) ((CustomInterfaceView) overlayView.getChildAt(i)).cleanUp();
        overlayView.removeAllViews();
        CustomInterfaceView civ = new CustomInterfaceView(this);
        civ.setupViewWithId(id);
        overlayView.addView(civ);

    }

    /**
     * Packs the overlay player state under keys prefixed with the fragment tag; onResume reads the
     * same keys back. With no overlay fragment the bundle is empty, so the "visible" flag reads as
     * false.
     */
    public Bundle getOverlayAudioPlayerBundle() {
        Bundle bundle = new Bundle();
        OverlayAudioObject fragment = (OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
        if (fragment != null) {
            bundle.putBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "visible", true);
            bundle.putBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "loop", fragment.audioObject.loop);
            // The "url" key holds the isUrl flag, not the path itself.
            bundle.putBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "url", fragment.audioObject.isUrl);
            bundle.putInt(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "time", fragment.audioObject.currentPosition);
            bundle.putString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "path", fragment.audioObject.path);
            bundle.putString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "artist", fragment.audioObject.fileArtist);
            bundle.putString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "track", fragment.audioObject.fileTrack);
        }

        return bundle;
    }



    @Override
    protected void onResume() {
        super.onResume();

        // Restores the overlay player only when the bundle marks it visible.
        if (restoreBundle != null) {
            boolean overlayAudioPlayer = restoreBundle.getBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "visible");
            if (overlayAudioPlayer) {
                Log.v(TAG, "<><>onResume start");
                // A fresh AudioObject is built from the saved fields. startOverlayAudioPlayer then
                // either reconfigures the existing fragment or adds a new one.
                AudioObject audioObject = new AudioObject(this);
                audioObject.loop = restoreBundle.getBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "loop");
                audioObject.isUrl = restoreBundle.getBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "url");
                audioObject.currentPosition = restoreBundle.getInt(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "time");
                audioObject.path = restoreBundle.getString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "path");
                audioObject.fileArtist = restoreBundle.getString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "artist");
                audioObject.fileTrack = restoreBundle.getString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "track");
                startOverlayAudioPlayer(audioObject);
                Log.v(TAG, "<><>onResume finish");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super is not called: restored page fragments (whose views differ per orientation) and the
        // overlay audio fragment (which needs its AudioObject) would crash.
        // Before onCreate has reached the end, the pager and IssuePDF may not be ready, so nothing
        // is saved and a restore falls back to the intent page.
        if (screenLoaded == false)
            return;

        // The current item is a portrait index in portrait and a landscape index otherwise.
        // IssuePDF derives the other index, so both are always written together.
        int pageForSavingPosition = viewPager.getCurrentItem();

        //If we are in portrait mode we have to calculate the position if we were in landscape mode
        int portraitPosition;
        int landscapePosition;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitPosition = pageForSavingPosition;
            landscapePosition = IssuePDF.getInstance().getLandscapePositionFromPortraitPosition(portraitPosition);
        }

        //If we are in landscape, we know the landscape position but have to use that to calculate the portrait position
        else {
            landscapePosition = pageForSavingPosition;
            portraitPosition = IssuePDF.getInstance().getPortraitPositionFromLandscapePosition(landscapePosition, true);
        }

        outState.putInt(PORTRAIT_POSITION, portraitPosition);
        outState.putInt(LANDSCAPE_POSITION, landscapePosition);
        // Restored in onCreate so the next setCurrentOrientation can tell whether the saved
        // positions need converting.
        outState.putInt("currentOrientation", currentOrientation);
        if (issueId != null)
            outState.putLong("issueId", issueId);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Supplies one PDFFragment per pager screen. FragmentStatePagerAdapter destroys off-screen
     * fragments and keeps only their saved state.
     */
    public class FragAdapter extends FragmentStatePagerAdapter {

        public FragAdapter(FragmentManager fm) {
            super(fm);
        }

        // Returns pageViewerScreenCount, which is set once the manifest has been created
        @Override
        public int getCount() {
            // Stays 0 until finishedCreatingManifest stores the count, and the adapter is only
            // attached after that.
            return pageViewerScreenCount;
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            // A new fragment is built for each requested position, with 0 as the second argument.
            return PDFFragment.init(position, 0);
        }
    }

    /**
     *
     * @return current IssueID
     */
    public Long getCurrentIssueID()
    {
        return issueId;
    }

    /**
     * Never returns null. After onDestroy it returns a new TogglableViewPager that belongs to no
     * layout.
     */
    public TogglableViewPager getViewPager() {
        if (viewPager != null) {
            return viewPager;
        } else {
            return new TogglableViewPager(this);
        }
    }

    /**
     * Maps a position for spread sections. Position 0 stays 0, landscape orientation keeps the
     * position, and otherwise it is halved and rounded up. For example, portrait 5 gives ceil(2.5)
     * = 3 and portrait 4 gives 2. Non-spread sections go to getPositionForPortrait.
     */
    public int getPositionForLandscape(int position, int orientation) {

        // The section is looked up at the given position using the device's current landscape
        // flag, not the orientation argument.
        int sectionOrientation = IssuePDF.getInstance().getPageOrientationForSection(position, SupportUtilities.isLandscape(this));

        if (sectionOrientation == Section.ORIENTATION_SPREAD) {

            //Catch negative cases
            if (position == 0) {
                return position;
            }

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return position;
            } else {
                double newPosition = position;
                return (int) Math.ceil((newPosition / 2.0f));
            }
        } else {
            return getPositionForPortrait(position);
        }
    }

    /**
     * Same as the two-argument form, but a spread section is always halved and rounded up,
     * whatever the orientation. For example, 7 gives 4.
     */
    public int getPositionForLandscape(int position) {

        int sectionOrientation = IssuePDF.getInstance().getPageOrientationForSection(position, SupportUtilities.isLandscape(this));

        if (sectionOrientation == Section.ORIENTATION_SPREAD) {

            //Catch negative cases
            if (position == 0) {
                return position;
            }

            double newPosition = position;
            return (int) Math.ceil((newPosition / 2.0f));

        } else {
            return getPositionForPortrait(position);
        }
    }

    /**
     * For spread sections this maps a landscape index to a portrait one as 2n − 1: landscape 3
     * gives portrait 5, and 0 gives -1. Round trip: portrait 5 gives 3 and then 5 again, while
     * portrait 4 gives 2 and then 3.
     */
    public int getPositionForPortrait(int position) {

        int sectionOrientation = IssuePDF.getInstance().getPageOrientationForSection(position, SupportUtilities.isLandscape(this));

        if (sectionOrientation == Section.ORIENTATION_SPREAD) {
            return (position * 2) - 1;

        } else {
            return position;
        }
    }

    @Override
    public int getPortraitPosition(int landscapePosition) {
        // Both interface conversions delegate to IssuePDF with 0 as the second argument.
        return IssuePDF.getInstance().portraitPosition(landscapePosition, 0);
    }

    @Override
    public int getLandscapePosition(int portraitPosition) {
        return IssuePDF.getInstance().landscapePosition(portraitPosition, 0);
    }

    @Override
    public void goToEmailClient(String email) {
        // Opens a chooser with an empty title for a send intent with MIME type "plain/text", the
        // address as the only recipient, and an empty subject and body.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(intent, ""));
    }

    @Override
    public void goToLink(String url) {
        processLink(url);
    }

    // Opens mail links in an e-mail client, market links in the store and anything else in the web view
    public void processLink(String url) {
        // This prefix test is case-sensitive, while the market test below lowercases the URL
        // first.
        if (url.startsWith("mailto:")) {
            // MailTo splits the link into recipient, subject, body and cc for SimpleWebView's
            // e-mail intent.
            MailTo mailTo = MailTo.parse(url);
            startActivity(SimpleWebView.newEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc()));
        } else if (url.toLowerCase().startsWith("market://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Any other scheme, http included, opens in SimpleWebView with the link in the "url"
            // extra.
            Intent intent = new Intent(this, SimpleWebView.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    /**
     * Runs on the UI thread. Looping comes from a completion listener that seeks to 0 and
     * restarts, attached after playInlineAudio returns. For a URL source that is before
     * asynchronous preparation has finished.
     */
    public void playInlineAudioWithLoop(final String path, final boolean isUrl) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                playInlineAudio(path, isUrl);
                if (audioPlayer != null) {
                    audioPlayer.setOnCompletionListener(new AudioCompletionListener());
                }
            }
        });
    }

    public class AudioCompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.seekTo(0);
            mp.start();
        }
    }

    public void playInlineAudio(String path, boolean isUrl) {
        // stopInlineAudio always leaves audioPlayer null, so a new MediaPlayer is built on every
        // call.
        stopInlineAudio();

        if (audioPlayer == null) {
            audioPlayer = new MediaPlayer();
        }
        try {
            // The stream type is set before the data source and preparation, as MediaPlayer
            // requires.
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (isUrl) {
                audioPlayer.setDataSource(path);
            } else {
                // A local path is parsed as a Uri and resolved through the application context; a
                // URL is passed as a plain string.
                audioPlayer.setDataSource(getApplicationContext(), Uri.parse(path));
            }
            // A URL source is prepared asynchronously and starts once it is buffered; a local
            // source is prepared synchronously. An IOException is only logged, and nothing plays.
            if (isUrl) {
                audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                audioPlayer.prepareAsync();
            } else {
                audioPlayer.prepare();
                audioPlayer.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopInlineAudio() {
        if (audioPlayer != null) {
            // A playing player is stopped first; the player is then always released.
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            // The loop listener is dropped before release, so the released player holds no
            // reference to it.
            audioPlayer.setOnCompletionListener(null);
            audioPlayer.release();
            // Null marks that no player exists, and playInlineAudio relies on this to build a new
            // one.
            audioPlayer = null;
        }
    }

    public void startOverlayAudioPlayer(final AudioObject audioObject) {
        // Overlay fragments use the platform FragmentManager, while the pages use the support
        // manager, so the two are tracked separately.
        OverlayAudioObject fragment = (OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
        if (fragment == null) {
            if (!overlayAudioCreated) {
                overlayAudioCreated = true;
                OverlayAudioObject newFragment = new OverlayAudioObject();
                newFragment.setupFragmentFromAudioObject(audioObject);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.rendererContainer, newFragment, OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
                // commitAllowingStateLoss lets the add go ahead even after the state has been
                // saved. The cost is that the change may be missing from that saved state.
                transaction.commitAllowingStateLoss();
            }
        } else {
            // An existing overlay is reused: it takes the new audio settings and sets up its
            // player again.
            fragment.setupFragmentFromAudioObject(audioObject);
            fragment.setupAudioPlayer();
        }
    }


    public void removeAudioOverlayPlayer() {
        OverlayAudioObject fragment = (OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
        if (fragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        }
        // Reset even when no fragment was found, so the next start may add one.
        overlayAudioCreated = false;
    }

    // Returns whether an overlay audio player fragment exists
    public boolean saveOverlayAudioPlayer() {
        OverlayAudioObject fragment = (OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
        return (fragment != null) ? true : false;
    }

    public void removeOverlayTimer() {
    }

    public void startOverlayTimer(int hour, int min) {
        Bundle bundle = new Bundle();
        bundle.putInt("hour", hour);
        bundle.putInt("min", min);
        getFragmentManager().beginTransaction().commitAllowingStateLoss();
    }


    /**
     * Opens the first portrait page. On a landscape device the page index is converted through
     * IssuePDF first.
     */
    public void goToPage()
    {

        lastPortraitPage = 0;
        if (lastPortraitPage < 0)
            lastPortraitPage = 0;

        lastLandscapePage = IssuePDF.getInstance().getLandscapePositionFromPortraitPosition(lastPortraitPage);

        if (SupportUtilities.isLandscape(this)) {
            if (viewPager != null)
                viewPager.setCurrentItem(lastLandscapePage, false);
        }
        else {
            if (viewPager != null)
                viewPager.setCurrentItem(lastPortraitPage, false);
        }


    }

    // Tells the view pager to go to the specified page
    @Override
    public void goToPage(int pageNumber)
    {
        Log.i(TAG, "Opening page: " + pageNumber);
        // pageNumber arrives as a portrait index. In landscape it is converted while
        // pageSelectionCounter < 2, and the counter is then set to -1, which makes every later
        // landscape call convert. Example: if three swipes happened before the first landscape
        // jump (counter 3), that jump uses the number unconverted, but the jumps after it convert.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (pageSelectionCounter < 2) {
                pageNumber = IssuePDF.getInstance().getLandscapePositionFromPortraitPosition(pageNumber);
                pageSelectionCounter = -1;
            } else {
                Log.e(TAG, "Page bug, not using landscape");
                pageSelectionCounter = -1;
            }
        }

        if (viewPager != null) {
            viewPager.setCurrentItem(pageNumber, false);
            // Jumps without animation (false) and then relays the pager.
            layoutPageViewer();
        }
    }

    public void layoutPageViewer() {
        int childCount = viewPager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = viewPager.getChildAt(i);
            if (v == null) continue;
            View newPageVideoView = v.findViewWithTag("page_" + viewPager.getCurrentItem());

            if (newPageVideoView != null) {
                viewPager.getCurrentItem();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any request code is accepted. Only an OK result carrying a "BITMAP" extra updates the
        // static encodedBitmap.
        if (resultCode == RESULT_OK) {

            if (data != null && data.hasExtra("BITMAP")) {
                encodedBitmap = data.getStringExtra("BITMAP");
            }
        }
    }

    /**
     * CreateManifestCallback
     */
    @Override
    public void finishedCreatingManifest(int pageViewOrientationAdjustmentCount) {
        Log.v(TAG, "<><>finishedCreatingManifest start");
        // The manifest task can finish after onDestroy. In that case nothing is set up.
        if (activityDestroyed)
            return;

        // If the number of pages is greater than 0, open the issue
        IssuePDF.getInstance(RendererActivity.this, issue);
        // The count is stored even when it is 0. With zero pages nothing else is created and the
        // pager keeps no adapter.
        pageViewerScreenCount = pageViewOrientationAdjustmentCount;
        if (pageViewOrientationAdjustmentCount > 0) {

            if (!activityDestroyed) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // A "scrub" fragment that is already visible, for example one restored by the
                // system, is removed before a new hidden scrubber is added. A hidden one is left
                // in place.
                if (IssuePDF.getInstance(RendererActivity.this, issue).scrubberEnabled()) {
                    Fragment fragment1 = getFragmentManager().findFragmentByTag("scrub");

                    if (fragment1 != null && !fragment1.isHidden()) {
                        Log.e(TAG, "Exists and isn't hidden");
                        transaction.remove(fragment1);
                    }
                    rendererScrubber = new RendererScrubber();
                    transaction.add(R.id.rendererContainer, rendererScrubber, "scrub");
                    transaction.hide(rendererScrubber);
                }

                // The action bar is added only when this is not a standalone app and navigation is
                // enabled. It gets the issue title as its "TITLE" argument and has no tag, so it
                // is reachable only through rendererActionBar.
                if (!standaloneApp) {
                    if (IssuePDF.getInstance(RendererActivity.this, issue).navigationEnabled()) {
                        rendererActionBar = new RendererActionBar();
                        Bundle titleArguments = new Bundle();
                        titleArguments.putString("TITLE", issue.getTitle());
                        rendererActionBar.setArguments(titleArguments);
                        transaction.add(R.id.rendererContainer, rendererActionBar);
                        transaction.hide(rendererActionBar);
                    }
                }
                // A single commit adds the scrubber and the action bar together.
                transaction.commitAllowingStateLoss();
            }

            // With scrolling disabled, swiping stops working, but setCurrentItem jumps such as the
            // scrubber's still move the pager.
            if (!IssuePDF.getInstance().scrollingEnabled()) {
                if (viewPager != null) {
                    viewPager.setPagingEnabled(false);
                }
            }

            pinchZoomEnabled = true;

            if (viewPager != null) {
                fragAdapter = new FragAdapter(getSupportFragmentManager());
                viewPager.setAdapter(fragAdapter);
                // The pager stays invisible while the delayed block below chooses the page, and
                // becomes visible afterwards.
                viewPager.setVisibility(View.INVISIBLE);

                viewPager.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Runs before goToPage so that currentOrientation is settled when goToPage
                        // decides whether to convert the portrait index.
                        setCurrentOrientation();

                        if (viewPager != null) {

                            // The saved portrait page is used even when only the landscape value
                            // is non-negative. Both values are then cleared, so a later manifest
                            // callback opens lastPage instead.
                            if (savedPortraitPage >= 0 || savedLandscapePage >= 0) {
                                Log.i(TAG, "Gonna set page to " + String.valueOf(savedPortraitPage));
                                goToPage(savedPortraitPage);
                                savedLandscapePage = -1;
                                savedPortraitPage = -1;

                            } else {
                                goToPage(lastPage);
                            }

                            viewPager.setVisibility(View.VISIBLE);
                        }
                    }

                }, 100);
            }

            // Registers this activity as the renderer of the singleton.
            if (IssuePDF.getInstance() != null)
                IssuePDF.getInstance().setRenderer(RendererActivity.this);
        }
        Log.v(TAG, "<><>finishedCreatingManifest finish");
    }

    private void broadcastLastReadPage(int lastPageRead) {

        Log.d(TAG, "Broadcasting last page change: " + lastPageRead);
        Intent intent = new Intent(RendererActivity.BROADCAST_HISTORIC_PAGE_MODIFIED);
        intent.putExtra(RendererActivity.INTENT_KEY_HISTORIC_PAGE, lastPageRead);
        // Local broadcasts are delivered only within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


    }

    private void savePortraitPositionToDatabase() {
        // lastPage takes the raw pager item, which is a landscape index when in landscape. The
        // broadcast below is always converted to portrait.
        lastPage = viewPager.getCurrentItem();
        int lastReadPage = viewPager.getCurrentItem();

        // When we are in landscape mode, we need to do some math in order to calculate the last read value in portrait mode
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            broadcastLastReadPage(lastReadPage);
        } else {
            broadcastLastReadPage(IssuePDF.getInstance().getPortraitPositionFromLandscapePosition(lastReadPage, true));
        }
    }

    // Shows the scrubber and action bar if they are hidden, hides them otherwise
    public void toggleRendererScrubber() {
        // A Handler built with no arguments posts to the calling thread's Looper, so this must be
        // called from a thread that has one. Each overlay is toggled on its own state.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                try {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    if (rendererScrubber != null) {
                        if (!rendererScrubber.isVisible()) {
                            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            transaction.show(rendererScrubber);
                            // The scrubber is positioned at the raw pager item when shown.
                            int pageNumber = viewPager.getCurrentItem();
                            rendererScrubber.setScrubberToCurrentPage(pageNumber);
                        } else {
                            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            transaction.hide(rendererScrubber);
                        }
                    }
                    if (rendererActionBar != null) {
                        if (!rendererActionBar.isVisible()) {
                            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            transaction.show(rendererActionBar);
                        } else {
                            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            transaction.hide(rendererActionBar);

                            // Hiding the action bar also hides the "scrub" fragment if it is
                            // currently shown.
                            android.app.Fragment fragment1 = getFragmentManager().findFragmentByTag("scrub");

                            if (fragment1 != null && !fragment1.isHidden()) {
                                Log.e(TAG, "Exists and isn't hidden");
                                transaction.hide(fragment1);
                            }

                        }
                    }
                    transaction.commit();
                } catch (IllegalStateException e) {
                    // commit throws IllegalStateException after the state has been saved; the
                    // exception is only logged and the toggle is lost.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows or hides the scrubber and the action bar together in a single posted transaction.
     * Exceptions are handled the same way as in toggleRendererScrubber.
     */
    public void showRendererScrubber(final boolean showHide) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                try {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    if (rendererScrubber != null) {
                        if (showHide) {
                            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            transaction.show(rendererScrubber);
                            int pageNumber;
                            if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
                                IssuePDF.getInstance().pagePositionForLeftHandPage(0);
                                pageNumber = 0;
                            } else {
                                // In portrait the scrubber is set to the current page, or to 0
                                // when there is no pager.
                                pageNumber = getCurrentPage();
                            }
                            rendererScrubber.setScrubberToCurrentPage(pageNumber);
                        } else {
                            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            transaction.hide(rendererScrubber);
                        }
                    }
                    if (rendererActionBar != null) {
                        if (showHide) {
                            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            transaction.show(rendererActionBar);
                        } else {
                            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            transaction.hide(rendererActionBar);
                        }
                    }
                    transaction.commit();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Moves the pager to the matching page when the orientation has changed

    public void setCurrentOrientation() {
        int newOrientation = getResources().getConfiguration().orientation;
        Log.i(TAG, "Setting orientation to " + newOrientation);
        // Returns early when nothing has changed, so repeated calls do not move the pager.
        if (newOrientation == currentOrientation) {
            Log.i(TAG, "- Already set to " + newOrientation);
            return;
        }

        if (viewPager != null) {
            if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // currentPos is still a landscape index here; in a spread section, landscape 3
                // becomes portrait 5.
                viewPager.setCurrentItem(getPositionForPortrait(currentPos), false);
            } else {
                int sectionOrientation = IssuePDF.getInstance().getPageOrientationForSection(currentPos, SupportUtilities.isLandscape(this));

                if (sectionOrientation == Section.ORIENTATION_SPREAD) {
                    viewPager.setCurrentItem(getPositionForLandscape(currentPos, newOrientation), false);
                } else {
                    viewPager.setCurrentItem(getPositionForPortrait(currentPos), false);
                }
            }
            // Updated only when a pager exists, so a call made with a null pager is retried in
            // full next time.
            currentOrientation = newOrientation;
        }
    }

    /**
     * RendererScrubberListener
     */
    @Override
    public void scrubberPageSelected(int pageNumber) {
        // Negative page numbers from the scrubber are ignored.
        if (pageNumber >= 0) {
            goToPage(pageNumber);
        }
    }

    /**
     * RendererScrubberListener
     */
    @Override
    public void scrubberSetOrientation() {
        setCurrentOrientation();
    }

    /**
     * RendererScrubberListener
     */
    @Override
    public int scrubberCurrentPage() {
        return getCurrentPage();
    }

    /**
     * RendererScrubberListener
     */
    @Override
    public int scrubberGetPageCount() {
        IssuePDF instance = IssuePDF.getInstance();
        // Returns 0 before the manifest callback has created IssuePDF.
        return instance != null ? instance.countPages(false) :0;
    }

    public int getCurrentPage(){
        // Returns 0 when there is no pager or its item is not positive; otherwise the raw pager
        // item.
        return viewPager != null && viewPager.getCurrentItem() > 0 ? viewPager.getCurrentItem() : 0;
    }

    /**
     * RendererScrubberListener
     */
    @Override
    public String scrubberGetPathForThumbnailAtPosition(int pageNumber) {
        // Uses the form of getInstance that takes the activity and issue, with 0 as the second
        // argument for the thumbnail path.
        return IssuePDF.getInstance(this, issue).getThumbnailPathForPage(pageNumber, 0);
    }
};
