/*
 * SurfaceView that runs the native engine's main loop on its own thread and drives it through
 * static flags set by the surface callbacks. The thread waits for a surface size, sends it, calls
 * ALInit once per process, then repeats ALProcess frames. When PauseFlag is set, it calls
 * ALOnDestroy once; when the surface comes back, it calls ALOnRestart. Sound pause and resume
 * follow SoundPauseRequestFlag. Gamepad presence is sent to native code after the first frame and
 * whenever an input device changes.
 */
package jp.co.welletro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.view.InputDevice;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ALSurfaceView extends SurfaceView implements Runnable,SurfaceHolder.Callback { 
	/**
	 * _Width and _Height only grow and keep the largest size seen from surfaceChanged.
	 */
	public static int _Width;
	static int _Height;
		
		public static boolean SleepFlag = false;
		public static volatile boolean FocusFlag = true;
		public static volatile boolean PauseFlag = false;
	public static boolean SoundFlag = true;
	public static boolean DestroyFlag = false;
	public static volatile boolean SoundPauseRequestFlag = false;
	public static boolean SoundPauseFlag = false;
		
	/**
	 * Set to 2 after each full frame, so two draw-only frames follow once processing stops.
	 */
	public static int DrawCount=0;
	
	protected static Activity _Activity;
	public static int cnt = 0;
	
	private static volatile boolean InitSurfaceSize=false;
	private static boolean _InitWelletro = false;
    
    public static boolean _InitComplete = false;
	
	public ALSurfaceView(Activity act) 
	{
		super(act);
		
		_Activity = act;
	

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		
		InputManager inputManager = (InputManager) _Activity.getSystemService(Context.INPUT_SERVICE);
		// The device listener is registered only on API 16 and later; on earlier versions the pad
		// state comes only from the first frame.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			inputManager.registerInputDeviceListener(mInputDeviceListener, new Handler());
		}

	}
	
	private InputManager.InputDeviceListener mInputDeviceListener = new InputManager.InputDeviceListener() 
	{
		public void onInputDeviceAdded(int deviceId) 
		{
			ALSetPadEnable(UpdatePad());	
		}
		public void onInputDeviceChanged(int deviceId) 
		{
			ALSetPadEnable(UpdatePad());	
		}
		public void onInputDeviceRemoved(int deviceId) 
		{
			ALSetPadEnable(UpdatePad());	
		}
	};
	
	boolean UpdatePad(){
		InputManager inputManager = (InputManager) _Activity.getSystemService(Context.INPUT_SERVICE);

		
		boolean isconnect=false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			for (int id: inputManager.getInputDeviceIds()) 
			{
				InputDevice dev = inputManager.getInputDevice(id);
				if (dev != null) {
					int sources = dev.getSources();

					// A device counts as a pad only when all SOURCE_GAMEPAD bits are set in its
					// sources.
					if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
						isconnect=true;
					}
				}
			}
		}

		return isconnect;

	}
	
	public native void ALInit(Activity act,Surface surface,boolean horizon);
	public static native void ALOnRestart(Surface surface);
	public native void ALProcess(Activity act,boolean draw_only);
	public static native void ALOnSoundPause();
	public static native void ALOnSoundResume();
	public static native void ALOnDestroy();
	public static native void ALExit();
	public static void ALTerminate(){
		_Activity.finish();
	}
	// Touch
	public native void ALSetTouch(int fingerid,float x,float y,boolean flag);
	// Button
	public native void ALSetButton(int keycode,boolean flag);
	// Pad
	public native void ALSetPad(int button,boolean flag);
	public native void ALSetPadEnable(boolean flag);
	
	public native void ALSetScreenSize(int w,int h);








	public void run() 
	{		
		// Spins until the first surfaceChanged has recorded a size, so that the engine gets it
		// before ALInit.
		while(!InitSurfaceSize)
		{
			try{
				Thread.sleep(1);
			}catch(InterruptedException e){
				e.printStackTrace();
			}		
		}
		
		ALSetScreenSize(_Width,_Height);			//!< スクリーンサイズを渡します。
		
		// Static, so a later view or thread skips ALInit and goes straight to the loop.
		if(!_InitWelletro){
			_InitWelletro = true;
			boolean flag = false;
			Configuration config = _Activity.getResources().getConfiguration();  
			if(config.orientation==Configuration.ORIENTATION_LANDSCAPE){
				flag = true;
			}
			ALInit(_Activity,getHolder().getSurface(),flag);					//!< Android環境を各ライブラリへ設定しする
												
		}
		
		boolean firstFrame = true;
		while (_Thread != null) 
		{
			// SoundFlag is false only after ALOnDestroy; once surfaceCreated clears PauseFlag, the
			// loop waits up to 100 x 10 ms for focus, then restarts on the current surface.
			if(SoundFlag==false&&PauseFlag==false)
			{
				try{
					for(int i=0;i<100 && FocusFlag==false;i++)
					{
						Thread.sleep(10);
					}
				}catch(InterruptedException e){e.printStackTrace();}
				
				ALOnRestart(getHolder().getSurface());
				SoundFlag=true;
				DestroyFlag=false;
			}
			
	        // Resumes sound only when it was paused here and the request has been withdrawn.
	        if( !SoundPauseRequestFlag && SoundPauseFlag )
	        {
	        	ALOnSoundResume();
	        	SoundPauseFlag=false;
	        }

			if( SoundFlag==true )
			{
			    ALProcess(_Activity,false);
				DrawCount=2;
			}
			else
			{
				if(DrawCount>0)
				{			
					ALProcess(_Activity,true);
					DrawCount--;
				}
			}
		
			// The first frame marks initialization as complete and sends the current pad state.
			if(firstFrame)
			{
				firstFrame = false;
				_InitComplete = true;
                ALSetPadEnable(UpdatePad());
			}

			// DestroyFlag makes ALOnDestroy run once per pause.
			if( DestroyFlag==false&&PauseFlag==true )
			{
				ALOnDestroy();
				SoundFlag=false;
				DestroyFlag=true;
			}

            // Pauses sound once per request; SoundPauseFlag keeps it from repeating.
            if( SoundPauseRequestFlag && !SoundPauseFlag )
            {
            	ALOnSoundPause();
    			SoundPauseFlag=true;
    		}
		}
	}
	Thread _Thread = null;
	
	public void surfaceCreated(SurfaceHolder holder) 
	{ 
		// Only one loop thread per view; a later surfaceCreated only clears PauseFlag so the loop
		// restarts.
		if (_Thread == null) 
		{
			_Thread = new Thread(this);
			_Thread.start();
		}
		PauseFlag=false;
	}

	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		PauseFlag=true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		// Each side grows on its own: 1080x1920 followed by 1920x1080 leaves 1920x1920.
		if(	InitSurfaceSize==false || 
			width>_Width||
			height>_Height
		)
		{
			if(width>_Width) _Width = width;
			if(height>_Height) _Height = height;
		}

		InitSurfaceSize=true;
	}

	
}
