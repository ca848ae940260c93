/*
 * Lists folders and readable files (txt, pdf, epub, html, htm), searches storage for them, and
 * passes a chosen file, or copied text, to the Lecture activity; it can also start CopyService or
 * the SearchEngine activity. Setup waits on storage permissions: onCreate prepares analytics and
 * ads, then CheckPermission runs init_activity either at once or after the grant. Each listing
 * fills three parallel lists, item, path and type_doc, which setItemList sorts together and binds
 * to the ListView, and onItemClick reads them by row index. Worker threads for search and storage
 * choice only set volatile flags and fields, and a 100 ms Timer reads those on the UI thread.
 * Several actions may first show an interstitial ad and then continue in its close callback.
 */
package com.RALRIRIO.readmycopy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.DONUT)
public class Main extends Activity  implements TextToSpeech.OnInitListener,View.OnClickListener,View.OnKeyListener,AdapterView.OnItemClickListener, IFolderItemListener{
	
	/**
	 * Request code for the text-to-speech data check started in init_activity; onActivityResult
	 * matches results against it.
	 */
	private static int MY_DATA_CHECK_CODE = 1234;
	
	/**
	 * The three Affiche_Pages_* fields keep Affiche_Pages' arguments so the ad-close listener,
	 * which runs later, can still build the Lecture intent.
	 */
	private Context Affiche_Pages_Context;
	private EnumTypeExtension Affiche_Pages_extension;
	private String Affiche_Pages_texte;
	private Context BtnCopy_Click_Context;
	/**
	 * Sentence chunks made by Speak, and the index of the next chunk to speak;
	 * onUtteranceCompleted advances the index.
	 */
	private String[] Tab_Text;
	private int index_Tab_Text = 0;
	private TextToSpeech agent;
	private ListView lstView;
	private TextView myPath;
	private SharedPreferences preferences;
	private ProgressDialog reading;
	private Timer timer_check_copy;
	/**
	 * True while the list shows a folder being browsed, false while it shows search results; back,
	 * onKeyDown and the polling timer branch on it.
	 */
	private boolean isManualSearh = true;
	private boolean isDev = false;
	public static GoogleAnalytics analytics;
    public static Tracker tracker;
    
    private String message_play_when_no_data = "";
	private String message_cant_read_file;
	private String message_cant_read_folder;
	private String message_error_occured_init_TTS;
	private String message_copy_text;
	private String readable_files_found;
	private String txt_ExternalSD;
	private String txt_InternalSD;
	private String txt_Select_SD;
	private String txt_Searching;
	private String txt_Error;
	private String memory_Txt = "";
	private String LastPath = "";
	/**
	 * Parallel lists: entry i of item (display name), path (full path) and type_doc (icon type,
	 * COPY for folders) describe the same row, so every add and sort must keep them the same
	 * length and order.
	 */
	private List<String> item = null;
	private List<String> path = null;
	private List<EnumTypeExtension> type_doc = null;
	private String root="/";
	/**
	 * recursivite is the current depth of searchEngine below its start folder; searchLimit counts
	 * searchEngine calls in one search.
	 */
	private boolean isInit = true;
	private int recursivite = 0;
	private int searchLimit = 0;
	private boolean page_a_afficher = false;
	private String txt_ProVersionDescription;
	private String txt_GetProVersion;
    boolean finish_activity = false;
	/**
	 * Parent of the folder listed last, set by getDir; back and onKeyDown list it.
	 */
	private String backPath="/";
	private boolean isPause = false;
	/**
	 * Set by the search worker thread and read by the polling timer on the UI thread; volatile so
	 * the timer sees the write.
	 */
	private volatile boolean search_finish = false;
	private String error_message = ""; 
	private InterstitialAd mInterstitialAd;
	private Random rand;
	    
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	
		
		
		analytics = GoogleAnalytics.getInstance(this); 
	    
	    // Records the first launch in the "INFO-1" preferences file.
	    SharedPreferences settings = getSharedPreferences("INFO-1", Context.MODE_PRIVATE);
	    boolean dialogShown = settings.getBoolean("dialogShown", false); 
	            
	    if (!dialogShown) { 
	        SharedPreferences.Editor editor = settings.edit(); 
	        editor.putBoolean("dialogShown", true); 
	        editor.commit(); 
	    } 
	    
	    // Dispatch period is in seconds, so hits are sent every 30 minutes.
	    analytics.setLocalDispatchPeriod(1800);
		   
	    tracker = analytics.newTracker(getString(R.string.ga_trackingId)); 
	  	tracker.enableExceptionReporting(true);
	  	tracker.enableAdvertisingIdCollection(true);
	  	tracker.enableAutoActivityTracking(true);
		    
		    mInterstitialAd = new InterstitialAd(this);
		    mInterstitialAd.setAdUnitId(getString(R.string.intersticial_ad_unit_id));
		    // Loads the first interstitial now; each ad-close callback requests the next one.
		    requestNewInterstitial();
		    
		    rand = new Random();
		    
		    // Called last because init_activity, which needs storage access, runs only once
		    // permissions are held, either from here or from onRequestPermissionsResult.
		    CheckPermission();

	}	
	
	private void requestNewInterstitial() {
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mInterstitialAd.loadAd(adRequest);
	}
	
	/**
	 * Handles a launch that carries search extras ("filename", "isInternal", "extension"). With an
	 * extension it picks a storage root and searches it on a worker thread; without extras it goes
	 * back to browsing.
	 */
	private void ExractIntentOfSearch(){
		Bundle bundle = getIntent().getExtras();
		
				
		if (bundle!=null) {
	
			String SE_filename = bundle.getString("filename");
			boolean isInternal = bundle.getBoolean("isInternal");
			File sdCard = null;
			File externalSdCard = null;
			String extension = bundle.getString("extension");
			// A bundle with no "extension" does nothing here, so the progress dialog shown by
			// init_activity is never dismissed.
			if(extension!=null) {
				final String SE_extension = extension.toUpperCase();
			
			Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations();
			if (externalLocations!=null) {
				sdCard = externalLocations.get("sdCard");
				externalSdCard = externalLocations.get("externalSdCard");
			}
			final String path_sd;
			String path_to_search = "/";
			
			// Internal uses sdCard; external prefers externalSdCard and falls back to sdCard;
			// either way "/" is used if the location is missing.
			if (isInternal==true) {
				if(sdCard!=null){
					path_to_search = sdCard.getAbsolutePath();	
				}			
			}
			else {
				if (externalSdCard!=null) {
					path_to_search = externalSdCard.getAbsolutePath();					
				}
				else{
					if (sdCard!=null){
						path_to_search = sdCard.getAbsolutePath();	
					}
				}
			}
			
			path_sd = path_to_search;
			
			// Fresh lists for the worker to fill; the timer started next shows them once
			// search_finish is set.
			item = new ArrayList<String>();
			path = new ArrayList<String>();
			type_doc = new ArrayList<EnumTypeExtension>();
			Starttimer_check_copy();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Resets the call budget so each search may list up to 1999 folders.
					searchLimit = 0;
					searchEngine(SE_filename, path_sd,SE_extension.toUpperCase());								
					search_finish = true;           					
				}
			}).start();
			}
			
		}
		else{
			isManualSearh = true;	
			ShowLastPath();		
		}
	}
	
	/**
	 * Recursively collects matching files into item, path and type_doc. Name matching is
	 * case-insensitive containment, and an empty fileName matches every file. "ALL" accepts the
	 * five readable extensions; otherwise the file extension must equal ext_to_search.
	 */
	private void searchEngine(String fileName,String dirPath,String ext_to_search) {
		searchLimit++;
		// Only calls numbered 1 to 1999 list a folder, which bounds the work on large storage.
		if (searchLimit<2000){
			File f = new File(dirPath);
	        File[] files=f.listFiles();
	        if (files!=null) {
	        	for(int i=0; i < files.length; i++) {
	    			File file = files[i];
	    			if (file.isDirectory()){
	    				if (file.canRead()) {
	    					recursivite++;
	        				// With the start folder at depth 0, recursion goes on while the new
	        				// depth is below 10, so folders down to nine levels under the start
	        				// are searched.
	        				if(recursivite<10){
	        					searchEngine(fileName,file.getPath(),ext_to_search);
	        				}        				
	        				recursivite--;
						}        			
	    			}
	    			else
	    			{
	    				String fullPath = file.getPath();        			
	    				int dot = fullPath.lastIndexOf(".");    			
	    				// With no dot, lastIndexOf gives -1 and ext becomes the whole path, so
	    				// "/sd/notes" matches no extension. A dot in a folder name gives, e.g.,
	    				// "b/readme" for "/sd/a.b/readme".
	    				String ext = fullPath.substring(dot+1);
	    				
	    				if (ext_to_search.equals("ALL")) {
	    					if (ext.toLowerCase().equals("txt") || ext.toLowerCase().equals("pdf") || ext.toLowerCase().equals("epub") || ext.toLowerCase().equals("html") || ext.toLowerCase().equals("htm")) {
	    						if (file.getName().toUpperCase().contains(fileName.toUpperCase()) && !(fileName.equals("")))
	    						{
	    							path.add(file.getPath());
		        					item.add(file.getName());
		        					Add_imgDoc(ext);
	    						}
	    						else if (fileName.equals("")) {
	    							path.add(file.getPath());
		        					item.add(file.getName());
		        					Add_imgDoc(ext);
		    					}
	    					}
	    					
	    				}    						
	    				else if (ext_to_search.toLowerCase().equals(ext.toLowerCase())||ext_to_search.toLowerCase().equals(ext.toLowerCase()+"l")) {
	    					if (file.getName().toUpperCase().contains(fileName.toUpperCase()) && !(fileName.equals("")))
	    					{
	    						path.add(file.getPath());
	        					item.add(file.getName());
	        					// valueOf needs ext_to_search to be an exact constant name, which
	        					// holds because the caller upper-cases it.
	        					type_doc.add(EnumTypeExtension.valueOf(ext_to_search));	        					
	    					}
	    					else if (fileName.equals(""))
						    {
	    						path.add(file.getPath());
	        					item.add(file.getName());
	        					type_doc.add(EnumTypeExtension.valueOf(ext_to_search));
							}
						}								
	    			}
	        	}
			}        	
		}
	}
	
	/**
	 * Lists a starting folder after a 500 ms delay on the main thread. The first non-empty choice
	 * wins: LastPath, the saved "dirPath" preference, sdCard, the mounted external storage
	 * directory, then the "user.home" property.
	 */
	private void ShowLastPath(){
		Handler handler = new Handler();
    	 handler.postDelayed(new Runnable() { 
    	     public void run() {  
    	    	preferences = getPreferences(Context.MODE_PRIVATE);
 				String dirPath = preferences.getString("dirPath",""); 				
 				
				Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations();
				File sdCard = externalLocations.get("sdCard");
    	    
				// LastPath is read inside the delayed runnable, not when the call is made, so a
				// value restored by onRestoreInstanceState (which runs after onCreate) still
				// counts.
				if (!LastPath.equals("")) {
					setDir(LastPath);
				}
				else if(!dirPath.equals("")){
					setDir(dirPath);
    			}
				else if (sdCard!=null){
					setDir(sdCard.getAbsolutePath());
				}
    			else{
    				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    					setDir(Environment.getExternalStorageDirectory().getAbsolutePath());   				
    				}
    				else{
    					String currentUsersHomeDir = System.getProperty("user.home");
    					setDir(currentUsersHomeDir);
    				}    				
    			}    	    	 
    	       
    	     }
    	}, 500);
	}
	
	public void btnWikiClick(View v)
	{
		  Intent intent = new Intent(this, Wiki.class);
		  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  startActivity(intent);
	}
	
	public void onResume(){
		

		
		// Reads copied text aloud when page_a_afficher is set and text is held. The flag is
		// cleared first so the hand-off happens once, and isPause stops onUtteranceCompleted from
		// chaining further chunks.
		if (this.page_a_afficher) {
			if (!memory_Txt.equals("")) {
				this.page_a_afficher = false;
				isPause = true;
				Affiche_Pages(memory_Txt, EnumTypeExtension.COPY);
			}			
		}
		super.onResume();
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState){
	        // Save UI state changes to the savedInstanceState.
	        // This bundle will be passed to onCreate if the process is
	        // killed and restarted.
	        super.onSaveInstanceState(savedInstanceState);
			// Saves the folder being browsed so onRestoreInstanceState can put it back into
			// LastPath and ShowLastPath can reopen it.
			savedInstanceState.putString("dirPath", LastPath);
			
	      }

	public void onRestoreInstanceState(Bundle savedInstanceState)
	 {

	    // Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);

	    LastPath = savedInstanceState.getString("dirPath", "");

	 }
	
	/**
	 * Runs after permissions are held. It sets up audio, views, the clipboard, messages, the timer
	 * and text-to-speech, then decides what to show: a file opened through the intent's data URI,
	 * a search started by "filename" extras, or the last folder.
	 */
	private void init_activity(){
		
		// Makes this activity the receiver of the folder and file callbacks in onItemClick; until
		// this runs, folderListener is null and those clicks are ignored.
		setIFolderItemListener(this);		
		    
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AudioManager mAudioManager = (AudioManager) this.getApplicationContext().getSystemService(AUDIO_SERVICE);
		
		int streamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
		// A muted music stream is raised to its maximum, since speech plays on that stream.
		if(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)==0) mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMaxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		
		this.myPath = (TextView)findViewById(R.id.path);
		this.lstView = (ListView)findViewById(R.id.list);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Starts with an empty clipboard and memory_Txt, so onResume has no text to read until new
		// text arrives.
		clipboard.setText(""); 
		memory_Txt = "";
		
		
	    
	    init_message();
	    preferences = getPreferences(Context.MODE_PRIVATE);
	    
	    // Must exist before any Starttimer_check_copy call, because that method cancels the
	    // current timer first.
	    timer_check_copy = new Timer();
	    
	    Intent checkIntent = new Intent(); 
	    checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	    // The result comes back in onActivityResult; missing voice data leads to the installer.
	    startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
	    
	    // onInit is called later, asynchronously, once the engine is ready.
	    agent = new TextToSpeech(this,this);  
	    
	    Intent intent = this.getIntent(); 
	    if (intent!=null) {
		    Uri data = intent.getData();
		    if (data!=null) {
		    	String fullPath = data.getPath();       	
				int dot = fullPath.lastIndexOf(".");    			
				String ext = fullPath.substring(dot+1);   			
				// The extension decides the EnumTypeExtension passed on; "htm" and "html" both map
				// to HTML, and any other extension is refused with a spoken message.
				if (ext.toLowerCase().equals("txt")) {
					ClipboardManager clipboard2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);   		
					clipboard2.setText(""); 
					Affiche_Pages(fullPath, EnumTypeExtension.TXT);
				}
				else if (ext.toLowerCase().equals("pdf")) {
					ClipboardManager clipboard2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);   		
					clipboard2.setText("");
					Affiche_Pages(fullPath, EnumTypeExtension.PDF);
				}
				else if (ext.toLowerCase().equals("epub")) {
					ClipboardManager clipboard2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);   		
					clipboard2.setText("");
					Affiche_Pages(fullPath, EnumTypeExtension.EPUB);
				}
				else if (ext.toLowerCase().equals("html") || ext.toLowerCase().equals("htm")) {
					ClipboardManager clipboard2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);   		
					clipboard2.setText("");
					Affiche_Pages(fullPath, EnumTypeExtension.HTML);
				}
				else {
					String message = getRandomMessage(this.message_cant_read_file);
					MakeToast(message);				
					agent.speak(message, TextToSpeech.QUEUE_ADD, null);
				}						        	   
		    }
		    else {
		    	Bundle bdle = getIntent().getExtras();
		    	if (bdle!=null){
		    		// "filename" marks a launch from search, which shows results instead of a
		    		// folder; isManualSearh false makes back return to browsing.
		    		if(bdle.containsKey("filename")){
		    			try{
		    				reading = ProgressDialog.show(Main.this, "", txt_Searching);
		    			}
		    			catch(Exception exc){
		    				
		    			}
		    			
		    			isManualSearh = false;
		    			ExractIntentOfSearch();
		    		}
		    		else {
		    			ShowLastPath();				
					}
		    	}
		    	else {
		    		ShowLastPath();				
				}			
			}
	    }
	    else {
	    	ShowLastPath();				
		}    
	}
	
	private void CheckPermission(){
		 int PERMISSION_ALL = 1;
		 String[] PERMISSIONS = {
		         Manifest.permission.INTERNET,
		         Manifest.permission.ACCESS_NETWORK_STATE,
		         Manifest.permission.WRITE_EXTERNAL_STORAGE,
		         Manifest.permission.READ_EXTERNAL_STORAGE
		 };
		 
		 if(!hasPermissions(this, PERMISSIONS)){
			 // init_activity then runs from onRequestPermissionsResult, or the activity closes.
			 ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
		 }
		 else{
			init_activity();			 
		 }		 		 
	}
	
	/**
	 * Returns false as soon as one permission is missing. Below Android M permissions are granted
	 * at install, so it returns true; it also returns true when context or permissions is null.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
	    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
	        for (String permission : permissions) {
	            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
	                return false;
	            }
	        }
	    }
	    return true;
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	init_activity();
        } else {
        	finish();
        }
    } 
		
	
	/**
	 * Returns from search results to browsing: LastPath, the saved "dirPath", the mounted external
	 * storage directory, then "user.home". Unlike ShowLastPath it skips the sdCard step and lists
	 * at once.
	 */
	private void btnManualSearch() {
		
		isManualSearh = true;
	    preferences = getPreferences(Context.MODE_PRIVATE);
		String dirPath = preferences.getString("dirPath",""); 
		
		if (!LastPath.equals("")) {
			setDir(LastPath);
		}
		else if(!dirPath.equals("")){
			setDir(dirPath);
		}		
		else{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				setDir(Environment.getExternalStorageDirectory().getAbsolutePath());   				
			}
			else{
				String currentUsersHomeDir = System.getProperty("user.home");
				setDir(currentUsersHomeDir);
			}	
		}
		
	}
	
	/**
	 * Several of these strings hold ';'-separated alternatives that getRandomMessage chooses from.
	 */
	private void init_message(){
		
		this.message_play_when_no_data = getString(R.string.message_play_when_no_data);		
		this.message_cant_read_folder = getString(R.string.message_cant_read_Folder);
		this.message_cant_read_file = getString(R.string.message_cant_read_file);
		this.message_error_occured_init_TTS = getString(R.string.message_error_occured_init_TTS);		
		this.message_copy_text = getString(R.string.message_copy_text);
		this.readable_files_found = getString(R.string.readable_files_found);
		this.txt_ExternalSD = getString(R.string.txt_External_SD);
		this.txt_InternalSD = getString(R.string.txt_Internal_SD);
		this.txt_Select_SD = getString(R.string.txt_Select_SD);	
		this.txt_Searching = getString(R.string.txt_Searching);		
		this.txt_Error = getString(R.string.txt_Error);
		this.txt_ProVersionDescription = getString(R.string.txt_ProVersionDescription);
		this.txt_GetProVersion = getString(R.string.txt_GetProVersion);
		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	public void Stoptimer_check_copy(){
		timer_check_copy.cancel();
	}
	
	/**
	 * Polls every 100 ms on the UI thread, after an initial 100 ms delay. It is the only place
	 * where results from worker threads (search_finish, isSD_choosen, SD_Choosen) reach the views.
	 * Each start cancels and replaces timer_check_copy, so only one timer polls at a time.
	 */
	public void Starttimer_check_copy(){
		// A cancelled Timer cannot be scheduled again, so a new one is made each time.
		Stoptimer_check_copy();
		timer_check_copy = new Timer();	
		timer_check_copy.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
			        public void run() {
			        	// Search results are ready: show them with a count, close the progress
			        	// dialog, and stop polling.
			        	if(search_finish){
				        	search_finish = false;
				        	setItemList(item);
							myPath.setText(item.size()+" "+readable_files_found);
							
							try{
								if (reading != null && reading.isShowing()) {
              					reading.dismiss();
							    }			
						    }
						    catch(Exception exc){
						    	
						    }
							
							Stoptimer_check_copy();				        	
				        }
						
						// A storage choice is waiting: in search mode open the SearchEngine
						// activity, otherwise list the chosen folder.
						if (isSD_choosen && !isManualSearh) {
							StartSearchEngine();
							isSD_choosen = false;
							Stoptimer_check_copy();
						}
						else if (isSD_choosen && isManualSearh) {
							setDir(SD_Choosen);
							isSD_choosen = false;
							Stoptimer_check_copy();
						}
			        }
			    });
		    }
		}, 100, 100);		
	}
	
	/**
	 * item, path and type_doc are parallel lists matched by index, and onItemClick and setItemList
	 * depend on that. Sorting item alone would break it, so path and type_doc are copied first and
	 * then re-placed by finding each sorted name in the copy, each copied row used once. Empty
	 * lists are left untouched.
	 */
	private void SortItem(){
		if (item.size()>0) {
			String[] item_memory = new String[item.size()];
			String[] path_memory = new String[path.size()];
			EnumTypeExtension[] type_memory = new EnumTypeExtension[type_doc.size()];
			int i = 0;
			for (String value : item) {
				type_memory[i] = type_doc.get(i);
				path_memory[i] = path.get(i);
				item_memory[i++] = value;
			}
			
			Collections.sort(item);	
			int index_item = 0,index_mem=0;
			// Example: item ["b","a"] with path ["/x/b","/x/a"] sorts to ["a","b"]; "a" is found
			// at copy index 1, so path[0] becomes "/x/a", and "b" at index 0 gives path[1] =
			// "/x/b".
			for (String element : item) {
				index_mem = 0;
				for (String element_mem : item_memory) {
				    if (element.equals(element_mem)) {
				    	path.set(index_item, path_memory[index_mem]);
						type_doc.set(index_item,type_memory[index_mem]); 
						item_memory[index_mem] = null;
						break;
					}					
					index_mem++;
				}				
				index_item++;
			}
		}		
	}
	
	public void onStart() {
	    super.onStart();
	}
	 
	public void onStop() {
	    super.onStop();
	}
	
	public void onDestroy() {
		// Stops speech and releases the engine; the timer check is needed because, without
		// permissions, init_activity never ran and both are null.
		if (agent != null) {
            agent.stop();
            agent.shutdown();            
        }
		if (timer_check_copy != null) Stoptimer_check_copy();
		
		super.onDestroy();
	}
	
	/**
	 * Browsing goes up to backPath and saves it as the resume folder; with search results shown it
	 * returns to browsing instead.
	 */
	public void back(View v){
		if(isManualSearh){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("dirPath", backPath);
			editor.commit();
			setDir(backPath);			
		}
		else {
			btnManualSearch();
		}
	}
	
	/**
	 * Left empty so the activity is not closed by default; the back key is handled in onKeyDown.
	 */
	public void onBackPressed() {
	}
	
	/**
	 * Starts CopyService and closes this activity. When an ad is loaded there is a 1 in 8 chance
	 * (nextInt(8) == 1) that it is shown first, and the same steps then run in onAdClosed.
	 */
	public void BtnCopy_Click(View v){

		BtnCopy_Click_Context = this;
		boolean isPlay = false;
		if (mInterstitialAd.isLoaded()) {
			final int number = rand.nextInt(8);
	    	if (number==1)
	    	{
	    		isPlay = true;
	    	}
		}
				    
		if (isPlay	) {
			mInterstitialAd.setAdListener(new AdListener() { 
	        	public void onAdClosed() { 
	        		requestNewInterstitial();
	    				String message = getRandomMessage(message_copy_text);
	    				MakeToast(message);
	    				  Intent intent = new Intent(BtnCopy_Click_Context, CopyService.class);
	    				  startService(intent);
	    				  finish();
	              } 
	        });
	        mInterstitialAd.show();
		}
		else
		{
			String message = getRandomMessage(message_copy_text);
			MakeToast(message);
			  Intent intent = new Intent(this, CopyService.class);
			  startService(intent);
			  finish();
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret;
	    
	    // Same as back(View): back moves up a folder or leaves search results and always consumes
	    // the key. The menu key is also consumed; other keys go to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	
	    	if(isManualSearh){
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("dirPath", backPath);
				editor.commit();
				setDir(backPath);			
			}
				else {
					btnManualSearch();
				}
	    	
	    	ret = true;
	    }
	    else    	
		    if (keyCode == KeyEvent.KEYCODE_MENU) {
		    	ret = true;
			}
	        else {
	           ret = super.onKeyDown(keyCode, event);
	        }
	 
	    return ret;    
}
	
	public void history(View v){
		
		// Offers a separate app's store page; OK opens it through a market: URI.
		new AlertDialog.Builder(this)
        .setIcon(R.drawable.ic_launcher)
        .setTitle(txt_GetProVersion)
        .setMessage(txt_ProVersionDescription)
        .setNegativeButton("CANCEL", null)
       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
               Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="+"com.RALRIRIO.readforme"));
				startActivity(intent);
           }
       }).show();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_DATA_CHECK_CODE) {
            // Any result other than a pass starts the voice data installer.
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // Données vocales absentes ou invalides : lancer leur installation
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	public void onClick(View v) {
		
	}
	
	/**
	 * Registers the chaining listener even when initialisation failed, after showing the error
	 * toast.
	 */
	public void onInit(int status) {
		if (status == TextToSpeech.ERROR)
        {
            Toast.makeText(this, message_error_occured_init_TTS, Toast.LENGTH_LONG).show();
        }
		
		agent.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
			
            // Called on a text-to-speech thread, so the work is posted to the UI thread where
            // Tab_Text and index_Tab_Text are used.
            public void onUtteranceCompleted(String utteranceId) {
            	// Enchaîne la phrase suivante tant qu'il en reste
            	runOnUiThread(new Runnable(){
	  		   		 public void run(){
	  		   			 // Each finished chunk starts the next with the same utterance id, so
	  		   			 // completion fires again. The chain stops once all chunks are spoken or
	  		   			 // isPause is set, and then resets the index.
	  		   			 if ((index_Tab_Text<Tab_Text.length) && !isPause)
	  		   			 {
	  		   				 HashMap<String, String> params = new HashMap<String, String>();
	  		   				 params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
	  		   				 agent.speak(Tab_Text[index_Tab_Text++], TextToSpeech.QUEUE_FLUSH, params);
	  		   			 }
	  		   			 else
	  		   			 {
	  		   				page_a_afficher = false;
	  		   				index_Tab_Text = 0;
	  		   			 }     			
	  		   		 }
                  });
            }
        });
	}
	
	/**
	 * Splits text after each ':', ';', '.', '!' or '?' by inserting a '¤' marker and splitting on
	 * it, then speaks the first chunk in lower case. Example: "Hi. Bye!" becomes "Hi.¤ Bye!¤",
	 * which splits to ["Hi.", " Bye!"] (split drops the trailing empty piece).
	 */
	private void Speak(String text)
	{
		index_Tab_Text = 0;		
		String Tab_Text_Temp = text.replaceAll("[:]", ":¤").replaceAll("[;]", ";¤").replaceAll("[.]", ".¤").replaceAll("[!]", "!¤").replaceAll("[?]", "?¤");
		Tab_Text = Tab_Text_Temp.split("[¤]");
    
		 HashMap<String, String> params = new HashMap<String, String>();
		 params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
		 
		 agent.speak(Tab_Text[index_Tab_Text++].toLowerCase(), TextToSpeech.QUEUE_FLUSH, params);
		
	}
	
	/**
	 * Folder-listener callback for a folder that cannot be read: a random message is shown and
	 * queued for speech.
	 */
	public void OnCannotFileRead(File file) {
		String message = getRandomMessage(message_cant_read_folder);
		MakeToast(message);
		agent.speak(message, TextToSpeech.QUEUE_ADD, null);		
	}
	
	/**
	 * The message string holds alternatives separated by ';', and one is chosen uniformly; "A;B;C"
	 * returns one of three.
	 */
	private String getRandomMessage(String myMessagesCSV)
	{
		Random rand = new Random();
		return myMessagesCSV.split(";")[rand.nextInt(myMessagesCSV.split(";").length)];
	}
	
	/**
	 * Opens a store listing through a market: URI whose id equals this code's package name.
	 */
	public void help(View v){
		 Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id="+"com.RALRIRIO.readmycopy"));
			startActivity(intent);
	}

	@Override
	public void OnFileClicked(File file) {
		String fullPath = file.getPath();        			
		int dot = fullPath.lastIndexOf(".");    			
		String ext = fullPath.substring(dot+1);   			
		if (ext.toLowerCase().equals("txt")) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	   		
			clipboard.setText(""); 
			Affiche_Pages(fullPath, EnumTypeExtension.TXT);
		}
		else if (ext.toLowerCase().equals("pdf")) {
			ClipboardManager clipboard2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);   		
			
			clipboard2.setText("");
			Affiche_Pages(fullPath, EnumTypeExtension.PDF);
		}
		
		else if (ext.toLowerCase().equals("epub")) {
			ClipboardManager clipboard2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);   		
			
			clipboard2.setText("");
			Affiche_Pages(fullPath, EnumTypeExtension.EPUB);
		}
		else if (ext.toLowerCase().equals("html") || ext.toLowerCase().equals("htm")) {
			ClipboardManager clipboard2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);   		
	   		
			clipboard2.setText("");
			Affiche_Pages(fullPath, EnumTypeExtension.HTML);
		}
		else{
			String message = getRandomMessage(message_cant_read_file);
			MakeToast(message);
			
			agent.speak(message, TextToSpeech.QUEUE_ADD, null);
		}		
	}
	
	/**
	 * texte is a file path for opened files, or the text itself for COPY. Lecture gets it along
	 * with the document type name and the current chunk index, then replaces this task. The 1 in 8
	 * ad chance works as in BtnCopy_Click.
	 */
	public void Affiche_Pages(String texte,EnumTypeExtension extension)
	{
		 
		Affiche_Pages_Context = this; 
		Affiche_Pages_texte = texte;
		Affiche_Pages_extension = extension;
		
		boolean isPlay = false;
		if (mInterstitialAd.isLoaded()) {
			final int number = rand.nextInt(8);
	    	if (number==1)
	    	{
	    		isPlay = true;
	    	}
		}
				    
		if (isPlay	) {
			mInterstitialAd.setAdListener(new AdListener() { 
	        	public void onAdClosed() { 
	        		requestNewInterstitial();
					  Intent intent = new Intent(Affiche_Pages_Context, Lecture.class);
					  intent.putExtra("textToRead", Affiche_Pages_texte);
					  intent.putExtra("isDev", isDev);
					  intent.putExtra("index_Tab_Text", index_Tab_Text);
					  intent.putExtra("extension", Affiche_Pages_extension.toString());
					  // NEW_TASK with CLEAR_TASK starts Lecture as the only activity in a fresh
					  // task; finish ends this one.
					  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					  startActivity(intent);
					  finish();
	              } 
	        });
	        mInterstitialAd.show();
		}
		else
		{
			  Intent intent = new Intent(this, Lecture.class);
			  intent.putExtra("textToRead", texte);
			  intent.putExtra("isDev", isDev);
			  intent.putExtra("index_Tab_Text", index_Tab_Text);
			  intent.putExtra("extension", extension.toString());
			  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			  startActivity(intent);
			  finish();
		}
		
	}
	
	public void MakeToast(String text)
	{
		 Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		 toast.show();
	}
	
	public void setIFolderItemListener(IFolderItemListener folderItemListener) {
		folderListener = folderItemListener;
	}
	
	IFolderItemListener folderListener;
	
	/**
	 * Wraps getDir so any failure while listing, such as an unreadable or missing folder, shows
	 * the txt_Error toast.
	 */
	public void setDir(String dirPath){		
		
		try{
			getDir(dirPath,lstView); 
		}
		catch(Exception exc){
			MakeToast(txt_Error);
		}
	}
    
    /**
     * Opens the SearchEngine activity in a fresh task and closes this one; the polling timer calls
     * it after search sets isSD_choosen.
     */
    private void StartSearchEngine(){
    	Intent intent = new Intent(this, SearchEngine.class);
 		intent.putExtra("isDev", isDev);
 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
 		startActivity(intent);
 		finish();
    }
    
    /**
     * Switches to search mode and starts polling; the next timer tick, 100 ms later, sees
     * isSD_choosen and opens SearchEngine. A shown ad delays the polling until it closes.
     */
    public void search(View v){  
    	
    	 this.isSD_choosen = true;
    	 isManualSearh = false;
    	 
    	 boolean isPlay = false;
    	 if (mInterstitialAd.isLoaded()) {
    		 final int number = rand.nextInt(8);
        	if (number==1)
        	{
        		isPlay = true;
        	}
    	}
		
		if (isPlay) {
			mInterstitialAd.setAdListener(new AdListener() { 
	        	public void onAdClosed() { 
	        		requestNewInterstitial();
	        		Starttimer_check_copy();
	              } 
	        });
	        mInterstitialAd.show();
		}
		else
		{
			Starttimer_check_copy();
		}  	
    }
    /**
     * Handed from choose_sd's worker thread to the polling timer: the flag says a choice is ready
     * and SD_Choosen holds its path.
     */
    volatile boolean isSD_choosen = false;
    private String SD_Choosen = "";
    
    public void choose_sd(View v){
    	final Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations();
    	final File sdCard = externalLocations.get("sdCard");
    	final File externalSdCard = externalLocations.get("externalSdCard");        	
		
		// With two locations the user picks one in a dialog. The timer starts first so it can pick
		// up the choice that the worker thread stores.
		if (sdCard!=null && externalSdCard!= null) {
			final String[] items = {txt_InternalSD,txt_ExternalSD};   
	    	Starttimer_check_copy();
	        new AlertDialog.Builder(Main.this)
	    	.setTitle(txt_Select_SD)
	    	.setItems(items, new DialogInterface.OnClickListener() {
	        	public void onClick(final DialogInterface dialog, final int index_item) {
	        		isManualSearh = true;
	        		
	        		new Thread(new Runnable() {

	 	    			@Override
	 	    			public void run() {	    				
	 	    				String path_to_search = "/";	    				
	 	    				final Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations();
	 	    		    	final File sdCard = externalLocations.get("sdCard");
	 	    		    	final File externalSdCard = externalLocations.get("externalSdCard");	    				
	 	    				
	 	    				if (items[index_item].equals(txt_InternalSD)) {
		 	    				if (sdCard!=null) {
		 	    					path_to_search = sdCard.getAbsolutePath();
								}
	 	    				}
	 	    				else {
		 	    				if (externalSdCard!=null) {
		 	    					path_to_search = externalSdCard.getAbsolutePath();
		 	    				}
		 	    				else {
		 	    					path_to_search = sdCard.getAbsolutePath();
								}
								}
	 	    				isSD_choosen = true;
	 	    				SD_Choosen = path_to_search;
	 	    									
	 	    			}	 	    			
	 	    		}).start();    		       					       
	        	}
			}).show();		
		}
		else {
			// With only one location, that folder is listed at once; with none, the root.
			isManualSearh = true;
			SD_Choosen = sdCard != null ? sdCard.getAbsolutePath() : externalSdCard != null ? externalSdCard.getAbsolutePath() : "/";
			setDir(SD_Choosen);
		}
    }
    
    /**
     * Ends the process immediately, so onDestroy and other lifecycle callbacks do not run.
     */
    public void power_off(View v){
    	android.os.Process.killProcess(android.os.Process.myPid());
    }

	/**
	 * Appends exactly one type for each extension that callers accept (txt, pdf, epub, html, htm),
	 * which keeps type_doc the same length as item and path.
	 */
	private void Add_imgDoc(String ext) {
		if (ext.toLowerCase().equals("txt")) {
   			type_doc.add(EnumTypeExtension.TXT);
		}
   		if (ext.toLowerCase().equals("pdf")) {
   			type_doc.add(EnumTypeExtension.PDF);
		}
   		
   		if (ext.toLowerCase().equals("epub")) {
   			type_doc.add(EnumTypeExtension.EPUB);
		}
   		if (ext.toLowerCase().equals("html") || ext.toLowerCase().equals("htm")) {
   			type_doc.add(EnumTypeExtension.HTML);
		}
		
	}

    
	/**
	 * Rebuilds the three lists for one folder: every subfolder as a COPY row, and files only with
	 * the five readable extensions. It then sorts and shows them.
	 */
	private void getDir(String dirPath,ListView v){     
        
         myPath.setText(getString(R.string.location) + " : " + dirPath);
         item = new ArrayList<String>();
         path = new ArrayList<String>();
         type_doc = new ArrayList<EnumTypeExtension>();
         
         File f = new File(dirPath);
         File[] files = f.listFiles();
         
         // At the root the previous backPath is kept; elsewhere it is the parent, e.g. "/" for
         // "/sdcard".
         if(!dirPath.equals(root))
         {
        	 backPath = f.getParent();            
         }
               
         for(int i=0; i < files.length; i++)
         {
        	         	
                 File file = files[i];
                 
                 if(file.isDirectory())
                 {
                	 
                         path.add(file.getPath());
                         item.add(file.getName());
                         type_doc.add(EnumTypeExtension.COPY);
                 }
                 else{
                	 String fullPath = file.getPath();        			
         			int dot = fullPath.lastIndexOf(".");    			
         			String ext = fullPath.substring(dot+1);
         			
         			if (ext.toLowerCase().equals("txt") || ext.toLowerCase().equals("pdf") || ext.toLowerCase().equals("epub") || ext.toLowerCase().equals("html") || ext.toLowerCase().equals("htm")) {
         				path.add(file.getPath());
                        item.add(file.getName());
                        Add_imgDoc(ext);
         			}
                 }
         }

         setItemList(item);
	}
	
	/**
	 * The parameter is the item field itself, so the in-place sort by SortItem is what gets
	 * displayed. Each row pairs the name with an icon chosen by type_doc, with folders using the
	 * folder icon.
	 */
	public void setItemList(List<String> item)
	{
	 	SortItem();
	    RowFile[] rf = new RowFile[item.size()];
	    
	    for(int i=0; i < item.size(); i++)
	    {
	    	if (type_doc.get(i)==EnumTypeExtension.TXT) {
	    		rf[i] = new RowFile(R.drawable.txt,item.get(i).toString()); 
			}
	    	
	    	if (type_doc.get(i)==EnumTypeExtension.PDF) {
	    		rf[i] = new RowFile(R.drawable.pdf,item.get(i).toString()); 
			}
	    	
	    	if (type_doc.get(i)==EnumTypeExtension.EPUB) {
	    		rf[i] = new RowFile(R.drawable.book,item.get(i).toString()); 
			}	    	
	    	
	    	if (type_doc.get(i)==EnumTypeExtension.HTML) {
	    		rf[i] = new RowFile(R.drawable.html,item.get(i).toString()); 
			}
	    	
	    	if (type_doc.get(i)==EnumTypeExtension.COPY) {
	    		rf[i] = new RowFile(R.drawable.folder,item.get(i).toString()); 
			}

	    }
	    
	    CustomAdaptater fileList = new CustomAdaptater(this, R.layout.row, rf);
	    lstView.setAdapter(fileList);
	    lstView.setOnItemClickListener(this);
	}

	/**
	 * position indexes path directly, which works because the parallel lists were sorted together.
	 * A readable folder is saved as the resume folder and listed; an unreadable folder or a file
	 * goes to the folder listener.
	 */
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		File file = new File(path.get(position));
		
		if (file.isDirectory())
		{
			if(file.canRead()){
		    	preferences = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("dirPath", path.get(position));
				editor.commit();
				LastPath = path.get(position);
				
				getDir(path.get(position),(ListView)l);
			}
			else
			{
				if (folderListener != null)
					folderListener.OnCannotFileRead(file);
			}
		}
		else
		{
			if (folderListener != null)
				folderListener.OnFileClicked(file);
		}
	}
}
