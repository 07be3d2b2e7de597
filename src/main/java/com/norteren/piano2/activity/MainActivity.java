/*
 * Runs a screen with two keyboards, one above the other. Each KeyBoardView sits in its own
 * horizontal scroll view with a ScrollbarView strip, and onCreate sizes and wires these together
 * and hands them to the custom main layout. Both keyboards append to one shared TimeStamp list.
 * The record button clears that list and puts both keyboards into recording; stopping asks for a
 * title and passes the list to Midi to write a file. onStart builds the instrument picker and the
 * button listeners, and the load button lists files under recordPath to play through one
 * MediaPlayer or to delete. The lifecycle methods pause and resume that player, end recording when
 * state is saved, and release the player and both keyboards' SoundPools on destroy.
 */
package com.norteren.piano2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.norteren.piano2.midi.Midi;
import com.norteren.piano2.myView.KeyBoardView;
import com.norteren.piano2.myView.MyHorizontalScrollView;
import com.norteren.piano2.myView.MyLinearLayout;
import com.norteren.piano2.myView.ScrollbarView;
import com.tapjoy.TapjoyConnect;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.xp.controller.ExchangeDataService;
import com.umeng.xp.view.ExchangeViewManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * onCreate always runs before onStart, so the listeners built in onStart can rely on the views,
 * strings and sizes loaded in onCreate.
 */
public class MainActivity  extends Activity {
	
	// Tapjoy广告id
	private static final String APP_ID = "YOUR_TAPJOY_APP_ID";
	// Tapjoy密钥
	private static final String SECRET_KEY = "YOUR_TAPJOY_SECRET_KEY";
	
	// 初始滚动位置对应的白键数
	public static final int SPAN_WHITEKEY_NUM = 23;
	
	// 录音文件的存放路径
	public static String recordPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
			+ "PianoHero" + File.separator + "record" + File.separator;
	
	// 定义主体
	private MyLinearLayout mainLinearLayout;
	private LinearLayout normalLinearLayout;
	// 屏幕宽和高
	int screenHeight;
	/**
	 * Both values are read once in onCreate from the default display, and every size derived below
	 * comes from them; nothing recomputes them later.
	 */
	int screenWidth;
	// 弹出界面
	private PopupWindow popupWindow = null;
	// 乐器弹出界面
	private PopupWindow instruPopupWindow = null;
	// 弹出界面宽和高
	private int popupWindowWidth = 0;
	private int popupWindowHeight = 0;
	
	// 钢琴键盘上面的类和操作按钮
	private MyHorizontalScrollView myHorizontalScrollViewUp;
	/**
	 * Each keyboard is paired with its own scroll view and scrollbar. The pairs must stay matched,
	 * because the first layout pass and the instrument picker scroll each keyboard's own view
	 * using that keyboard's white-key width.
	 */
	private KeyBoardView keyBoardViewUp;
	private ImageView chooseInstrUp;
	private ImageView labelControl;
	private ScrollbarView scrollbarViewUp;   // 弹琴栏
	// 钢琴键盘下面的类和操作按钮
	private MyHorizontalScrollView myHorizontalScrollViewDown;
	private KeyBoardView keyBoardViewDown;
	private ImageView chooseInstrDown;
	/**
	 * Handed to the exchange view manager in onStart together with its current drawable.
	 */
	private ImageView appNetworkButton;
	/**
	 * Its image switches between the record and pause drawables to show whether isRecord is set.
	 */
	private ImageView record;
	private ImageView load;
	private ImageView changeToSolo;
	private ScrollbarView scrollbarViewDown;  // 弹琴栏
	
	/**
	 * The button image shows the opposite of this flag: label_on while labels are hidden and
	 * label_off while they are shown.
	 */
	private Boolean isLabelOn = true; // 音符显示控制
	/**
	 * Copied into both keyboards through setIsRecord whenever it changes. The record button, the
	 * load button and onSaveInstanceState each update all three together, and any new path that
	 * changes it must do the same.
	 */
	private Boolean isRecord = false; // 录音控制
	/**
	 * Inflated again on every onStart together with its adapter.
	 */
	private GridView gridView;
	/**
	 * Holds the instrument picker built around gridView; chooseInstruOnClickListener shows it and
	 * the grid's item click dismisses it.
	 */
	private AlertDialog myDialog;
	
	// 保存播放的时间戳
	private ArrayList<TimeStamp> timeStampArrayList = new ArrayList<TimeStamp>();
		
	// 界面提示文字
	private String inputFileName;
	private String storeSucceed;
	private String startRecording;
	private String noInput;
	private String ok;
	private String cancel;
	private String warning;
	private String noSong;
	private String play;
	private String delete;
	private String selectSong;

	// Instrument-R.String id
	private String[] instrString;
	// id of instrument string which means the instrument of application
	private String chooseInstrString;
	// 乐器灰色图
	private int[] instrId = new int[] {R.drawable.piano, R.drawable.organ, R.drawable.guitar
			, R.drawable.bass, R.drawable.violin, R.drawable.trumpet, R.drawable.saxophone
			, R.drawable.koto, R.drawable.drum};
	// 乐器彩色图
	private int[] instrChosenId = new int[] {R.drawable.piano_chosen, R.drawable.organ_chosen, R.drawable.guitar_chosen
			, R.drawable.bass_chosen, R.drawable.violin_chosen, R.drawable.trumpet_chosen, R.drawable.saxophone_chosen
			, R.drawable.koto_chosen, R.drawable.drum_chosen};
	// Instrument Number
	private int[] instr = new int[] {0, 22, 26, 28, 40, 56, 65, 107, 116};
	/**
	 * Set by chooseInstruOnClickListener just before the picker opens, so the grid's click handler
	 * knows which keyboard to change.
	 */
	private boolean isChangeUpInstr = false; // whether choose up KeyBoardView's instrument

	
	// MusicBeat相关变量
	// 播放器
	private MediaPlayer mp = new MediaPlayer();
	// 记录播放的是哪首音乐，以便播放，删除等操作
	private int songChoose = 0;
	// Set by onPause only when it paused a playing take, so onResume goes on with that one alone.
	private boolean isPlayPaused = false;
	
	// 资源文件的存放路径
	private String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "PianoHero" + File.separator;
	private Handler mHandler = new Handler();                      
	
	/**
	 * Order matters here: each keyboard gets its scroll view and the shared list before its
	 * scrollbar copies the keyboard's white-key width. The layout params are set before the first
	 * layout pass, and the initial scroll waits for that pass.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

	    System.out.println("A onCreate");
	    
	    // 自动升级
		UmengUpdateAgent.update(this);
	
		// Setup View
		setContentView(R.layout.main);
		TapjoyConnect.requestTapjoyConnect(this, APP_ID, SECRET_KEY);

		// sound volume control only to control media sound
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Setup content string  
		Resources res = getResources();
		// Must hold at least nine entries, because onStart indexes it from 0 to 8 alongside
		// instrId when it builds the grid.
		instrString = res.getStringArray(R.array.instrument);
		chooseInstrString = res.getString(R.string.chooseInstr);
		startRecording = res.getString(R.string.startRecording);
		noInput = res.getString(R.string.noInput);
		inputFileName = res.getString(R.string.inputfileName);
		ok = res.getString(R.string.ok);
		cancel = res.getString(R.string.cancel);
		warning = res.getString(R.string.warning);
		storeSucceed = res.getString(R.string.storeSucceed);
		noSong = res.getString(R.string.noSong);
		selectSong = res.getString(R.string.selectSong);
		play = res.getString(R.string.play);
		delete = res.getString(R.string.delete);
		
		// 获得屏幕的参数
		WindowManager manage = getWindowManager();
		Display display = manage.getDefaultDisplay();
		
		// Only read here; a later change in size does not update the derived sizes below.
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		// 1/3 * screenWidth = popupWindowWidth
		popupWindowWidth = screenWidth/3;
		// 3/4 * screenHeight = popupWindowHeight
		popupWindowHeight = screenHeight*3/4;
		
		// Example: a 720 px tall screen gives 90, used as both the width and the height of each of
		// the seven function buttons, so all of them are square.
		int functionalbarHeight = screenHeight/8;
		
		//initialize views
		myHorizontalScrollViewUp = findViewById(R.id.myHorizontalScrollViewUp);
		myHorizontalScrollViewDown = findViewById(R.id.myHorizontalScrollViewDown);
		keyBoardViewUp = findViewById(R.id.keyBoardViewUp);
		// Both keyboards receive the same timeStampArrayList, so presses on either keyboard land
		// in one recording, in the order the keyboards append them.
		keyBoardViewUp.setHsv(myHorizontalScrollViewUp);
		keyBoardViewUp.setPlayStartArray(timeStampArrayList);
		keyBoardViewDown = findViewById(R.id.keyBoardViewDown);
		keyBoardViewDown.setHsv(myHorizontalScrollViewDown);
		keyBoardViewDown.setPlayStartArray(timeStampArrayList);
		scrollbarViewUp = findViewById(R.id.scrollbarViewUp);
		scrollbarViewUp.setLocalHorizontalScrollView(myHorizontalScrollViewUp);
		// The scrollbar is given the keyboard's white-key width as it stands at this point in
		// onCreate.
		scrollbarViewUp.setResizeWhiteKeyWidth(keyBoardViewUp.getResizeWhiteKeyWidth());
		scrollbarViewDown = findViewById(R.id.scrollbarViewDown);
		scrollbarViewDown.setLocalHorizontalScrollView(myHorizontalScrollViewDown);
		scrollbarViewDown.setResizeWhiteKeyWidth(keyBoardViewDown.getResizeWhiteKeyWidth());
		chooseInstrUp = findViewById(R.id.chooseInstrUp);
		chooseInstrDown = findViewById(R.id.chooseInstrDown);
		appNetworkButton = findViewById(R.id.appNetwork);
		record = findViewById(R.id.record);
		load = findViewById(R.id.load);
		labelControl = findViewById(R.id.labelControl);
		changeToSolo = findViewById(R.id.changeToSolo);
		
		// The returned params are edited in place before the first layout pass, which is enough
		// for the new sizes to apply when the views are first laid out.
		ViewGroup.LayoutParams lpChooseInstrUp = chooseInstrUp.getLayoutParams();
		lpChooseInstrUp.height = functionalbarHeight;
		lpChooseInstrUp.width = functionalbarHeight;
		ViewGroup.LayoutParams lpChooseInstrDown = chooseInstrDown.getLayoutParams();
		lpChooseInstrDown.height = functionalbarHeight;
		lpChooseInstrDown.width = functionalbarHeight;
		ViewGroup.LayoutParams lpAppNetwork = appNetworkButton.getLayoutParams();
		lpAppNetwork.height = functionalbarHeight;
		lpAppNetwork.width = functionalbarHeight;
		ViewGroup.LayoutParams lpRecord = record.getLayoutParams();
		lpRecord.height = functionalbarHeight;
		lpRecord.width = functionalbarHeight;
		ViewGroup.LayoutParams lpLoad = load.getLayoutParams();
		lpLoad.height = functionalbarHeight;
		lpLoad.width = functionalbarHeight;
		ViewGroup.LayoutParams lpLabelControl = labelControl.getLayoutParams();
		lpLabelControl.height = functionalbarHeight;
		lpLabelControl.width = functionalbarHeight;
		ViewGroup.LayoutParams lpChangeToSolo = changeToSolo.getLayoutParams();
		lpChangeToSolo.height = functionalbarHeight;
		lpChangeToSolo.width = functionalbarHeight;
		
		// The custom layout receives the screen size and both keyboard, scroll view and scrollbar
		// sets, one up and one down, in that order.
		mainLinearLayout = findViewById(R.id.mainLinearLayout);
		// 将屏幕的参数传给mainLinearLayout
		mainLinearLayout.setSize(screenWidth, screenHeight);
		// 将keyBoardView传给mainLinearLayout
		mainLinearLayout.setRelativeKeyBoardView(keyBoardViewUp, keyBoardViewDown);
		// 将当前的HorizontalScrollView传给mainLinearLayout
		mainLinearLayout.setRelativeMyHorizontalScrollView(myHorizontalScrollViewUp, myHorizontalScrollViewDown);
		// 将ScrollbarView传给mainLinearLayout
		mainLinearLayout.setRelativeScrollbarView(scrollbarViewUp, scrollbarViewDown);
		normalLinearLayout = findViewById(R.id.normalLinearLayout);
		
		// 默认乐器钢琴
		keyBoardViewUp.setInstrument(0);
		keyBoardViewDown.setInstrument(0);
		scrollbarViewUp.setInstrument(0);
		scrollbarViewDown.setInstrument(0);

	    // The initial scroll can only be applied after layout, when the scroll view and its
	    // keyboard have sizes. The listener is removed on its first call so that later layout
	    // passes do not snap the keyboard back.
	    ViewTreeObserver vto = myHorizontalScrollViewDown.getViewTreeObserver();
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	    	
	        @Override
	        public void onGlobalLayout() {
	        	myHorizontalScrollViewDown.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            // Offset is SPAN_WHITEKEY_NUM (23) white keys. With a 40 px white key it scrolls
	            // to 920 px.
	            myHorizontalScrollViewDown.scrollTo(keyBoardViewDown.getResizeWhiteKeyWidth() * SPAN_WHITEKEY_NUM, 0);
	            // Invalidated so the strip redraws against the new scroll offset.
	            scrollbarViewDown.invalidate();
				myHorizontalScrollViewUp.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// The same offset for the upper keyboard, computed from its own white-key width.
				myHorizontalScrollViewUp.scrollTo(keyBoardViewUp.getResizeWhiteKeyWidth() * SPAN_WHITEKEY_NUM, 0);
				scrollbarViewUp.invalidate();
	        }
	    });
	}
	
	/**
	 * Runs on every start, so the grid, the picker dialog and all listeners are rebuilt whenever
	 * the activity becomes visible again, and each replaces the one set on the previous start.
	 */
	@Override
	protected void onStart(){
		
		super.onStart();
		
		//define grid view
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
		View menuView = inflater.inflate(R.layout.gridview, null);
		gridView = menuView.findViewById(R.id.gridView);  
		
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();       
		// Builds nine cells from instrId and instrString. A cell's position is the index later
		// used into instr and instrChosenId, so all four arrays must keep the same order and
		// length.
		for(int i = 0; i < 9; i++)       
		{       
			HashMap<String, Object> map = new HashMap<String, Object>();       
			map.put("ItemImage", instrId[i]);
			map.put("ItemText", instrString[i]); 
			lstImageItem.add(map);       
		}       
			    
		// The key array and the id array are matched pairwise, so ItemImage fills the image view
		// and ItemText fills the text view of each cell.
		SimpleAdapter saImageItems = new SimpleAdapter(this, 
				       lstImageItem,
				       R.layout.gridview_item,
				       new String[] {"ItemImage", "ItemText"}, 
				       new int[] {R.id.ItemImage, R.id.ItemText});  
			    
		// 添加并且显示  
		gridView.setAdapter(saImageItems); 
			    
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// position is the grid position, 0 to 8. The keyboards receive the mapped instrument
				// number, not the position.
				int instrumentToPlay = instr[position];
				if (isChangeUpInstr){
					keyBoardViewUp.setInstrument(instrumentToPlay);
					scrollbarViewUp.setInstrument(instrumentToPlay);
					// The coloured drawable replaces the grey one. Example: position 2 shows
					// guitar_chosen and passes 26 to the keyboard and scrollbar.
					chooseInstrUp.setImageResource(instrChosenId[position]);
					// The offset is computed after setInstrument, so it uses the white-key width
					// the keyboard reports after the change.
					myHorizontalScrollViewUp.scrollTo(keyBoardViewUp.getResizeWhiteKeyWidth() * SPAN_WHITEKEY_NUM, 0);
					scrollbarViewUp.invalidate();
				} else {
					keyBoardViewDown.setInstrument(instrumentToPlay);
					scrollbarViewDown.setInstrument(instrumentToPlay);
					chooseInstrDown.setImageResource(instrChosenId[position]);
					myHorizontalScrollViewDown.scrollTo(keyBoardViewDown.getResizeWhiteKeyWidth() * SPAN_WHITEKEY_NUM, 0);
					scrollbarViewDown.invalidate();
				}
				myDialog.dismiss(); 
				
			}      
		});
			    
		// Created only after the grid has its adapter and click listener. The dialog wraps that
		// same gridView, which is why onItemClick can close it through this field.
		myDialog = new AlertDialog.Builder(MainActivity.this)
				.setTitle(chooseInstrString)
				.setView(gridView).create();
		
		// The first press starts a recording and the second press ends it; the list is only
		// cleared when a new recording starts.
		record.setOnClickListener(new View.OnClickListener (){
			
			@Override
			public void onClick(View v){
				
				if (!isRecord){
					//如果当前不是录音状态，进行*录音*
					// Clean data firstly
					timeStampArrayList.clear();
					Toast.makeText(MainActivity.this, startRecording, Toast.LENGTH_SHORT).show();
					// Pause图片
					record.setImageResource(R.drawable.pause);
					isRecord = true;
					// Both keyboards switch together so that presses on either one are added to
					// the shared list.
					keyBoardViewUp.setIsRecord(isRecord);
					keyBoardViewDown.setIsRecord(isRecord);
				} else {
					//如果当前是录音状态，停止录音
					record.setImageResource(R.drawable.record);
					isRecord = false;
					keyBoardViewUp.setIsRecord(isRecord);
					keyBoardViewDown.setIsRecord(isRecord);
					
					// An empty list means no key event was stored while recording, so no save
					// dialog is offered.
					if (timeStampArrayList.size() == 0){
						Toast.makeText(MainActivity.this, noInput, Toast.LENGTH_SHORT).show();
					} else {
						// 输入文件名的编辑框
						final EditText editText = new EditText(MainActivity.this);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle(inputFileName);
						builder.setView(editText);
						builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// A new Midi is made for each save and is given the title and the
								// shared list; the boolean from genMidi chooses which toast is
								// shown.
								Midi midi = new Midi();
								
								String songTitle = editText.getText().toString();
								// An empty title only shows a warning. The dialog has already
								// closed, so the events stay in the list until the next record
								// press clears them.
								if (songTitle.length() == 0){
									Toast.makeText(MainActivity.this, warning, Toast.LENGTH_SHORT).show();
								} else {
									midi.setSongTitle(editText.getText().toString());
									midi.setTimeStampArrayList(timeStampArrayList);
									if (midi.genMidi()) {
										Toast.makeText(MainActivity.this, storeSucceed, Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(MainActivity.this, "write to file system failed!", Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
					    
						
						// Cancel also keeps the list as it is.
						builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.create().show();
					}
					
				}
				
			}
			
		});
		
		// Listeners are kept in fields so that the same instance can serve both instrument
		// buttons.
		load.setOnClickListener(loadClickListener);
		
		
		chooseInstrUp.setOnClickListener(chooseInstruOnClickListener);
		chooseInstrDown.setOnClickListener(chooseInstruOnClickListener);
		labelControl.setOnClickListener(labelControlOnClickListener);
		
		// 友盟应用推荐
		ExchangeViewManager appNetworkManager = new ExchangeViewManager(this, new ExchangeDataService());
		appNetworkManager.addView(7, appNetworkButton, appNetworkButton.getDrawable());
		 
	}
	
	/**
	 * Releases the shared MediaPlayer and the SoundPool returned by each keyboard's getSnd; none
	 * of them may be used after this.
	 */
	@Override
	protected void onDestroy(){
		
	    System.out.println("A onDestroy");
		
		mp.release();
		
		SoundPool sndUp = keyBoardViewUp.getSnd();
		SoundPool sndDown = keyBoardViewDown.getSnd();
		
		// 释放内存流
		sndUp.release();
		sndDown.release();
		super.onDestroy();
		
	}
	
	/**
	 * Restarts only a take that onPause paused. Clearing the flag first stops a later resume from
	 * calling start on a take that was not paused.
	 */
	@Override
	protected void onResume(){
		
		super.onResume();
		// 友盟统计分析
		MobclickAgent.onResume(this);
		if (mp != null && isPlayPaused){
			isPlayPaused = false;
			mp.start();
		}
	}
	
    /**
     * Leaving the screen ends recording the same way the record button does, but with no save
     * dialog, so the events stay in the list until the next recording clears them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState){
		// 切换界面时，不继续录音，直接停止录音
	    if (isRecord){
	    	// 如果当前是录音状态，停止录音
	    	record.setImageResource(R.drawable.record);
	    	isRecord = false;
	    	keyBoardViewUp.setIsRecord(isRecord);
	    	keyBoardViewDown.setIsRecord(isRecord);
	    }
	    super.onSaveInstanceState(outState);
    }
	
	/**
	 * Pauses only a take that is actually playing; a player that finished or never started leaves
	 * isPlayPaused false, so onResume does nothing.
	 */
	@Override
	protected void onPause(){
		
		super.onPause();
		// 友盟统计分析
		MobclickAgent.onPause(this);
		if (mp != null && mp.isPlaying()){
			mp.pause();
			isPlayPaused = true;
		}
	}
	

	
	// 切换到独奏界面
	public void changeToSolo(View view){
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, PianoHeroV3Activity.class);
		// REORDER_TO_FRONT brings an existing PianoHeroV3Activity instance forward instead of
		// stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		// The transition override is called right after startActivity so that it applies to this
		// switch.
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	
	// 改变音符标签显示
	private View.OnClickListener labelControlOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			
			// 修改图片
			if (isLabelOn){
				isLabelOn = false;
				keyBoardViewUp.setIsLabelOn(isLabelOn);
				// Each keyboard is invalidated so that it redraws with its new label setting.
				keyBoardViewUp.invalidate();
				keyBoardViewDown.setIsLabelOn(isLabelOn);
				keyBoardViewDown.invalidate();
				// The image now offers the next action: label_on while labels are hidden.
				labelControl.setImageResource(R.drawable.label_on);
			} else {	
				isLabelOn = true;
				keyBoardViewUp.setIsLabelOn(isLabelOn);
				keyBoardViewUp.invalidate();
				keyBoardViewDown.setIsLabelOn(isLabelOn);
				keyBoardViewDown.invalidate();
				labelControl.setImageResource(R.drawable.label_off);
			}
		}
	};
	
	// 改变乐器Up/Down
	private View.OnClickListener chooseInstruOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// Any view other than chooseInstrUp, including chooseInstrDown, targets the lower
			// keyboard.
			if (v.getId() == R.id.chooseInstrUp){
				isChangeUpInstr = true;
			} else {
				isChangeUpInstr = false;
			}
			// The grid's click handler reads isChangeUpInstr, so the flag must be set before the
			// dialog is shown.
			myDialog.show();
		}
	};
	
	/*
	 * 打开录音列表，可播放或删除录音
	 */
	private View.OnClickListener loadClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// Opening the list ends any recording first, as the record button does, but does not
			// offer to save.
			if (isRecord){
				// 如果当前是录音状态，停止录音
				record.setImageResource(R.drawable.record);
				isRecord = false;
				keyBoardViewUp.setIsRecord(false);
				keyBoardViewDown.setIsRecord(false);
			}
			
			// 定义一个播放的指针
			songChoose = 0;
			// 得到当前外部存储设备的状态
			String state = Environment.getExternalStorageState();
			if(state.equals(Environment.MEDIA_MOUNTED)) {
				
				// 如果文件夹不存在就创建文件夹
				File file = new File(recordPath);
				if (!file.exists()) {
					file.mkdirs();
				}
				
				// File.list returns null when the path is not a readable directory, for example
				// when mkdirs failed. It returns an empty array when no file passes the filter
				// taken from PianoHeroV3Activity.
				final String[] songsWithMidEnd = file.list(new PianoHeroV3Activity.MyFilenameFilter());
				// 如果mkdirs()创建文件不成功
				if (songsWithMidEnd == null) {
					Toast.makeText(MainActivity.this, "no such directory! mkdirs() wrong!", Toast.LENGTH_SHORT).show();
				} else if (songsWithMidEnd.length == 0) {
					Toast.makeText(MainActivity.this, noSong, Toast.LENGTH_SHORT).show();
				} else {
					String[] songs = new String[songsWithMidEnd.length];
					for (int i = 0; i < songsWithMidEnd.length; i++) {
						// Drops the last four characters of each name for display, so a
						// 9-character name shows its first 5. This relies on the filter passing
						// only names at least four characters long.
						songs[i] = songsWithMidEnd[i].substring(0, songsWithMidEnd[i].length() - 4);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(selectSong);
					// 显示歌曲名称，初始选中第一首歌曲，点击改变songChoose的值
					builder.setSingleChoiceItems(songs, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							songChoose = which;
						}
					});
					// 播放
					builder.setPositiveButton(play, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// reset returns the shared player to its idle state, so a new
								// source can be set whether it last played, finished or failed.
								// prepare blocks until ready, so start can follow at once.
								mp.reset();
								mp.setDataSource(recordPath + songsWithMidEnd[songChoose]);
								mp.prepare();
								mp.start();
							} catch (IllegalArgumentException e) {
								System.out.println("node0");
								e.printStackTrace();
							} catch (IllegalStateException e) {
								System.out.println("node1");
								e.printStackTrace();
							} catch (IOException e) {
								System.out.println("node2");
								e.printStackTrace();
							}
						}
					});
					// 删除
					builder.setNeutralButton(delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// Deletes the selected file. The list is read again on every load
							// press, so the deleted take does not appear next time.
							File file = new File(recordPath + songsWithMidEnd[songChoose]);
							file.delete();
							
						}
					});
					// 什么都不做
					builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			} else if (state.equals(Environment.MEDIA_SHARED)){//如果外部存储设备正在使用中
				Toast.makeText(MainActivity.this, "file system state: " + state + ", cannot access the media",Toast.LENGTH_SHORT).show();
			} else {
				// Any other state, such as removed or read-only, only reports the state string.
				Toast.makeText(MainActivity.this, "file system state: " + state, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/*
	 * 将assets中的文件复制到SD卡中
	 */
    public void checkFile(String assetname){
    	
		// Copies one asset into path only when no file of that name exists there, so an existing
		// file is never overwritten. assetname serves as both the asset name and the file name.
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED)) {//如果外部存储设备可用
			File file = new File(this.path);
			// 如果文件夹不存在就创建文件夹
			if (!file.exists()) {
				file.mkdirs();
			}		
			// 验证文件是否存在，如果不存在就创建
			file = new File(this.path + assetname);
			if (!file.exists()) {
				try {
					System.out.println("create file");
				    AssetManager assetManager = this.getAssets();
			        // 返回一个由assets目录下的资源数据构成的输入流
			        InputStream inputStream = assetManager.open(assetname);
					FileOutputStream outStream = new FileOutputStream(file);
					// Copies in 1024-byte chunks. read returns -1 at the end of the stream, and
					// each write uses length, so a short last chunk writes only the bytes it read.
					byte[] buffer = new byte[1024];
					int length;
					while ((length = inputStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, length);
						outStream.flush();  // 刷新缓冲的字节
					}
					outStream.close();
					inputStream.close();
				} catch (IOException e1) {
					// A partial copy is removed, so the next call copies the asset again.
					file.delete();
					e1.printStackTrace();
					System.out.println("checkFile error");
				}
			}
		} else if (state.equals(Environment.MEDIA_SHARED)){//如果外部存储设备正在使用中
			Toast.makeText(this, "file system state: " + state + ", cannot access the media",Toast.LENGTH_SHORT).show();
		} else{
			Toast.makeText(this, "file system state: " + state,Toast.LENGTH_SHORT).show();
		}
	}
}
