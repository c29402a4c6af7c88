/*
 * Keeps the process-wide state of a torrent client whose session runs in a native library. The
 * static block loads that library, onCreate sets the static instance and retries a failed load
 * through ReLinker, and initializeOnce passes the shared state objects to native methods before it
 * finds storage roots and reads preferences. Four state objects come in current/next pairs, and
 * only the current half of each pair is passed at start. Session calls go through readLock, which
 * getReadLock refuses on the main thread. Network, battery and licence changes bump a counter
 * under operationLock, while shutdownLock orders the battery shutdown timer against file moves
 * made by pz.
 */
package com.dravetor.ptorrent;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.provider.DocumentFile;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.relinker.ReLinker;
import com.google.android.gms.ads.MobileAds;
import com.dravetor.ptorrent.tasks.FileMoveTask;
import com.dravetor.ptorrent.utils.FileUtils;
import com.dravetor.ptorrent.utils.SpeedGraph;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class extends Application to provide static access to the application's
 * context.
 */
public class PTorrentApplication extends Application {

    // Passed to the native library; field names must match the native side
    public static final class TorrentStatsSnapshot {
        /**
         * Each instance is one half of the torrentStates pair, and each of its four arrays has 50
         * slots allocated up front.
         */
        public int nx;
        public int pq;
        public String[] ba = new String[50];
        public String[] xa = new String[50];
        public String[] iz = new String[50];
        public long[] nn = new long[50];
    }


    // Passed to the native library; field names must match the native side
    public final class TorrentState {
        /**
         * yc, gi and fk have 2000 slots, the other arrays 50, and re and si start null. ab holds
         * the selected row of currentStats and tj that row's id from ms. selectTorrent,
         * selectPreviousTorrent and selectNextTorrent keep these two in step across both pending
         * states. resetTorrentState clears them.
         */
        public int ab;
        public int al;
        public boolean ap;
        public int bn;
        public int bo;
        public int ci;
        public int co;
        public String ct;
        public boolean dc;
        public int fb;
        public int gt;
        public String hu;
        public int ji;
        public int jp;
        public long jt;
        public int jw;
        public long kf;
        public int ks;
        public int ku;
        public boolean le;
        public int lo;
        public int mi;
        public int nd;
        public int ni;
        public int oy;
        public String pk;
        public long po;
        public String ps;
        public int pt;
        public int py;
        public long ra;
        public int[] re;
        public int rk;
        public long se;
        public int[] si;
        public int state;
        public int ta;
        public int tj;
        public String xb;
        public int xi;
        public String[] yc = new String[2000];
        public int[] gi = new int[2000];
        public int[] fk = new int[2000];
        public String[] xu = new String[50];
        public String[] qp = new String[50];
        public int[] mp = new int[50];
        public int[] ca = new int[50];
        public String[] sk = new String[50];
        public String[] pp = new String[50];
        public String[] cd = new String[50];
        public long[] pm = new long[50];
        public long[] dk = new long[50];
        public int[] nj = new int[50];
        public String[] lt = new String[50];
        public int[] hk = new int[50];
        public int[] su = new int[50];
    }


    // Passed to the native library; field names must match the native side
    public final class TorrentFileCache {
        /**
         * The instance held in stats is passed to ic during initializeOnce, and updateStatusText
         * later reads its mt and oi through formatBytes.
         */
        public int xu;
        protected String[] pk = new String[50];
        protected int[] on = new int[50];
        protected int oi = 0;
        protected int mt = 0;
        protected int iz = 0;
        protected int uy = 0;
    }


    // Passed to the native library; field names must match the native side
    public static final class TorrentRecord {
        // torrent name
        public String et;
        public String hu;
        // save path
        public String ji;
        // priority
        public int kw;
        public long nq;
        // file path or magnet link
        public String pf;
        // number of data files
        public int po;
        // sequential download
        public boolean un;
        /**
         * These per-file arrays have 2000 slots, the same cap that saveTorrents and loadTorrents
         * apply to the file count po when they copy ri.
         */
        public String[] ja = new String[2000];
        public long[] ga = new long[2000];
        // file priorities
        public int[] ri = new int[2000];
    }

    public static final class TorrentInfo {
        public int id;
        public boolean paused;
        public boolean sequential;
        public String savePath;
        public TorrentRecord torrentRecord;
    }


    public static final class FileEntry {
        public int index;
        public String path;
        public boolean selected;
    }


    // Passed to the native library; field names must match the native side
    public static final class TorrentHashList {
        /**
         * Count of valid rows in the parallel arrays. The arrays are fixed at 50, so mg must not
         * exceed 50 or collectMatching reads past their end.
         */
        protected int mg;
        public String[] ax = new String[50];
        public String[] jy = new String[50];
        public int[] ly = new int[50];
        public boolean[] zz = new boolean[50];
        public String[] qm = new String[50];

        /**
         * Writes the entries among the first mg of ax that are in paths, in order, to the front of
         * pendingPaths and returns how many were written. pendingPaths must have room for every
         * entry that can match.
         */
        public final int collectMatching(Set<String> paths, String[] pendingPaths) {
            // Example: with mg 3, ax {a, b, c} and paths {c, a}, pendingPaths becomes {a, c} and 2
            // is returned. The output follows the order of ax, not the iteration order of the set.
            int pathCount = 0;
            for (int i = 0; i < mg; i++) {
                if (paths.contains(ax[i])) {
                    pendingPaths[pathCount] = ax[i];
                    pathCount++;
                }
            }
            return pathCount;
        }
    }


    // Passed to the native library; field names must match the native side
    public static final class TorrentFileInfo {
        public String uk;
        public boolean ye;
    }

    // Passed to the native library; field names must match the native side
    public final class TorrentTable {

        /**
         * ci has SCHED_I-1 = 8 slots and tf starts at SCHED_A-1 = 0. kg is the number of valid
         * rows. Every other array is a column indexed 0..kg-1, with room for 50 rows, and the
         * lookups below scan only those rows.
         */
        protected int[] ci = new int[SchedulerFlags.SCHED_I - 1];
        protected int tf = SchedulerFlags.SCHED_A - 1;
        protected int kg = 0;
        protected int[] ms = new int[50];
        protected String[] se = new String[50];
        protected String[] po = new String[50];
        protected String[] eg = new String[50];
        protected String[] wf = new String[50];
        protected boolean[] al = new boolean[50];
        protected int[] rr = new int[50];
        protected boolean[] ji = new boolean[50];
        protected boolean[] db = new boolean[50];
        protected int[] kt = new int[50];
        protected int[] th = new int[50];
        protected int[] bm = new int[50];
        protected long[] we = new long[50];
        protected long[] xd = new long[50];
        protected long[] rt = new long[50];
        protected long[] ad = new long[50];
        protected long[] au = new long[50];
        protected int[] uf = new int[50];
        protected int[] gt = new int[50];
        protected int[] df = new int[50];

        TorrentTable() {}

        /**
         * Pairs the matched id with the row it was found in. findId defines what the two values
         * hold when nothing matches.
         */
        public final class IdIndexResult {
            int id;
            int index;
            IdIndexResult(int id, int index) {
                this.id = id;
                this.index = index;
            }
        }

        /**
         * Scans rows in order and stops at the first row whose se equals name, so a duplicate name
         * later in the table is never returned. When nothing matches the loop runs out: id stays
         * -1 and index ends at kg. With kg 4 the result is (-1, 4), which is not a valid row. name
         * must not be null, because equals is called on it.
         */
        public final IdIndexResult findId(String name) {
            int id = -1;
            int index = 0;
            for (index = 0; index < kg; index++) {
                if (name.equals(se[index])) {
                    id = ms[index];
                    break;
                }
            }

            return new IdIndexResult(id, index);
        }

        /**
         * For each row whose id in ms is in names, sets flags[1] when ji is true and db is false,
         * and sets flags[0] otherwise. flags needs two slots and is only ever set true here, so
         * the caller clears it first. The scan ends early once both are true. Example: selected
         * rows with (ji, db) of (true, false) and (false, false) give {true, true}.
         */
        public final void collectFlags(Set<Integer> names, boolean[] flags) {
            for (int i = 0; i < kg; i++) {
                if (flags[0] && flags[1]) {
                    break;
                }
                if (names.contains(ms[i])) {
                    if (ji[i] && !db[i])
                        flags[1] = true;
                    else
                        flags[0] = true;
                }
            }
        }

        /**
         * Returns se of the first row whose ms equals id. When no row among the first kg matches,
         * it returns the empty string.
         */
        public final String findName(int id) {
            for (int i = 0; i < kg; i++) {
                if (id == ms[i]) {
                    return se[i];
                }
            }
            return "";
        }

        /**
         * Writes se of each row whose id is in ids to the front of selectedPaths, in row order,
         * and returns how many were written. selectedPaths needs room for every match, which is at
         * most kg.
         */
        public final int collectNames(Set<Integer> ids, String[] selectedPaths) {
            int pathCount = 0;
            for (int i = 0; i < kg; i++) {
                if (ids.contains(ms[i])) {
                    selectedPaths[pathCount] = se[i];
                    pathCount++;
                }
            }
            return pathCount;
        }
    }

    /**
     * Holds a set of path strings and turns it, on demand, into an ordered array matched against
     * pathTableCurrent.
     */
    public final class PendingTorrentQueue {
        /**
         * Reused by every takePending call. Each PendingSnapshot points at this same array, so a
         * later call overwrites what an earlier snapshot shows.
         */
        protected String[] pendingPaths = new String[50];

        PendingTorrentQueue() {}

        public final int pendingCount() {
            return pendingPathSet.size();
        }

        public final boolean hasPending() {
            return !pendingPathSet.isEmpty();
        }
        public final void clearPending() {
            pendingPathSet.clear();
        }

        /**
         * Declared after the methods, but a field initializer still runs during construction, so
         * the methods never see it null.
         */
        Set<String> pendingPathSet = new HashSet<>();


        /**
         * Only paths that are both in the set and among the first mg entries of pathTableCurrent
         * come out, in that table's order. A set entry missing from the table is left out of the
         * snapshot but stays in the set.
         */
        final PendingSnapshot takePending() {
            int count = PTorrentApplication.this.pathTableCurrent.collectMatching(pendingPathSet, pendingPaths);
            return new PendingSnapshot(pendingPaths, count);
        }

        public final class PendingSnapshot {
            String[] paths;
            int count;
            PendingSnapshot(String[] paths, int count) {
                this.paths = paths;
                this.count = count;
            }
        }

    }

    /**
     * Keeps the selection twice: selectedIds by torrent id and selectedFlags by row of
     * currentStats. selectAll and deselect update both views together.
     */
    public final class SelectedTorrentQueue {

        /**
         * Indexed by row position in currentStats, not by id, with the same 50-row capacity as
         * TorrentTable.
         */
        public boolean[] selectedFlags = new boolean[50];

        protected String[] selectedPaths = new String[50];

        Set<Integer> selectedIds = new HashSet<>();

        SelectedTorrentQueue() {}

        /**
         * Empties the id set, but clears flags only for rows 0..kg-1 of currentStats. Flags at or
         * past kg keep their values.
         */
        public final void clearSelected() {
            selectedIds.clear();
            for (int i = 0; i < currentStats.kg; i++) {
                selectedFlags[i] = false;
            }
        }


        /**
         * Adds the id of every current row and marks its flag. Ids already in the set are left as
         * they are, so repeated calls add nothing new.
         */
        public final void selectAll() {
            for(int i = 0 ; i < currentStats.kg; ++i) {
                selectedIds.add(currentStats.ms[i]);
                selectedFlags[i] = true;
            }
        }

        /**
         * Callers pass both the id and its row so the two views stay in step. A wrong index clears
         * the flag of another row.
         */
        public final void deselect(Integer id, int index) {
            selectedIds.remove(id);
            selectedFlags[index]  = false;
        }

        public final boolean hasSelected() {
            return !selectedIds.isEmpty();
        }

        public final class SelectedSnapshot {
            String[] paths;
            int count;
            SelectedSnapshot(String[] paths, int count) {
                this.paths = paths;
                this.count = count;
            }
        }

        /**
         * Like takePending, this reuses selectedPaths, so each SelectedSnapshot shares the array
         * with every earlier one.
         */
        final SelectedSnapshot takeSelected() {
            int count = PTorrentApplication.this.currentStats.collectNames(selectedIds, selectedPaths);
            return new SelectedSnapshot(selectedPaths, count);
        }

        /**
         * Delegates to currentStats.collectFlags, so flags must hold two slots that the caller has
         * cleared.
         */
        final void collectSelected(boolean[] flags) {
            PTorrentApplication.this.currentStats.collectFlags(selectedIds, flags);
        }

    }



    // Passed to the native library; field names must match the native side
    public final class TorrentListSnapshot {
        /**
         * saveTorrents reads gg as the torrent count. It stores cg, nw, ei, mr, yd, oy and sw
         * under the name, path-or-link, save path, sequential, priority, progress and magnet keys.
         */
        protected int gg = 0;
        protected String[] cg = new String[50];
        protected String[] nw = new String[50];
        protected String[] ei = new String[50];
        protected boolean[] mr = new boolean[50];
        protected int[] yd = new int[50];
        protected int[] oy = new int[50];
        protected boolean[] sw = new boolean[50];

        TorrentListSnapshot() {}
    }



    /**
     * Holds the error from the static load so that onCreate can log it and retry through ReLinker.
     * It is null after a successful load, or once onCreate has handled it.
     */
    static UnsatisfiedLinkError loadError = null;

    /**
     * Assigned as the first step of onCreate. The static helpers cj, iq, pz and zj and several
     * instance methods reach the application through it, so onCreate must have run before they do.
     */
    static PTorrentApplication instance = null;

    static {
        try {
            // Runs when the class is first initialised, before any instance exists. The error is
            // kept rather than rethrown, so class loading succeeds and onCreate can retry.
            Runtime.getRuntime().loadLibrary("ptorrent");
        } catch (UnsatisfiedLinkError e) {
            loadError = e;
        }
    }



    /**
     * Filled in initializeOnce from the storage map's single fixed key. It stays null when the map
     * has no entry under that key.
     */
    StorageLocator.TorrentEntry selectedStorage = null;

    long bytesUploaded = 0;
    long bytesDownloaded = 0;
    long sessionStartTime = 0;


    /**
     * After setFlagsLow or setFlagsHigh this is always flagsLow | flagsHigh. resetTorrentState can
     * clear bit 2 of it directly.
     */
    int flags = 0;

    int flagsLow = 0;

    int flagsHigh = 0;

    int spareCount;
    int spareLimit;


    /**
     * Primary storage roots, which isPathInStorage checks paths against. initializeOnce clears
     * this list and refills it from numbered keys.
     */
    List<StorageLocator.TorrentEntry> storageList = new ArrayList<>();

    // secondary storage locations
    List<StorageLocator.TorrentEntry> secondaryStorageList = new ArrayList<>();

    // tertiary storage locations
    List<StorageLocator.TorrentEntry> tertiaryStorageList = new ArrayList<>();


    // Points at the app's data directory once initializeOnce() has run
    StorageLocator.TorrentEntry defaultStorage = new StorageLocator.TorrentEntry("", null, false, false);


    public boolean keepAlive = true;


    // Main settings of the torrent session
    AppSettings settings = new AppSettings();

    // Statistics related to the torrent session
    TorrentFileCache stats = new TorrentFileCache();

    // Information related to the current states of each of the torrents
    TorrentTable[] statsBuffers  = {
            new TorrentTable(),
            new TorrentTable()
    };
    /**
     * Both names point into statsBuffers. Only currentStats is passed to it during initializeOnce,
     * and it is also the half that the selection, lookup and completion code here reads.
     */
    TorrentTable currentStats  = statsBuffers[0];
    TorrentTable nextStats = statsBuffers[1];


    public final int getMaxTorrents() {
        return maxTorrents;
    }

    /**
     * Starts at SCHED_A-1, which is 0. setPriority overwrites it with any int it is given.
     */
    protected int maxTorrents = SchedulerFlags.SCHED_A-1;

    // Set of torrents selected in the current action
    SelectedTorrentQueue selectedTorrents = new SelectedTorrentQueue();


    public final void setPriority(int priority) {
        this.maxTorrents = priority;
    }

    // Guards the operation counter
    ReentrantLock operationLock = new ReentrantLock();

    // Guards calls into the native session
    ReentrantLock readLock = new ReentrantLock();

    ReentrantLock pathLock = new ReentrantLock();

    // Guards the shutdown timer
    ReentrantLock shutdownLock = new ReentrantLock();

    /**
     * Two buffers, like statsBuffers. The selection methods write the row and id to both halves so
     * the two agree.
     */
    TorrentState[] pendingTorrentStates = {
            new TorrentState(),
            new TorrentState()
    };

    TorrentState pendingTorrentCurrent = pendingTorrentStates[0];


    public TorrentState pendingTorrentNext = pendingTorrentStates[1];


    public int requestedCo = 0;
    public int requestedJw = 0;
    public int requestedKs = 0;
    public int requestedTa = 0;
    public int requestedReLength = 0;

    /**
     * Starts at PROGRESS_A-1, which is 0. setProgressMode stores any value unchecked.
     */
    protected int progressMode = ProgressModeFlags.PROGRESS_A-1;

    /**
     * pathTableCurrent is passed to an during initializeOnce, and PendingTorrentQueue.takePending
     * matches its set against it.
     */
    TorrentHashList[] pathTables = {
            new TorrentHashList(),
            new TorrentHashList()
    };
    TorrentHashList pathTableCurrent = pathTables[0];
    TorrentHashList pathTableNext = pathTables[1];

    PendingTorrentQueue pendingPaths = new PendingTorrentQueue();

    TorrentStatsSnapshot[] torrentStates = {
            new TorrentStatsSnapshot(),
            new TorrentStatsSnapshot()
    };

    TorrentStatsSnapshot torrentStateCurrent = torrentStates[0];
    TorrentStatsSnapshot torrentStateNext = torrentStates[1];

    /**
     * A second path set, separate from the one inside pendingPaths. Its count and emptiness checks
     * reflect only its own set.
     */
    public final class PendingPathSet {
        protected String pendingPaths[] = new String[50];

        PendingPathSet() {}

        public final int pendingPathCount() {
            return pendingPathSet.size();
        }

        public final boolean hasPendingPaths() {
            return !pendingPathSet.isEmpty();
        }



        Set<String> pendingPathSet   = new HashSet<String>();
    }


    PendingPathSet pendingPathSet = new PendingPathSet();

    int torrentListChanges = 0;

    public final void incrementTorrentListChanges() {
        torrentListChanges++;
    }


    /**
     * Keyed by torrent name. loadTorrents adds an entry only for a non-magnet torrent whose saved
     * progress equals 1000000, and a duplicate name replaces the earlier entry.
     */
    HashMap<String, TorrentDataState> torrentDataStates = new HashMap<String, TorrentDataState>();

    /**
     * notificationId starts at -1, and the priority list has 2000 slots, matching
     * TorrentRecord.ri.
     */
    public static final class TorrentDataState {
        public int notificationId = -1;
        public int torrentDataFilePriorityList[] = new int[2000];
        public int noOfDataFiles;
    }


    /**
     * The run bodies are supplied where the threads are created. stopRequested is polled by the
     * battery timer. finished is set under shutdownLock only after shutdownApp has returned, and
     * pz reads it under the same lock to refuse moves.
     */
    public class ShutDownTimerThread extends Thread {

        boolean stopRequested = false;

        boolean finished = false;
    }

    /**
     * Set through setActiveNetworkType. 0 means no network. updateNetworkState describes the
     * numbering of the other values.
     */
    int activeNetworkType = 0;


    /**
     * Starts at NET_WIFI, so networkAvailable needs activeNetworkType 1 until setNetworkType
     * changes the choice.
     */
    int networkType = NetworkTypeFlags.NET_WIFI;

    /**
     * In the code shown here, only updateStatusText reads this. When it is false, the status text
     * names the first matching pause reason.
     */
    boolean downloadsEnabled = false;
    boolean networkAvailable = false;
    boolean lowBatteryPaused = false;
    boolean scheduledPause = false;
    boolean eulaAccepted = false;
    boolean changeLogSeen = false;
    /**
     * Read and changed only inside beginOperation and hasActiveOperations, under operationLock.
     */
    int operationCount = 0;
    PackageInfo packageInfo = null;
    boolean storagePermitted = false;
    boolean pausedByUser = false;
    public boolean showPeerDebugFlags = false;

    /**
     * Paired increment and decrement. In BATTERY_SHUTDOWN mode the timer is armed only while
     * noActiveActivities holds, that is, while the count is exactly 0.
     */
    final void incrementActivityCount() {
        activityCount++;
    }
    final void decrementActivityCount() {
        activityCount--;
    }
    final boolean noActiveActivities() {
        return activityCount == 0;
    }


    /**
     *
     * @return Maximum usable space of a set of storage locations
     */
    public static long getMaxUsableSpace(List<StorageLocator.TorrentEntry> storageList) {
        // maxSize starts at -1, so an empty list returns -1. Otherwise the result is the largest
        // usable space in bytes; entries with 3 GB and 5 GB give 5 GB. Each entry must have a
        // non-null directory.
        long maxSize = -1;

        for (StorageLocator.TorrentEntry storage : storageList) {
            long tempSize = storage.directory.getUsableSpace();
            if (tempSize > maxSize) {
                maxSize = tempSize;
            }
        }
        return maxSize;

    }
    /**
     *
     * @param storageLocation Storage Location between internal storage and secondary storage locations
     * @return size of the usable space given by the path
     */
    public static long getUsableSpace(StorageLocator.TorrentEntry storageLocation) {
        // -1 marks a null location or a null directory. It is the same sentinel getMaxUsableSpace
        // gives for an empty list.
        if ((storageLocation != null) && (storageLocation.directory != null))
            return storageLocation.directory.getUsableSpace();
        else {
            return -1;
        }
    }

    /**
     * updateBatteryState compares batteryLevel <= lowBatteryLevel and requires batteryCharging ==
     * 0 before pausing or shutting down. The start values of 100 and 1 keep it from pausing before
     * real readings arrive.
     */
    int lowBatteryLevel = 0;
    int batteryLevel = 100;
    int batteryCharging = 1;
    /**
     * BATTERY_OFF never pauses, so the battery logic does nothing until batteryMode changes.
     */
    int batteryMode    = BatteryModeFlags.BATTERY_OFF;

    boolean shutdownAfterCompleted = false;
    boolean schedulingEnabled      = false;
    int scheduleStartMinute = 0;
    int scheduleEndMinute = 0;
    // Minutes until the scheduled pause ends
    int scheduledMinutes = 0;

    Calendar calendar = new GregorianCalendar();

    ShutDownTimerThread shutdownTimer = null;

    int activityCount = 0;

    /**
     * Starts at construction time, so the first updateAdTimer call measures from app start.
     */
    long lastTickTime = System.currentTimeMillis();
    /**
     * Ad credit in milliseconds. updateAdTimer and initPreferences turn showAds on once this
     * exceeds 300000, which is five minutes.
     */
    long adDisplayTime = 0L;
    boolean showAds = false;

    boolean adsDisplayed = false;

    /**
     * Set by the battery shutdown path, by startShutdownWait and by shutdownApp. It is cleared
     * only when the battery timer is aborted before it finishes.
     */
    boolean shutdownInProgress = false;

    public boolean running = false;

    boolean prefsLoaded = false;
    boolean initialized = false;


    public boolean proLicensed = false;


    /**
     * Builds one upload and one download graph for each of the 9 levels given by THEME_COUNT-1.
     * Each graph is seeded with a single zero point, so it is never empty. Both scales start at
     * 1024. getString is called, so resources must be available. This must run before recordSpeed,
     * which uses the graphs.
     */
    private void initGraphs() {
        for(int i = 0; i < ThemeFlags.THEME_COUNT-1; ++i) {
            uploadGraphs[i] = new SpeedGraph(getString(R.string.speed_graph_upload));
            downloadGraphs[i] = new SpeedGraph(getString(R.string.speed_graph_download));
            uploadGraphs[i].useImplicitXVals();
            downloadGraphs[i].useImplicitXVals() ;

            uploadGraphs[i].addFirst(null, 0);
            downloadGraphs[i].addFirst(null, 0);

        }
        uploadGraphScale = 1024;
        downloadGraphScale = 1024;
    }

    /**
     * Level i shows coarser averages than level i-1. recordSpeed keeps each graph at 25 points at
     * most.
     */
    SpeedGraph uploadGraphs[] = new SpeedGraph[ThemeFlags.THEME_COUNT-1];
    SpeedGraph downloadGraphs[] = new SpeedGraph[ThemeFlags.THEME_COUNT-1];
    SpeedGraph uploadGraph;
    SpeedGraph downloadGraph;
    Number uploadGraphScale;
    Number downloadGraphScale;

    int speedSampleIndex = 0;
    int uploadSpeeds[] = new int[ThemeFlags.THEME_COUNT-1];
    int downloadSpeeds[] = new int[ThemeFlags.THEME_COUNT-1];
    int uploadSpeedSums[] = new int[ThemeFlags.THEME_COUNT-1];
    int downloadSpeedSums[] = new int[ThemeFlags.THEME_COUNT-1];
    int speedSampleCounts[] = new int[ThemeFlags.THEME_COUNT-1];
    /**
     * Inputs per step at each level, counted in outputs of the level below. Slot 0 is not read,
     * because level 0 takes every raw sample. Level 1 averages 5 raw samples, level 2 averages 2
     * of those (10 raw), and level 3 averages 3 of those (30 raw).
     */
    final int speedSampleSizes[] = {1, 5, 2, 3, 2, 5, 2, 3, 2};


    /**
     * One entry per graph level, matching the nine levels of uploadGraphs and downloadGraphs.
     */
    public final int gridLabelSteps[] = {5, 6, 6, 4, 5, 6, 6, 4, 4};
    public final double gridLabelScales[] = {1.0, 5.0, 0.16666666667, 0.5, 1.0, 5.0, 0.16666666667, 0.5, 1.0};



    // session status text
    StringBuilder statusText;

    /**
     * Created only by initPreferences. saveTorrents and markLicensed write through it, so
     * initPreferences must have run before either.
     */
    SharedPreferences.Editor preferencesEditor;
    /**
     * Set by initPreferences or by loadPrefsForEarlyChecks, whichever runs first. loadTorrents
     * reads it without creating it.
     */
    SharedPreferences preferences;

    /**
     * Rows are mapped to these values by ordinal from TorrentTable's kt. The order must not
     * change, and the first constant keeps every other value at its index.
     */
    public enum TorrentStatus {
        unused_enum_for_backwards_compatibility,
        checking_files,
        downloading_metadata,
        downloading,
        finished,
        seeding,
        allocating,
        checking_resume_data
    }

    /**
     * The values start at 1. Fields initialised from them subtract 1, so progressMode and
     * TorrentState.py start at 0.
     */
    public static final class ProgressModeFlags {
        public static final int PROGRESS_A = 1;
        public static final int PROGRESS_RANGE = 2;
        public static final int PROGRESS_MAP = 3;
        public static final int PROGRESS_D = 4;
        public static final int PROGRESS_E = 5;
        public static final int PROGRESS_F = 6;
        public static final int PROGRESS_G = 7;
        public static final int PROGRESS_H = 8;
        private static final int[] VALUES = {PROGRESS_A, PROGRESS_RANGE,
                PROGRESS_MAP, PROGRESS_D, PROGRESS_E, PROGRESS_F, PROGRESS_G, PROGRESS_H};

        protected ProgressModeFlags() { }
    }

    static final class PriorityFlags {
        public static final int PRIORITY_A = 1;
        public static final int PRIORITY_B = 2;
        public static final int PRIORITY_C = 3;
        public static final int PRIORITY_D = 4;
        public static final int PRIORITY_E = 5;
        public static final int PRIORITY_F = 6;
        private static final int[] VALUES = {PRIORITY_A, PRIORITY_B,
                PRIORITY_C, PRIORITY_D, PRIORITY_E, PRIORITY_F};

        protected PriorityFlags() { }
    }

    public static final class ActionFlags {
        public static final int ACTION_A = 1;
        public static final int ACTION_B = 2;
        public static final int ACTION_C = 3;
        private static final int[] VALUES = {ACTION_A, ACTION_B, ACTION_C};

        protected ActionFlags() { }
    }


    public static final class SortFlags {
        public static final int SORT_A = 1;
        public static final int SORT_B = 2;
        public static final int SORT_C = 3;
        private static final int[] VALUES = {SORT_A, SORT_B, SORT_C};

        protected SortFlags() { }
    }

    /**
     * THEME_COUNT-1, which is 9, is the number of speed graph levels and the length of every
     * per-level array in this class.
     */
    public static final class ThemeFlags {
        public static final int THEME_A = 1;
        public static final int THEME_B = 2;
        public static final int MINUTES_GRID_START = 3;
        public static final int THEME_D = 4;
        public static final int THEME_E = 5;
        public static final int THEME_F = 6;
        public static final int HOURS_GRID_START = 7;
        public static final int THEME_H = 8;
        public static final int THEME_I = 9;
        public static final int THEME_COUNT = 10;

        private static final int[] VALUES = {THEME_A, THEME_B, MINUTES_GRID_START,
                THEME_D, THEME_E, THEME_F, HOURS_GRID_START, THEME_H, THEME_I,
                THEME_COUNT};

        protected ThemeFlags() { }
    }

    public static final class ViewModeFlags {
        public static final int VIEW_A = 1;
        public static final int VIEW_B = 2;
        public static final int VIEW_C = 3;
        public static final int VIEW_D = 4;
        public static final int VIEW_E = 5;
        public static final int VIEW_F = 6;
        public static final int VIEW_G = 7;
        public static final int VIEW_H = 8;
        public static final int VIEW_I = 9;
        public static final int VIEW_J = 10;
        public static final int VIEW_K = 11;
        public static final int VIEW_L = 12;
        public static final int VIEW_M = 13;
        private static final int[] VALUES = {VIEW_A, VIEW_B, VIEW_C, VIEW_D, VIEW_E, VIEW_F, VIEW_G,
                VIEW_H, VIEW_I, VIEW_J, VIEW_K, VIEW_L, VIEW_M};

        protected ViewModeFlags() { }
    }

    static final class ToastFlags {
        public static final int TOAST_A = 1;
        public static final int TOAST_B = 2;
        private static final int[] VALUES = {TOAST_A, TOAST_B};

        protected ToastFlags() { }
        /**
         * Returns a copy, so a caller that writes into the result cannot change VALUES.
         */
        public static int[] getToastValues() {
            return VALUES.clone();
        }
    }

    public static final class ConnectionModeFlags {
        public static final int KILOBYTES = 1;
        public static final int MEGABYTES = 2;
        private static final int[] MODE_VALUES = {KILOBYTES, MEGABYTES};


        protected ConnectionModeFlags() { }
    }

    static final class LayoutFlags {
        public static final int LAYOUT_A = 1;
        public static final int LAYOUT_B = 2;
        public static final int LAYOUT_C = 3;
        public static final int LAYOUT_D = 4;

        private static final int[] VALUES = {LAYOUT_A, LAYOUT_B, LAYOUT_C, LAYOUT_D};

        public static int[] getLayoutValues() {
            return VALUES.clone();
        }
        protected LayoutFlags() { }
    }

    public static final class SortOrderFlags {
        public static final int ADD_URL = 1;
        public static final int SORT_ORDER_B = 2;
        public static final int SORT_ORDER_C = 3;

        private static final int[] VALUES = {ADD_URL, SORT_ORDER_B, SORT_ORDER_C};

        public static int[] getSortOrderValues() {
            return VALUES.clone();
        }
        protected SortOrderFlags() { }
    }



    static final class BatteryModeFlags {
        public static final int BATTERY_OFF      = 1;
        public static final int BATTERY_PAUSE    = 2;
        public static final int BATTERY_SHUTDOWN = 3;

        private static final int[] VALUES = {BATTERY_OFF, BATTERY_PAUSE, BATTERY_SHUTDOWN};

        public static int[] getBatteryModeValues() {
            return VALUES.clone();
        }
        protected BatteryModeFlags() { }
    }



    static final class SchedulerFlags {
        public static final int SCHED_A = 1;
        public static final int SCHED_B = 2;
        public static final int SCHED_C = 3;
        public static final int SCHED_D = 4;
        public static final int SCHED_E = 5;
        public static final int SCHED_F = 6;
        public static final int SCHED_G = 7;
        public static final int SCHED_H = 8;
        public static final int SCHED_I = 9;

        private static final int[] VALUES = {SCHED_A, SCHED_B, SCHED_C, SCHED_D, SCHED_E, SCHED_F, SCHED_G,
                SCHED_H, SCHED_I};

        protected SchedulerFlags() { }
    }

    /**
     * Entry i of getNetworkTypeValues holds value i+1. setNetworkType relies on this to turn a
     * zero-based position into a flag.
     */
    static final class NetworkTypeFlags {
        public static final int NET_WIFI       = 1;
        public static final int NET_WIFI_WIMAX = 2;
        public static final int NET_MOBILE     = 3;
        public static final int NET_ETHERNET   = 4;
        public static final int NET_ANY        = 5;

        private static final int[] VALUES = {NET_WIFI, NET_WIFI_WIMAX, NET_MOBILE, NET_ETHERNET, NET_ANY};

        public static int[] getNetworkTypeValues() {
            return VALUES.clone();
        }
        protected NetworkTypeFlags() { }
    }





    /**
     *
     * @param dNum Number to be formatted
     * @param length Maximum length of the result
     * @return Formatted number trimmed to the length specified
     */
    public static String formatSpeed(double dNum, int length) {
        // Formats to three decimals, then cuts to length characters, dropping the point when it
        // would be the last character. With length 4: 1.5 gives 1.500, then 1.50. 123.456 has '.'
        // as its fourth character, so it becomes 123. The formatted text must have at least length
        // characters, because charAt(length-1) is read before the length check.
        String altered = String.format("%.3f", dNum);


        if (altered.charAt(length-1) == '.') {
            altered = altered.substring(0, length-1);
        }

        if (altered.length() > length) {
            altered = altered.substring(0, length);
        }
        return altered;

    }



    /**
     * Function to show the number of bytes easily
     *
     * @return A size formatted string
     */
    public static String formatBytes(final double inputBytes, final String postFix) {
        // Divides by 1024 until the value is below 1024, and the number of divisions picks KB, MB,
        // GB or TB. 1536 gives 1.5, formatted to 4 characters as 1.50 KB. 3145728 gives 3.00 MB.
        // At 1024 or below, the value is truncated to an int and right-aligned in 5 characters, so
        // 500 gives "  500 B" and 1024 gives " 1024 B".
        double d = inputBytes;
        String[] p = {" KB", " MB", " GB", " TB"};

        String result = "";
        if (d > 1024) {
            for (int i = 0; i < 4; i++) {
                d = d / 1024;
                if (Math.abs(d) < 1024) {

                    result = formatSpeed(d, 4) + p[i];
                    return result + postFix;
                }
            }
            return result;
        }
        else {
            String value = String.format("%1$5d", (int)d);
            result =  value + " B";
            return result + postFix;
        }
    }

    /**
     * Function to return the time left to download
     *
     * @return A time formatted into seconds/minutes depending on length
     */
    public static String formatDuration(long time) {
        // -1 is the one sentinel and gives "Inf ". Each band shows whole units plus the remainder
        // in the next unit down. 3725 s gives 1h 2m (3725/3600 = 1, then 125/60 = 2), and 90000 s
        // gives 1d 1h. The week band runs to 54 weeks, so a year here is 54*7 days.
        String hrs = "";
        if (time == -1) {
            hrs= "Inf ";
        } else if (time < 60) {
            hrs = time + "s";
        } else if (time < 60*60) {
            hrs = time / 60 + "m " + (time)%60+"s";
        } else if (time < 24*3600) {
            hrs = time / (3600) + "h " + (time-(time/3600)*3600)/60+"m";
        } else if (time < 7*24*3600) {
            hrs = time / (24*3600) + "d " + (time-(time/(24*3600))*24*3600)/3600+"h";
        } else if (time < 54*7*24*3600) {
            hrs = time / (7*24*3600) + "w " + (time-(time/(7*24*3600))*7*24*3600)/(24*3600)+"d";
        } else {
            hrs = time / (54*7*24*3600) + "y " + (time-(time/(54*7*24*3600))*54*7*24*3600)/(7*24*3600)+"w";
        }
        return hrs;

    }


    /**
     * doInBackground only records the name from vals[0]. The check itself runs in onPostExecute on
     * the main thread, where Toast and currentStats are used.
     */
    final class TorrentCompletionTask extends AsyncTask<String, String, String> {
        String torrentName = "";

        @Override
        protected final String doInBackground(String... vals) {
            torrentName = vals[0];
            return null;
        }

        @Override
        protected final void onPostExecute(final String error) {
            // Skips the row named torrentName. Any other row counts as done when ji is set or its
            // status is finished or seeding, and the first row that is not done stops the scan.
            // With no other rows, downloadedAll stays true.
            boolean downloadedAll = true;
            for (int i = 0; i < currentStats.kg; i++) {
                if (torrentName.equals(currentStats.se[i])) {
                    continue;
                }
                // kt holds an ordinal into TorrentStatus, so 3 maps to downloading and 5 to
                // seeding.
                TorrentStatus translatedStatus =
                        TorrentStatus.values()[currentStats.kt[i]];
                if (currentStats.ji[i] || (translatedStatus == TorrentStatus.finished) ||
                        (translatedStatus == TorrentStatus.seeding)) {
                    continue;
                } else {
                    downloadedAll = false;
                    break;
                }
            }
            if (downloadedAll) {
                Toast.makeText(PTorrentApplication.this.getApplicationContext(), instance.getString(R.string.shutdown_due_to_all_torrents_completed), Toast.LENGTH_LONG).show();
                // Waits 10 seconds on its own thread while the toast shows. shutdownApp takes the
                // read lock, and getReadLock refuses to hand it out on the main thread.
                new Thread() {
                    @Override
                    public void run () {
                        try {
                            Thread.sleep (10000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        PTorrentApplication.this.shutdownApp();
                    }
                }.start();
            }
        }

    }


    /**
     * Opens the licence check screen
     *
     * @param activity Activity that receives the result
     */
    public static void startLicenseActivity(Activity activity) {
        // The result comes back to activity's onActivityResult with request code 9.
        logMessage("Lic ACL");
        activity.startActivityForResult(new Intent("oy", null, activity, LicencedMainActivity.class), 9);
    }


    public static void logMessage(String err) {
        Crashlytics.log(err);
    }
    public static void logError(Throwable exception) {
        Crashlytics.logException(exception);
    }


    /**
     *
     * @param path Path from which the extension should be taken
     * @return Extension of the path as a string
     */
    public static String getFileExtension(String path) {
        int index ;
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        index = path.lastIndexOf('#');
        if (index > 0) {
            path = path.substring(0, index);
        }
        index = path.lastIndexOf('?');
        if (index > 0) {
            path = path.substring(0, index);
        }
        index = path.lastIndexOf('/');
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        if (path.isEmpty()) {
            return "";
        }
        index = path.lastIndexOf('.');

        if (index >= 0) {
            path = path.substring(index+1);
            return path;
        }
        else {
            return "";
        }
    }


    /**
     * null and empty input both give the empty string. Only the first character can change:
     * torrent gives Torrent, and tORRENT gives TORRENT.
     */
    public static String capitalize(String s) {
        if (s == null) return "";
        if (s.length() == 0) return "";
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Function to delete a file via SAF if possible
     * @param path file to be deleted
     * @return -1 to indicate if the file could not be deleted
     */
    public static int cj(String path) {

        // Below API 21 it returns -1 without touching the file. Otherwise it returns 0 when
        // FileUtils.deleteFile reports success. It uses the static instance, so onCreate must have
        // run.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return -1;
        }
        File file = new File(path);
        return FileUtils.deleteFile(file, instance) ? 0  : -1;
    }

    /**
     * Function to create a directory via SAF if possible
     * @param path directory to be created
     * @return -1 to indicate if directory could not be created
     */
    public static int iq(String path) {

        // Same API gate and return convention as cj: 0 when FileUtils.createDirectory succeeds, -1
        // otherwise.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return -1;
        }
        File file = new File(path);
        return FileUtils.createDirectory(file, instance) ? 0  : -1;
    }


    /**
     * Function to move files via SAF for scoped storage access
     * @param sourcePath file or directory to be moved
     * @param targetPath destination of the move
     * @return -1 to indicate if the files could not be moved
     */
    public static int pz(String sourcePath, String targetPath) {
        // Every early exit returns -1. Otherwise the result is what moveAll returns. A 0 from
        // moveAll is kept only if the source then empties or disappears within the wait below.
        boolean deleteSourceContainer = false;
        int retValue = -1;
        int iterations = 0;

        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return retValue;
        }
        File source = new File(sourcePath);
        if (source.exists() == false) {
            return retValue;
        }
        File target = new File(targetPath);

        try {
            // A move of a path onto itself is refused before any directory is created.
            if (source.getCanonicalPath().equals(target.getCanonicalPath())) {
                return retValue;
            }
            File[] sourceChildren = null;
            // Same last name: the source moves into target's parent, so /a/Movie to /b/Movie moves
            // /a/Movie into /b. The parent directories are created if missing.
            if (source.getName().equals(target.getName())) {
                if (!target.getParentFile().exists()) {
                    FileUtils.createDirectories(target.getParentFile(), instance);
                }
                sourceChildren = new File[1];
                sourceChildren[0] = source;
                target = target.getParentFile();
                deleteSourceContainer = false;
            } else if (source.isDirectory()) {
                if (!target.exists() && (!FileUtils.createDirectories(target, instance))) {
                    return retValue;
                }
                sourceChildren = source.listFiles();
                deleteSourceContainer = true;
            } else {
                if (!target.getParentFile().exists() && (!FileUtils.createDirectories(target.getParentFile(), instance))) {
                    return retValue;
                }
                sourceChildren = new File[1];
                sourceChildren[0] = source;
                deleteSourceContainer = false;

            }
            FileMoveTask fileMoveTask = new FileMoveTask(instance, sourceChildren, target);


            // Held around moveAll so a move cannot overlap the battery shutdown timer, which holds
            // the same lock while it calls shutdownApp. Once that timer has finished, moves are
            // refused.
            instance.shutdownLock.lock();
            try {
                if ((instance.shutdownTimer != null) && instance.shutdownTimer.finished) {
                    return -1;
                }
                retValue = fileMoveTask.moveAll();
            } catch (Exception exception) {
                exception.printStackTrace();
                return -1;
            } finally {
                instance.shutdownLock.unlock();
            }

            if (retValue == 0) {
                // Wait until the source is empty or gone
                try {
                    // Polls once a second, up to 100 times, which is about 100 s. A moved
                    // directory is done when it has no children left, and it is then deleted. A
                    // moved file or same-name directory is done once its source path no longer
                    // exists.
                    while (true) {
                        if (deleteSourceContainer == true) {
                            if (source.listFiles().length == 0) {
                                FileUtils.deleteFile(source, instance);
                                break;
                            }
                        } else {
                            if (source.exists() == false) {
                                break;
                            }
                        }
                        Thread.sleep(1000);
                        iterations++;
                        if (iterations >= 100) {
                            retValue = -1;
                            break;
                        }
                    }
                    if (iterations == 100) {
                        retValue = -1;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    retValue = -1;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return retValue;
    }

    /**
     * An activeNetworkType of 0 always means no network. Otherwise, with MyService's numbering
     * (1 WiFi, 2 WiMAX, 3 mobile, 4 ethernet), NET_WIFI needs 1, NET_WIFI_WIMAX needs 1 or 2,
     * NET_MOBILE needs 3 and NET_ETHERNET needs 4. NET_ANY accepts any nonzero type. An unknown
     * networkType leaves the previous value.
     */
    private void updateNetworkState() {
        if (activeNetworkType == 0) {
            networkAvailable = false;
        } else {
            switch (networkType) {
                case NetworkTypeFlags.NET_WIFI:
                    networkAvailable = (activeNetworkType == 1);
                    break;

                case NetworkTypeFlags.NET_WIFI_WIMAX:
                    networkAvailable = ((activeNetworkType == 1) || (activeNetworkType == 2));
                    break;

                case NetworkTypeFlags.NET_MOBILE:
                    networkAvailable = (activeNetworkType == 3);
                    break;

                case NetworkTypeFlags.NET_ETHERNET:
                    networkAvailable = (activeNetworkType == 4);
                    break;

                case NetworkTypeFlags.NET_ANY:
                    networkAvailable = true;
                    break;

                default:
                    break;
            }
        }

        // Counted on every call, even when networkAvailable did not change.
        beginOperation();
    }

    /**
     *
     * @param path        path to be opened
     * @param createMode  the mode in which file is to be opened
     * @return The file descriptor associated with the file
     */
    public static int zj(String path, String createMode) {

        // createMode goes unchanged to openFileDescriptor. Write access is requested from
        // getDocumentFile only when createMode equals the rw string resource.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return -1;
        }
        try {
            File file = new File(path);
            boolean writeFlag = (createMode.equals(instance.getString(R.string.rw)));
            DocumentFile document = FileUtils.getDocumentFile(file, writeFlag, instance);
            if (document == null) {
                return -1;
            }
            ParcelFileDescriptor fd = instance.getContentResolver().openFileDescriptor(document.getUri(), createMode);
            // detachFd hands over the raw descriptor, so the caller owns it and must close it. The
            // ParcelFileDescriptor no longer does.
            return fd.detachFd();
        } catch (NullPointerException | FileNotFoundException e) {
            // A null document URI or descriptor, or a file that cannot be opened, ends here, and
            // the method returns -1.
            new StringBuilder().append("getFdForPathSAF() exception:").append(e.getMessage());
        }

        return -1;
    }



    /**
     * URL-decodes with the charset named by the utf8 resource, then calls so under the read lock.
     * A null URL or an unsupported charset returns the error text. Only
     * UnsupportedEncodingException is caught, so getReadLock's RuntimeException on the main thread
     * reaches the caller.
     */
    public final String decodeMagnetUrl(String encodedUrl, boolean plainOnly, boolean sequentialDownload) {

        String result = this.getString(R.string.error_decoding_magnet_url);
        if (encodedUrl != null) {
            try {
                final String url = URLDecoder.decode(encodedUrl, this.getString(R.string.utf8));

                instance.getReadLock().lock();
                try {
                    result = so(url, plainOnly, sequentialDownload);
                } finally {
                    instance.getReadLock().unlock();
                }
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        return result;
    }

    /**
     * The argument order is sequentialDownload then plainOnly, matching jp but not
     * decodeMagnetUrl. Any Exception is caught here, including getReadLock's RuntimeException on
     * the main thread, so every failure returns the error text.
     */
    public final String decodeMagnetUrlWithPath(String encodedUrl, boolean sequentialDownload, boolean plainOnly, String virtualPath) {


        String result = this.getString(R.string.error_decoding_magnet_url);
        if (encodedUrl != null) {
            try {
                final String url = URLDecoder.decode(encodedUrl, this.getString(R.string.utf8));

                instance.getReadLock().lock();
                try {
                    result = jp(url, sequentialDownload, plainOnly, virtualPath);
                } finally {
                    instance.getReadLock().unlock();
                }
            } catch (Exception ignored) {

            }
        }
        return result;
    }



    /**
     * Level 0 takes every sample. Level i adds each input to its sums; after speedSampleSizes[i]
     * inputs it posts their average and passes that up as the next level's input. The loop stops
     * at the first level still collecting. Example: uploads of 10, 20, 30, 40 and 50 post 30 to
     * level 1 on the fifth call, and that 30 becomes the first of level 2's two inputs.
     */
    final void recordSpeed(int uploadSpeed, int downloadSpeed) {

        uploadSpeeds[0] = uploadSpeed;
        downloadSpeeds[0] = downloadSpeed;

        // Trimming before addFirst caps each graph at 25 points. At 25 the oldest point is
        // removed, then the new one is added.
        if (uploadGraphs[0].size() > 24) {
            uploadGraphs[0].removeLast();
            downloadGraphs[0].removeLast();
        }

        uploadGraphs[0].addFirst(null, uploadSpeed);
        downloadGraphs[0].addFirst(null, downloadSpeed);

        // Averages roll up into the coarser graphs once enough samples are collected
        boolean carry = true;

        for (int i = 1; (i < ThemeFlags.THEME_COUNT-1) && carry; ++i) {
            uploadSpeedSums[i] += uploadSpeed;
            downloadSpeedSums[i] += downloadSpeed;

            if (++speedSampleCounts[i] >= speedSampleSizes[i]) {
                SpeedGraph uploadGraph = uploadGraphs[i];
                SpeedGraph downloadGraph = downloadGraphs[i];
                if (uploadGraph.size() > 24) {
                    uploadGraph.removeLast();
                    downloadGraph.removeLast();
                }
                // Integer division truncates, so inputs of 7 and 8 over a step of 2 post 7.
                uploadSpeed = uploadSpeedSums[i] / speedSampleSizes[i];
                downloadSpeed = downloadSpeedSums[i] / speedSampleSizes[i];
                uploadSpeeds[i] = uploadSpeed;
                downloadSpeeds[i] = downloadSpeed;
                uploadGraph.addFirst(null, uploadSpeed);
                downloadGraph.addFirst(null, downloadSpeed);
                speedSampleCounts[i] = 0;
                uploadSpeedSums[i] = 0;
                downloadSpeedSums[i] = 0;

            } else {
                carry = false;
            }
        }
    }


    public static final class MagnetLink {
        public String uri;
        public String name;
    }


    /**
     * Checks initialized both before and after taking the read lock, so concurrent callers run the
     * body once. It must be called off the main thread, because getReadLock throws there.
     */
    public final void initializeOnce() {
        if (initialized == false) {
            instance.getReadLock().lock();
            try {
                if (initialized == false) {
                    // Hand the shared state objects to the native library
                    pi(settings);

                    // Only the current half of each buffer pair is passed. The next halves are not
                    // passed here.
                    ic(stats);

                    it(currentStats);

                    pu(pendingTorrentCurrent);

                    an(pathTableCurrent);

                    bz(torrentStateCurrent);

                    // These three objects are created here and not stored in any field of this
                    // class.
                    TorrentFileInfo torrentFileInfo = new TorrentFileInfo();
                    je(torrentFileInfo);
                    TorrentRecord torrentRecord = new TorrentRecord();
                    sp(torrentRecord);
                    TorrentListSnapshot torrentListSnapshot = new TorrentListSnapshot();
                    ot(torrentListSnapshot);


                    // wt receives whether the API level is 21 or higher, the same level that cj,
                    // iq, pz and zj require before they do anything.
                    wt(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);


                    StorageLocator loc = new StorageLocator(getBaseContext());
                    // Entries come back under fixed string keys. Numbered keys are read from
                    // suffix 0 upwards, at most 20 per prefix, and each list stops at the first
                    // missing number, so a gap hides any later entries.
                    Map<String, StorageLocator.TorrentEntry> storageEntries = loc.findStorageEntries();
                    selectedStorage = storageEntries.get("ao");

                    storageList.clear();
                    for(int i = 0; i < 20; i++ ) {
                        StorageLocator.TorrentEntry entry = storageEntries.get("bq"+i);
                        if (entry != null)
                            storageList.add(entry);
                        else
                            break;
                    }

                    for(int i = 0; i < 20; i++ ) {
                        StorageLocator.TorrentEntry entry = storageEntries.get("yu"+i);
                        if (entry != null)
                            secondaryStorageList.add(entry);
                        else
                            break;
                    }

                    for(int i = 0; i < 20; i++ ) {
                        StorageLocator.TorrentEntry entry = storageEntries.get("cb"+i);
                        if (entry != null)
                            tertiaryStorageList.add(entry);
                        else
                            break;
                    }

                    // defaultStorage points at the parent of getFilesDir, which is the app's data
                    // directory.
                    File defaultStoragePath = getFilesDir().getAbsoluteFile();
                    defaultStorage.directory = defaultStoragePath.getParentFile();


                    // Set before loadPrefsForEarlyChecks, which creates preferences when it is
                    // null. The licence read that follows depends on that.
                    initialized = true;
                    loadPrefsForEarlyChecks();

                    proLicensed = preferences.getBoolean(getString(R.string.licenced), false);
                    initGraphs();

                    // Only WRITE_EXTERNAL_STORAGE is checked here. markStoragePermitted sets the
                    // flag later when the grant arrives.
                    int permissionCheck = ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    storagePermitted = (permissionCheck == PackageManager.PERMISSION_GRANTED);

                }
            } finally {
                instance.getReadLock().unlock();
            }
        }
    }


    @Override
    public void onCreate() {
        // Assigned before any other step, because the later steps and every static helper read
        // instance.
        instance = this;
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        // Falls back to ReLinker only when the static load failed. The error is logged and cleared
        // first, so a later onCreate does not retry.
        if (loadError != null) {
            Crashlytics.log(loadError.getMessage());
            loadError = null;
            ReLinker.loadLibrary(this, "ptorrent");
        }

        // Loading Ads if required
        if ("lite".equals(getString(R.string.ptorrent_lite))) {
            // The ad SDK starts only in builds whose ptorrent_lite resource reads lite, using the
            // string hi returns.
            MobileAds.initialize(this, instance.hi());
        }
    }

    public final PackageInfo getPackageInfo() {
        // Cached after the first successful lookup. A failed lookup returns null and is tried
        // again on the next call.
        if (packageInfo == null) {
            try {
                packageInfo = getPackageManager().getPackageInfo(
                        getPackageName(), PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        return packageInfo;

    }

    // Checks if the EULA has been accepted and the change log seen before
    public final void loadPrefsForEarlyChecks() {
        // Each check reads preferences only while its flag is false, so once a flag is true it is
        // not read again. The change-log key ends with versionCode, so each new version code
        // starts as unseen. An accepted EULA counts as an operation.
        if (eulaAccepted == false) {
            String key = getString(R.string.eula_prefix);
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
            }
            eulaAccepted = preferences.getBoolean(key, false);
            if (eulaAccepted) {
                beginOperation();
            }
        }
        if (changeLogSeen == false) {
            final PackageInfo packageInfo = getPackageInfo();
            String key = getString(R.string.change_log_prefix) + packageInfo.versionCode;
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
            }
            changeLogSeen = preferences.getBoolean(key, false);
        }
    }

    public final void markStoragePermitted() {
        storagePermitted = true;
        beginOperation();
    }

    public final void initPreferences() {
        // Runs its body once. showAds turns on when the saved ad credit exceeds 300000 ms, the
        // same threshold updateAdTimer uses.
        if (!prefsLoaded) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferencesEditor = preferences.edit();
            adDisplayTime = preferences.getLong(getString(R.string.pref_key_cur_ads_display_time_val), 0L);
            if (adDisplayTime > 300000L) {
                showAds = true;
            }
            prefsLoaded = true;
        }
    }

    /**
     * Implemented in the native library. Calls from this class, except hi and ps, are made while
     * readLock is held.
     */
    public native void an(TorrentHashList hashList);
    public native void bz(TorrentStatsSnapshot statsSnapshot);
    public native void da(TorrentRecord record);
    public native void ex(String sessionFile, boolean saveSessionParams);
    public native int ey();
    public native void fo(TorrentRecord record);
    public native String hi();
    public native void ht(String path, String[] selectedFilePaths, int torrentWantedState);
    public native void ic(TorrentFileCache torrentFileCache);
    public native String ie();
    public native void im(TorrentFileInfo torrentFileInfo);
    public native void it(TorrentTable table);
    public native void je(TorrentFileInfo torrentFileInfo);
    public native String jp(String url, boolean sequential, boolean plainOnly, String virtualPath);
    public native String la();
    public native int le();
    public native boolean mb(String path);
    public native void oc(TorrentRecord record);
    public native void ol();
    public native void op(TorrentListSnapshot torrentListSnapshot);
    public native void ot(TorrentListSnapshot torrentListSnapshot);
    public native void pi(AppSettings nextSettings);
    public native void pm(String archivePath, String[] extractPaths);
    public native void ps();
    public native void pu(TorrentState torrentState);
    public native void re();
    native void rm(boolean isRunning);
    public native String so(String url, boolean plainOnly, boolean skip);
    public native void sp(TorrentRecord record);
    public native int to(TorrentRecord record);
    public native void wt(boolean supportsSAF);
    public native int xu(String url, String[] names, int
            dataFileCount, String[] paths,
            int pathLen, String virtualPath, String resumeFilePath);
    public native void zy(String path, String savePath, boolean plainText);

    /**
     * Uses the older text ClipboardManager below API 11. A missing service, clip or text item
     * results in a NullPointerException, which is caught and leaves the result empty.
     */
    public final String getClipboardText() {
        String clipboardText = "";

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboardText = clipboard != null  ? clipboard.getText().toString() : "";
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(
                        CLIPBOARD_SERVICE);
                if ((clipboard != null) && clipboard.hasPrimaryClip() ) {
                    final ClipData clip = clipboard.getPrimaryClip();
                    clipboardText = clip.getItemAt(0).getText().toString();
                }
            }

        } catch (NullPointerException e) {

        }
        return clipboardText;

    }

    /**
     * Compares serviceClass's fully qualified name with the class name of every running service. A
     * null activity manager is caught and treated as not running.
     */
    public final boolean isServiceRunning(Class<?> serviceClass) {

        try {
            final List<ActivityManager.RunningServiceInfo> processList =
                    ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);

            for (ActivityManager.RunningServiceInfo process : processList) {
                if (serviceClass.getName().equals(process.service.getClassName())) {
                    return true;
                }
            }
        } catch (NullPointerException e) {

        }

        return false;
    }

    /**
     * Throws on the main thread. initializeOnce, saveTorrents, loadTorrents, addTorrentFile,
     * shutdownApp and the magnet decoders therefore run only on background threads.
     */
    public final ReentrantLock getReadLock() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Invalid Thread");
        }
        return readLock;
    }

    /**
     * Example: flagsLow 2 and flagsHigh 1 give flags 3; setFlagsLow(0) then leaves 1.
     */
    final void setFlagsLow(int value) {
        flagsLow = value;
        flags = flagsLow | flagsHigh;
    }

    final void setFlagsHigh(int value) {
        flagsHigh = value;
        flags = flagsLow | flagsHigh;
    }

    /**
     * Fetches the current list through op into a fresh snapshot. It stores gg and each torrent
     * under keys made of a string resource plus the torrent's index. apply runs after the lock is
     * released and writes asynchronously.
     */
    final void saveTorrents() {
        instance.getReadLock().lock();
        try {
            TorrentListSnapshot torrentListSnapshot = new TorrentListSnapshot();
            op(torrentListSnapshot);

            preferencesEditor.putInt(getString(R.string.pref_key_torrent_count),
                    torrentListSnapshot.gg);

            TorrentRecord record = new TorrentRecord();
            int i = 0;
            for (i = 0; i < torrentListSnapshot.gg; i++) {
                preferencesEditor.putString(getString(R.string.pref_key_torrent_names)+i,
                        torrentListSnapshot.cg[i]);
                preferencesEditor.putString(getString(R.string.pref_key_torrent_filePaths_or_links)+i,
                        torrentListSnapshot.nw[i]);
                preferencesEditor.putString(getString(R.string.pref_key_torrent_save_paths)+i,
                        torrentListSnapshot.ei[i]);
                preferencesEditor.putBoolean(getString(R.string.pref_key_torrent_is_sequential)+i,
                        torrentListSnapshot.mr[i]);

                preferencesEditor.putInt(getString(R.string.pref_key_torrent_priority)+i,
                        torrentListSnapshot.yd[i]);


                preferencesEditor.putInt(getString(R.string.pref_key_torrent_progress)+i,
                        torrentListSnapshot.oy[i]);

                preferencesEditor.putBoolean(getString(R.string.pref_key_torrent_is_magnet)+i,
                        torrentListSnapshot.sw[i]);


                // Written empty, so loadTorrents falls back to the filePaths_or_links key for this
                // torrent.
                preferencesEditor.putString(getString(R.string.pref_key_torrent_fileNames)+i,  "");
                // record is reused for every torrent: pf is set, fo is called, and record.po and
                // record.ri are read back as the file count and file priorities.
                record.pf = torrentListSnapshot.nw[i];
                fo(record);
                preferencesEditor.putInt(getString(R.string.pref_key_torrent_dataFileCount)+i, record.po);
                // Per-file keys are the names key, the torrent index, the dataFileNames key and
                // the file index, capped at 2000 like ri. loadTorrents reads them back with the
                // same pattern.
                for (int priorityMapIndex = 0; priorityMapIndex < record.po && priorityMapIndex < 2000; ++priorityMapIndex) {
                    preferencesEditor.putInt(getString(R.string.pref_key_torrent_names)+i+
                            getString(R.string.pref_key_torrent_dataFileNames)+priorityMapIndex,
                            record.ri[priorityMapIndex]);
                }
            }
        } finally {
            instance.getReadLock().unlock();
        }
        preferencesEditor.apply();
    }

    /**
     * Needs preferences to exist already. Restores saved torrents in index order under the read
     * lock: magnet entries go to jp with their save path, and the rest go to oc with their file
     * priorities.
     */
    final void loadTorrents() {

        int pref_count = preferences.getInt(getString(R.string.pref_key_torrent_count),0) ;
        TorrentRecord record = new TorrentRecord();
        instance.getReadLock().lock();
        try {
            for (int i = 0; i < pref_count; i++) {
                record.et = preferences.getString(getString(R.string.pref_key_torrent_names)+i, "");

                // The fileNames key is preferred, but saveTorrents always writes it empty, so
                // lists saved there use the filePaths_or_links value.
                record.pf = preferences.getString(getString(R.string.pref_key_torrent_fileNames)+i, "");
                if (record.pf.isEmpty()) {
                     record.pf = preferences.getString(getString(R.string.pref_key_torrent_filePaths_or_links)+i, "");
                }

                record.ji = preferences.getString(getString(R.string.pref_key_torrent_save_paths)+i, "");

                record.un = preferences.getBoolean(getString(R.string.pref_key_torrent_is_sequential)+i, false);
                record.kw = preferences.getInt(getString(R.string.pref_key_torrent_priority)+i, 0);
                int torrentProgress = preferences.getInt(getString(R.string.pref_key_torrent_progress)+i, 0);

                boolean magnetSelected = preferences.getBoolean(getString(R.string.pref_key_torrent_is_magnet)+i, false);

                if (magnetSelected) {
                    // The file count and per-file priority keys are not read for magnet entries.
                    jp(record.pf, record.un, false, record.ji);
                } else {
                    record.po = preferences.getInt(getString(R.string.pref_key_torrent_dataFileCount)+i, 0);
                    for (int priorityMapIndex = 0; priorityMapIndex < record.po && priorityMapIndex < 2000 ; ++priorityMapIndex) {
                        record.ri[priorityMapIndex]  = preferences.getInt(getString(R.string.pref_key_torrent_names)+i+
                                getString(R.string.pref_key_torrent_dataFileNames)+priorityMapIndex, 0);
                    }

                    // Only a saved progress of exactly 1000000 creates a TorrentDataState. Copying
                    // stops at 2000 entries, the size of both arrays.
                    if (torrentProgress == 1000000) {
                        // keep the saved file priorities of this torrent
                        TorrentDataState torrentDataState = new TorrentDataState();
                        torrentDataState.noOfDataFiles = record.po;
                        System.arraycopy(record.ri, 0, torrentDataState.torrentDataFilePriorityList, 0, (record.po < 2000 ? record.po : 2000));
                        torrentDataStates.put(record.et, torrentDataState);
                    }
                    oc(record);

                }
            }
        } finally {
            instance.getReadLock().unlock();
        }
    }
    public final void setProgressMode(int newState) {
        progressMode = newState;
    }
    public final int getProgressMode() {
        return progressMode;
    }

    /**
     * Resets the selection (ab, tj) and most scalar fields to 0, false or the empty string. bn,
     * bo, co, dc, jw, ks, ra, ta, xi and every array except si keep their values. si is zeroed in
     * place when present, and py gets PROGRESS_A-1, which is 0.
     */
    public final void resetTorrentState(TorrentState torrentState) {
        torrentState.py = ProgressModeFlags.PROGRESS_A-1;
        torrentState.ab = 0;
        torrentState.tj = 0;
        torrentState.pk = "";
        torrentState.ap = false;
        torrentState.state = 0;
        torrentState.pt = 0;
        torrentState.fb = 0;
        torrentState.ni = 0;
        torrentState.gt = 0;
        torrentState.al = 0;
        torrentState.po = 0;
        torrentState.se = 0;
        torrentState.kf = 0;
        torrentState.jt = 0;
        torrentState.ps = "";
        torrentState.mi = 0;
        torrentState.jp = 0;
        torrentState.hu = "";
        torrentState.ct = "";
        torrentState.xb = "";
        torrentState.ji = 0;
        torrentState.lo = 0;
        torrentState.le = false;
        torrentState.oy = 0;
        torrentState.nd = 0;
        torrentState.rk = 0;
        torrentState.ku = 0;

        if (torrentState.si != null) {
            for (int i = 0; i < torrentState.si.length; i++) {
                torrentState.si[i] = 0;
            }
        }

        torrentState.ci = 0;
        // clear bit 2 of the combined flags
        if ((flags&2)==2) {
            // The XOR runs only after the bit test, because XOR on a clear bit would set it. This
            // edits flags without changing flagsLow or flagsHigh, so the next setter call restores
            // bit 2 if either half has it. Example: 2 | 1 gives 3, this leaves 1, and
            // setFlagsHigh(1) gives 3 again.
            flags ^= (2);
        }
    }

    /**
     * Needs preferencesEditor from initPreferences. The stored flag is what initializeOnce later
     * reads into proLicensed.
     */
    public final void markLicensed() {
        proLicensed = true;
        preferencesEditor.putBoolean(getString(R.string.licenced), true);
        preferencesEditor.apply();
        beginOperation();
    }

    /**
     * Copies min(dataFileCount, filePriorities.length) priorities. A count of 3 with 5 priorities
     * copies 3; a count of 5 with 3 priorities copies 3 and leaves the last two at 0. The record
     * goes to da under the read lock, so this must run off the main thread.
     */
    public final void addTorrentFile(String filePath, boolean sequentialDownload,
                                     String virtualPathForTorrent, int priority,
                                     int dataFileCount, int[] filePriorities) {
        TorrentRecord torrentRecord = new TorrentRecord();
        torrentRecord.pf = filePath;
        torrentRecord.ji = virtualPathForTorrent;
        torrentRecord.un = sequentialDownload;
        torrentRecord.kw = priority;
        torrentRecord.po = dataFileCount;
        System.arraycopy(filePriorities, 0, torrentRecord.ri, 0, Math.min(dataFileCount, filePriorities.length));
        instance.getReadLock().lock();
        try {
            da(torrentRecord);
        } finally {
            instance.getReadLock().unlock();
        }
    }



    /**
     * Either value counts as an operation, even when it matches the current one.
     */
    public final void setPausedByUser(boolean paused) {
        pausedByUser = paused;
        beginOperation();
    }
    /**
     * index must be a valid row of currentStats. Both pending states get the same row and its id,
     * so the two agree.
     */
    public final void selectTorrent(int index) {
        pendingTorrentCurrent.ab = index;
        pendingTorrentNext.ab = pendingTorrentCurrent.ab;

        pendingTorrentCurrent.tj = currentStats.ms[index];
        pendingTorrentNext.tj = pendingTorrentCurrent.tj;
    }
    /**
     * Moves one row up. At row 0 it shows a toast, leaves the selection unchanged and returns
     * false.
     */
    public final boolean selectPreviousTorrent() {
        boolean torrentSelected = false;
        if (pendingTorrentCurrent.ab > 0) {
            torrentSelected = true;

            pendingTorrentCurrent.ab--;
            pendingTorrentNext.ab = pendingTorrentCurrent.ab;

            pendingTorrentCurrent.tj = currentStats.ms[pendingTorrentCurrent.ab];
            pendingTorrentNext.tj = pendingTorrentCurrent.tj;

        } else {
            Toast toast = Toast.makeText(getApplicationContext(),
                    getString(R.string.swipe_alreay_at_top),
                    Toast.LENGTH_SHORT);
            toast.show();
        }
        return torrentSelected;
    }
    /**
     * Moves one row down while the selection is below kg-1. At the last row, or with no rows, it
     * shows a toast and returns false.
     */
    public final boolean selectNextTorrent() {
        boolean torrentSelected = false;
        if (pendingTorrentCurrent.ab < currentStats.kg-1) {
            torrentSelected = true;

            pendingTorrentCurrent.ab++;
            pendingTorrentNext.ab = pendingTorrentCurrent.ab;


            pendingTorrentCurrent.tj = currentStats.ms[pendingTorrentCurrent.ab];
            pendingTorrentNext.tj = pendingTorrentCurrent.tj;

        } else {
            Toast toast = Toast.makeText(getApplicationContext(),
                    getString(R.string.swipe_alreay_at_bottom),
                    Toast.LENGTH_SHORT);
            toast.show();
        }
        return torrentSelected;
    }
    /**
     * Plain string prefix match against each primary root's absolute path. The secondary and
     * tertiary lists are not checked.
     */
    final boolean isPathInStorage(String path) {
        for (StorageLocator.TorrentEntry entry : storageList) {
            if (path.startsWith(entry.directory.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }
    /**
     * lowBatteryPaused and shutdownInProgress record what was already done, so repeated calls with
     * unchanged readings show no new toast and count no new operation.
     */
    final void updateBatteryState() {
        switch (batteryMode) {
            // Switching the mode to off lifts a low-battery pause left by the other modes.
            case BatteryModeFlags.BATTERY_OFF:
                if (lowBatteryPaused) {
                    lowBatteryPaused = false;
                    beginOperation();
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.session_resumed_low_battery_ended),
                            Toast.LENGTH_LONG).show();
                }
                break;

            case BatteryModeFlags.BATTERY_PAUSE:
                // Pauses when batteryLevel is at or below lowBatteryLevel and batteryCharging is
                // 0. Each transition bumps the operation counter and shows its toast once, not on
                // every call.
                if ((batteryLevel <= lowBatteryLevel) &&
                        (batteryCharging == 0)) {
                    if (lowBatteryPaused == false) {
                        lowBatteryPaused = true;
                        beginOperation();
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.session_paused_on_low_battery),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (lowBatteryPaused) {
                        lowBatteryPaused = false;
                        beginOperation();
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.session_resumed_low_battery_ended),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case BatteryModeFlags.BATTERY_SHUTDOWN:
                // Twenty one-second sleeps, with stopRequested checked after each one.
                int SECONDS_WAIT = 20;
                if ((batteryLevel <= lowBatteryLevel) &&
                        (batteryCharging == 0)) {
                    // Arms the timer only once, and only while no activity is counted. With
                    // activities open, the check repeats on the next call.
                    if ((shutdownInProgress == false) && noActiveActivities()) {
                        lowBatteryPaused = true;
                        beginOperation();
                        shutdownInProgress = true;
                        String text = String.format(getString(R.string.shutting_down_in_x_seconds),
                                SECONDS_WAIT);
                        Toast.makeText(getApplicationContext(),
                                text, Toast.LENGTH_LONG).show();
                        shutdownTimer = new ShutDownTimerThread() {

                            @Override
                            public final void run() {
                                try {
                                    for (int i = 0; i < SECONDS_WAIT; ++i) {
                                        Thread.sleep(1000);
                                        if (stopRequested) {
                                            break;
                                        }
                                    }
                                    // stopRequested is checked again under shutdownLock, so an
                                    // abort that takes the lock first wins. finished is set only
                                    // after shutdownApp returns.
                                    instance.shutdownLock.lock();
                                    try {
                                        if (!stopRequested) {
                                            shutdownApp();
                                            finished = true;
                                        }
                                    } finally {
                                        instance.shutdownLock.unlock();
                                    }
                                } catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                }
                            }
                        };
                        shutdownTimer.start();
                    }
                } else {
                    // The battery has recovered. A timer that has not finished is told to stop and
                    // dropped. If it has already finished, shutdownTimer stays set and the pause
                    // is kept.
                    if (shutdownInProgress) {
                        if (shutdownTimer != null) {
                            instance.shutdownLock.lock();
                            try {
                                if (!shutdownTimer.finished) {
                                    shutdownInProgress = false;
                                    shutdownTimer.stopRequested = true;
                                    shutdownTimer = null;
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.shuttdown_aborted),
                                            Toast.LENGTH_LONG).show();
                                }
                            } finally {
                                instance.shutdownLock.unlock();
                            }
                        }
                        // The pause is lifted only when no timer reference remains.
                        if (shutdownTimer == null) {
                            lowBatteryPaused = false;
                            beginOperation();
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    // Passed to the native library; field names must match the native side
    public static final class AppSettings {
        /**
         * The settings object passed to pi in initializeOnce.
         */
        boolean di;
        boolean ds;
        String du;
        String fb;
        int ga;
        int gm;
        int gn;
        int gp;
        int hg;
        int hk;
        String hu;
        String kf;
        int ki;
        String kn;
        String ku;
        boolean ne;
        int np;
        boolean pa;
        boolean pe;
        boolean re;
        int rj;
        boolean rk;
        String rt;
        boolean si;
        int sr;
        boolean ty;
        boolean un;
        String vb;
        int vc;
        int vj;
        boolean xt;
        boolean zv;
    }

    /**
     * DELAY_SECONDS is 0, so the loop never sleeps and shutdownApp runs at once on the new thread.
     * It runs under shutdownLock, so it cannot overlap a pz move. This thread is not stored in
     * shutdownTimer, so pz's finished check does not see it.
     */
    public final void startShutdownWait() {
        shutdownInProgress = true;
        Toast.makeText(getApplicationContext(), getString(R.string.shutdown_down_please_wait),Toast.LENGTH_LONG).show();
        final int DELAY_SECONDS = 0;
        new ShutDownTimerThread() {
            @Override
            public final void run () {
                try {
                    for (int i = 0; i < DELAY_SECONDS; ++i) {
                        Thread.sleep (1000L);
                    }
                    instance.shutdownLock.lock();
                    try {
                        shutdownApp();
                    } finally {
                        instance.shutdownLock.unlock();
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }.start();
    }
    /**
     * operationCount is only read or changed under operationLock.
     */
    final void beginOperation() {
        operationLock.lock();
        try {
            operationCount++;
        } finally {
            operationLock.unlock();
        }
    }
    /**
     * True once any beginOperation call has happened while operationCount was not reset to 0.
     */
    final boolean hasActiveOperations() {
        operationLock.lock();
        try {
            return (operationCount != 0);
        } finally {
            operationLock.unlock();
        }
    }

    /**
     * While ads are hidden, elapsed time earns credit at five times its length; while ads are
     * shown, credit drains one to one. Example: from 0, 61 s without ads adds 305000 ms, which is
     * over 300000, so showAds turns on. 305 s of display then brings the credit back to 0, and it
     * must drop below 0 to turn showAds off.
     */
    final void updateAdTimer() {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastTickTime;
        if (adsDisplayed) {
            adDisplayTime -= elapsed;
            if (adDisplayTime < 0L) {
                showAds = false;
            }
        } else {
            adDisplayTime = elapsed * 5L + adDisplayTime;
            if (adDisplayTime > 300000L) {
                showAds = true;
            }
        }
        lastTickTime = currentTime;
    }

    /**
     * Must run off the main thread. In order: mark the shutdown, broadcast the
     * finish-all-activities action, save the list, call re, start ps on its own thread, and stop
     * MyService once the lock is released. saveTorrents takes the same ReentrantLock again, which
     * its owning thread may do.
     */
    final void shutdownApp() {
        getReadLock().lock();
        try {
            shutdownInProgress = true;
            Intent broadcastIntent = new Intent(getString(R.string.action_intent_finish_all_activities));
            sendBroadcast(broadcastIntent);
            saveTorrents();
            re();
            new Thread() {
                @Override
                public void run () {
                    ps();
                }
            }.start();
        } finally {
            getReadLock().unlock();
        }
        stopService(new Intent(instance, MyService.class));
    }

    public final void setNetworkType(int itemPosition) {
        // itemPosition is zero-based: 0 gives NET_WIFI and 4 gives NET_ANY. Any value outside 0..4
        // throws ArrayIndexOutOfBoundsException.
        networkType = NetworkTypeFlags.getNetworkTypeValues()[itemPosition];
        updateNetworkState();
    }

    public final void setActiveNetworkType(int activeNetworkType) {
        // networkAvailable is recomputed at once, so it reflects the new type before this method
        // returns.
        this.activeNetworkType = activeNetworkType;
        updateNetworkState();
    }

    final void updateStatusText() {
        StringBuilder temp = new StringBuilder(60);
        // With downloadsEnabled false, the text is the paused prefix plus the first matching
        // reason. Reasons are checked in this order: EULA, user, storage permission, network, low
        // battery, schedule, licence, unknown. Otherwise the text shows stats.mt as the upload
        // rate and stats.oi as the download rate.
        if (downloadsEnabled == false) {
            String prefix = getString(R.string.status_paused) + getString(R.string.colon)
                    + getString(R.string.space);
            if (eulaAccepted == false) {
                temp.append(prefix+getString(R.string.status_eula_not_accepted));
            } else if (pausedByUser) {
                temp.append(prefix+getString(R.string.status_by_user));
            } else if (storagePermitted == false) {
                temp.append(prefix+getString(R.string.status_storage_permissions));
            } else if (networkAvailable == false) {
                switch (networkType) {
                    case NetworkTypeFlags.NET_WIFI:
                        temp.append(prefix+getString(R.string.status_no_wifi_network));
                        break;
                    case NetworkTypeFlags.NET_WIFI_WIMAX:
                        temp.append(prefix+getString(R.string.status_no_wifi_or_wimax_network));
                        break;
                    case NetworkTypeFlags.NET_MOBILE:
                        temp.append(prefix+getString(R.string.status_no_mobile_network));
                        break;
                    case NetworkTypeFlags.NET_ETHERNET:
                        temp.append(prefix+getString(R.string.status_no_ethernet_network));
                        break;
                    default:
                        temp.append(prefix+getString(R.string.status_no_network));
                        break;
                }
            } else if (lowBatteryPaused) {
                temp.append(prefix + getString(R.string.status_low_battery));
            } else if (scheduledPause) {
                // Example: 135 minutes shows 2h 15m. 45 minutes drops the hour part and shows 45m.
                int scheduledHours = scheduledMinutes / 60;
                int scheduledRemainingMinutes = scheduledMinutes % 60;
                temp.append(prefix + getString(R.string.status_scheduled) +
                        getString(R.string.space) + (scheduledHours > 0 ? scheduledHours + "h " : "")
                        + scheduledRemainingMinutes + "m");
            } else if (("lite".equals(getString(R.string.ptorrent_pro))) && (proLicensed == false)){
                // Chosen only when the ptorrent_pro resource reads lite and proLicensed is false.
                temp.append(prefix+getString(R.string.status_no_licenced));
            } else {
                temp.append(prefix+getString(R.string.status_unknown_reason));
            }
        } else {
            // The download part is nested in the postfix of the upload value. With mt 2048 and oi
            // 500 the text is status_up, 2.00 KB, per_second, status_down, "  500 B", per_second,
            // in that order.
            temp.append(getString(R.string.status_up) + formatBytes(stats.mt, getString(R.string.per_second)
                            + getString(R.string.status_down) +
                            formatBytes(stats.oi, getString(R.string.per_second)))
            );
        }

        // A new builder replaces the old one instead of being edited, so a reader holding the
        // previous reference still has a complete text.
        statusText = temp;
    }

}
