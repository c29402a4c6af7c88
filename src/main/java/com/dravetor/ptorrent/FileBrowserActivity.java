/*
 * Lets the user browse the device file system, listing one directory at a time with a drawer of
 * storage volumes and a spinner of recently used paths. Every navigation goes through
 * loadDirectory, which cancels any running DirectoryScanTask and starts a new one. The task lists,
 * filters and sorts entries off the UI thread, then on success publishes them into entries,
 * fileAdapter, dirList, the spinner and the recent-path queue. It then invalidates the options
 * menu, so onCreateOptionsMenu re-decides the write actions for the new directory. actionType,
 * chosen from the intent action, decides what tapping a file or the select item does. Recent paths
 * and the last directory are saved in onDestroy and read back by initSpinner and getLastDirectory.
 */
package com.dravetor.ptorrent;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetor.ptorrent.StorageLocator.TorrentEntry;
import com.dravetor.ptorrent.base.DatabaseTaskFragment;
import com.dravetor.ptorrent.base.ThemedActivity;
import com.dravetor.ptorrent.fragments.dialogs.FileBrowserWriteFragmentDialog;
import com.dravetor.ptorrent.utils.FileUtils;
import com.dravetor.ptorrent.utils.MenuUtils;
import com.dravetor.ptorrent.utils.PathSpinnerAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class FileBrowserActivity extends ThemedActivity {
    /**
     * Created and added under the tag "db" on a fresh start, and looked up by that tag after a
     * restore; callers check it for null before posting messages to its handler.
     */
    DatabaseTaskFragment workerFragment;
    PTorrentApplication app;
    SharedPreferences prefs;
    TextView statusTextView;
    Spinner directorySpinner;
    PathSpinnerAdapter pathSpinnerAdapter;
    /**
     * Oldest path at the head, newest at the tail, never more than maxRecentPaths entries;
     * onDestroy writes it to preferences in this order.
     */
    Queue<String> recentPaths;
    public ArrayAdapter<FileEntry> fileAdapter;
    /**
     * Caps both the in-memory queue and the number of saved paths read back in initSpinner.
     */
    final int maxRecentPaths = 5;
    final String drawerEnabledKey = "kz";
    final String actionTypeKey = "di";
    /**
     * Directory loaded by the spinner's first selection callback; taken from the intent or saved
     * state, otherwise from getLastDirectory.
     */
    String startDirectory = null;
    CharSequence drawerOpenedTitle;
    CharSequence drawerClosedTitle;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    ListView drawerListView;
    DrawerAdapter drawerAdapter;
    List<String> drawerTitles = new ArrayList<String>();
    List<String> drawerPaths = new ArrayList<String>();
    List<Integer> drawerIcons = new ArrayList<Integer>();
    List<TorrentEntry> drawerVolumes = new ArrayList<TorrentEntry>();
    ActionBarDrawerToggle drawerToggle;
    boolean drawerEnabled = true;
    TextView readOnlyTextView;
    Toolbar topToolbar;
    Toolbar bottomToolbar;
    MenuItem upDirectoryItem;
    MenuItem grantAccessItem;
    MenuItem newFolderItem;
    MenuItem selectDirectoryItem;
    /**
     * Overwritten in onCreate from the "th" extra, which defaults to false, so the true here only
     * holds before onCreate reads it.
     */
    boolean showHidden = true;
    /**
     * Suffix matched with endsWith, so it is case-sensitive; null disables filtering, and it
     * applies to files only, never to directories.
     */
    String fileExtensionFilter = null;
    /**
     * Stays 0 only until onCreate sets it from the intent action or saved state; 1 lists
     * directories only, and 1 and 10 are the modes that show the select item.
     */
    int actionType = 0;
    /**
     * Components of the current path split on the slash string; the up item pops the last
     * component to find the parent.
     */
    ArrayList<String> dirList = new ArrayList<String>();
    List<FileEntry> entries = new ArrayList<FileEntry>();
    File currentDirectory = null;
    /**
     * At most one scan is kept; a cancelled AsyncTask gets onCancelled instead of onPostExecute,
     * so a superseded scan never publishes its results.
     */
    DirectoryScanTask scanTask = null;
    /**
     * The spinner reports a selection once its adapter is laid out; that first callback loads
     * startDirectory instead of the spinner item, then this flag is cleared.
     */
    boolean ignoreSpinnerSelection = true;
    /**
     * Position of the last successfully loaded path in the spinner; onDestroy reads the path saved
     * as the last directory from it.
     */
    int spinnerPosition = 0;
    MenuItem.OnMenuItemClickListener noOpMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return false;
        }
    };
    
    /**
     * Only modes 1 and 10 touch the select item; other modes leave it as inflated.
     * selectDirectoryItem must already be set by onCreateOptionsMenu.
     */
    private void setSelectButtonVisible(boolean visible) {
    	if (actionType == 1 || actionType == 10) {
    		selectDirectoryItem.setVisible(visible);
    	}
    }
    
    //Obtains the available disk space for a given path.
    public static long getAvailableSpace(String path) {
        // availableBlocks is a long, so the product is computed in long arithmetic; for example
        // 1000 blocks of 4096 bytes gives 4,096,000 bytes.
        StatFs stat = new StatFs(path);
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * stat.getBlockSize();
    }
    
    /**
     * Falls back to the selected storage directory, or to "/" when none is selected, if no last
     * path has been saved yet.
     */
    private String getLastDirectory() {
		String initPath = "/";
		if (app.selectedStorage != null)
			initPath = app.selectedStorage.directory.getAbsolutePath();
		return prefs.getString(getString(R.string.pref_key_spinner_last_directory_path), initPath);
	}
    
    /**
     * Returns the first root that is a string prefix of path, or null. Secondary roots are
     * compared by canonical path and tertiary roots by absolute path; a secondary entry whose
     * canonical path throws is skipped.
     */
    private String findStorageRoot(String path) {
    	//check external sdcard paths first
    	String root = null;
    	for (TorrentEntry entry : app.secondaryStorageList) {
    		try {
        		String storagePath = entry.directory.getCanonicalPath();
        		if (path.startsWith(storagePath)) {
        			root = storagePath;
        			break;
        		}
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
    	}
    	if (root != null)
    		return root;
    	//then check the app-private directories
    	for (TorrentEntry entry : app.tertiaryStorageList) {
    		String storagePath = entry.directory.getAbsolutePath();
    		if (path.startsWith(storagePath)) {
    			root = storagePath;
    			break;
    		}
    	}
		return root;
	}
    
    /**
     * The four lists are parallel: index i of each describes the same drawer row, and
     * DirectoryItemClickListener relies on that shared index.
     */
    private void populateDrawerItems() {
    	drawerTitles.clear();
    	drawerPaths.clear();
    	drawerIcons.clear();
    	drawerVolumes.clear();
    	
    	//add primary storage
		if (app.selectedStorage != null) {
			// The primary row shows the storage label as its path text and comes first only when a
			// storage is selected.
			drawerTitles.add(getString(R.string.filebrowser_drawer_sd_card_primary));
			drawerPaths.add(app.selectedStorage.label);
			drawerIcons.add(Integer.valueOf(R.drawable.ic_sd_grey600_24dp));
			drawerVolumes.add(app.selectedStorage);
		}

    	//add secondary external storages
    	int secondaryIndex = 0;
    	// Secondary rows are titled with a zero-based counter, for example the secondary title, a
    	// colon and 0 for the first entry of app.storageList.
    	for (TorrentEntry entry : app.storageList) {
			drawerTitles.add(getString(R.string.filebrowser_drawer_sd_card_secondary) + getString(R.string.colon) + secondaryIndex);
			drawerPaths.add(entry.label);
			drawerIcons.add(Integer.valueOf(R.drawable.ic_sd_grey600_24dp));
			drawerVolumes.add(entry);
			secondaryIndex++;
		}
    	
    	//add tertiary private dirs on API 19 and later
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {		
	    	int privateIndex = 0;
			for (TorrentEntry entry : app.tertiaryStorageList) {
				drawerTitles.add(getString(R.string.filebrowser_drawer_sd_card_secondary_private_path) + getString(R.string.colon) + privateIndex);
				drawerPaths.add(entry.label);
				drawerIcons.add(Integer.valueOf(R.drawable.ic_folder_star_grey600_24dp));
				drawerVolumes.add(entry);
				privateIndex++;
			}
		}
	}
    
    /**
     * Must run after populateDrawerItems and after topToolbar is set, because the adapter wraps
     * the filled lists and the toggle is bound to the toolbar.
     */
    private void initDrawer() {
        drawerOpenedTitle = drawerClosedTitle = getTitle();
        drawerLayout = (DrawerLayout) findViewById(R.id.file_browser_drawer_layout);

        navigationView = (NavigationView) findViewById(R.id.navigationView_fileBrowserDrawer);
        drawerListView = (ListView) findViewById(R.id.listview_fileBrowserDrawer);
        drawerAdapter = new DrawerAdapter(this, drawerTitles, drawerPaths, drawerIcons);
        drawerListView.setAdapter(drawerAdapter);
        drawerListView.setOnItemClickListener(new DirectoryItemClickListener());
        // Navigation menu items only close the drawer; directory choices come from the list view's
        // DirectoryItemClickListener.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem inMenuItem) {
                //Closing drawer on item click
                drawerLayout.closeDrawers();
                return true;
            }
        });

        //Setup drawer toggle
        drawerToggle = new ActionBarDrawerToggle(
            this,
            drawerLayout,
            topToolbar,
            R.string.drawer_open,
            R.string.drawer_close
        ) {
            @Override
            public void onDrawerClosed(View view) {
                FileBrowserActivity.this.getSupportActionBar().setTitle(drawerClosedTitle);
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                FileBrowserActivity.this.getSupportActionBar().setTitle(drawerOpenedTitle);
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
    }
    
    /**
     * Needs prefs and app set first. Fills the spinner with up to maxRecentPaths saved paths and
     * the selected storage path if it is missing, then sorts them.
     */
    private void initSpinner() {
    	directorySpinner = (Spinner)findViewById(R.id.spinner_nav);
    	directorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// First callback after setup: load the requested start directory rather than
				// whatever item the spinner happened to select.
				if (ignoreSpinnerSelection) {
					ignoreSpinnerSelection = false;
					if (startDirectory != null)
						loadDirectory(startDirectory);
				} else {
					String currentPath = pathSpinnerAdapter.getItem(position);
					// onPostExecute calls setSelection for the path it just loaded; this check
					// stops that echo from starting a second identical scan.
					if (currentDirectory == null || !currentDirectory.getAbsolutePath().equals(currentPath)) {
						loadDirectory(currentPath);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
    	ArrayList<String> spinnerArray = new ArrayList<String>();
    	pathSpinnerAdapter = new PathSpinnerAdapter(getApplicationContext(), spinnerArray);
    	directorySpinner.setAdapter(pathSpinnerAdapter);

    	//Load previous paths from shared preferences.
    	recentPaths = new LinkedList<String>();
    	int spinnerCount = prefs.getInt(getString(R.string.pref_key_spinner_count), 0);
    	for (int i = 0; i < spinnerCount && i < maxRecentPaths; i++) {
    		// A missing key yields an empty string, which is still queued and shown.
    		String path = prefs.getString(getString(R.string.pref_key_spinner_save_paths) + i, "");
    		addRecentPath(path);
    		pathSpinnerAdapter.add(path);
    	}
    	
    	if (app.selectedStorage != null) {
			String storagePath = app.selectedStorage.directory.getPath();
			if (pathSpinnerAdapter.getPosition(storagePath) == -1)
				pathSpinnerAdapter.add(storagePath);
    	}
    	
    	// String.compareTo is case-sensitive, so uppercase paths sort before lowercase ones.
    	pathSpinnerAdapter.sort(new Comparator<String> () {
			@Override
			public int compare(String str1, String str2) {
				return str1.compareTo(str2);
			}
		});
	}
    
    /**
     * A null path is ignored. An AsyncTask instance runs only once, so each load creates a new
     * task after asking the old one to stop.
     */
    public final void loadDirectory(String currentPath) {
    	if (currentPath == null)
    		return;
        try {
            if (scanTask != null)
                scanTask.cancel(false);
            scanTask = new DirectoryScanTask();
            scanTask.execute(currentPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Fields written in doInBackground are read in onPostExecute; AsyncTask hands them from the
	 * worker thread to the UI thread.
	 */
	final class DirectoryScanTask extends AsyncTask<String, Void, Void>{
		File directory = null;
        List<FileEntry> tEntries = new ArrayList<FileEntry>();
        String currentPath = null;
    	boolean succeeded = false;
        @Override
        protected Void doInBackground(String... path) {
        	currentPath = path[0];
            try {
                tEntries.clear();
                directory = new File(currentPath);

                // If the path is not a valid directory, succeeded stays false and onPostExecute
                // shows the not-readable message.
                if (FileUtils.isValidDirectory(currentPath)) {
                    try {
                        // mkdirs does nothing for an existing directory; a SecurityException is
                        // ignored and listing is still attempted.
                        directory.mkdirs();
                    } catch (SecurityException ex) {
                        //pass
                    }

                    // Runs on the worker thread and reads showHidden, actionType and
                    // fileExtensionFilter from the activity. Unreadable entries are always dropped
                    // and hidden ones only when showHidden is false. With a filter such as
                    // ".torrent", "a.txt" is dropped but a readable folder "docs" is kept.
                    FilenameFilter filter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            File sel = new File(dir, filename);
                            boolean showReadableFile = showHidden ? true : !sel.isHidden();
                            if (!sel.canRead()) {
                                showReadableFile = false;
                            }

                            //folder browsing lists directories only
                            if (actionType == 1) {
                                return sel.isDirectory() && showReadableFile;
                            }

                            if (sel.isFile() && fileExtensionFilter != null) {
                                return showReadableFile && sel.getName().endsWith(fileExtensionFilter);
                            } else {
                                return showReadableFile;
                            }
                        }
                    };

                    //list the file in this directory
                    String[] fileList = directory.list(filter);

                    for (int i = 0; i < fileList.length; i++) {
                        File sel = new File(directory, fileList[i]);

                        //finding extension
                        String ext = "";
                        // The extension runs from the last dot: "a.b.torrent" gives ".torrent",
                        // and a name without a dot keeps an empty extension.
                        if (fileList[i].lastIndexOf(getString(R.string.dot)) != -1)
                            ext = fileList[i].substring(fileList[i].lastIndexOf(getString(R.string.dot)));
                        int icon = ext.equals(getString(R.string.dotTorrentExtension)) ? R.drawable.ic_ptorrent : R.drawable.file;

                        boolean canRead = sel.canRead();
                        // Directory icons replace the extension-based icon, open for readable
                        // folders and closed otherwise.
                        if (sel.isDirectory() && canRead) {
                            icon = R.drawable.folder_open;
                        } else if (sel.isDirectory() && !canRead) {
                            icon = R.drawable.folder_closed;
                        }

                        FileEntry entry = new FileEntry(fileList[i], icon);
                        // i always equals the current size here, so this appends.
                        tEntries.add(i, entry);
                        
                        // Checked after each entry so a superseded scan stops early; returning
                        // here leaves succeeded false.
                        if (isCancelled())
                        	return null;
                    }

                    // EntryNameComparator orders names case-insensitively.
                    if (tEntries.size() != 0)
                        Collections.sort(tEntries, new EntryNameComparator());
                    succeeded = true;
                }
            } catch (Exception e) {
                PTorrentApplication.logError(e);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // No views are touched once the activity is finishing.
            if (isFinishing())
            	return;
            if (succeeded) {
                if (tEntries.size() != 0) {
                	statusTextView.setVisibility(View.GONE);
                } else {
                    statusTextView.setText(getString(R.string.emp_dir));
                    statusTextView.setVisibility(View.VISIBLE);
                }
                // currentDirectory changes only on success, so the up, select and new-folder items
                // keep acting on the last directory that loaded.
                currentDirectory = directory;
                entries.clear();
                entries.addAll(tEntries);
                fileAdapter.notifyDataSetChanged();
                String path = currentDirectory.getAbsolutePath();
                dirList.clear();
                // dirList is rebuilt from the absolute path; with a slash string of "/", "/mnt/sd"
                // gives "", "mnt" and "sd".
                for(String dir : path.split(getString(R.string.slash))) {
                	dirList.add(dir);
                }
                TextView tvCurrDir = (TextView) findViewById(R.id.currentDirectoryTextView);
                tvCurrDir.setText(getString(R.string.cur_dir) + getString(R.string.colon_space) + path);
                
                //Remember the current path as recently used.
                addRecentPath(path);
                
                // A path not yet in the spinner is added and the list re-sorted, so its position
                // must be looked up again afterwards.
                int position = pathSpinnerAdapter.getPosition(path);
                if (position == -1) {
                	pathSpinnerAdapter.add(path);
                	pathSpinnerAdapter.sort(new Comparator<String> () {
            			@Override
            			public int compare(String str1, String str2) {
            				return str1.compareTo(str2);
            			}
            		});
                	position = pathSpinnerAdapter.getPosition(path);
                }
                // This fires onItemSelected, which the currentDirectory check there turns into a
                // no-op.
                directorySpinner.setSelection(position);
                spinnerPosition = position;
                pathSpinnerAdapter.notifyDataSetChanged();
                
                // Rebuilds the menu so onCreateOptionsMenu re-evaluates the write actions for the
                // new directory.
                invalidateOptionsMenu();
            } else {
                // Failure path: the listing is left unchanged and the toast names the path that
                // failed.
                statusTextView.setText(getString(R.string.dir_not_readable));
                statusTextView.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), 
                		getString(R.string.path_not_exist) + getString(R.string.colon) + getString(R.string.new_line) + currentPath, Toast.LENGTH_LONG).show();
            }
        }
	}

	//Adds a path to an internal queue of the five most recently used paths.
    final void addRecentPath(String path) {
    	//Move the path to the end of the queue.
    	recentPaths.remove(path);
    	recentPaths.add(path);
    	//Limit directory queue to 5 entries.
    	if (recentPaths.size() > maxRecentPaths)
    		recentPaths.remove();
	}
    
    /**
     * position indexes drawerVolumes and drawerTitles, which populateDrawerItems keeps parallel.
     */
    private final class DirectoryItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            loadDirectory(drawerVolumes.get(position).directory.getAbsolutePath());
            setTitle(drawerTitles.get(position));
            drawerLayout.closeDrawer(navigationView);
        }
    }
    
    /**
     * readOnlyTextView is only looked up on Lollipop and later, hence the version guard before
     * touching it.
     */
    final void hideWriteActions() {
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			readOnlyTextView.setVisibility(View.GONE);
			grantAccessItem.setVisible(false);
		}
		newFolderItem.setVisible(false);
		setSelectButtonVisible(false);
    }
    
    /**
     * Used by mode 10; the path is returned under the "xp" extra and the activity finishes.
     */
    final void returnPath(String path) {
    	Intent returnIntent = new Intent();
		returnIntent.putExtra("xp", path);
		setResult(RESULT_OK, returnIntent);
		finish();
    }
    
    final void showWriteActions() {
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			readOnlyTextView.setVisibility(View.GONE);
			grantAccessItem.setVisible(false);
		}
		newFolderItem.setVisible(true);
		setSelectButtonVisible(true);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case 1: //folder selection result
    		if (resultCode == RESULT_OK) {
    			String newFolderPath = data.getStringExtra("bh");
    			FileBrowserWriteFragmentDialog.onFolderSelected(newFolderPath);
    		}
    		break;
		case 8: //api 21 SAF write grant result
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (resultCode == RESULT_OK) {
		            Uri uri = data.getData();
		            // A tree URI whose path ends with the colon string and whose authority matches
		            // the resource counts as a volume root; anything else shows the explanation
		            // dialog.
		            boolean rootOnly = uri.getPath().endsWith(getString(R.string.colon)) && 
		            		uri.getAuthority().equals(getString(R.string.com_android_externalstorage_documents));
		            if (rootOnly) {
		            	int takeFlags = data.getFlags();
			            // Only the read and write grant bits of the returned flags are kept,
			            // because takePersistableUriPermission accepts only those.
			            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
			                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			            getContentResolver().takePersistableUriPermission(uri, takeFlags);
			            invalidateOptionsMenu();
			            Toast.makeText(getApplicationContext(),
			            		getString(R.string.msg_access_granted),
			            		Toast.LENGTH_LONG).show();
		            } else {
		            	String title = getString(R.string.app_name_ptorrent);
		            	String message = "";
		            	// With an empty storageList the dialog's message stays empty.
		            	if (app.storageList.size() != 0) {
		            		message = String.format(getString(R.string.msg_select_root_directory_only),
		            				app.storageList.get(0).directory.getAbsolutePath());
		            	}
		            	new AlertDialog.Builder(FileBrowserActivity.this)
		                .setTitle(title)
		                .setMessage(message)
		                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		            	    @Override
		            	    public void onClick(DialogInterface dialog, int which) {
		            	    	//no-op
		            	    }})
		                .show();
		            }
		        }
			}
			break;
		default:
			break;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
    	// Back closes an open drawer first and leaves the activity only when the drawer is already
    	// closed.
    	boolean drawerOpen = drawerLayout.isDrawerOpen(navigationView);
        if (drawerOpen){
        	drawerLayout.closeDrawer(navigationView);
        }else
        	super.onBackPressed();
    }

	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		app = (PTorrentApplication)getApplication();
    	app.incrementActivityCount();
        super.onCreate(savedInstanceState);
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			//create interface objects
			setContentView(R.layout.filebrowser_layout);
	    } catch (RuntimeException ex) {
			throw new RuntimeException("1", ex);
		}
		
		try {
			populateDrawerItems();
			topToolbar = (Toolbar)findViewById(R.id.toolbar_top);
			setSupportActionBar(topToolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(true);
			bottomToolbar = (Toolbar)findViewById(R.id.toolbar_bottom);
			(bottomToolbar != null ? bottomToolbar : topToolbar).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					case R.id.grantAccessButton:
						Toast.makeText(getApplicationContext(),
			            		getString(R.string.grant_access), Toast.LENGTH_SHORT).show();
						break;
					case R.id.selectCurrentDirectoryButton:
						Toast.makeText(getApplicationContext(),
			            		getString(R.string.select), Toast.LENGTH_SHORT).show();
						break;
					case R.id.selectNewFolderButton:
						Toast.makeText(getApplicationContext(),
			            		getString(R.string.new_folder), Toast.LENGTH_SHORT).show();
						break;
					case R.id.upDirectoryButton:
						Toast.makeText(getApplicationContext(),
			            		getString(R.string.up_folder), Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
					return true;
				}
			});
		} catch (RuntimeException ex) {
			throw new RuntimeException("2", ex);
		}
	
		Intent intent = getIntent();
		if (savedInstanceState == null) {
			try {//determine the action type from intent action
				// Mode 1 is the default when the action matches none of the strings; a null action
				// throws here, which logs, shows a toast and finishes the activity.
				actionType = 1;
				if (intent.getAction().equalsIgnoreCase("un"))
					actionType = 3;
				else if (intent.getAction().equalsIgnoreCase("qa"))
					actionType = 1;
				else if (intent.getAction().equalsIgnoreCase("ap"))
					actionType = 10;
				else if (intent.getAction().equalsIgnoreCase("po"))
					actionType = 2;
				else if (intent.getAction().equalsIgnoreCase("gr"))
					actionType = 6;
			} catch (RuntimeException ex) {
				PTorrentApplication.logError(ex);
				Toast.makeText(getApplicationContext(),
	            		getString(R.string.error_loading_file_browser), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			try {
		        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				workerFragment = new DatabaseTaskFragment();
				// Added without a view under the tag "db" so a restored activity can find it
				// again.
				ft.add(workerFragment, "db");
				ft.commit();
				// The "ai" extra wins, otherwise the last saved directory is used.
				startDirectory = intent.getStringExtra("ai");
				if (startDirectory == null) startDirectory = getLastDirectory();
				//listen to drawer toggle events
				initDrawer();
				drawerToggle.syncState();
			} catch (RuntimeException ex) {
				throw new RuntimeException("4", ex);
			}
		} else {
			try {
				// Restores the values written by onSaveInstanceState; "dt" is absent when no
				// directory had loaded, which falls back to the last saved directory.
				actionType = savedInstanceState.getInt(actionTypeKey);
				workerFragment = (DatabaseTaskFragment)getSupportFragmentManager().findFragmentByTag("db");
				startDirectory = savedInstanceState.getString("dt");
				if (startDirectory == null) startDirectory = getLastDirectory();
				//listen to drawer toggle events
				initDrawer();
				drawerEnabled = savedInstanceState.getBoolean(drawerEnabledKey);
				// When the drawer is disabled it is locked closed and its indicator hidden, so
				// home shows back navigation.
				if (drawerEnabled) {
					//drawer navigation enabled
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
	        		drawerToggle.setDrawerIndicatorEnabled(true);
	        		drawerToggle.syncState();
				} else {
					//back navigation shown
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
	        		drawerToggle.setDrawerIndicatorEnabled(false);
	        		drawerToggle.syncState();
				}
			} catch (RuntimeException ex) {
				throw new RuntimeException("5", ex);
			}
		}
		
		try {
			// Read on both fresh and restored starts, so the intent always decides hidden-file
			// display.
			showHidden = intent.getBooleanExtra("th", false);
		} catch (RuntimeException ex) {
			throw new RuntimeException("6", ex);
		}
		
		try {
			fileExtensionFilter = intent.getStringExtra("ku");
		} catch (RuntimeException ex) {
			throw new RuntimeException("7", ex);
		}
		
		try {
			statusTextView = (TextView) findViewById(R.id.currentDirStatusMessage);
		} catch (RuntimeException ex) {
			throw new RuntimeException("8", ex);
		}
		
		try {
			// The load triggered by the spinner's first selection later uses fileAdapter and
			// statusTextView, which are set in this method.
			initSpinner();
			fileAdapter = new ArrayAdapter<FileEntry>(
					this, R.layout.filebrowser_layout_row, R.id.txtFilelist, entries) {
				
				@Override
				public int getCount() {
					// The adapter is backed by entries, which onPostExecute replaces in place
					// before calling notifyDataSetChanged.
					return entries.size();
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					ImageView icon = (ImageView) view.findViewById(R.id.imgFilelist);
					// -1 maps to 0, and setImageResource(0) leaves the row without an image.
					int iconResId = entries.get(position).iconResId != -1 ? entries.get(position).iconResId : 0;
					icon.setImageResource(iconResId);
					return view;
				}
			};
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				readOnlyTextView = (TextView)findViewById(R.id.currentlyFolderIsReadOnlyTextView);
			}
			ListView fileListView = (ListView) findViewById(R.id.fileListView);
	        fileListView.setAdapter(fileAdapter);
	        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
		                long id) {
					String file = entries.get(position).name;
					// At the root the slash is not doubled: with a slash string of "/", "/" plus
					// "mnt" gives "/mnt", while "/mnt" plus "sd" gives "/mnt/sd".
					String selected_file_path = currentDirectory.getAbsolutePath().equals(getString(R.string.slash)) ?
							currentDirectory + file : currentDirectory + getString(R.string.slash) + file;
					File new_file = new File(selected_file_path);
					// Directories always navigate; files are handled according to actionType.
					if (new_file.isDirectory()) {
						loadDirectory(selected_file_path);
					} else if (entries.size() != 0) {
						switch (actionType) {
						case 2: {
							String path = new_file.getPath();
							Intent returnIntent = new Intent();
							// Mode 2 returns the file path under the "gd" extra and finishes.
							returnIntent.putExtra("gd", path);
							setResult(RESULT_OK, returnIntent);
							finish();
							break;
						}
						case 3: {
							final String path = new_file.getPath();
							// Only files whose extension equals the ext resource are handled;
							// other files do nothing in mode 3.
							if (PTorrentApplication.getFileExtension(Uri.fromFile(new File(path)).toString())
									.equals(getString(R.string.ext))) {
								//load the torrent off the UI thread
								new Thread() {
									@Override
									public void run() {
										PTorrentApplication.TorrentRecord record = new PTorrentApplication.TorrentRecord();
										record.pf = path;
										// app.to runs under the application's read lock, released
										// in finally even if it throws.
										app.getReadLock().lock();
										int error;
										try {
											error = app.to(record);
										} finally {
											app.getReadLock().unlock();
										}
										// On result 0, up to the first min(po, 2000) elements of
										// ri are set to 1 before the record is wrapped. For
										// example, po of 3 sets ri[0] to ri[2].
										if (error == 0) {
											for (int i = 0; i < record.po && i < 2000; i++) {
												record.ri[i] = 1;
											}
											if (workerFragment != null) {
												PTorrentApplication.TorrentInfo info = new PTorrentApplication.TorrentInfo();
												info.id = actionType;
												info.paused = false;
												info.sequential = false;
												info.savePath = path;
												info.torrentRecord = record;
												// The record goes to the worker fragment as message
												// 4 after 50 ms, carrying actionType as id and the
												// file path as savePath.
												workerFragment.handler.sendMessageDelayed(workerFragment.handler.obtainMessage(4, info), 50L);
											}
										} else {
											// This code runs on the background thread, so the
											// error toast is posted to the UI thread.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(getApplicationContext(), getString(R.string.error_loading_file) + path, Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								}.start();
							}
							break;
						}
						case 10:
							returnPath(new_file.getPath());
							break;
						// Every mode not listed, including 1 and 6, reports an unknown action type
						// on a file tap.
						default:
							Toast.makeText(getApplicationContext(), getString(R.string.unknown_action_type), Toast.LENGTH_LONG).show();
							break;
						}
					}
				}
			});
		} catch (RuntimeException ex) {
			throw new RuntimeException("9", ex);
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
    	if (bottomToolbar != null) {
    		menu = bottomToolbar.getMenu();
    		menu.clear();
    	}
		getMenuInflater().inflate(R.menu.menu_filebrowser, menu);
		newFolderItem = menu.findItem(R.id.selectNewFolderButton);
		newFolderItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (currentDirectory != null && workerFragment != null) {
					String path = currentDirectory.getAbsolutePath();
					//ask the worker fragment to create a folder in the current directory
					workerFragment.handler.sendMessageDelayed(workerFragment.handler.obtainMessage(11, path), 50L);
				}
				return true;
			}
		});
		selectDirectoryItem = menu.findItem(R.id.selectCurrentDirectoryButton);
		selectDirectoryItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (currentDirectory != null) {
					// Mode 1 returns the directory under "bh" and mode 10 through returnPath;
					// other modes ignore the item.
					if (actionType == 1) {
						Intent returnIntent = new Intent();
			    		returnIntent.putExtra("bh", currentDirectory.getAbsolutePath());
			    		setResult(RESULT_OK, returnIntent);
			    		finish();
					} else if (actionType == 10) {
						String path = currentDirectory.getAbsolutePath();
						returnPath(path);
					}
				}
				return true;
			}
		});
		grantAccessItem = menu.findItem(R.id.grantAccessButton);
		grantAccessItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final FileBrowserActivity activity = FileBrowserActivity.this;
				final String title = getString(R.string.help_on_selecting_external_sd_title);
				new AlertDialog.Builder(activity)
	            .setTitle(title)
	            .setMessage(getString(R.string.help_on_selecting_external_sd_message))
	            .setPositiveButton(R.string.btn_select, new DialogInterface.OnClickListener() {
	        	    @Override
	        	    public void onClick(DialogInterface dialog, int which) {
	        	    	//request access to SD card root
		                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		                try {
		                	activity.startActivityForResult(intent, 8);
		                } catch (ActivityNotFoundException ex) {
		                	Toast.makeText(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
		                	PTorrentApplication.logError(ex);
		                }
	        	    }
	            })
	            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
	        	    @Override
	        	    public void onClick(DialogInterface dialog, int which) {
	        	    	
	        	    }
	            })
	            .show();
				return true;
			}
		});
		upDirectoryItem = menu.findItem(R.id.upDirectoryButton);
		upDirectoryItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (currentDirectory != null && dirList.size() != 0) {
					// The last component is popped and the path cut at its last occurrence after a
					// slash. With "/" as the slash string, "/mnt/sd" pops "sd" and cuts at index 4
					// to give "/mnt"; "/mnt" gives an empty string, which becomes "/".
					String oldPath = dirList.remove(dirList.size() - 1);
					String parentPath = currentDirectory.toString().substring(
							0, currentDirectory.toString().lastIndexOf(getString(R.string.slash) + oldPath));

					loadDirectory(parentPath.isEmpty() ? getString(R.string.slash): parentPath);
				}
				return true;
			}
		});
		
		// Write actions are decided on every menu build for the loaded directory; before a
		// directory loads, the items keep their inflated visibility.
		if (currentDirectory != null) {
			try {
				String currentPath = currentDirectory.getCanonicalPath();
				final String storageRoot = findStorageRoot(currentPath);
				if (storageRoot != null) {
            		// The warning is shown once per storage root; only accepting stores the flag,
            		// so a decline is asked again on the next menu build.
            		if (!prefs.getBoolean(getString(R.string.pref_key_has_been_warned_about_external_sd_private_dir) + storageRoot, false)) {
    					String title = getString(R.string.warning_about_external_sd_private_dir_title);
    					String message = getString(R.string.warning_about_external_sd_private_dir_message);
            			new AlertDialog.Builder(this)
    		            .setTitle(title)
    		            .setMessage(message)
    		            .setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
    		        	    @Override
    		        	    public void onClick(DialogInterface dialog, int which) {
    		        	    	SharedPreferences.Editor editor = prefs.edit();
    	    		    		editor.putBoolean(getString(R.string.pref_key_has_been_warned_about_external_sd_private_dir) + storageRoot, true);
    	    		    		editor.apply();
    		        	    	showWriteActions();
    		        	    }
    		            })
    		            .setNegativeButton(R.string.btn_decline, new DialogInterface.OnClickListener() {
    		        	    @Override
    		        	    public void onClick(DialogInterface dialog, int which) {
    		        	    	hideWriteActions();
    		        	    }
    		            })
    		            .show();
            		} else {
            			//user already agreed to dir access
            			showWriteActions();
            		}
            	} else { //not inside a storage root or private dir
            		// On Lollipop and later, paths inside app storage need real write access;
            		// otherwise the read-only note and the grant item are shown instead of the
            		// write items.
            		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            			if (app.isPathInStorage(currentPath)) {
    	        			//selected a path on external storage
    	        			if (FileUtils.hasWriteAccess(currentDirectory, app)) {
    	        				showWriteActions();
    	        			} else {
    	        				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    								readOnlyTextView.setVisibility(View.VISIBLE);
    								grantAccessItem.setVisible(true);
    							}
    	    					newFolderItem.setVisible(false);
    	    					setSelectButtonVisible(false);
    	        			}
    	        		} else {
    	        			//other generic paths
    	        			showWriteActions();
    	        		}
            		} else {
            			//generic path before API 21
            			showWriteActions();
            		}
        		}
			} catch (IOException e) {
				// If the canonical path cannot be resolved, the write actions are hidden.
				e.printStackTrace();
				hideWriteActions();
			}
    	}
		if (bottomToolbar != null)
			MenuUtils.applyTo(this, bottomToolbar.getMenu());
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	// The running scan is asked to stop so it never publishes into a destroyed activity.
    	if (scanTask != null)
            scanTask.cancel(false);
    	// recentPaths is null when onCreate finished early, and then nothing is saved. Paths are
    	// stored under the base key plus an index from 0 (oldest), followed by the count; a
    	// failing spinner lookup skips only the last directory.
    	if (recentPaths != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	int count = 0;
	    	for (String path : recentPaths) {
	    		editor.putString(getString(R.string.pref_key_spinner_save_paths) + count, path);
	    		count++;
	    	}
	    	editor.putInt(getString(R.string.pref_key_spinner_count), count);
	    	try {
	    		String currentPath = pathSpinnerAdapter.getItem(spinnerPosition);
	    		editor.putString(getString(R.string.pref_key_spinner_last_directory_path), currentPath);
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
    		editor.apply();
    	}
    	// Pairs with the increment at the start of onCreate, and runs even when onCreate returned
    	// early.
    	app.decrementActivityCount();
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home toggles the drawer when it is enabled and is reported as handled either
                // way.
                if (drawerEnabled) {
                    boolean drawerOpen = drawerLayout.isDrawerOpen(navigationView);
                    if (drawerOpen) {
                        drawerLayout.closeDrawer(navigationView);
                    } else {
                        drawerLayout.openDrawer(navigationView);
                    }
                }
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // "dt" is written only once a directory has loaded; onCreate falls back to the last saved
        // directory otherwise.
        if (currentDirectory != null)
        	outState.putString("dt", currentDirectory.getAbsolutePath());
        outState.putInt(actionTypeKey, actionType);
		outState.putBoolean(drawerEnabledKey, drawerEnabled);
	}

    /* Comparator sorts the files list in alphabetical order in the listview */
    private final class EntryNameComparator implements java.util.Comparator {
        @Override
        public final int compare(Object obj1, Object obj2) {
        	FileEntry p1 = (FileEntry) obj1;
        	FileEntry p2 = (FileEntry) obj2;
            return p1.name.toLowerCase().compareTo(p2.name.toLowerCase());
        }
    }
    
    /**
     * toString returns the name, which the ArrayAdapter shows in the txtFilelist view of each row.
     */
    final class FileEntry {
        public String name;
        public int iconResId;
        public FileEntry(String name, Integer iconResId) {
            this.name = name;
            // Unboxes the Integer, so a null icon id would throw here.
            this.iconResId = iconResId;
        }
        @Override
		public final String toString() {
            return name;
        }
    }
}
