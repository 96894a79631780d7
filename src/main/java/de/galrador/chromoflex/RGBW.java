/*
 * Controls a Bluetooth LED device from one Activity. It connects through BluetoothService, sends
 * short text commands that end in a carriage return, and parses the status lines that come back
 * through mHandler. A ViewFlipper holds one layout per device type. setUp wires whichever child is
 * showing: a color picker plus two panels, one for the live state and one for the saved state,
 * whose listeners turn taps and drags into commands. The current and saved color, white, animation
 * and power fields are shared by the handler, the panel and picker listeners and the dialogs, and
 * each of them redraws by calling setUp again. The chosen layout and the last connected address
 * are kept in SharedPreferences.
 */
package de.galrador.chromoflex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import de.galrador.chromoflex.views.ColorPanelView;
import de.galrador.chromoflex.views.ColorPanelView1CH;
import de.galrador.chromoflex.views.ColorPanelViewDynW;
import de.galrador.chromoflex.views.ColorPickerView1CH;
import de.galrador.chromoflex.views.ColorPickerViewDynW;
import de.galrador.chromoflex.views.ColorPickerViewRGB3Channel;
import de.galrador.chromoflex.views.ColorPickerViewRGBW4Channel;

/**
 * Main Activity that controls the LED device over Bluetooth.
 */
public class RGBW extends Activity {
    // Debugging
    private static final String TAG = "Chromoflex BT";
    private static final boolean D = false;
    /**
     * Request code for the name editor. onActivityResult matches it, checks the returned name and
     * sends it as a NAME command.
     */
    private final int NAMECHANGE = 11;
    /**
     * Request code for the PIN editor. onActivityResult checks the returned PIN and sends it as a
     * PIN command.
     */
    private final int PINCHANGE = 12;
    
    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 3;
    /**
     * A received line arrives with this code and its text in msg.obj. mHandler parses it only when
     * arg1 is positive.
     */
    public static final int MESSAGE_READ = 4;
    public static final int MESSAGE_WRITE = 5;
    /**
     * Brings the connected device's name in the Bundle key DEVICE_NAME. mHandler stores the name
     * and then asks the device for a status report.
     */
    public static final int MESSAGE_DEVICE_NAME = 6;
    /**
     * Brings text under the key TOAST, which mHandler shows as a short toast.
     */
    public static final int MESSAGE_TOAST = 7;

    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Result of the system prompt to turn Bluetooth on, started in onStart. Success calls
     * setupChat; any other result ends the Activity.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    // Dialog ids
    private static final int DIALOG_LIST1 = 8;
    /**
     * Shown instead of DIALOG_LIST1 while an animation is running. In this list the first item
     * maps to program 0.
     */
    private static final int DIALOG_LIST2 = 9;
    /**
     * The layout chooser. Picking an item switches the ViewFlipper child, stores the choice and
     * sends an L command.
     */
    private static final int DIALOG_LIST3 = 10;

    /**
     * Name of the preferences file. It holds the key "adres" (last connected address) and the key
     * "layout" (ViewFlipper child index).
     */
    public static final String PREFS_NAME = "Chromoflex";
    public static final String RED_TEXT = "new_red_name";
    public static final String INTENT_DATA_INITIAL_COLOR = "color";
	
	public static final String RESULT_COLOR = "color";
    // Layout Views
    private TextView mTitle;
    /**
     * Appended to the title once connected and passed to the name editor as the current name.
     * onActivityResult compares a returned name with it.
     */
    private String mConnectedDeviceName = "not connected";
    /**
     * Created in setupChat and emptied after each send, so sendMessage relies on setupChat having
     * run first.
     */
    private StringBuffer mOutStringBuffer;
    /**
     * Chooses the options menu. It is 1 after the state reaches connected and 0 after listening,
     * none, onStop or the disconnect item; onPrepareOptionsMenu reads it.
     */
    private int menuType = 0;
    /**
     * Running program number as reported or chosen, with 0 meaning a plain color. Any value above
     * 0 zeroes the color fields and adds "A<n>" to the state label.
     */
    private int animation = 0;
    /**
     * saved_animation and saved_power_state hold the same two facts for the stored state, which
     * the old panel shows and restores.
     */
    private int saved_animation = 0;
    /**
     * Device type digit from a full status report. It is used directly as the ViewFlipper child
     * index and matches the DEV_ constants.
     */
    private int device_type = 0;
    /**
     * Power flag: 0 is off and 1 is on. The live panel's click flips it and sends O1 or O0; other
     * values are left alone.
     */
    private int power_state = 0;
    /**
     * Saved counterpart of power_state. The old panel's click sends it back as "O<n>\r".
     */
    private int saved_power_state = 0;
    
    
    // layout variables
    private ColorPanelView mOldColorPanel;
	/**
	 * Each device layout has its own pair of panels and its own picker. setUp looks up and wires
	 * only the set that belongs to the displayed child.
	 */
	private ColorPanelView mNewColorPanel;
	/** 
	 * A color picker custom view which lets the user select a color. 
	 */
	private ColorPickerViewRGBW4Channel mColorPickerView;
    /**
     * Views for the DEV_RGB layout, which uses the three-channel picker class.
     */
    private ColorPanelView mOldColorPanelnW;
	private ColorPanelView mNewColorPanelnW;
	/** 
	 * A color picker custom view which lets the user select a color. 
	 */
	private ColorPickerViewRGB3Channel mColorPickerViewnW;
    /**
     * Views for the DEV_4CH_RGBW layout, with the four-channel picker class.
     */
    private ColorPanelView mOldColorPanelrgbw4ch;
	private ColorPanelView mNewColorPanelrgbw4ch;
	/** 
	 * A color picker custom view which lets the user select a color. 
	 */
	private ColorPickerViewRGBW4Channel mColorPickerViewrgbw4ch;
	/*----------------------------------RGB 3ch-------------*/
    private ColorPanelView mOldColorPanelrgb3ch;
	/**
	 * Views for the DEV_3CH_RGB layout.
	 */
	private ColorPanelView mNewColorPanelrgb3ch;
	/** 
	 * A color picker custom view which lets the user select a color. 
	 */
	private ColorPickerViewRGB3Channel mColorPickerViewrgb3ch;
    /**
     * The dynamic white layout has its own panel class, ColorPanelViewDynW, as well as its own
     * picker.
     */
    private ColorPanelViewDynW mOldColorPaneldw;
	private ColorPanelViewDynW mNewColorPaneldw;
	/** 
	 * A color picker custom view which lets the user select a color. 
	 */
	private ColorPickerViewDynW mColorPickerViewdw;	
	/*------------------1ch-------------*/
    private ColorPanelView1CH mOldColorPanel1CH;
	/**
	 * Views for the single-channel layout. Its picker listener reads only the red component.
	 */
	private ColorPanelView1CH mNewColorPanel1CH;
	/** 
	 * A color picker custom view which lets the user select a color. 
	 */
	private ColorPickerView1CH mColorPickerView1CH;
    
    /**
     * setUp picks its case by comparing getDisplayedChild() with these values, so flipper child n
     * is wired as device type n. The status parser and the layout dialog use the same numbers.
     */
    private final int DEV_RGBW = 0;  
    private final int DEV_RGB = 1;  
    private final int DEV_4CH_RGBW = 2;  
    private final int DEV_3CH_RGB = 3;  
    private final int DEV_DYNAMIC_WHITE = 4;  
    private final int DEV_MONO = 5;  
    
    // ProgressDialog
    private ProgressDialog progressDialog;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the Bluetooth service
    private BluetoothService mBluetoothService = null;
    /**
     * Holds the address picked in DeviceListActivity until the connected state, when mHandler
     * writes it under "adres". onCreate seeds it from that same key.
     */
    private String adresdozapisania;
    
    //ViewFlipper
    private ViewFlipper vf;
    /**
     * Child index read from the "layout" preference at start, before any status report can change
     * it.
     */
    private int nr_zapisanego_layoutu;
    
    String buf = null;
    
    boolean jestStart = false;
    boolean caly = false;
    
    /**
     * Working string for outgoing commands. Most handlers build a command into it and then pass it
     * to sendMessage.
     */
    String message = "nothing";
    String bufor;
    /**
     * Stage flag. It is 0 at start, 1 once setupChat has made the service, and 2 at the end of any
     * setUp case. Picker listeners send commands only when it is 2.
     */
    int startowy = 0;
    /**
     * Alpha for the current color passed to setUp. Both alpha fields stay at 255, so the colors
     * are always opaque.
     */
    int alpha = 255;
    int alpha2 = 255;
    /**
     * Current color channels in 0–255, and white in the scale the device reports. The parser,
     * listeners, panels and dialogs all read and write these.
     */
    int red, green, blue, white;
    /**
     * Saved-state copies of the four values above. The old panel shows them and its click sends
     * them back to the device.
     */
    int sred, sgreen, sblue, swhite;
    
    /**
     * Last K, SW or PROG command sent by a picker listener or an effect dialog. Listeners skip a K
     * or SW command equal to it, so dragging over the same value sends nothing twice in a row.
     */
    String lastMessage="nothing";
    String lastMessage2="nothing";
    
	/**
	 * Sets up the window, restores the last layout and fails fast when there is no Bluetooth
	 * adapter. The custom title feature is requested before setContentView and filled in after it,
	 * which is the order the window API requires. A "Launching..." dialog stays up until mHandler
	 * sees the listening or connected state.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_rgbw);
        // Starting colors for setUp, as opaque ARGB values: black for most layouts, and red for
        // the dynamic white layout below.
        int initialColor = 0xFF000000;
        int initialWhite =  0xFF000000;
        int initialsColor = 0xFFFF0000;
        int initialsWhite =  0xFFFF0000;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Set up the custom title
        mTitle = findViewById(R.id.title_left_text);
        // The dialog cannot be cancelled. mHandler dismisses it on state 1 or 3.
        progressDialog = ProgressDialog.show(this, "Launching...", "Please wait...", false, false);
    	adresdozapisania = settings.getString("adres", "null");
        
        mTitle.setText(R.string.app_name);
        // mTitle now points at the right-hand title text. This is the view mHandler later rewrites
        // with the connection state.
        mTitle = findViewById(R.id.title_right_text);
        
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // get ViewFlipper from layout
        vf = this.findViewById(R.id.view_flipper);
        // Shows the layout that was last chosen or reported, so the first setUp call wires the
        // right views.
        nr_zapisanego_layoutu = settings.getInt("layout", 0);
        vf.setDisplayedChild(nr_zapisanego_layoutu);
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // finish() and return end setup here, so no buttons are wired and setUp is never
            // called.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {
        	// The dynamic white layout starts from the red defaults; every other layout starts
        	// from black.
        	if (vf.getDisplayedChild() == DEV_DYNAMIC_WHITE) {
        		setUp(initialsColor, initialsColor, initialsWhite, initialsWhite);
        	}
        	else
        		setUp(initialColor, initialColor, initialWhite, initialWhite);
        	
        	 // Each layout has its own menu button. All six open the same options menu, and its
        	 // content depends on menuType.
        	 Button btn1 = findViewById(R.id.menu_b1);
             btn1.setOnClickListener(new OnClickListener() {
                 public void onClick(View v) {
                     openOptionsMenu();
                 }
             });
             Button btn2 = findViewById(R.id.menu_b2);
             btn2.setOnClickListener(new OnClickListener() {
                 public void onClick(View v) {
                     openOptionsMenu();
                 }
             });
             Button btn3 = findViewById(R.id.menu_b3);
             btn3.setOnClickListener(new OnClickListener() {
                 public void onClick(View v) {
                     openOptionsMenu();
                 }
             });
             Button btn4 = findViewById(R.id.menu_b4);
             btn4.setOnClickListener(new OnClickListener() {
                 public void onClick(View v) {
                     openOptionsMenu();
                 }
             });
             Button btn5 = findViewById(R.id.menu_b5);
             btn5.setOnClickListener(new OnClickListener() {
                 public void onClick(View v) {
                     openOptionsMenu();
                 }
             });
             Button btn6 = findViewById(R.id.menu_b6);
             btn6.setOnClickListener(new OnClickListener() {
                 public void onClick(View v) {
                     openOptionsMenu();
                 }
             });
        }
    }
    /**
     * Asks to turn Bluetooth on if it is off; otherwise it creates the service once. onStart runs
     * on every return to this Activity, so each return also resets the current and saved colors
     * and white to zero and redraws. The next status report fills them in again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        // Otherwise, setup the chat session
        } else {
            // The null check keeps a single BluetoothService across stop and start cycles; onStop
            // only stops it.
            if (mBluetoothService == null) setupChat();
        }
        sred = 0;
        red = 0;
        sgreen = 0;
        green = 0;
        sblue = 0;
        blue = 0;
        swhite = 0;
        white = 0;
        // With alpha 255 and zero channels, both panels get opaque black, and white 0.
        setUp(Color.argb(alpha, sred, sgreen, sblue), Color.argb(alpha2, sred, sgreen, sblue), swhite, swhite);
    }

    /**
     * Restarts the service when its state is 0. That covers both returning from the enable prompt
     * and coming back after onStop stopped it.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mBluetoothService != null) {
            // Only if the state is 0 (none), do we know that we haven't started already
            if (mBluetoothService.getState() == 0) {
              // Start the Bluetooth services
              mBluetoothService.start();
            }
        }
    }

    /**
     * Creates the service with mHandler so that its events reach handleMessage, and moves startowy
     * from 0 to 1.
     */
    private void setupChat() {
        // Initialize the BluetoothService to perform bluetooth connections
        mBluetoothService = new BluetoothService(this, mHandler);
        startowy = 1;

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    /**
     * Stops the service whenever the Activity leaves the screen, including while the name, PIN or
     * device list screens are open, and switches back to the disconnected menu.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mBluetoothService != null) mBluetoothService.stop();
        menuType = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth services
        if (mBluetoothService != null) mBluetoothService.stop();
    }

    /**
     * Sends a message
     * @param message  A string of text to send.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected (state 3) before trying anything
        if (mBluetoothService.getState() != 3) {
            // State 3 is connected. In any other state the message is dropped without notice, so
            // commands sent while disconnected are lost rather than queued.
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothService to write
            byte[] send = message.getBytes();
            // getBytes uses the platform default charset. The commands built here are made of
            // letters, digits, '=' and the carriage return.
            mBluetoothService.write(send);
            
            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
        }
    }

    // The Handler that gets information back from the BluetoothService
    @SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
        // Dispatches on msg.what. State changes update the title, the progress dialog, menuType
        // and the stored address. Reads parse status reports and redraw. The device name triggers
        // a status request, and toasts are shown as they come.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                // On connect the pending address is committed under "adres", so the "connect last"
                // menu item can reuse it.
                case 3: // connected
                    mTitle.setText(R.string.title_connected_to);
                    progressDialog.dismiss();
                    mTitle.append(mConnectedDeviceName);
                    menuType = 1;
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                	SharedPreferences.Editor editor = settings.edit();
                	editor.putString("adres", adresdozapisania);
                	editor.commit();
                    break;
                case 2: // connecting
                    mTitle.setText(R.string.title_connecting);
                    // A new progress dialog replaces the field. The listening or connected state
                    // dismisses it.
                    progressDialog = ProgressDialog.show(RGBW.this, "Connecting...", "Please wait...", false, false);
                    break;
                // Listening dismisses the dialog and then shares the not-connected handling with
                // state 0.
                case 1: // listening
                    progressDialog.dismiss();
                    // fall through
                case 0: // none
                    mTitle.setText(R.string.title_not_connected);
                    menuType = 0;
                    break;
                }
                break;
            case MESSAGE_READ:
                String readMessage = (String) msg.obj;

                if (msg.arg1 > 0){
                	// A full status report uses fixed columns and is 43 characters long. A shorter
                	// line or a non-digit in any field is no whole report, and is dropped.
                	try {
                	// An "R" report carries colors and status; an "S" report carries status only.
                	// The "R" test comes first, so a line that contains both letters is parsed as
                	// an R report.
                	if (readMessage.contains("R")) {
                 	
                		// Single status digits sit at columns 34, 36, 38, 40 and 42: device type,
                		// animation, power, saved animation and saved power.
                		device_type = Integer.parseInt(readMessage.substring(34, 35));
                		animation = Integer.parseInt(readMessage.substring(36, 37));
                		power_state = Integer.parseInt(readMessage.substring(38, 39));
                		saved_animation = Integer.parseInt(readMessage.substring(40, 41));
                		saved_power_state = Integer.parseInt(readMessage.substring(42, 43));
                		
                		// While an animation runs, the color fields are zeroed instead of read, so
                		// the picker and live panel show black.
                		if (animation > 0) {
                			red = 0;
                			green = 0;
                			blue = 0;
                			white = 0;
                		}
                		else {
                			// Three-digit fields at columns 2, 6, 10 and 14 hold red, green, blue
                			// and white. Columns 18 to 33 repeat the same layout for the saved
                			// state.
                			String Rstr = readMessage.substring(2,5);
                			String Gstr = readMessage.substring(6,9);
                			String Bstr = readMessage.substring(10,13);
                			String Wstr = readMessage.substring(14,17);
                			// Color fields are 0–100 and are scaled to 0–255 by a float multiply
                			// that truncates, then clamped. For example, "050" gives 50 × 2.55f =
                			// 127.5, stored as 127, and "101" gives 257, which is clamped to 255.
                			red = (int)(Integer.parseInt(Rstr)*2.55f);
                			if (red > 255)
                				red = 255;
                			blue = (int)(Integer.parseInt(Bstr)*2.55f);
                			if (blue >255)
                				blue = 255; 
                			green = (int)(Integer.parseInt(Gstr)*2.55f);
                			if (green > 255)
                				green = 255; 
                			// White keeps the reported value unscaled. Only a value above 100 is
                			// replaced by 255.
                			white = Integer.parseInt(Wstr);
                			if (white > 100)
                				white = 255; 
                		}
                		if (saved_animation > 0) {
                			sred = 0;
                			sgreen = 0;
                			sblue = 0;
                			swhite = 0;
                		}
                		else {
                			String savedRstr = readMessage.substring(18,21);
                			String savedGstr = readMessage.substring(22,25);
                			String savedBstr = readMessage.substring(26,29);
                			String savedWstr = readMessage.substring(30,33);
                			// Saved colors are scaled the same way but not clamped, and saved
                			// white is taken as it is.
                			sred = (int)(Integer.parseInt(savedRstr)*2.55f);
                			sblue = (int)(Integer.parseInt(savedBstr)*2.55f);
                			sgreen = (int)(Integer.parseInt(savedGstr)*2.55f);
                			swhite = Integer.parseInt(savedWstr);
                		}
                		
                		// The reported device type is stored and shown, so the next launch opens
                		// the same layout. setUp then rewires that layout with the parsed values.
                		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                		SharedPreferences.Editor editor = settings.edit();
                		editor.putInt("layout", device_type);
                		editor.commit();
                		vf.setDisplayedChild(device_type);

                		// The current color gets the alpha field and the saved color a fixed 255;
                		// white values go through unchanged.
                		setUp(Color.argb(alpha, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
                	}
                	else if (readMessage.contains("S")) {
                		// A short status line has the same five digits at columns 2, 4, 6, 8 and
                		// 10. Only the fields change here; nothing is stored or redrawn until the
                		// next setUp.
                		device_type = Integer.parseInt(readMessage.substring(2, 3));
                		animation = Integer.parseInt(readMessage.substring(4, 5));
                		power_state = Integer.parseInt(readMessage.substring(6, 7));
                		saved_animation = Integer.parseInt(readMessage.substring(8, 9));
                		saved_power_state = Integer.parseInt(readMessage.substring(10, 11));
                	}
                	} catch (IndexOutOfBoundsException | NumberFormatException e) {
                		// not a whole report
                	}
                }
                    
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "Connected to "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
       		    // Each posted runnable requests a full status report 100 ms after the name
       		    // arrives. The reply is handled by MESSAGE_READ, which redraws the layout.
       		    new Handler().postDelayed(new Runnable() {
       		        public void run() {
       		        	RGBW.this.sendMessage("R1\r");
       		        }
       		    }, 100);
    		    new Handler().postDelayed(new Runnable() {
    		        public void run() {
    		        	RGBW.this.sendMessage("R1\r");
    		        }
    		    }, 100);
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
    /**
     * Handles four request codes: the name editor, the PIN editor, the device list and the enable
     * prompt. Name and PIN are checked here and sent through sendMessage, which drops them when
     * not connected. The toast asks the user to reconnect after a send.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
         case NAMECHANGE:
            if (resultCode == Activity.RESULT_OK) {
            	// A name passes when it is under 16 characters, does not start or end with a space
            	// or hyphen, and uses only letters, digits and spaces. For example, "Desk Lamp 2"
            	// becomes "NAME=Desk Lamp 2\r".
            	String newName = data.getExtras().getString("name");
            	if (newName.length() < 16 ){
            		if (!newName.startsWith(" ")){
                		if (!newName.startsWith("-")){
                			if (!newName.endsWith("-")){
                				if (!newName.endsWith(" ")) {
                					if (newName.matches("[a-zA-Z0-9 ]*")) {
                						//alfa OK
                						if (!newName.equals(mConnectedDeviceName)) {
                							// Only a name that differs from mConnectedDeviceName
                							// is sent; sending the same name just shows a toast.
                							message = "NAME=" + data.getExtras().getString("name") + "\r";
                							sendMessage(message);
                							Toast.makeText(this, "Please reconnect to take effect", Toast.LENGTH_LONG).show();
                						}
                						else {
                            				Toast.makeText(this, "Name change has no effect", Toast.LENGTH_LONG).show();
                            			}
                					}
                				}
                				else {
                					Toast.makeText(this, "Invalid name", Toast.LENGTH_LONG).show();
                    			}
                			}
                			else {
            					Toast.makeText(this, "Invalid name", Toast.LENGTH_LONG).show();
                			}
                		}
                		else {
        					Toast.makeText(this, "Invalid name", Toast.LENGTH_LONG).show();
            			}
            		}
            		else {
    					Toast.makeText(this, "Invalid name", Toast.LENGTH_LONG).show();
        			}
            	}
            	else {
            		Toast.makeText(this, "Invalid name", Toast.LENGTH_LONG).show();
            	}
            }
    		break;
         case PINCHANGE:
        	 if (resultCode == Activity.RESULT_OK) {
        		 // A PIN needs 4 to 8 digits. "1234" is sent as "PIN=1234\r", while "123" (too
        		 // short) and "123456789" (too long) are refused.
        		 String pinstring = data.getExtras().getString("pin");
        		 if ((pinstring.length() < 9) && (pinstring.length() > 3)){
        			if (pinstring.matches("[0-9]*")) {
      					//digit ok
       					message = "PIN=" + data.getExtras().getString("pin") + "\r";
    					sendMessage(message);
    					Toast.makeText(this, "Please reconnect to take effect", Toast.LENGTH_LONG).show();
    				} 
        			else {
    					Toast.makeText(this, "Invalid PIN", Toast.LENGTH_LONG).show();
    				}
        		 }
        		 else {
        			 Toast.makeText(this, "Invalid PIN", Toast.LENGTH_LONG).show();
        		 }
             }
        	 break;
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras()
                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // Kept until the connected state, when mHandler writes it to preferences. An
                // attempt that never connects leaves the stored address as it was.
                adresdozapisania = address;
                // Get the BluetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                mBluetoothService.connect(device);
            }
            break;
        // When Bluetooth was off in onStart, this is where the service is created. A refusal shows
        // a toast and ends the Activity.
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a chat session
                setupChat();
            } else {
                // User did not enable Bluetooth or an error occurred
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Inflates the disconnected menu. onPrepareOptionsMenu clears and refills it before every
     * showing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true;
    }
    /**
     * Wires the layout shown in the ViewFlipper and paints it. color and bialy go to the picker
     * and live panel; savedcolor and savedbialy go to the old panel. Each case looks up its views,
     * attaches click, long-click and picker listeners, sets the labels and colors, and sets
     * startowy to 2. Handlers call setUp again to redraw, so the listeners are replaced on each
     * call.
     */
    public void setUp(int color, int savedcolor, int bialy, int savedbialy) {
        switch (vf.getDisplayedChild()) {
        
		// Full RGBW layout. A tap on the live panel toggles power, a long press asks for a full
		// report, a tap on the saved panel restores the saved state, and a long press on it stores
		// the current state.
		case DEV_RGBW:
			mColorPickerView = findViewById(R.id.color_picker_view);
			mOldColorPanel = findViewById(R.id.old_color_panel);
			mNewColorPanel = findViewById(R.id.new_color_panel);
			
			mNewColorPanel.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		// Power flips between 0 and 1 with O1 or O0. Any other value sends no O
		    		// command, but R2 is still posted below.
		    		switch (power_state) {
		    			case 0: power_state = 1;
		    					sendMessage("O1\r");
		    					if (animation > 0) {
		    						mNewColorPanel.setText("State: A" + Integer.toString(animation) + "/ON");
		    					}else
		    						mNewColorPanel.setText("State: ON");
		    					break;
		    			case 1: power_state = 0;
		    					sendMessage("O0\r");
		    					if (animation > 0) {
			        				mNewColorPanel.setText("State: A" + Integer.toString(animation) + "/OFF");
			        			}else
			        				mNewColorPanel.setText("State: OFF");
		    					break;
		    			default: break;
		    		}	
		    		  // R2 is posted 100 ms after the O command rather than sent straight away.
		    		  Handler handlerread = new Handler();
				      handlerread.postDelayed(new Runnable() {
				        public void run() {
				        	sendMessage("R2\r");
				        }
				      }, 100);

		    	}});
		    mNewColorPanel.setOnLongClickListener(new OnLongClickListener() {
		    	public boolean onLongClick(View v) {
		    		// Sends the same R1 request that follows a new connection.
		    		sendMessage("R1\r");
		    		
		    		return true;
		    	}});
		    mOldColorPanel.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		// Restores the saved state: the saved values become the current ones, the
		    		// saved power is sent, and then either the saved animation or the saved color
		    		// and white.
		    		red = sred;
		    		green = sgreen;
		    		blue = sblue;
		    		white = swhite;
		    		animation = saved_animation;
		    		power_state = saved_power_state;
		    		// O0 or O1 goes out first, so power is set before the program or the color.
		    		sendMessage("O" + Integer.toString(saved_power_state) + "\r");
		    		// With a saved animation, both color sets are zeroed and the program is
		    		// resent. For example, saved_animation 3 sends "PROG=3\r".
		    		if (saved_animation > 0){
		    			animation = saved_animation;
		    			sred = 0;
		        		red = 0;
		        		sgreen = 0;
		        		green = 0;
		        		sblue = 0;
		        		blue = 0;
		        		swhite = 0;
		        		white = 0;
	    				sendMessage("PROG=" + Integer.toString(animation) + "\r");
		    		} else{
		    		
		        	// K command: each channel is divided by 2.55 to get back to 0–100, truncated
		        	// and written in hex, with a leading 0 when the percentage is 16 or less. A
		        	// saved (255, 0, 0) gives 100, 0 and 0, and so "K640000\r".
		        	message = "K" + 
		    			(Math.abs(sred/2.55f) > 16 ? "" + Integer.toHexString((int)(sred/2.55)) : ("0"+ Integer.toHexString((int)(sred/2.55)))) +
		    			(Math.abs(sgreen/2.55f) > 16 ? "" + Integer.toHexString((int)(sgreen/2.55)) : ("0"+ Integer.toHexString((int)(sgreen/2.55)))) + 
		    			(Math.abs(sblue/2.55f) > 16 ? "" + Integer.toHexString((int)(sblue/2.55)) : ("0"+ Integer.toHexString((int)(sblue/2.55)))) +"\r";
		    		sendMessage(message);
		    		// SW carries white in hex without scaling, padded with a 0 when it is 15 or
		    		// less. swhite 100 sends "SW64\r" and 5 sends "SW05\r".
		    		message = "SW" + (swhite > 15 ? "" + Integer.toHexString(swhite) : ("0"+ Integer.toHexString(swhite)))+ "\r";
		    		sendMessage(message);
		    		}
		    		// The report request is delayed 100 ms here as well, after the restore
		    		// commands.
		    		Handler handlerread = new Handler();
				      handlerread.postDelayed(new Runnable() {
				        public void run() {
				        	sendMessage("R2\r");
				        }
				      }, 100);
		    		// Redraws with the saved color on both panels. The next two lines set the live
		    		// panel and the picker once more after setUp returns.
		    		setUp(Color.rgb(sred, sgreen, sblue), Color.rgb(sred, sgreen, sblue), swhite, swhite);
		    		mNewColorPanel.setColor(Color.rgb(sred, sgreen, sblue), swhite);
		        	mColorPickerView.setColor(Color.rgb(sred, sgreen, sblue), swhite, true);
		    	}});
		    // Stores the current state as the saved one and sends W. During an animation both
		    // color sets are zeroed and "PROG=<n>" is sent first. Without one, the current color
		    // and white are copied into the saved fields. Returning true stops the long press from
		    // also counting as a tap.
		    mOldColorPanel.setOnLongClickListener(new OnLongClickListener() {
		    	public boolean onLongClick(View v) {
		    		if (animation > 0) {
		    			sendMessage("PROG=" + Integer.toString(animation) + "\r");
		    			red = 0;
		        		sred = 0;
		        		green = 0;
		        		sgreen = 0;
		        		blue = 0;
		        		sblue = 0;
		        		white = 0;
		        		swhite = 0;
		        		saved_animation = animation;
		    		    saved_power_state = power_state;
		    			setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
		    		}
		    		else if (animation == 0) {
		    			sred = red;
		        		sgreen = green;
		        		sblue = blue;
		        		swhite = white;
		        		saved_animation = animation;
		        		saved_power_state = power_state;
		    		    setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
		    		}
		    		// W is sent in both branches, after any PROG command.
		    		message = "W\r";
					sendMessage(message);
		    		return true;
		    	}});
		    
		    ((LinearLayout)mOldColorPanel.getParent()).setPadding(
					Math.round(mColorPickerView.getDrawingOffset()), 
					0, 
					Math.round(mColorPickerView.getDrawingOffset()), 
					0
				);
			

		    
		    // Runs on each picker change, but sends nothing until startowy is 2. A color change
		    // sends K and a white change sends SW; either one ends a running animation with
		    // PROG=0. The label and the live panel are refreshed on every call.
		    mColorPickerView.setOnColorChangedListener(new ColorPickerViewRGBW4Channel.OnColorChangedListener() {
	    	    public void onColorChanged(int color, int new_white) {			    	    	    
	    	    	    if (startowy == 2) {
	    	    	    	// Dividing both sides by 2.55 does not change whether they are equal,
	    	    	    	// so this tests whether any raw 0–255 channel differs from the
	    	    	    	// picker's.
	    	    	    	if (Math.abs(red/2.55) != Math.abs(Color.red(color)/2.55) || Math.abs(green/2.55) !=  Math.abs(Color.green(color)/2.55) || Math.abs(blue/2.55) !=  Math.abs(Color.blue(color)/2.55)) {    	    	    	    	    
		    	    	    // The shift binds tighter than the mask, so this is (color >> 16) &
		    	    	    // 0xFF, the red channel.
		    	    	    red = color >> 16 & 0xFF;
		    	    	    green = Color.green(color);
		    	    	    blue = Color.blue(color);
		    	    	    // Same encoding as the restore. A picker color of (128, 20, 0) gives
		    	    	    // 50, 7 and 0, and so "K320700\r".
		    	    	    message = "K" + 
	    	    	    			(Math.abs(red/2.55f) > 16 ? "" + Integer.toHexString((int)(red/2.55)) : ("0"+ Integer.toHexString((int)(red/2.55)))) +
	    	    	    			(Math.abs(green/2.55f) > 16 ? "" + Integer.toHexString((int)(green/2.55)) : ("0"+ Integer.toHexString((int)(green/2.55)))) + 
	    	    	    			(Math.abs(blue/2.55f) > 16 ? "" + Integer.toHexString((int)(blue/2.55)) : ("0"+ Integer.toHexString((int)(blue/2.55)))) +"\r";
		    	    	    // When the new color is black, "K000000\r" is also posted 30 ms later,
		    	    	    // in addition to the immediate send below.
		    	    	    if (!message.equals(lastMessage)) {
		    	    		if (red == 0 && green == 0 && blue == 0) {
		    	    			 Handler handlerread = new Handler();
							      handlerread.postDelayed(new Runnable() {
							        public void run() {
							        	sendMessage("K000000\r");
							        }
							      }, 30);	    		
		    	    		}
		    	    	}
		    	    	    // lastMessage is shared by K and SW commands, so a command is skipped
		    	    	    // only when it matches the one sent just before it.
		    	    	    if (!message.equals(lastMessage)){
			    	    	    lastMessage = message;
			    	    	    sendMessage(message);
		    	    	    }
		    	    	    // Picking a color ends any running animation on the device.
		    	    	    if (animation != 0) {
		    	    	    	animation = 0;
		    	    	    	sendMessage("PROG=0\r");
		    	    	    }
	    	    		}	
		    	    	    // White is checked even when the color did not change, and new_white
		    	    	    // is sent unscaled.
		    	    	    if (white != new_white) {
		    	    	    	if (animation != 0) {
		    	    	    		animation = 0;
		    	    	    		sendMessage("PROG=0\r");
		    	    	    	}
		    	    	    	white = new_white;
		    	    	    	message = "SW" + (white > 15 ? "" + Integer.toHexString(white) : ("0"+ Integer.toHexString(white)))+ "\r";
		    	    	    	if (!message.equals(lastMessage)){
			    	    	    	lastMessage = message;
			    	    	    	sendMessage(message);
		    	    	    	}
		    	    	    	}	
		    	    	    } 
		    	    	// The label is rebuilt on every change because the code above may have
		    	    	// just cleared the animation.
		    	    	if (power_state == 0) {
		    	    		if (animation > 0) {
		    	    			mNewColorPanel.setText("State: A" + Integer.toString(animation) + "/OFF");
		    	    		}else
		    	    			mNewColorPanel.setText("State: OFF");
		    	    		
		    	    	}
		    	    	else if (power_state == 1) {
		    	    		if (animation > 0) {
		    	    			mNewColorPanel.setText("State: A" + Integer.toString(animation) + "/ON");
		    	    		}else
		    	    			mNewColorPanel.setText("State: ON");
		    	    	}	    	    		    
			    // The live panel follows the picker even when startowy is below 2 and nothing was
			    // sent.
			    mNewColorPanel.setColor(color, new_white);
	    	    }
	    	});
		    // Labels read "State: ON" or "State: OFF", or "State: A2/ON" while program 2 runs. A
		    // power_state other than 0 or 1 leaves the label unchanged.
		    if (power_state == 0) {
		    	if (animation > 0) {
		    		mNewColorPanel.setText("State: A" + Integer.toString(animation) + "/OFF");
		    	}else
		    		mNewColorPanel.setText("State: OFF");
		    }else if (power_state == 1) {
		    	if (animation > 0) {
		    		mNewColorPanel.setText("State: A" + Integer.toString(animation) + "/ON");
		    	}else
		    		mNewColorPanel.setText("State: ON");
		    }
		    // The saved panel shows the saved pair in the same way, with a "Saved:" prefix.
		    if (saved_power_state == 0) {
		    	if (saved_animation > 0) {
		    		mOldColorPanel.setText("Saved: A" + Integer.toString(saved_animation) + "/OFF");
		    	}else
		    		mOldColorPanel.setText("Saved: OFF");
		    }else if (saved_power_state == 1) {
		    	if (saved_animation > 0) {
		    		mOldColorPanel.setText("Saved: A" + Integer.toString(saved_animation) + "/ON");
		    	}else
		    		mOldColorPanel.setText("Saved: ON");
		    }
		    
		    // Colors are set after the listeners are attached. startowy becomes 2 only at the end
		    // of the case.
		    mOldColorPanel.setColor(savedcolor, savedbialy);
		    mColorPickerView.setColor(color, bialy, true);		    				    				    			
	    	mColorPickerView.setSliderTrackerColor(0xFFCECECE);
	    	mColorPickerView.setBorderColor(0xFF7E7E7E);
			mOldColorPanel.setBorderColor(mColorPickerView.getBorderColor());
			mNewColorPanel.setBorderColor(mColorPickerView.getBorderColor());
			startowy = 2;
			break;
		//end of case 0
		case DEV_RGB: 
			
			// RGB layout with the three-channel picker. Its handlers match the RGBW case, except
			// that the power toggle uses if/else and the R2 requests go out immediately instead of
			// 100 ms later.
			mColorPickerViewnW = findViewById(R.id.color_picker_viewnW);
			mOldColorPanelnW = findViewById(R.id.old_color_panelnW);
			mNewColorPanelnW = findViewById(R.id.new_color_panelnW);
			
			mNewColorPanelnW.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		// Only 0 and 1 are toggled; for any other power_state only R2 is sent.
		    		if (power_state == 1) {
		    			sendMessage("O0\r"); 
		    			power_state = 0;
		    			if (animation > 0) {
		    				mNewColorPanelnW.setText("State: A" + Integer.toString(animation) + "/OFF");
		    			}else
		    				mNewColorPanelnW.setText("State: OFF");
		    		}
		    		else if (power_state == 0) {
		    			sendMessage("O1\r");
		    			power_state = 1;
		    			if (animation > 0) {
		    				mNewColorPanelnW.setText("State: A" + Integer.toString(animation) + "/ON");
		    			}else
		    				mNewColorPanelnW.setText("State: ON");
		    		}  
		    		
		    		// Sent immediately, right after the O command.
		    		sendMessage("R2\r");
		    	}});
		    mNewColorPanelnW.setOnLongClickListener(new OnLongClickListener() {
		    	public boolean onLongClick(View v) {
		    		sendMessage("R1\r");
		    		return true;
		    	}});
		    // Restores the saved state just as in the RGBW layout: power first, then the program
		    // or the K and SW pair.
		    mOldColorPanelnW.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		red = sred;
		    		green = sgreen;
		    		blue = sblue;
		    		white = swhite;
		    		animation = saved_animation;
		    		power_state = saved_power_state;
		    		sendMessage("O" + Integer.toString(saved_power_state) + "\r");
		    		if (saved_animation > 0){
		    			animation = saved_animation;
		    			sred = 0;
		        		red = 0;
		        		sgreen = 0;
		        		green = 0;
		        		sblue = 0;
		        		blue = 0;
		        		swhite = 0;
		        		white = 0;
	    				sendMessage("PROG=" + Integer.toString(animation) + "\r");
		    		} else{
		    		
		        	message = "K" + 
		    			(Math.abs(sred/2.55f) > 16 ? "" + Integer.toHexString((int)(sred/2.55)) : ("0"+ Integer.toHexString((int)(sred/2.55)))) +
		    			(Math.abs(sgreen/2.55f) > 16 ? "" + Integer.toHexString((int)(sgreen/2.55)) : ("0"+ Integer.toHexString((int)(sgreen/2.55)))) + 
		    			(Math.abs(sblue/2.55f) > 16 ? "" + Integer.toHexString((int)(sblue/2.55)) : ("0"+ Integer.toHexString((int)(sblue/2.55)))) +"\r";
		    		sendMessage(message);
		    		message = "SW" + (swhite > 15 ? "" + Integer.toHexString(swhite) : ("0"+ Integer.toHexString(swhite)))+ "\r";
		    		sendMessage(message);
		    		}
		    		// The report request follows the restore commands immediately.
		    		sendMessage("R2\r");
		    		setUp(Color.rgb(sred, sgreen, sblue), Color.rgb(sred, sgreen, sblue), swhite, swhite);
		    		mNewColorPanelnW.setColor(Color.rgb(sred, sgreen, sblue), swhite);
		        	mColorPickerViewnW.setColor(Color.rgb(sred, sgreen, sblue), swhite, true);
		    	}});
		    // Here saved_animation is set before the channels are zeroed. The resulting fields
		    // match the RGBW case.
		    mOldColorPanelnW.setOnLongClickListener(new OnLongClickListener() {
		    	public boolean onLongClick(View v) {
		    		if (animation > 0) {
		    			sendMessage("PROG=" + Integer.toString(animation) + "\r");
		    			saved_animation = animation;
		    			red = 0;
		        		sred = 0;
		        		green = 0;
		        		sgreen = 0;
		        		blue = 0;
		        		sblue = 0;
		        		white = 0;
		        		swhite = 0;
		    		    saved_power_state = power_state;
		    			setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
		    		}
		    		else if (animation == 0) {
		    			sred = red;
		        		sgreen = green;
		        		sblue = blue;
		        		swhite = white;
		        		saved_animation = animation;
		        		saved_power_state = power_state;
		    		    setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
		    		}
		    		message = "W\r";
					sendMessage(message);
		    		return true;
		    	}});
		    
		    ((LinearLayout)mOldColorPanelnW.getParent()).setPadding(
					Math.round(mColorPickerViewnW.getDrawingOffset()), 
					0, 
					Math.round(mColorPickerViewnW.getDrawingOffset()), 
					0
				);
			

		    
		    // Same listener logic as the RGBW layout, attached to the three-channel picker and
		    // updating the nW live panel.
		    mColorPickerViewnW.setOnColorChangedListener(new ColorPickerViewRGB3Channel.OnColorChangedListener() {
	    	    public void onColorChanged(int color, int new_white) {			    	    	    
	    	    	    if (startowy == 2) {
	    	    	    	if (Math.abs(red/2.55) != Math.abs(Color.red(color)/2.55) || Math.abs(green/2.55) !=  Math.abs(Color.green(color)/2.55) || Math.abs(blue/2.55) !=  Math.abs(Color.blue(color)/2.55)) {    	    	    	    	    
		    	    	    red = color >> 16 & 0xFF;
		    	    	    green = Color.green(color);
		    	    	    blue = Color.blue(color);
		    	    	    message = "K" + 
	    	    	    			(Math.abs(red/2.55f) > 16 ? "" + Integer.toHexString((int)(red/2.55)) : ("0"+ Integer.toHexString((int)(red/2.55)))) +
	    	    	    			(Math.abs(green/2.55f) > 16 ? "" + Integer.toHexString((int)(green/2.55)) : ("0"+ Integer.toHexString((int)(green/2.55)))) + 
	    	    	    			(Math.abs(blue/2.55f) > 16 ? "" + Integer.toHexString((int)(blue/2.55)) : ("0"+ Integer.toHexString((int)(blue/2.55)))) +"\r";
		    	    	    if (!message.equals(lastMessage)) {
		    	    		if (red == 0 && green == 0 && blue == 0) {
		    	    			 Handler handlerread = new Handler();
							      handlerread.postDelayed(new Runnable() {
							        public void run() {
							        	sendMessage("K000000\r");
							        }
							      }, 30);	    		
		    	    		}
		    	    	}
		    	    	    if (!message.equals(lastMessage)){
			    	    	    lastMessage = message;
			    	    	    sendMessage(message);
		    	    	    }
		    	    	    if (animation != 0) {
		    	    	    	animation = 0;
		    	    	    	sendMessage("PROG=0\r");
		    	    	    }
	    	    		}	
		    	    	    if (white != new_white) {
		    	    	    	if (animation != 0) {
		    	    	    		animation = 0;
		    	    	    		sendMessage("PROG=0\r");
		    	    	    	}
		    	    	    	white = new_white;
		    	    	    	message = "SW" + (white > 15 ? "" + Integer.toHexString(white) : ("0"+ Integer.toHexString(white)))+ "\r";
		    	    	    	if (!message.equals(lastMessage)){
			    	    	    	lastMessage = message;
			    	    	    	sendMessage(message);
		    	    	    	}
		    	    	    	}	
		    	    	    } 
		    	    	if (power_state == 0) {
		    	    		if (animation > 0) {
		    	    			mNewColorPanelnW.setText("State: A" + Integer.toString(animation) + "/OFF");
		    	    		}else
		    	    			mNewColorPanelnW.setText("State: OFF");
		    	    		
		    	    	}
		    	    	else if (power_state == 1) {
		    	    		if (animation > 0) {
		    	    			mNewColorPanelnW.setText("State: A" + Integer.toString(animation) + "/ON");
		    	    		}else
		    	    			mNewColorPanelnW.setText("State: ON");
		    	    	}	    	    		    
			    mNewColorPanelnW.setColor(color, new_white);
	    	    }
	    	});
		    // Initial labels from power_state and animation, as in the other layouts.
		    if (power_state == 0) {
		    	if (animation > 0) {
		    		mNewColorPanelnW.setText("State: A" + Integer.toString(animation) + "/OFF");
		    	}else
		    		mNewColorPanelnW.setText("State: OFF");
		    }else if (power_state == 1) {
		    	if (animation > 0) {
		    		mNewColorPanelnW.setText("State: A" + Integer.toString(animation) + "/ON");
		    	}else
		    		mNewColorPanelnW.setText("State: ON");
		    }
		    if (saved_power_state == 0) {
		    	if (saved_animation > 0) {
		    		mOldColorPanelnW.setText("Saved: A" + Integer.toString(saved_animation) + "/OFF");
		    	}else
		    		mOldColorPanelnW.setText("Saved: OFF");
		    }else if (saved_power_state == 1) {
		    	if (saved_animation > 0) {
		    		mOldColorPanelnW.setText("Saved: A" + Integer.toString(saved_animation) + "/ON");
		    	}else
		    		mOldColorPanelnW.setText("Saved: ON");
		    }
		    
		    // The saved panel gets savedcolor and savedbialy; the picker gets the current values.
		    mOldColorPanelnW.setColor(savedcolor, savedbialy);
		    mColorPickerViewnW.setColor(color, bialy, true);		    				    				    			
	    	mColorPickerViewnW.setSliderTrackerColor(0xFFCECECE);
	    	mColorPickerViewnW.setBorderColor(0xFF7E7E7E);
			mOldColorPanelnW.setBorderColor(mColorPickerViewnW.getBorderColor());
			mNewColorPanelnW.setBorderColor(mColorPickerViewnW.getBorderColor());
			startowy = 2;
		break;
		//end of case1	
		case DEV_4CH_RGBW: 
			
			// Four-channel RGBW layout. It has the same handler set as DEV_RGB, with immediate R2
			// requests, but uses the four-channel picker class.
			mColorPickerViewrgbw4ch = findViewById(R.id.color_picker_viewrgbw4ch);
			mOldColorPanelrgbw4ch = findViewById(R.id.old_color_panelrgbw4ch);
			mNewColorPanelrgbw4ch = findViewById(R.id.new_color_panelrgbw4ch);
			
			mNewColorPanelrgbw4ch.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		// Toggles power between 1 and 0 and updates the label before requesting a
		    		// report.
		    		if (power_state == 1) {
		    			sendMessage("O0\r");
		    			power_state = 0;
		    			if (animation > 0) {
		    				mNewColorPanelrgbw4ch.setText("State: A" + Integer.toString(animation) + "/OFF");
		    			}else
		    				mNewColorPanelrgbw4ch.setText("State: OFF");
		    		}
		    		else if (power_state == 0) {
		    			sendMessage("O1\r");
		    			power_state = 1;
		    			if (animation > 0) {
		    				mNewColorPanelrgbw4ch.setText("State: A" + Integer.toString(animation) + "/ON");
		    			}else
		    				mNewColorPanelrgbw4ch.setText("State: ON");
		    		}
		    		sendMessage("R2\r");
		    	}});
		    mNewColorPanelrgbw4ch.setOnLongClickListener(new OnLongClickListener() {
		    	public boolean onLongClick(View v) {
		    		sendMessage("R1\r");
		    		return true;
		    	}});
		    // Restore on tap: power, then either "PROG=<n>" or the saved K and SW commands, then
		    // R2, then a redraw.
		    mOldColorPanelrgbw4ch.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		red = sred;
		    		green = sgreen;
		    		blue = sblue;
		    		white = swhite;
		    		animation = saved_animation;
		    		power_state = saved_power_state;
		    		sendMessage("O" + Integer.toString(saved_power_state) + "\r");
		    		if (saved_animation > 0){
		    			animation = saved_animation;
		    			sred = 0;
		        		red = 0;
		        		sgreen = 0;
		        		green = 0;
		        		sblue = 0;
		        		blue = 0;
		        		swhite = 0;
		        		white = 0;
		        		sendMessage("PROG=" + Integer.toString(animation) + "\r");
		    		} else{
		    		
		        	message = "K" + 
		    			(Math.abs(sred/2.55f) > 16 ? "" + Integer.toHexString((int)(sred/2.55)) : ("0"+ Integer.toHexString((int)(sred/2.55)))) +
		    			(Math.abs(sgreen/2.55f) > 16 ? "" + Integer.toHexString((int)(sgreen/2.55)) : ("0"+ Integer.toHexString((int)(sgreen/2.55)))) + 
		    			(Math.abs(sblue/2.55f) > 16 ? "" + Integer.toHexString((int)(sblue/2.55)) : ("0"+ Integer.toHexString((int)(sblue/2.55)))) +"\r";
		    		sendMessage(message);
		    		message = "SW" + (swhite > 15 ? "" + Integer.toHexString(swhite) : ("0"+ Integer.toHexString(swhite)))+ "\r";
		    		sendMessage(message);
		    		}
		    		sendMessage("R2\r");
		    		setUp(Color.rgb(sred, sgreen, sblue), Color.rgb(sred, sgreen, sblue), swhite, swhite);
		    		mNewColorPanelrgbw4ch.setColor(Color.rgb(sred, sgreen, sblue), swhite);
		        	mColorPickerViewrgbw4ch.setColor(Color.rgb(sred, sgreen, sblue), swhite, true);
		    	}});
		    // Long press stores the current state as saved and sends W, the same as in the other
		    // layouts.
		    mOldColorPanelrgbw4ch.setOnLongClickListener(new OnLongClickListener() {
		    	public boolean onLongClick(View v) {
		    		if (animation > 0) {
		    			sendMessage("PROG=" + Integer.toString(animation) + "\r");
		    			saved_animation = animation;
		    			red = 0;
		        		sred = 0;
		        		green = 0;
		        		sgreen = 0;
		        		blue = 0;
		        		sblue = 0;
		        		white = 0;
		        		swhite = 0;
		    		    saved_power_state = power_state;
		    			setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
		    		}
		    		else if (animation == 0) {
		    			sred = red;
		        		sgreen = green;
		        		sblue = blue;
		        		swhite = white;
		        		saved_animation = animation;
		        		saved_power_state = power_state;
		    		    setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
		    		}
		    		message = "W\r";
					sendMessage(message);
		    		return true;
		    	}});
		    
		    ((LinearLayout)mOldColorPanelrgbw4ch.getParent()).setPadding(
					Math.round(mColorPickerViewrgbw4ch.getDrawingOffset()), 
					0, 
					Math.round(mColorPickerViewrgbw4ch.getDrawingOffset()), 
					0
				);
			

		    
		    // Same listener logic as the RGBW layout, here on the rgbw4ch picker and panel.
		    mColorPickerViewrgbw4ch.setOnColorChangedListener(new ColorPickerViewRGBW4Channel.OnColorChangedListener() {
	    	    public void onColorChanged(int color, int new_white) {			    	    	    
	    	    	    if (startowy == 2) {
	    	    	    	if (Math.abs(red/2.55) != Math.abs(Color.red(color)/2.55) || Math.abs(green/2.55) !=  Math.abs(Color.green(color)/2.55) || Math.abs(blue/2.55) !=  Math.abs(Color.blue(color)/2.55)) {    	    	    	    	    
		    	    	    red = color >> 16 & 0xFF;
		    	    	    green = Color.green(color);
		    	    	    blue = Color.blue(color);
		    	    	    message = "K" + 
	    	    	    			(Math.abs(red/2.55f) > 16 ? "" + Integer.toHexString((int)(red/2.55)) : ("0"+ Integer.toHexString((int)(red/2.55)))) +
	    	    	    			(Math.abs(green/2.55f) > 16 ? "" + Integer.toHexString((int)(green/2.55)) : ("0"+ Integer.toHexString((int)(green/2.55)))) + 
	    	    	    			(Math.abs(blue/2.55f) > 16 ? "" + Integer.toHexString((int)(blue/2.55)) : ("0"+ Integer.toHexString((int)(blue/2.55)))) +"\r";
		    	    	    if (!message.equals(lastMessage)) {
		    	    		if (red == 0 && green == 0 && blue == 0) {
		    	    			 Handler handlerread = new Handler();
							      handlerread.postDelayed(new Runnable() {
							        public void run() {
							        	sendMessage("K000000\r");
							        }
							      }, 30);	    		
		    	    		}
		    	    	}
		    	    	    if (!message.equals(lastMessage)){
			    	    	    lastMessage = message;
			    	    	    sendMessage(message);
		    	    	    }
		    	    	    if (animation != 0) {
		    	    	    	animation = 0;
		    	    	    	sendMessage("PROG=0\r");
		    	    	    }
	    	    		}	
		    	    	    if (white != new_white) {
		    	    	    	if (animation != 0) {
		    	    	    		animation = 0;
		    	    	    		sendMessage("PROG=0\r");
		    	    	    	}
		    	    	    	white = new_white;
		    	    	    	message = "SW" + (white > 15 ? "" + Integer.toHexString(white) : ("0"+ Integer.toHexString(white)))+ "\r";
		    	    	    	if (!message.equals(lastMessage)){
			    	    	    	lastMessage = message;
			    	    	    	sendMessage(message);
		    	    	    	}
		    	    	    	}	
		    	    	    } 
		    	    	if (power_state == 0) {
		    	    		if (animation > 0) {
		    	    			mNewColorPanelrgbw4ch.setText("State: A" + Integer.toString(animation) + "/OFF");
		    	    		}else
		    	    			mNewColorPanelrgbw4ch.setText("State: OFF");
		    	    		
		    	    	}
		    	    	else if (power_state == 1) {
		    	    		if (animation > 0) {
		    	    			mNewColorPanelrgbw4ch.setText("State: A" + Integer.toString(animation) + "/ON");
		    	    		}else
		    	    			mNewColorPanelrgbw4ch.setText("State: ON");
		    	    	}	    	    		    
			    mNewColorPanelrgbw4ch.setColor(color, new_white);
	    	    }
	    	});
		    if (power_state == 0) {
		    	if (animation > 0) {
		    		mNewColorPanelrgbw4ch.setText("State: A" + Integer.toString(animation) + "/OFF");
		    	}else
		    		mNewColorPanelrgbw4ch.setText("State: OFF");
		    }else if (power_state == 1) {
		    	if (animation > 0) {
		    		mNewColorPanelrgbw4ch.setText("State: A" + Integer.toString(animation) + "/ON");
		    	}else
		    		mNewColorPanelrgbw4ch.setText("State: ON");
		    }
		    if (saved_power_state == 0) {
		    	if (saved_animation > 0) {
		    		mOldColorPanelrgbw4ch.setText("Saved: A" + Integer.toString(saved_animation) + "/OFF");
		    	}else
		    		mOldColorPanelrgbw4ch.setText("Saved: OFF");
		    }else if (saved_power_state == 1) {
		    	if (saved_animation > 0) {
		    		mOldColorPanelrgbw4ch.setText("Saved: A" + Integer.toString(saved_animation) + "/ON");
		    	}else
		    		mOldColorPanelrgbw4ch.setText("Saved: ON");
		    }
		    
		    // Paints the rgbw4ch views, and startowy becomes 2 below.
		    mOldColorPanelrgbw4ch.setColor(savedcolor, savedbialy);
		    mColorPickerViewrgbw4ch.setColor(color, bialy, true);		    				    				    			
	    	mColorPickerViewrgbw4ch.setSliderTrackerColor(0xFFCECECE);
	    	mColorPickerViewrgbw4ch.setBorderColor(0xFF7E7E7E);
			mOldColorPanelrgbw4ch.setBorderColor(mColorPickerViewrgbw4ch.getBorderColor());
			mNewColorPanelrgbw4ch.setBorderColor(mColorPickerViewrgbw4ch.getBorderColor());
			startowy = 2;
		break;
		//end of case2
		case DEV_3CH_RGB: //RGB 3CH
			
			// Three-channel RGB layout using the rgb3ch views, wired like DEV_RGB with immediate
			// R2 requests.
			mColorPickerViewrgb3ch = findViewById(R.id.color_picker_viewrgb3ch);
			mOldColorPanelrgb3ch = findViewById(R.id.old_color_panelrgb3ch);
			mNewColorPanelrgb3ch = findViewById(R.id.new_color_panelrgb3ch);
			
			mNewColorPanelrgb3ch.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		// Same if/else power toggle as the DEV_RGB layout.
		    		if (power_state == 1) {
		    			sendMessage("O0\r"); 
		    			power_state = 0;
		    			if (animation > 0) {
		    				mNewColorPanelrgb3ch.setText("State: A" + Integer.toString(animation) + "/OFF");
		    			}else
		    				mNewColorPanelrgb3ch.setText("State: OFF");
		    		}
		    		else if (power_state == 0) {
		    			sendMessage("O1\r");
		    			power_state = 1;
		    			if (animation > 0) {
		    				mNewColorPanelrgb3ch.setText("State: A" + Integer.toString(animation) + "/ON");
		    			}else
		    				mNewColorPanelrgb3ch.setText("State: ON");
		    		}  
		    		
		    		sendMessage("R2\r");
		    	}});
		    mNewColorPanelrgb3ch.setOnLongClickListener(new OnLongClickListener() {
		    	public boolean onLongClick(View v) {
		    		sendMessage("R1\r");
		    		return true;
		    	}});
		    // Restore on tap, in the same order as the other layouts: O, then PROG or K and SW,
		    // then R2.
		    mOldColorPanelrgb3ch.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		red = sred;
		    		green = sgreen;
		    		blue = sblue;
		    		white = swhite;
		    		animation = saved_animation;
		    		power_state = saved_power_state;
		    		sendMessage("O" + Integer.toString(saved_power_state) + "\r");
		    		if (saved_animation > 0){
		    			animation = saved_animation;
		    			sred = 0;
		        		red = 0;
		        		sgreen = 0;
		        		green = 0;
		        		sblue = 0;
		        		blue = 0;
		        		swhite = 0;
		        		white = 0;
	    				sendMessage("PROG=" + Integer.toString(animation) + "\r");
		    		} else{
		    		
		        	message = "K" + 
		    			(Math.abs(sred/2.55f) > 16 ? "" + Integer.toHexString((int)(sred/2.55)) : ("0"+ Integer.toHexString((int)(sred/2.55)))) +
		    			(Math.abs(sgreen/2.55f) > 16 ? "" + Integer.toHexString((int)(sgreen/2.55)) : ("0"+ Integer.toHexString((int)(sgreen/2.55)))) + 
		    			(Math.abs(sblue/2.55f) > 16 ? "" + Integer.toHexString((int)(sblue/2.55)) : ("0"+ Integer.toHexString((int)(sblue/2.55)))) +"\r";
		    		sendMessage(message);
		    		message = "SW" + (swhite > 15 ? "" + Integer.toHexString(swhite) : ("0"+ Integer.toHexString(swhite)))+ "\r";
		    		sendMessage(message);
		    		}
		    		sendMessage("R2\r");
		    		setUp(Color.rgb(sred, sgreen, sblue), Color.rgb(sred, sgreen, sblue), swhite, swhite);
		    		mNewColorPanelrgb3ch.setColor(Color.rgb(sred, sgreen, sblue), swhite);
		        	mColorPickerViewrgb3ch.setColor(Color.rgb(sred, sgreen, sblue), swhite, true);
		    	}});
		    // Long press copies the current state into the saved fields, or zeroes both sets
		    // during an animation, and then sends W.
		    mOldColorPanelrgb3ch.setOnLongClickListener(new OnLongClickListener() {
		    	public boolean onLongClick(View v) {
		    		if (animation > 0) {
		    			sendMessage("PROG=" + Integer.toString(animation) + "\r");
		    			saved_animation = animation;
		    			red = 0;
		        		sred = 0;
		        		green = 0;
		        		sgreen = 0;
		        		blue = 0;
		        		sblue = 0;
		        		white = 0;
		        		swhite = 0;
		    		    saved_power_state = power_state;
		    			setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
		    		}
		    		else if (animation == 0) {
		    			sred = red;
		        		sgreen = green;
		        		sblue = blue;
		        		swhite = white;
		        		saved_animation = animation;
		        		saved_power_state = power_state;
		    		    setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
		    		}
		    		message = "W\r";
					sendMessage(message);
		    		return true;
		    	}});
		    
		    ((LinearLayout)mOldColorPanelrgb3ch.getParent()).setPadding(
					Math.round(mColorPickerViewrgb3ch.getDrawingOffset()), 
					0, 
					Math.round(mColorPickerViewrgb3ch.getDrawingOffset()), 
					0
				);
			

		    
		    // Same listener logic as the RGBW layout, driving the rgb3ch live panel.
		    mColorPickerViewrgb3ch.setOnColorChangedListener(new ColorPickerViewRGB3Channel.OnColorChangedListener() {
	    	    public void onColorChanged(int color, int new_white) {			    	    	    
	    	    	    if (startowy == 2) {
	    	    	    	if (Math.abs(red/2.55) != Math.abs(Color.red(color)/2.55) || Math.abs(green/2.55) !=  Math.abs(Color.green(color)/2.55) || Math.abs(blue/2.55) !=  Math.abs(Color.blue(color)/2.55)) {    	    	    	    	    
		    	    	    red = color >> 16 & 0xFF;
		    	    	    green = Color.green(color);
		    	    	    blue = Color.blue(color);
		    	    	    message = "K" + 
	    	    	    			(Math.abs(red/2.55f) > 16 ? "" + Integer.toHexString((int)(red/2.55)) : ("0"+ Integer.toHexString((int)(red/2.55)))) +
	    	    	    			(Math.abs(green/2.55f) > 16 ? "" + Integer.toHexString((int)(green/2.55)) : ("0"+ Integer.toHexString((int)(green/2.55)))) + 
	    	    	    			(Math.abs(blue/2.55f) > 16 ? "" + Integer.toHexString((int)(blue/2.55)) : ("0"+ Integer.toHexString((int)(blue/2.55)))) +"\r";
		    	    	    if (!message.equals(lastMessage)) {
		    	    		if (red == 0 && green == 0 && blue == 0) {
		    	    			 Handler handlerread = new Handler();
							      handlerread.postDelayed(new Runnable() {
							        public void run() {
							        	sendMessage("K000000\r");
							        }
							      }, 30);	    		
		    	    		}
		    	    	}
		    	    	    if (!message.equals(lastMessage)){
			    	    	    lastMessage = message;
			    	    	    sendMessage(message);
		    	    	    }
		    	    	    if (animation != 0) {
		    	    	    	animation = 0;
		    	    	    	sendMessage("PROG=0\r");
		    	    	    }
	    	    		}	
		    	    	    if (white != new_white) {
		    	    	    	if (animation != 0) {
		    	    	    		animation = 0;
		    	    	    		sendMessage("PROG=0\r");
		    	    	    	}
		    	    	    	white = new_white;
		    	    	    	message = "SW" + (white > 15 ? "" + Integer.toHexString(white) : ("0"+ Integer.toHexString(white)))+ "\r";
		    	    	    	if (!message.equals(lastMessage)){
			    	    	    	lastMessage = message;
			    	    	    	sendMessage(message);
		    	    	    	}
		    	    	    	}	
		    	    	    } 
		    	    	if (power_state == 0) {
		    	    		if (animation > 0) {
		    	    			mNewColorPanelrgb3ch.setText("State: A" + Integer.toString(animation) + "/OFF");
		    	    		}else
		    	    			mNewColorPanelrgb3ch.setText("State: OFF");
		    	    		
		    	    	}
		    	    	else if (power_state == 1) {
		    	    		if (animation > 0) {
		    	    			mNewColorPanelrgb3ch.setText("State: A" + Integer.toString(animation) + "/ON");
		    	    		}else
		    	    			mNewColorPanelrgb3ch.setText("State: ON");
		    	    	}	    	    		    
			    mNewColorPanelrgb3ch.setColor(color, new_white);
	    	    }
	    	});
		    if (power_state == 0) {
		    	if (animation > 0) {
		    		mNewColorPanelrgb3ch.setText("State: A" + Integer.toString(animation) + "/OFF");
		    	}else
		    		mNewColorPanelrgb3ch.setText("State: OFF");
		    }else if (power_state == 1) {
		    	if (animation > 0) {
		    		mNewColorPanelrgb3ch.setText("State: A" + Integer.toString(animation) + "/ON");
		    	}else
		    		mNewColorPanelrgb3ch.setText("State: ON");
		    }
		    if (saved_power_state == 0) {
		    	if (saved_animation > 0) {
		    		mOldColorPanelrgb3ch.setText("Saved: A" + Integer.toString(saved_animation) + "/OFF");
		    	}else
		    		mOldColorPanelrgb3ch.setText("Saved: OFF");
		    }else if (saved_power_state == 1) {
		    	if (saved_animation > 0) {
		    		mOldColorPanelrgb3ch.setText("Saved: A" + Integer.toString(saved_animation) + "/ON");
		    	}else
		    		mOldColorPanelrgb3ch.setText("Saved: ON");
		    }
		    
		    // Paints the rgb3ch views with the values passed to setUp.
		    mOldColorPanelrgb3ch.setColor(savedcolor, savedbialy);
		    mColorPickerViewrgb3ch.setColor(color, bialy, true);		    				    				    			
	    	mColorPickerViewrgb3ch.setSliderTrackerColor(0xFFCECECE);
	    	mColorPickerViewrgb3ch.setBorderColor(0xFF7E7E7E);
			mOldColorPanelrgb3ch.setBorderColor(mColorPickerViewrgb3ch.getBorderColor());
			mNewColorPanelrgb3ch.setBorderColor(mColorPickerViewrgb3ch.getBorderColor());
			startowy = 2;
		break;
		//end of case3
		case DEV_DYNAMIC_WHITE: //dynamic white
			
			// Dynamic white layout with its own panel and picker classes. The toggle matches the
			// RGBW switch but sends R2 immediately.
			mColorPickerViewdw = findViewById(R.id.color_picker_viewdw);
			mOldColorPaneldw = findViewById(R.id.old_color_paneldw);
			mNewColorPaneldw = findViewById(R.id.new_color_paneldw);
			
			mNewColorPaneldw.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		// A switch on power_state: 0 becomes 1 with O1, 1 becomes 0 with O0, and other
		    		// values send no O command.
		    		switch (power_state) {
		    			case 0: power_state = 1;
		    					sendMessage("O1\r");
		    					if (animation > 0) {
		    						mNewColorPaneldw.setText("State: A" + Integer.toString(animation) + "/ON");
		    					}else
		    						mNewColorPaneldw.setText("State: ON");
		    					break;
		    			case 1: power_state = 0;
		    					sendMessage("O0\r");
		    					if (animation > 0) {
			        				mNewColorPaneldw.setText("State: A" + Integer.toString(animation) + "/OFF");
			        			}else
			        				mNewColorPaneldw.setText("State: OFF");
		    					break;
		    			default: break;
		    		}	
		    		sendMessage("R2\r");
		    	}});
		    mNewColorPaneldw.setOnLongClickListener(new OnLongClickListener() {
		    	public boolean onLongClick(View v) {
		    		sendMessage("R1\r");
		    		
		    		return true;
		    	}});
		    // This restore sends no R2 request afterwards, unlike the restores in the other
		    // layouts.
		    mOldColorPaneldw.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		red = sred;
		    		green = sgreen;
		    		blue = sblue;
		    		white = swhite;
		    		animation = saved_animation;
		    		power_state = saved_power_state;
		    		sendMessage("O" + Integer.toString(saved_power_state) + "\r");
		    		if (saved_animation > 0){
		    			animation = saved_animation;
		    			sred = 0;
		        		red = 0;
		        		sgreen = 0;
		        		green = 0;
		        		sblue = 0;
		        		blue = 0;
		        		swhite = 0;
		        		white = 0;
	    				sendMessage("PROG=" + Integer.toString(animation) + "\r");
		    		} else{
		    		
		        	message = "K" + 
		    			(Math.abs(sred/2.55f) > 16 ? "" + Integer.toHexString((int)(sred/2.55)) : ("0"+ Integer.toHexString((int)(sred/2.55)))) +
		    			(Math.abs(sgreen/2.55f) > 16 ? "" + Integer.toHexString((int)(sgreen/2.55)) : ("0"+ Integer.toHexString((int)(sgreen/2.55)))) + 
		    			(Math.abs(sblue/2.55f) > 16 ? "" + Integer.toHexString((int)(sblue/2.55)) : ("0"+ Integer.toHexString((int)(sblue/2.55)))) +"\r";
		    		sendMessage(message);
		    		message = "SW" + (swhite > 15 ? "" + Integer.toHexString(swhite) : ("0"+ Integer.toHexString(swhite)))+ "\r";
		    		sendMessage(message);
		    		}
		    		
		    		setUp(Color.rgb(sred, sgreen, sblue), Color.rgb(sred, sgreen, sblue), swhite, swhite);
		    		mNewColorPaneldw.setColor(Color.rgb(sred, sgreen, sblue), swhite);
		        	mColorPickerViewdw.setColor(Color.rgb(sred, sgreen, sblue), swhite, true);
		    	}});
		    // Long press stores the current state as saved and sends W, zeroing both color sets
		    // first when an animation runs.
		    mOldColorPaneldw.setOnLongClickListener(new OnLongClickListener() {
		    	public boolean onLongClick(View v) {
		    		if (animation > 0) {
		    			sendMessage("PROG=" + Integer.toString(animation) + "\r");
		    			red = 0;
		        		sred = 0;
		        		green = 0;
		        		sgreen = 0;
		        		blue = 0;
		        		sblue = 0;
		        		white = 0;
		        		swhite = 0;
		        		saved_animation = animation;
		    		    saved_power_state = power_state;
		    			setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
		    		}
		    		else if (animation == 0) {
		    			sred = red;
		        		sgreen = green;
		        		sblue = blue;
		        		swhite = white;
		        		saved_animation = animation;
		        		saved_power_state = power_state;
		    		    setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
		    		}
		    		message = "W\r";
					sendMessage(message);
		    		return true;
		    	}});
		    
		    ((LinearLayout)mOldColorPaneldw.getParent()).setPadding(
					Math.round(mColorPickerViewdw.getDrawingOffset()), 
					0, 
					Math.round(mColorPickerViewdw.getDrawingOffset()), 
					0
				);
			

		    
		    // Same listener flow as the RGBW layout, delivering the dynamic white picker's color
		    // and white.
		    mColorPickerViewdw.setOnColorChangedListener(new ColorPickerViewDynW.OnColorChangedListener() {
	    	    public void onColorChanged(int color, int new_white) {			    	    	    
	    	    	    if (startowy == 2) {
	    	    	    	// Here both the change test and the K encoding divide by the float
	    	    	    	// 2.55f instead of the double 2.55. With whole channel values the test
	    	    	    	// still compares raw channels, and 128 still encodes as 50.
	    	    	    	if (Math.abs(red/2.55f) != Math.abs(Color.red(color)/2.55f) || Math.abs(green/2.55f) !=  Math.abs(Color.green(color)/2.55f) || Math.abs(blue/2.55f) !=  Math.abs(Color.blue(color)/2.55f)) {    	    	    	    	    
		    	    	    red = color >> 16 & 0xFF;
		    	    	    green = Color.green(color);
		    	    	    blue = Color.blue(color);
		    	    	    message = "K" + 
	    	    	    			(Math.abs(red/2.55f) > 16 ? "" + Integer.toHexString((int)(red/2.55f)) : ("0"+ Integer.toHexString((int)(red/2.55f)))) +
	    	    	    			(Math.abs(green/2.55f) > 16 ? "" + Integer.toHexString((int)(green/2.55f)) : ("0"+ Integer.toHexString((int)(green/2.55f)))) + 
	    	    	    			(Math.abs(blue/2.55f) > 16 ? "" + Integer.toHexString((int)(blue/2.55f)) : ("0"+ Integer.toHexString((int)(blue/2.55f)))) +"\r";
		    	    	    if (!message.equals(lastMessage)) {
		    	    		if (red == 0 && green == 0 && blue == 0) {
		    	    			 Handler handlerread = new Handler();
							      handlerread.postDelayed(new Runnable() {
							        public void run() {
							        	sendMessage("K000000\r");
							        }
							      }, 30);	    		
		    	    		}
		    	    	}
		    	    	    if (!message.equals(lastMessage)){
			    	    	    lastMessage = message;
			    	    	    sendMessage(message);
		    	    	    }
		    	    	    if (animation != 0) {
		    	    	    	animation = 0;
		    	    	    	sendMessage("PROG=0\r");
		    	    	    }
	    	    		}	
		    	    	    if (white != new_white) {
		    	    	    	if (animation != 0) {
		    	    	    		animation = 0;
		    	    	    		sendMessage("PROG=0\r");
		    	    	    	}
		    	    	    	white = new_white;
		    	    	    	message = "SW" + (white > 15 ? "" + Integer.toHexString(white) : ("0"+ Integer.toHexString(white)))+ "\r";
		    	    	    	if (!message.equals(lastMessage)){
			    	    	    	lastMessage = message;
			    	    	    	sendMessage(message);
		    	    	    	}
		    	    	    	}	
		    	    	    } 
		    	    	if (power_state == 0) {
		    	    		if (animation > 0) {
		    	    			mNewColorPaneldw.setText("State: A" + Integer.toString(animation) + "/OFF");
		    	    		}else
		    	    			mNewColorPaneldw.setText("State: OFF");
		    	    		
		    	    	}
		    	    	else if (power_state == 1) {
		    	    		if (animation > 0) {
		    	    			mNewColorPaneldw.setText("State: A" + Integer.toString(animation) + "/ON");
		    	    		}else
		    	    			mNewColorPaneldw.setText("State: ON");
		    	    	}	    	    		    
			    mNewColorPaneldw.setColor(color, new_white);
	    	    }
	    	});
		    if (power_state == 0) {
		    	if (animation > 0) {
		    		mNewColorPaneldw.setText("State: A" + Integer.toString(animation) + "/OFF");
		    	}else
		    		mNewColorPaneldw.setText("State: OFF");
		    }else if (power_state == 1) {
		    	if (animation > 0) {
		    		mNewColorPaneldw.setText("State: A" + Integer.toString(animation) + "/ON");
		    	}else
		    		mNewColorPaneldw.setText("State: ON");
		    }
		    if (saved_power_state == 0) {
		    	if (saved_animation > 0) {
		    		mOldColorPaneldw.setText("Saved: A" + Integer.toString(saved_animation) + "/OFF");
		    	}else
		    		mOldColorPaneldw.setText("Saved: OFF");
		    }else if (saved_power_state == 1) {
		    	if (saved_animation > 0) {
		    		mOldColorPaneldw.setText("Saved: A" + Integer.toString(saved_animation) + "/ON");
		    	}else
		    		mOldColorPaneldw.setText("Saved: ON");
		    }
		    
		    // Paints the dynamic white views. onCreate passes red defaults here on the first call.
		    mOldColorPaneldw.setColor(savedcolor, savedbialy);
		    mColorPickerViewdw.setColor(color, bialy, true);		    				    				    			
	    	mColorPickerViewdw.setSliderTrackerColor(0xFFCECECE);
	    	mColorPickerViewdw.setBorderColor(0xFF7E7E7E);
			mOldColorPaneldw.setBorderColor(mColorPickerViewdw.getBorderColor());
			mNewColorPaneldw.setBorderColor(mColorPickerViewdw.getBorderColor());
			startowy = 2;
		break;
		//end of case4
		case DEV_MONO: //1ch
			
			// Single-channel layout. Its toggle and restore post R2 with a 100 ms delay, as in the
			// RGBW case.
			mColorPickerView1CH = findViewById(R.id.color_picker_view1ch);
			mOldColorPanel1CH = findViewById(R.id.old_color_panel1ch);
			mNewColorPanel1CH = findViewById(R.id.new_color_panel1ch);
			
			mNewColorPanel1CH.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		// Same switch-based power toggle as the RGBW and dynamic white layouts.
		    		switch (power_state) {
		    			case 0: power_state = 1;
		    					sendMessage("O1\r");
		    					if (animation > 0) {
		    						mNewColorPanel1CH.setText("State: A" + Integer.toString(animation) + "/ON");
		    					}else
		    						mNewColorPanel1CH.setText("State: ON");
		    					break;
		    			case 1: power_state = 0;
		    					sendMessage("O0\r");
		    					if (animation > 0) {
			        				mNewColorPanel1CH.setText("State: A" + Integer.toString(animation) + "/OFF");
			        			}else
			        				mNewColorPanel1CH.setText("State: OFF");
		    					break;
		    			default: break;
		    		}	
		    		 Handler handlerread = new Handler();
				      handlerread.postDelayed(new Runnable() {
				        public void run() {
				        	sendMessage("R2\r");
				        }
				      }, 100);
		    	}});
		    mNewColorPanel1CH.setOnLongClickListener(new OnLongClickListener() {
		    	public boolean onLongClick(View v) {
		    		sendMessage("R1\r");
		    		
		    		return true;
		    	}});
		    // Restore on tap: power first, then the program or the saved K and SW commands, then a
		    // delayed R2 and a redraw.
		    mOldColorPanel1CH.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		red = sred;
		    		green = sgreen;
		    		blue = sblue;
		    		white = swhite;
		    		animation = saved_animation;
		    		power_state = saved_power_state;
		    		sendMessage("O" + Integer.toString(saved_power_state) + "\r");
		    		if (saved_animation > 0){
		    			animation = saved_animation;
		    			sred = 0;
		        		red = 0;
		        		sgreen = 0;
		        		green = 0;
		        		sblue = 0;
		        		blue = 0;
		        		swhite = 0;
		        		white = 0;
	    				sendMessage("PROG=" + Integer.toString(animation) + "\r");
		    		} else{
		    		
		        	message = "K" + 
		    			(Math.abs(sred/2.55f) > 16 ? "" + Integer.toHexString((int)(sred/2.55)) : ("0"+ Integer.toHexString((int)(sred/2.55)))) +
		    			(Math.abs(sgreen/2.55f) > 16 ? "" + Integer.toHexString((int)(sgreen/2.55)) : ("0"+ Integer.toHexString((int)(sgreen/2.55)))) + 
		    			(Math.abs(sblue/2.55f) > 16 ? "" + Integer.toHexString((int)(sblue/2.55)) : ("0"+ Integer.toHexString((int)(sblue/2.55)))) +"\r";
		    		sendMessage(message);
		    		message = "SW" + (swhite > 15 ? "" + Integer.toHexString(swhite) : ("0"+ Integer.toHexString(swhite)))+ "\r";
		    		sendMessage(message);
		    		}
		    		Handler handlerread = new Handler();
				      handlerread.postDelayed(new Runnable() {
				        public void run() {
				        	sendMessage("R2\r");
				        }
				      }, 100);
		    		setUp(Color.rgb(sred, sgreen, sblue), Color.rgb(sred, sgreen, sblue), swhite, swhite);
		    		mNewColorPanel1CH.setColor(Color.rgb(sred, sgreen, sblue), swhite);
		    		mColorPickerView1CH.setColor(Color.rgb(sred, sgreen, sblue), swhite, true);
		    	}});
		    // Long press stores the current state as saved and sends W.
		    mOldColorPanel1CH.setOnLongClickListener(new OnLongClickListener() {
		    	public boolean onLongClick(View v) {
		    		if (animation > 0) {
		    			sendMessage("PROG=" + Integer.toString(animation) + "\r");
		    			red = 0;
		        		sred = 0;
		        		green = 0;
		        		sgreen = 0;
		        		blue = 0;
		        		sblue = 0;
		        		white = 0;
		        		swhite = 0;
		        		saved_animation = animation;
		    		    saved_power_state = power_state;
		    			setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
		    		}
		    		else if (animation == 0) {
		    			sred = red;
		        		sgreen = green;
		        		sblue = blue;
		        		swhite = white;
		        		saved_animation = animation;
		        		saved_power_state = power_state;
		    		    setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
		    		}
		    		message = "W\r";
					sendMessage(message);
		    		return true;
		    	}});
		    
		    ((LinearLayout)mOldColorPanel1CH.getParent()).setPadding(
					Math.round(mColorPickerView1CH.getDrawingOffset()), 
					0, 
					Math.round(mColorPickerView1CH.getDrawingOffset()), 
					0
				);
			

		    
		    // Only red is compared and updated. Green and blue keep their current field values in
		    // the K command, and this picker never sends white. Unlike the other listeners, the
		    // label and panel update only while startowy is 2.
		    mColorPickerView1CH.setOnColorChangedListener(new ColorPickerView1CH.OnColorChangedListener() {
	    	    public void onColorChanged(int color, int new_white) {			    	    	    
	    	    	    if (startowy == 2) {
	    	    	    	// Single channel: only the red component is taken from the picker
	    	    	    	if (Math.abs(red/2.55) != Math.abs(Color.red(color)/2.55)) {    	    	    	    	    
		    	    	    red = color >> 16 & 0xFF;
		    	    	    // For example, red 255 with green and blue at 0 sends "K640000\r".
		    	    	    message = "K" + 
	    	    	    			(Math.abs(red/2.55f) > 16 ? "" + Integer.toHexString((int)(red/2.55)) : ("0"+ Integer.toHexString((int)(red/2.55)))) +
	    	    	    			(Math.abs(green/2.55f) > 16 ? "" + Integer.toHexString((int)(green/2.55)) : ("0"+ Integer.toHexString((int)(green/2.55)))) + 
	    	    	    			(Math.abs(blue/2.55f) > 16 ? "" + Integer.toHexString((int)(blue/2.55)) : ("0"+ Integer.toHexString((int)(blue/2.55)))) +"\r";
		    	    	    if (!message.equals(lastMessage)) {
		    	    		if (red == 0 && green == 0 && blue == 0) {
		    	    			 Handler handlerread = new Handler();
							      handlerread.postDelayed(new Runnable() {
							        public void run() {
							        	sendMessage("K000000\r");
							        }
							      }, 30);	    		
		    	    		}
		    	    	}
		    	    	    if (!message.equals(lastMessage)){
			    	    	    lastMessage = message;
			    	    	    sendMessage(message);
		    	    	    }
		    	    	    if (animation != 0) {
		    	    	    	animation = 0;
		    	    	    	sendMessage("PROG=0\r");
		    	    	    }
	    	    		}
		    	    		if (power_state == 0) {
		    	    		if (animation > 0) {
		    	    			mNewColorPanel1CH.setText("State: A" + Integer.toString(animation) + "/OFF");
		    	    		}else
		    	    			mNewColorPanel1CH.setText("State: OFF");
		    	    		
		    	    	}
		    	    	else if (power_state == 1) {
		    	    		if (animation > 0) {
		    	    			mNewColorPanel1CH.setText("State: A" + Integer.toString(animation) + "/ON");
		    	    		}else
		    	    			mNewColorPanel1CH.setText("State: ON");
		    	    	}
			    mNewColorPanel1CH.setColor(color, new_white);
	    	    	    }
	    	    }
	    	});
		    if (power_state == 0) {
		    	if (animation > 0) {
		    		mNewColorPanel1CH.setText("State: A" + Integer.toString(animation) + "/OFF");
		    	}else
		    		mNewColorPanel1CH.setText("State: OFF");
		    }else if (power_state == 1) {
		    	if (animation > 0) {
		    		mNewColorPanel1CH.setText("State: A" + Integer.toString(animation) + "/ON");
		    	}else
		    		mNewColorPanel1CH.setText("State: ON");
		    }
		    if (saved_power_state == 0) {
		    	if (saved_animation > 0) {
		    		mOldColorPanel1CH.setText("Saved: A" + Integer.toString(saved_animation) + "/OFF");
		    	}else
		    		mOldColorPanel1CH.setText("Saved: OFF");
		    }else if (saved_power_state == 1) {
		    	if (saved_animation > 0) {
		    		mOldColorPanel1CH.setText("Saved: A" + Integer.toString(saved_animation) + "/ON");
		    	}else
		    		mOldColorPanel1CH.setText("Saved: ON");
		    }
		    
		    // Paints the single-channel views with the values passed to setUp.
		    mOldColorPanel1CH.setColor(savedcolor, savedbialy);
		    mColorPickerView1CH.setColor(color, bialy, true);		    				    				    			
	    	mColorPickerView1CH.setSliderTrackerColor(0xFFCECECE);
	    	mColorPickerView1CH.setBorderColor(0xFF7E7E7E);
			mOldColorPanel1CH.setBorderColor(mColorPickerView1CH.getBorderColor());
			mNewColorPanel1CH.setBorderColor(mColorPickerView1CH.getBorderColor());
			startowy = 2;
		break;
		//end of case5
		default:
		// Any other child index wires nothing and leaves startowy as it was.
		break;
		} //end of switch
		
        
    }             
    /**
     * Handles the menu items. Unknown ids return false so the platform can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent serverIntent, iName, iPin;
        switch (item.getItemId()) {

        case R.id.scan:
            // Launch the DeviceListActivity to see devices and do scan
            serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        	return true;

       	// Connects to the address stored under "adres" by an earlier connection, without opening
       	// the device list. The default value is used when nothing was stored.
       	case R.id.connectlast :
    		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    		// Get the device MAC address
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(settings.getString("adres", "00:11:22:33:44:55"));
                // Attempt to connect to the device
            mBluetoothService.connect(device);
    		return true;    
    		
    	// Opens the layout chooser built in onCreateDialog.
    	case R.id.changelayout :
    		showDialog(DIALOG_LIST3);
    		return true;
    		
    	// The name editor receives the current name in the "name" extra, and onActivityResult
    	// reads the new name from the same key.
    	case R.id.name: 
    		iName = new Intent(this, NameChange.class);
    		Bundle bundle = new Bundle();
    		bundle.putString("name", mConnectedDeviceName);
    		iName.putExtras(bundle);
    		startActivityForResult(iName, NAMECHANGE);
    		return true;
    		
    	case R.id.pin:     			
    		iPin = new Intent(this, PinChange.class);
    		startActivityForResult(iPin, PINCHANGE);
    		return true;
    		
    		
    	// Stops the service and switches to the disconnected menu at once.
    	case R.id.disc: 
    		if (mBluetoothService != null) mBluetoothService.stop();
    		menuType = 0;
    		return true;
    	
    	
    	// With a plain color, the list whose items map to programs 1 and up is opened. While an
    	// animation runs, the list whose first item is program 0 is opened instead.
    	case R.id.effect:
    		if (animation == 0)
    			showDialog(DIALOG_LIST1);
    		else 
    			showDialog(DIALOG_LIST2);
    		return true;
    		
        
        }
        return false;
    }
    /**
     * Rebuilds the menu on each opening: option_menu2 when menuType is 1 (connected), option_menu
     * otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	menu.clear();
    	if (menuType == 1) {
    		MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.option_menu2, menu);
    	}
    	else {
    		MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.option_menu, menu);
    	}
      return super.onPrepareOptionsMenu(menu);
    }
	/**
	 * Builds the three list dialogs by id. showDialog creates each dialog once and then reuses it,
	 * but the click listeners read the fields at click time, so they always see the current state.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		switch (id) {
		
		case DIALOG_LIST1: dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.select_dialog)
        .setItems(R.array.select_dialog_items1, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
            	   // Items are numbered from 0 and programs from 1, so the third item sends
            	   // "PROG=3\r".
            	   String message = "PROG=" + Integer.toString(which+1) + "\r";
            	   // lastMessage now holds a PROG command, so the next K or SW command from a
            	   // picker never matches it and is sent.
            	   lastMessage = message;
            	   sendMessage(message);
            	   red = 0;
                   green = 0;
                   blue = 0;
                   white = 0;
                   // The color fields are zeroed because a program now runs. setUp redraws the
                   // live panel black with an "A<n>" label.
                   animation = which+1;
                   setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
               }
        }).create();
        return dialog;
		
		case DIALOG_LIST2: dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.select_dialog)
        .setItems(R.array.select_dialog_items, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
            	   // Here item 0 sends "PROG=0\r", which ends the animation; every other item
            	   // keeps its own index as the program number.
            	   String message = "PROG=" + Integer.toString(which) + "\r";
            	   lastMessage = message;
            	   sendMessage(message);
            	   red = 0;
                   green = 0;
                   blue = 0;
                   white = 0;
                   animation = which;
                   // Ending the animation leaves the color fields at zero, so a full report is
                   // requested 100 ms later to reload the device's colors.
                   if (which == 0){
                	   Handler handlerread = new Handler();
				       handlerread.postDelayed(new Runnable() {
				        public void run() {
				        	sendMessage("R1\r");
				        }
				      }, 100);
                   }
                   setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
               }
        }).create();
        return dialog;
		
		case DIALOG_LIST3: dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.select_dialog)
        .setItems(R.array.select_dialog_layouts, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
            	 
            	   // The chosen child is shown, stored under "layout" and sent as L followed by
            	   // the index in hex, so item 3 sends "L3\r". setUp then wires that layout with
            	   // the current values.
            	   vf.setDisplayedChild(which);
            	   SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                  	SharedPreferences.Editor editor = settings.edit();
                	editor.putInt("layout", which);
                	editor.commit();
                	
                	sendMessage("L" + Integer.toHexString(which) + "\r");
                	setUp(Color.argb(255, red, green, blue), Color.argb(255, sred, sgreen, sblue), white, swhite);
            	   
               }
        }).create();
        return dialog;
		}
		// Ids other than the three list dialogs get no dialog.
		return null;
		
    }
}
