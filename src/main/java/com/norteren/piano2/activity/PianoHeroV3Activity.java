/*
 * Runs a falling-note piano game screen: it copies a sound bank and song files from the app's
 * assets to external storage, lists songs from the songDb table in a two-group dialog, and loads
 * the chosen song on a LoadMidiThread before starting it on the shared FenriVan instance. Note
 * events come back through MyListener, which drives the drop area, keyboard hints and progress bar
 * and, at the end, stores a new high score and may request bonus points. Point totals fetched,
 * spent and awarded through TapjoyConnect arrive in the notifier callbacks, which update
 * pointTotal and songDb. These callbacks and the load thread reach the UI through numbered
 * mHandler messages. A pause overlay raised in onSaveInstanceState is lifted by startPlay, which
 * restores the pause flags kept in onPause.
 */
package com.norteren.piano2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.database.SongSQLiteOpenHelper;
import com.norteren.piano2.myView.DropAreaSurfaceView;
import com.norteren.piano2.myView.InterceptLinearLayout;
import com.norteren.piano2.myView.KeyboardViewSolo;
import com.norteren.piano2.myView.ProgressBarView;
import com.fenriVan.FenriVan;
import com.fenriVan.FenriVanListener;
import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PianoHeroV3Activity extends Activity implements TapjoyNotifier, TapjoySpendPointsNotifier, TapjoyEarnedPointsNotifier, TapjoyAwardPointsNotifier{
	/**
	 * Ends with a separator, so checkFile and the song loader append bare file names such as
	 * "gm.mp3" or a song's filename plus ".mid".
	 */
	private static String path = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator +"PianoHero" 
			+ File.separator + "songs"+ File.separator;
	private static final String DBNAME = "dbname";
	/**
	 * Passed both to mp.startPlay and, scaled by the rate, to the drop area's setIncGap, so the
	 * two stay tied to the same value.
	 */
	public static final int DELAY = 2000;
	public static final int GOOD_HIT = 600;
	/**
	 * Share of a song's maxScore that the high score must reach for a bonus, e.g. 0.7 of 300 is
	 * 210.
	 */
	private static final float BONUS_PERCENTAGE = 0.7f;
	private static final double DEFAULT_RATE = 1.0;
	private static final double MAX_VOLUME = 1.0;
	private static final double BACKGROUND_VOLUME = 0.5;
	private static final int BONUS_POINTS = 10;
	/**
	 * Cost of unlocking one locked song; a total below this opens the earn-points notice instead
	 * of a purchase.
	 */
	private static final int POINT_PER_SONG = 25;
	
	/**
	 * Static, so it is shared by every instance of this activity and by keyboardViewSolo, which
	 * gets it through setMp in onCreate.
	 */
	public static FenriVan mp = new FenriVan();
	/**
	 * Static and exclusive with isAuto: changeMode does nothing while this is true, and autoPlay
	 * does nothing while isAuto is true.
	 */
	public static boolean isAutoPlay = false;
	KeyboardViewSolo keyboardViewSolo;
	DropAreaSurfaceView dropAreaSurfaceView;
	InterceptLinearLayout interceptLinearLayout;
	RelativeLayout relativeLayout;
	ProgressBarView progressBarView;
	/**
	 * Seek bar position; shown to the user as currentRate+1, and turned into a play rate of
	 * 2-0.1*currentRate, so the default 10 gives rate 1.0.
	 */
	int currentRate = 10;
	int screenWidth = 0;
	int screenHeight = 0;
	public boolean initiated = false;
	public boolean isAuto = true;
	
	/**
	 * Set by the first shown note in MyListener and cleared on load, at the song's end and in
	 * playFinished; onSaveInstanceState raises the pause overlay only while it is true.
	 */
	public boolean isReady = false;
	
	ProgressDialog progressDialog = null;
	
	String midiPath = null;
	String pathPrefix = null;
	
	/**
	 * Created on the thread that constructs the activity, so messages sent from LoadMidiThread and
	 * from the listener and points callbacks run their UI work there; each case number below is
	 * the message's what value.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0:
				Toast.makeText(PianoHeroV3Activity.this, R.string.songEnd, Toast.LENGTH_SHORT).show();
				isReady = false;
				break;
			case 1:
				// The loading dialog exists only after a song has been picked, so the first start
				// message may find it null.
				if (progressDialog != null)
					progressDialog.dismiss();
				// Resets both mode icons to match initParameter, which turns off isAuto and
				// isAutoPlay before the start message arrives.
				autoPlay.setImageResource(R.drawable.autoplay);
				changeMode.setImageResource(R.drawable.button_block);
				break;
			case 2:
				chooseSong(null);
				break;
			case 3:
				Toast.makeText(PianoHeroV3Activity.this, R.string.purchaseSucceeded, Toast.LENGTH_LONG).show();
				break;
			case 4:
				Toast.makeText(PianoHeroV3Activity.this, R.string.newHigh, Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(PianoHeroV3Activity.this, R.string.awardPoints, Toast.LENGTH_LONG).show();
				break;
			case 6:
				// errorMsg is set by a failing points callback just before it sends this message.
				Toast.makeText(PianoHeroV3Activity.this, errorMsg, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	ImageView chooseSong;
	ImageView changeSpeed;
	ImageView chooseInstruImageView;
	ImageView autoPlay;
	ImageView changeMode;
	ImageView changeToUnison;
	
	TextView songName;
	SeekBar seekBar;
	TextView changeRateTitle;
	TextView currentRateTv;
	
	private String [] instrumentName;
	private PopupWindow popupWindow = null;
	private PopupWindow instruPopupWindow = null;
	private ListView mainInstrumentListView = null;
	private ListView instrumentListView = null;
	private int[] instrumentId = {R.drawable.piano, R.drawable.chromatic_percussion, R.drawable.organ, 
			R.drawable.guitar, R.drawable.bass, R.drawable.violin, R.drawable.ensemble, R.drawable.trumpet,
			R.drawable.saxophone, R.drawable.pipe, R.drawable.synth_lead, R.drawable.synth_pad, 
			R.drawable.synth_effects, R.drawable.koto, R.drawable.drum, R.drawable.sound_effects};
	private int[] instrumentChosenId = { R.drawable.piano_chosen, R.drawable.chromatic_percussion_chosen, 
			R.drawable.organ_chosen, R.drawable.guitar_chosen, R.drawable.bass_chosen, R.drawable.violin_chosen,
			R.drawable.ensemble_chosen, R.drawable.trumpet_chosen, R.drawable.saxophone_chosen, R.drawable.pipe_chosen, 
			R.drawable.synth_lead_chosen, R.drawable.synth_pad_chosen, R.drawable.synth_effects_chosen, 
			R.drawable.koto_chosen, R.drawable.drum_chosen, R.drawable.sound_effects_chosen};
	private int popupWindowWidth = 0;
	private int popupWindowHeight = 0;
	private int instrument = 0;
	
	/**
	 * Counts notes started since the last song pick; it feeds the progress bar and lets changeRate
	 * apply a new rate only once a note has played.
	 */
	private int playedNoteCount = 0;
	private boolean dialogVisible = false;
	/**
	 * True while the pause overlay is up, so onPause keeps the pause flag saved when the overlay
	 * went up instead of the forced pause.
	 */
	private boolean pauseStage = false;
	
	private SQLiteDatabase db = null;
	private ExpandableListView ExLV = null;
	private AlertDialog chooseSongDialog = null;
	private View chooseSongView = null;
	
	/**
	 * -1 means no total has arrived yet, -2 means the last fetch failed; other values come from
	 * the points callbacks.
	 */
	private int pointTotal = -1;
	/**
	 * Title of the song being bought, kept until getSpendPointsResponse marks it paid in songDb.
	 */
	private String songToBeUnlocked = "";
	
	private ProgressDialog purchaseWaitDialog = null;
	
	private String errorMsg = "error message";
	
	/**
	 * Pause states saved before the overlay forces a pause, and put back by startPlay.
	 */
	private boolean mpPauseStatus = false;
	private boolean dsvPauseStatus = false; 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("B onCreate");
        setContentView(R.layout.mainsolo);
        // Registers the earned-points listener before onResume asks for the point total.
        TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(this);
        instrumentName = getResources().getStringArray(R.array.mainInstrument);
        
        // initiated starts false on each new instance, so the block runs once per instance;
        // checkFile must come first because mp.initial is given the path of the copied file.
        if(!initiated){
        	initiated = true;
        	checkFile("gm.mp3");
        	mp.initial(path + "gm.mp3");
        	mp.addListener(new MyListener());
        	System.out.println("mp listeners' size: " + mp.getListenersSize());
        }
        // Opened once here and kept for the song list, end-of-song score updates and the purchase
        // and bonus updates.
        db = new SongSQLiteOpenHelper(this, DBNAME, null, SongSQLiteOpenHelper.VERSION)
        			.getWritableDatabase();
        keyboardViewSolo = findViewById(R.id.keyboardView);
        keyboardViewSolo.setMp(mp);
        dropAreaSurfaceView = findViewById(R.id.dropAreaSurfaceView);
        interceptLinearLayout = findViewById(R.id.iLL);
        relativeLayout = findViewById(R.id.pauseRL);
        
        progressBarView = findViewById(R.id.progressBarView);
        
        chooseInstruImageView = findViewById(R.id.chooseInstruImageView);
        chooseSong = findViewById(R.id.chooseSong);
        changeSpeed = findViewById(R.id.changeSpeed);
        changeToUnison = findViewById(R.id.changeToUnison);
        autoPlay = findViewById(R.id.autoPlay);
        changeMode = findViewById(R.id.changeMode);
        songName = findViewById(R.id.songName);
        
        WindowManager manage = getWindowManager();
        Display display = manage.getDefaultDisplay();
        
        // Both views are sized from the full display; init must run before they draw.
        screenHeight = display.getHeight();
        screenWidth = display.getWidth();
        
        
        keyboardViewSolo.init(screenHeight, screenWidth);
        dropAreaSurfaceView.init(screenHeight, screenWidth);
		
        // Integer arithmetic left to right: on an 800 by 480 display this gives 266 by 360 for
        // both instrument popups.
        popupWindowWidth = screenWidth*1/3;
		popupWindowHeight = screenHeight*3/4;
        
        
        // Every function-bar button is made a square one eighth of the screen height, e.g. 60 by
        // 60 on a 480-pixel-high screen.
        int functionalbarHeight = screenHeight/8;
        
        ViewGroup.LayoutParams lpChooseSong = chooseSong.getLayoutParams();
        lpChooseSong.height = functionalbarHeight;
        lpChooseSong.width = functionalbarHeight;
        
       
        ViewGroup.LayoutParams lpChangeSpeed = changeSpeed.getLayoutParams();
        lpChangeSpeed.height = functionalbarHeight;
        lpChangeSpeed.width = functionalbarHeight;
       
        
        ViewGroup.LayoutParams lpAnchor = chooseInstruImageView.getLayoutParams();
        lpAnchor.height = functionalbarHeight;
        lpAnchor.width = functionalbarHeight;
        
        ViewGroup.LayoutParams lpAutoPlay = autoPlay.getLayoutParams();
        lpAutoPlay.height = functionalbarHeight;
        lpAutoPlay.width = functionalbarHeight;
        
        ViewGroup.LayoutParams lpChangeMode = changeMode.getLayoutParams();
        lpChangeMode.height = functionalbarHeight;
        lpChangeMode.width = functionalbarHeight;
        
        ViewGroup.LayoutParams lpChangeToUnison = changeToUnison.getLayoutParams();
        lpChangeToUnison.height = functionalbarHeight;
        lpChangeToUnison.width = functionalbarHeight;
        
        ViewGroup.LayoutParams lpSongName = songName.getLayoutParams();
        lpSongName.height = functionalbarHeight;
        // The title label matches the progress bar width so the two line up.
        lpSongName.width = progressBarView.getBarWidth();
        
        // Posting rather than calling chooseSong directly defers the song dialog until onCreate
        // has returned and the handler runs it.
        Message msg = new Message();
        msg.what = 2;
        mHandler.sendMessage(msg);
    }
    
    @Override
    protected void onStart(){
    	System.out.println("B onStart");
    	super.onStart();
    }
    
    @Override
    protected void onResume(){
    	// The answer arrives later in getUpdatePoints or getUpdatePointsFailed, so pointTotal can
    	// still be -1 when the song list is first built.
    	TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
    	System.out.println("B onResume");
    	super.onResume();
    	
    	MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause(){
    	System.out.println("B onPause");
    	super.onPause();
    	// The parser is paused here and onResume does not unpause it. Play continues through the
    	// pause overlay's startPlay, which restores the state kept here (onSaveInstanceState
    	// comes after onPause, when the parser is already paused).
    	if(!pauseStage)
    		mpPauseStatus = mp.getPause();
    	mp.setPause(true);
    	
    	MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onStop(){
    	System.out.println("B onStop");
    	super.onStop();
    }
    
	@Override
	protected void onRestart() {
		System.out.println("B onRestart");
		super.onRestart();
	}
	
	@Override
	public void onDestroy(){
		System.out.println("B onDestroy");
		super.onDestroy();
		// mp.stop runs only if this instance ran the setup block in onCreate.
		if(initiated)
			mp.stop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		System.out.println("B onSaveInstaceState");
		// The overlay goes up only while a song is ready, no dialog is shown and play is not
		// already paused. The current pause flags are kept first (the parser's in onPause) so
		// startPlay can restore them instead of forcing play on.
		if(!dialogVisible&&!pauseStage&&isReady){
			dsvPauseStatus = dropAreaSurfaceView.getIsPaused();
			
			mp.setPause(true);
			dropAreaSurfaceView.setIsPaused(true);
			interceptLinearLayout.setIntercept(true);
			relativeLayout.setVisibility(View.VISIBLE);
			pauseStage = true;
			System.out.println("get in the part");
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		System.out.println("B onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * This puts back the pause states captured in onPause and onSaveInstanceState and lifts the
	 * overlay and touch interception.
	 */
	public void startPlay(View view) {
		// Also called with null right after a song is picked, so a pause left over from an earlier
		// overlay is cleared before loading.
		relativeLayout.setVisibility(View.INVISIBLE);
		interceptLinearLayout.setIntercept(false);
		mp.setPause(mpPauseStatus);
		dropAreaSurfaceView.setIsPaused(dsvPauseStatus);
		pauseStage = false;
	}
	
	/**
	 * choose song button click event
	 * @param view
	 */
	public void chooseSong(View view) {
		// The dialog needs the songs on external storage, so it is shown only when storage is
		// mounted; a shared or any other state only shows the state in a toast.
		String state = Environment.getExternalStorageState();
		if ( state.equals(Environment.MEDIA_MOUNTED) ) {
			// Rebuilt on every call so newly bought songs, new high scores and the latest point
			// total appear.
			setExLVAdapter();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.chooseSong);
			builder.setView(chooseSongView);
			chooseSongDialog = builder.create();
			chooseSongDialog.show();
		}else if ( state.equals(Environment.MEDIA_SHARED) ) {
			Toast.makeText(this, "file system state: "+state+", cannot access the media", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "file system state: "+state, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void setExLVAdapter() {
		// Group 0 holds unlocked songs and group 1 locked ones; the click handler below relies on
		// this order.
		List<Map<String,Object>> groups = new ArrayList<Map<String,Object>>();
		Map<String,Object> group1 = new HashMap<String,Object>();
		group1.put("group", getResources().getString(R.string.unlocked));
		group1.put("notice", getResources().getString(R.string.winPoints));
		group1.put("highestScore", getResources().getString(R.string.highestScore));
		Map<String,Object> group2 = new HashMap<String,Object>();
		group2.put("group", getResources().getString(R.string.purchase));
		// Both sentinels show the fetching notice instead of a total, so -2 does not print as a
		// negative balance.
		if (pointTotal != -1 && pointTotal != -2)
			group2.put("notice", getResources().getString(R.string.currencyNotice) + " " + pointTotal + "p");
		else
			group2.put("notice", getResources().getString(R.string.getPointsFromServer));
		group2.put("highestScore", "");
		groups.add(group1);
		groups.add(group2);
		
		List<SongInfo> songs = new ArrayList<SongInfo>();
		
		// Unlocked rows are read by column name; the array keeps query order so a child position
		// indexes the same song in paidSongs.
		Cursor c = db.rawQuery("SELECT * FROM songDb WHERE paid='1'", null);
		while (c.moveToNext()) {
			SongInfo s = new SongInfo();
			s.title = c.getString(c.getColumnIndex("title"));
			s.filename = c.getString(c.getColumnIndex("filename"));
			s.maxScore = c.getInt(c.getColumnIndex("maxScore"));
			s.highestScore = c.getInt(c.getColumnIndex("highScore"));
			songs.add(s);
		}
		c.close();
		final SongInfo [] paidSongs = songs.toArray(new SongInfo[0]);
		
		int i;
		List<Map<String,Object>> child1 = new ArrayList<Map<String,Object>>();
		for(i=0; i<paidSongs.length; i++){
			Map<String,Object> childData = new HashMap<String,Object>();
			childData.put("child", paidSongs[i].title);
			// Shown as "high / max", e.g. "180 / 300".
			childData.put("score", paidSongs[i].highestScore + " / " + paidSongs[i].maxScore);
			child1.add(childData);
		}
		
		ArrayList<CharSequence> lockedTitleList = new ArrayList<CharSequence>();
		// Column 0 is taken as the title; lockedSongs later feeds the purchase update's WHERE
		// title=?, so the table's first column must hold the title.
		c = db.rawQuery("SELECT * FROM songDb WHERE paid='0'", null);
		while (c.moveToNext()) {
			lockedTitleList.add(c.getString(0));
		}
		c.close();
		final String [] lockedSongs = new String [lockedTitleList.size()];
		for(i=0; i<lockedTitleList.size(); i++)
			lockedSongs[i] = lockedTitleList.get(i).toString();
			
		List<Map<String,Object>> child2 = new ArrayList<Map<String,Object>>();
		for(i=0; i<lockedSongs.length; i++){
			Map<String,Object> childData = new HashMap<String,Object>();
			childData.put("child", lockedSongs[i]);
			childData.put("score", getResources().getString(R.string.clickToPurchase));
			child2.add(childData);
		}
		
		List<List<Map<String,Object>>> childs = new ArrayList<List<Map<String,Object>>>();
		childs.add(child1);
		childs.add(child2);
		
		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(this, groups, R.layout.choose_song_group, 
				new String[]{"group","notice","highestScore"}, new int[]{R.id.group,R.id.notice,R.id.highestScore}, childs, 
				R.layout.choose_song_child, new String[]{"child","score"}, new int[]{R.id.child,R.id.score});
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		chooseSongView = inflater.inflate(R.layout.choose_song, null);
		ExLV = chooseSongView.findViewById(R.id.expandableLV);
		ExLV.setAdapter(adapter);
		// Only the unlocked group starts open.
		ExLV.expandGroup(0);
		ExLV.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				if (groupPosition == 0) {
					// Both the song's .xml and .mid are copied from the assets if missing before
					// pathPrefix points at them.
					checkFile(paidSongs[childPosition].filename+".xml");
					checkFile(paidSongs[childPosition].filename+".mid");
					pathPrefix = path + paidSongs[childPosition].filename;
					midiPath = path + paidSongs[childPosition].filename + ".mid";
					// Resetting the count and bar before loading means changeRate applies no new
					// rate until the new song plays a note.
					playedNoteCount = 0;
					progressBarView.setOffset(0);
					songName.setText(paidSongs[childPosition].title);
					chooseSongDialog.dismiss();
					progressDialog = new ProgressDialog(PianoHeroV3Activity.this);
					progressDialog.setTitle(R.string.pleaseWait);
					progressDialog.setMessage(getResources().getString(R.string.loadingSong));
					progressDialog.show();
					startPlay(null);
					// Loading runs off the UI thread; the progress dialog stays up until
					// eventStartPlay sends message 1.
					new Thread(new LoadMidiThread()).start();
				} else {
					// The pointTotal cases go from no total, to a failed fetch, to too few points,
					// e.g. 20 below the cost of 25 opens the offers notice and 30 spends 25.
					if (pointTotal == -1) {
						Toast.makeText(PianoHeroV3Activity.this, R.string.getPointsFromServer, Toast.LENGTH_SHORT).show();
					} else if (pointTotal == -2) {
						Toast.makeText(PianoHeroV3Activity.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
					} else if (pointTotal < POINT_PER_SONG) {
						AlertDialog.Builder builder = new AlertDialog.Builder(PianoHeroV3Activity.this);
						builder.setTitle(R.string.noticeTitle);
						builder.setMessage(R.string.noticeInfo);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								TapjoyConnect.getTapjoyConnectInstance().showOffers();
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}else{
						// The song is unlocked only when getSpendPointsResponse reports success; a
						// failure only shows the error toast.
						chooseSongDialog.dismiss();
						songToBeUnlocked = lockedSongs[childPosition];
						TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(POINT_PER_SONG, PianoHeroV3Activity.this);					
					}
				}
				return true;
			}
			
		});
	}
	/**
	 * when choosing a new song to play, call this method to initial parameter
	 */
	private void initParameter() {
		progressBarView.postInvalidate();
		isReady = false;
		isAuto = false;
		isAutoPlay = false;
		mp.setAuto(isAuto);
		mp.setAutoPlayVolume(MAX_VOLUME);
		dropAreaSurfaceView.clear();
		dropAreaSurfaceView.setIsBlocked(false);
		keyboardViewSolo.clear();
	}
	
	public void chooseInstrument(View view){
		// The class popup and its adapter are built on the first call only and reused afterwards.
		if(popupWindow==null){
			LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View popupView = li.inflate(R.layout.popupview, null);
			mainInstrumentListView = popupView.findViewById(R.id.mainInstrumentListView);
			setMainInstrumentListViewAdapter();
			popupWindow = new PopupWindow(popupView, popupWindowWidth, popupWindowHeight, true);
			popupWindow.setOutsideTouchable(true);
			Drawable bitmapDrawable = getResources().getDrawable(R.drawable.rounded_corners_pop);
			popupWindow.setBackgroundDrawable(bitmapDrawable);
		}
        popupWindow.showAsDropDown(view,0,0); 
	}
	
	private void setMainInstrumentListViewAdapter(){
		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String,Object>>();
		
		// Row position equals the class index used by initInstrumentListView and
		// instrumentChosenId, so the two 16-entry drawable arrays and the mainInstrument name
		// array must keep the same order.
		for(int i=0; i<instrumentId.length; i++){
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.put("ImageItem", instrumentId[i]);
			map.put("textItem", instrumentName[i]);
			arrayList.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, arrayList, R.layout.popupview_item, 
				new String[]{"ImageItem", "textItem"}, new int[]{R.id.mainImageItem, R.id.mainTextItem});
		mainInstrumentListView.setAdapter(adapter);
		mainInstrumentListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id){
				showInstruPopupWindow(position);
			}
		});
	}
	
	private void showInstruPopupWindow(int instruClass){
		if(instruPopupWindow==null){
			LayoutInflater instruLi = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View instruPopupView = instruLi.inflate(R.layout.instrupopupview, null);
			instrumentListView = instruPopupView.findViewById(R.id.instrumentListView);
			instruPopupWindow = new PopupWindow(instruPopupView, popupWindowWidth, popupWindowHeight, true);
			instruPopupWindow.setOutsideTouchable(true);
			Drawable bitmapDrawable = getResources().getDrawable(R.drawable.rounded_corners_pop);
			instruPopupWindow.setBackgroundDrawable(bitmapDrawable);
		}
		initInstrumentListView(instruClass);
		// Offset by the popup width so the instrument list opens beside the class list, both
		// anchored at the instrument button.
		instruPopupWindow.showAsDropDown(chooseInstruImageView, popupWindowWidth, 0);
	}
	
	/**
	 * Builds the list of the chosen class; the click listener is replaced on each call so it
	 * captures the current class.
	 */
	private void initInstrumentListView(final int instruClass){
		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
		String [] instrumentList = null;
		switch (instruClass){
		case 0:
			instrumentList = getResources().getStringArray(R.array.pianoClass);
			break;
		case 1:
			instrumentList = getResources().getStringArray(R.array.chromaticPercussionClass);
			break;
		case 2:
			instrumentList = getResources().getStringArray(R.array.organClass);
			break;
		case 3:
			instrumentList = getResources().getStringArray(R.array.guitaClass);
			break;
		case 4:
			instrumentList = getResources().getStringArray(R.array.bassClass);
			break;
		case 5:
			instrumentList = getResources().getStringArray(R.array.soloStringsClass);
			break;
		case 6:
			instrumentList = getResources().getStringArray(R.array.ensembleClass);
			break;
		case 7:
			instrumentList = getResources().getStringArray(R.array.brassClass);
			break;
		case 8:
			instrumentList = getResources().getStringArray(R.array.reedClass);
			break;
		case 9:
			instrumentList = getResources().getStringArray(R.array.pipeClass);
			break;
		case 10:
			instrumentList = getResources().getStringArray(R.array.synthLeadClass);
			break;
		case 11:
			instrumentList = getResources().getStringArray(R.array.synthPadClass);
			break;
		case 12:
			instrumentList = getResources().getStringArray(R.array.synthEffectsClass);
			break;
		case 13:
			instrumentList = getResources().getStringArray(R.array.ethnicClass);
			break;
		case 14:
			instrumentList = getResources().getStringArray(R.array.percussiveClass);
			break;
		case 15:
			instrumentList = getResources().getStringArray(R.array.soundEffectsClass);
			break;
		}
		
		for(int i=0; i<instrumentList.length; i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("instrument", instrumentList[i]);
			arrayList.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, arrayList, R.layout.instrupopupview_item, 
				new String[]{"instrument"}, new int[]{R.id.instrumentTextView});
		instrumentListView.setAdapter(adapter);
		instrumentListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// 8 instruments per General MIDI class
				instrument = instruClass*8+position;
				
				// With class 3 and the third row (position 2) the program is 26; the button then
				// shows that class's chosen icon and both popups close.
				mp.setInstrument(instrument);
				chooseInstruImageView.setImageResource(instrumentChosenId[instruClass]);
				popupWindow.dismiss();
				instruPopupWindow.dismiss();
			}
			
		});
	}

	public void changeMode(View view){
		ImageView temp = (ImageView)view;
		// Switching on sets a background volume of 0.5 and switching off sets it to 0; ignored
		// while autoplay is on.
		if(!isAutoPlay){
			if(isAuto){
				temp.setImageResource(R.drawable.button_block);
				mp.setAutoPlayVolume(0);
			}else{
				temp.setImageResource(R.drawable.button_blocked);
				mp.setAutoPlayVolume(BACKGROUND_VOLUME);
			}
			isAuto = !isAuto;
			mp.setAuto(isAuto);
		}
	}

	public void autoPlay(View view){
		ImageView temp = (ImageView)view;
		// Ignored while isAuto is on; starting autoplay sets full volume and setAuto(true),
		// stopping sets volume 0 and setAuto(false).
		if(!isAuto){
			if(!isAutoPlay){
				temp.setImageResource(R.drawable.pause);
				mp.setAutoPlayVolume(MAX_VOLUME);
				mp.setAuto(true);
			}else{
				temp.setImageResource(R.drawable.autoplay);
				mp.setAutoPlayVolume(0);
				mp.setAuto(false);
			}
			
			isAutoPlay = !isAutoPlay;
		}
	}
	/**
	 * change speed button click event
	 * @param view
	 */
	public void changeRate(View view){
		LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View inflateView = li.inflate(R.layout.change_rate, null);
		// The seek bar view is inflated anew on each call; setProgress here is not from the user,
		// so SeekBarListener leaves currentRate as it is.
		seekBar = inflateView.findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());
		
		seekBar.setProgress(currentRate);
		currentRateTv = inflateView.findViewById(R.id.currentRate);
		currentRateTv.setText("" + (currentRate+1));
		changeRateTitle = inflateView.findViewById(R.id.changeRateTitle);
		changeRateTitle.setText(R.string.changeRateTitle);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(inflateView);
		builder.setPositiveButton(this.getResources().getString(R.string.ok) ,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(playedNoteCount!=0){
					// Position 0 gives rate 2.0, 10 gives 1.0 and 15 gives 0.5; the drop gap
					// scales the same way, e.g. 2000*0.5 = 1000.
					double realRate = 2-0.1*currentRate;
					mp.setRate(realRate, false, true);
					dropAreaSurfaceView.setIncGap(DELAY*realRate);
				}
			}
			
		});
		builder.create().show();
	}
	/**
	 * change to unison button click event
	 * @param view
	 */
	public void changeToUnison(View view){
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		// Brings an existing MainActivity instance forward instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  
		startActivity(intent);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}
	
	/**
	 * check whether there is an existed file, if not, copy it from the assets
	 * @param filename
	 */
	public void checkFile(String filename){
		// Copies only when storage is mounted; in any other state nothing is copied and no error
		// is raised, so later readers of the path find no file.
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED)){
			File destPath = new File(path);
			if(!destPath.exists())
				destPath.mkdirs();
			File dest = new File(path + filename);
			// An existing file is never replaced, so a copy made once is reused on later runs.
			if(!dest.exists() ){
				try{
					System.out.println("create file");
					AssetManager assets = getAssets();
					InputStream in = assets.open(filename);
					FileOutputStream outFile = new FileOutputStream(dest);
					byte[] buffer = new byte[1024];
					int len;
					while((len = in.read(buffer)) != -1){
						outFile.write(buffer, 0, len);
						outFile.flush();
					}
					outFile.close();
					in.close();
				} catch(IOException e1){
					// A partial copy is removed, so the next call copies the asset again.
					dest.delete();
					e1.printStackTrace();
					System.out.println("checkFile error");
				}
			}
		}else if(state.equals(Environment.MEDIA_SHARED)){
			
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	/**
	 * Runs on its own thread; initParameter must come after loadMidi and before startPlay so the
	 * flags and views are reset for the new song, and the rate goes back to 1.0 with a gap of
	 * 2000.
	 */
	class LoadMidiThread implements Runnable{

		@Override
		public void run() {
			mp.loadMidi(pathPrefix + ".mid", 0);
			initParameter();
			mp.startPlay(DELAY, GOOD_HIT, instrument, 0);
			mp.setRate(DEFAULT_RATE, false, true);
			dropAreaSurfaceView.setIncGap(DELAY*DEFAULT_RATE);
		}
		
	}
	/**
	 * Accepts names ending in ".mid" in any case, e.g. "Song.MID".
	 */
	public static class MyFilenameFilter implements FilenameFilter{

		@Override
		public boolean accept(File dir, String filename) {
			return filename.toLowerCase().endsWith(".mid");
		}
	}
	
	/**
	 * Turns note events into view updates; each handler ignores negative pitches.
	 */
	class MyListener implements FenriVanListener{
		
		@Override
		public void eventNoteShow(int pitch, long absoluteStartTime) {
			if(pitch>=0){
				// The first shown note marks the song ready and sets the score base to twice the
				// count from mp.getNoteArraySize, e.g. 150 notes gives 300.
				if(!isReady){
					isReady = true;
					dropAreaSurfaceView.refreshScore(mp.getNoteArraySize()*2);
					dropAreaSurfaceView.postInvalidate();
				}
				dropAreaSurfaceView.addSignLight(pitch);
			}
		}

		@Override
		public void eventGoodHit(int pitch, long absoluteStartTime) {
			if(pitch>=0){
				keyboardViewSolo.setHint(DropAreaSurfaceView.calculateKey(pitch));
				dropAreaSurfaceView.eventGoodHit(pitch);
			}
		}

		@Override
		public void eventNoteOn(int pitch, int duration, long absoluteStartTime) {
			if(pitch>=0){
				playedNoteCount++;
				// Casting before dividing keeps the fraction, e.g. 30 of 150 notes gives 0.2
				// instead of integer 0.
				progressBarView.setOffset((float)playedNoteCount/mp.getNoteArraySize());
			}
		}

		@Override
		public void eventNoteHit(int pitch, long absoluteStartTime) {
			if(pitch>=0){
				dropAreaSurfaceView.deleteSignLight(pitch);
				// After the hit note's light is removed, the keyboard's block pitch moves to the
				// next light still shown.
				keyboardViewSolo.setBlockPitch(dropAreaSurfaceView.getFirstSignLightPitch());
				keyboardViewSolo.releaseHint(DropAreaSurfaceView.calculateKey(pitch));
			}
		}

		@Override
		public void eventNoteOff(int pitch) {
			
		}

		@Override
		public void eventEnd() {
			System.out.println("eventEnd");
			int highestScore = 0;
			int maxScore = 0;
			int bonus = 1;
			// Columns 1, 2 and 4 are read by position, so the lookup depends on songDb's column
			// order; with no matching row bonus stays 1 and no award is requested.
			Cursor c = db.rawQuery("SELECT * FROM songDb WHERE title=?", new String[]{songName.getText().toString()});
			while (c.moveToNext()) {
				maxScore = c.getInt(1);
				highestScore = c.getInt(2);
				bonus = c.getInt(4);
			}
			c.close();
			// Only a strictly higher score is stored; message 4 shows the new-record toast,
			// otherwise message 0 shows the song-end toast.
			if (dropAreaSurfaceView.getScore()>highestScore) {
				highestScore = dropAreaSurfaceView.getScore();
				db.execSQL("UPDATE songDb SET highScore=" + highestScore + " WHERE title=?", new Object[]{songName.getText().toString()});
				System.out.println("new high score");
				Message msg = new Message();
				msg.what = 4;
				mHandler.sendMessage(msg);
			}else{
				Message msg = new Message();
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
			
			// Uses the high score after any update, so a new record counts; e.g. with maxScore 300
			// a score of 215 reaches 210 and requests 10 points if the bonus column is still 0.
			if (bonus == 0 && (highestScore>=maxScore*BONUS_PERCENTAGE)) {
				TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(BONUS_POINTS, PianoHeroV3Activity.this);
			}
			playFinished();
		}

		@Override
		public void eventStartPlay() {
			// Message 1 closes the loading dialog and resets the mode icons.
			Message msg = new Message();
			msg.what = 1;
			mHandler.sendMessage(msg);
			Message msg1 = new Message();
			msg1.what = 7;
			mHandler.sendMessage(msg1);
		}

		@Override
		public void eventPause() {
			
		}

		@Override
		public void eventBlocked(int pitch, long absoluteStartTime) {
			// Blocking and eventResume both toggle the same drop-area flag.
			if(pitch>=0){
				dropAreaSurfaceView.setIsBlocked(true);
			}
		}

		@Override
		public void eventResume() {
			dropAreaSurfaceView.setIsBlocked(false);
		}

		@Override
		public void eventNextChange(int pitch) {
			
		}

		@Override
		public void eventScore(int channel, int score, boolean isSingleScore) {
			// Each score event both adds to the total that eventEnd compares and draws the score
			// effect.
			dropAreaSurfaceView.addScore(score);
			dropAreaSurfaceView.addScoreEffect(channel, score, isSingleScore);
		}
	}
	/**
	 * Seek bar listener, use to listen the change of the changing rate
	 */
	class SeekBarListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if(fromUser){
				// Only user moves change currentRate; the value is applied when the dialog's OK is
				// pressed.
				currentRate = progress;
				currentRateTv.setText("" + (progress+1));
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
	
	/**
	 * Pauses play and clears the drop area and keyboard the same way initParameter does, so the
	 * screen is empty until the next song loads.
	 */
	void playFinished(){
		mp.pause();
		progressBarView.postInvalidate();
		isReady = false;
		dropAreaSurfaceView.clear();
		dropAreaSurfaceView.setIsBlocked(false);
		keyboardViewSolo.clear();
		Message msg = new Message();
		msg.what = 8;
		mHandler.sendMessage(msg);
		int score = dropAreaSurfaceView.getScore();
		int maxScore = dropAreaSurfaceView.getMaxScore();
		int star = score*4/(maxScore+1);
		Cursor c = db.rawQuery("SELECT * FROM songDb WHERE title=?", new String[]{songName.getText().toString()});
		while (c.moveToNext()) {
			int s = c.getInt(2);
		}
		c.close();
	}
	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
		// Stores the fetched total so the next song list can show it and allow purchases.
		this.pointTotal = pointTotal;
		System.out.println("currencyName: " + currencyName + " pointTotal: " + pointTotal);
	}

	@Override
	public void getUpdatePointsFailed(String error) {
		// Marks the total as failed, so locked songs show the connection-fail toast until a later
		// fetch succeeds.
		pointTotal = -2;
		errorMsg = error;
		Message msg = new Message();
		msg.what = 6;
		mHandler.sendMessage(msg);
	}

	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal) {
		this.pointTotal = pointTotal;
		System.out.println("spending response: " + pointTotal);
		// Marks the song bought; the next chooseSong lists it in the unlocked group.
		db.execSQL("UPDATE songDb SET paid='1' WHERE title=?", new Object[]{songToBeUnlocked});
		Message msg = new Message();
		msg.what = 3;
		mHandler.sendMessage(msg);
	}

	@Override
	public void getSpendPointsResponseFailed(String error) {
		errorMsg = error;
		Message msg = new Message();
		msg.what = 6;
		mHandler.sendMessage(msg);
	}

	@Override
	public void earnedTapPoints(int amount) {
		
	}

	@Override
	public void getAwardPointsResponse(String currencyName, int pointTotal) {
		this.pointTotal = pointTotal;
		// Sets the bonus column for the song still shown in songName, so eventEnd requests the
		// bonus for that song only until an award succeeds.
		db.execSQL("UPDATE songDb SET bonus=1 WHERE title=?", new Object[]{songName.getText().toString()});
		Message msg = new Message();
		msg.what = 5;
		mHandler.sendMessage(msg);
	}

	@Override
	public void getAwardPointsResponseFailed(String error) {
		// The bonus column stays unchanged, so a later qualifying finish requests the award again.
		errorMsg = error;
		Message msg = new Message();
		msg.what = 6;
		mHandler.sendMessage(msg);
	}
}
