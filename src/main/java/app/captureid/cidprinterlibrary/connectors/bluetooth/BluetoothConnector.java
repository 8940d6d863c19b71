/*
 * Wraps the device's default Bluetooth adapter for the printer library: enabling or disabling it,
 * listing bonded devices, discovering nearby devices and starting a connection. Every outcome
 * reaches the host as a PrinterLibraryEvent through notifyListener, and some calls also return it.
 * Discovery either hands the adapter to BluetoothDiscoverActivity or registers discoveryReceiver
 * itself, depending on showUi. Connecting asks the remote device for its SDP UUIDs and registers
 * uuidReceiver on a background HandlerThread to get the answer. Enabling blocks on enableLock
 * until handleOnActivityResult stores lastEvent and wakes it, so those two calls must run on
 * different threads.
 */
package app.captureid.cidprinterlibrary.connectors.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.activities.BluetoothDiscoverActivity;
import app.captureid.cidprinterlibrary.activities.IntentDataHolder;
import app.captureid.cidprinterlibrary.connectors.Connector;
import app.captureid.cidprinterlibrary.connectors.RemoteDevice;
import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.EventType;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.cidprinterlibrary.utils.PrinterUtils.PrinterStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

//
// bluetooth connector
//
public class BluetoothConnector extends Connector {
    //
    // attributes
    //
	protected static ArrayList<String> _permissions = new ArrayList<>(Arrays.asList( Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG ));
    /**
     * Extends the older list with BLUETOOTH_CONNECT, BLUETOOTH_SCAN and BLUETOOTH_ADVERTISE, which
     * exist from API 31; getRequiredPermissions returns this list when SDK_INT is above 30.
     */
    protected static ArrayList<String> _Rpermissions = new ArrayList<>(Arrays.asList( Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                                                                                      Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG));
	// our bluetooth adapter
    public final BluetoothAdapter adapter;
	/**
	 * When true, connect clears the connected device in the result it reports.
	 */
	public boolean singlePrinterMode = true;
	
    // the connect thread
    public ConnectThread connectThread;
    // shared bluetooth connector for use with the activity
	public static BluetoothConnector sharedConnector = null;
    // show the library's device list when discovering
    public boolean showUi = false;
    // fetching uuids flag
	public boolean fetchingUuids = false;
    // pending parameters
    public final HashMap pendingParams = new HashMap();
    // lock used while waiting for bluetooth to be enabled
    public final Object enableLock = new Object();
    // last event reported by the enable request
    public PrinterLibraryEvent lastEvent = null;
	
    // connect timer
    public ConnectTimeoutTask connectTimerTask;
    // timeout
    public int timeout = 18000;
	
    // uuid update broadcast receiver
    public final UuidReceiver uuidReceiver = new UuidReceiver(this);
    // discovery broadcast receiver
    public final DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver(this);
	
	
	public BluetoothAdapter getBluetoothAdapter() {
		
		return adapter;
	}
	
    /**
     * Milliseconds used as both the first delay and the period of the connect timer; the default
     * 18000 is 18 s. startDiscoverDevices takes its own timeout argument and does not read this
     * field.
     */
    public void setTimeout(int timeout) {

        this.timeout = timeout;

    }

    public void setSinglePrinterMode(boolean b) {

    	singlePrinterMode = b;

    }
    
    //
    // close shared instance
    //
    public void closeSharedInstance() {
    	
    }
    
    
    //
    // enable bluetooth adapter
    //
    public PrinterLibraryEvent enableBluetoothAdapter( boolean enable ) {
    	
    	// Stays null when enabling is needed but there is no host activity to ask.
    	PrinterLibraryEvent _event = null;
    	
    	// With no adapter, no event is sent and null is returned.
    	if (adapter==null)
    		return null;
    	
    	if (enable) {
    				
	    	// Already on, so success is reported at once with the adapter's address, name and
	    	// bonded devices.
	    	if (adapter.isEnabled()) {
	    		
	    		BluetoothResult _result = new BluetoothResult(adapter.getAddress(), adapter.getName());
	    		
	    		// The raw ArrayList cast holds because getPairedPrinters always builds an
	    		// ArrayList.
	    		_result.setBondedDevices((ArrayList) this.getPairedPrinters());
	    		
		        _event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.BLUETOOTH_ENABLE, "bluetooth already enabled", _result );
		        notifyListener( _event );
		        
	    	} else if (_activity != null) {
	    	
	    		// have application host activity request bluetooth be enabled
		        Intent enableBluetooth = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
		        // The host must pass its onActivityResult on to handleOnActivityResult. Call this
		        // from a thread other than the one that will make that call, because the wait
		        // below blocks until it happens.
		        _librarylistener.requestForStartIntent( enableBluetooth, CIDPrinter.REQUEST_ENABLE_BT );
	
		        // wait for handleOnActivityResult to notify the intent has completed
		        synchronized( this.enableLock ) {
		            try {
		                // Has no time limit. If interrupted, it only logs and goes on, so
		                // lastEvent may still hold an earlier request's event or null.
		                this.enableLock.wait();
		            } catch( InterruptedException e ) {
		            	Log.e( "BluetoothConnector", "bluetooth lock interrupted" );
		            }
		        }
		        
		        // handleOnActivityResult has already notified the listener with this event, so it
		        // is only returned here.
		        _event = this.lastEvent;
	    	}
    	} else {
    		
    		// Disables only if on, but success is reported in both cases.
    		if(adapter.isEnabled())
    			adapter.disable();
    		
    		BluetoothResult _result = new BluetoothResult(adapter.getAddress(), adapter.getName());

    		_result.setBondedDevices((ArrayList) this.getPairedPrinters());
    		
            _event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, 
            				PrinterLibraryEvent.LibraryActionType.BLUETOOTH_DISABLE, _result);

            notifyListener(_event);
    		
    	}
    	
        return _event;
    	
    }
    
    // handle the activity result of the bluetooth enable request
    public void handleOnActivityResult( int requestCode, int resultCode, Intent data ) {
        // handle a result of requesting that bluetooth be enabled
        if( requestCode == CIDPrinter.REQUEST_ENABLE_BT ) {
            // Any result code other than RESULT_CANCELED counts as success.
            if( resultCode == Activity.RESULT_CANCELED ) {
                PrinterLibraryEvent event = new PrinterLibraryEvent( this, EventType.NOTIFY, LibraryActionType.BLUETOOTH_ENABLE, "enable bluetooth cancelled by user" );
                // lastEvent is written before the notify below so the waiting thread reads this
                // event when it wakes.
                this.lastEvent = event;
                notifyListener( event );
            } else {
                PrinterLibraryEvent event = new PrinterLibraryEvent( this, EventType.SUCCESS, LibraryActionType.BLUETOOTH_ENABLE, "enable bluetooth successful" );
                this.lastEvent = event;
                notifyListener( event );
            }
            // release the lock to allow the calling thread to resume
            synchronized( this.enableLock ) {
                // Wakes one thread blocked in enableBluetoothAdapter; with no waiter, the notify
                // has no effect.
                this.enableLock.notify();
            }

        }
    }

    // returns the paired (bonded) devices with the host activities bluetooth adapter
    public List<RemoteDevice> getPairedPrinters() {
        // Each bonded device becomes a RemoteDevice with only its name and address. With none
        // bonded, an empty list is returned, never null.
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        ArrayList<RemoteDevice> devices = new ArrayList<RemoteDevice>();

        if( bondedDevices.size() > 0) {
            for( BluetoothDevice device: bondedDevices ) {
            	devices.add( new RemoteDevice(device.getName(), device.getAddress()) );
            }
        }

        return devices;
    }

    //
    // have library show the devicelist when discovering printers
    //
    public void showUI(boolean bShow) {
    		
    	showUi = bShow;
    	
    }
    
    //
    // start discover
    //
    @RequiresApi(api = Build.VERSION_CODES.ECLAIR)
	public void startDiscoverDevices(int timeout) {
    	// True only when the receiver was registered here on the main thread. It gates the
    	// startDiscovery call below, because the other path starts discovery inside its posted
    	// Runnable.
    	boolean registered = false;
    	
    	// UI path: the adapter, listener and timeout go through the IntentDataHolder shared map to
    	// the activity, which discovers on its own. No receiver is registered here.
    	if (this.showUi) {
    		
    		// have library display the devicelist
   		
            // callintent that starts intent activity
            Intent intent = new Intent(_activity, BluetoothDiscoverActivity.class);
    		
            // this allows the activity to access the adapter
            IntentDataHolder.getSharedObject().put("Adapter", this.adapter);
            IntentDataHolder.getSharedObject().put("Listener", _librarylistener);
            IntentDataHolder.getSharedObject().put("Timeout", timeout);
            // start discovery activity
            this._activity.startActivity(intent);

    	} else {
    		
            // Runtime permissions are checked from API 23. The three newer Bluetooth permissions
            // are checked only from API 31, and any missing one ends the call.
            if ((android.os.Build.VERSION.SDK_INT >= 23) ) {
            	// BLUETOOTH_CONNECT, _ADVERTISE and _SCAN exist from API 31 (S).
            	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (_activity.checkSelfPermission( Manifest.permission.BLUETOOTH_CONNECT ) != PackageManager.PERMISSION_GRANTED
            			|| _activity.checkSelfPermission( Manifest.permission.BLUETOOTH_ADVERTISE ) != PackageManager.PERMISSION_GRANTED
                		|| _activity.checkSelfPermission( Manifest.permission.BLUETOOTH_SCAN ) != PackageManager.PERMISSION_GRANTED)
                		|| _activity.checkSelfPermission( Manifest.permission.BLUETOOTH ) != PackageManager.PERMISSION_GRANTED
                		|| _activity.checkSelfPermission( Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
                		|| _activity.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
                		|| _activity.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            		// requestPermissions does not wait for the user, so nothing is registered or
            		// started; the host calls startDiscoverDevices again once they are granted.
            		_activity.requestPermissions(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            				? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
            				: new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            						Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE },  9201 );
            		return;
            	} else {
            		BluetoothManager _manager = (BluetoothManager) _activity.getSystemService(_activity.BLUETOOTH_SERVICE);
            	}
            }
    		
    		
    		// have library discover the devices
            // notify activity to listen for a discovery broadcast
            IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        	
        	// A single receiver gets found devices plus discovery start, discovery finish and
        	// adapter state changes.
        	foundFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            foundFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            foundFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            
        	// On the main thread the receiver is registered at once. Otherwise registration and
        	// the start of discovery are posted to the main looper.
        	if (Looper.myLooper() == Looper.getMainLooper()) {
                if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
                    // From API 33 the flags overload is used, with RECEIVER_EXPORTED.
                    _activity.registerReceiver((this.discoveryReceiver), foundFilter,Context.RECEIVER_EXPORTED);

                } else {
                    ((Context) _activity).registerReceiver((this.discoveryReceiver), foundFilter);

                }

        		registered = true;
        	} else {
        	
        		// cannot register on other thread, need to post handler
        		new Handler(Looper.getMainLooper()).postDelayed(  
			            new Runnable() {  
			                // Runs 200 ms later on the main thread. It registers and starts
			                // discovery itself because registered stays false on this path.
			                @Override  
			                public void run() {  
			                	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	                        		 _activity.registerReceiver((discoveryReceiver), foundFilter,Context.RECEIVER_EXPORTED);
                            else
                                ((Context) _activity).registerReceiver((discoveryReceiver), foundFilter);
			                    adapter.startDiscovery();
			                    Log.d("BluetoothConnector", "Discovery started: " + adapter.isDiscovering());
			                }
			            },  
			            200L);  // Wait for 0.2 seconds (200 ms)
 
        	}
        	
        	// Logged on both paths, even when the posted registration has not run yet.
        	Log.d("BluetoothConnector", "Receiver registered");

            // A discovery already in progress is left running, and no new cancel task is posted
            // for it.
            if (this.adapter != null && this.adapter.isDiscovering() == false) {
            
            	if(this.adapter.isDiscovering())
            		this.adapter.cancelDiscovery();
            	
            	
            	// A positive timeout posts CancelDiscoveryTask on the main looper, e.g. 12000 runs
            	// it 12 s later. Zero or a negative value means discovery is never cancelled
            	// automatically.
            	if (timeout > 0) {
                
                	new Handler(Looper.getMainLooper()).postDelayed(
                			new CancelDiscoveryTask(this), 
                			timeout );  
                	
                }
            	
            	// On the off-main-thread path discovery is started by the posted Runnable instead.
            	if (registered)
            		this.adapter.startDiscovery();
                
                Log.d("BluetoothConnector", "Discovery started: " + adapter.isDiscovering());
            }
    	}
    	
    	
    }
	
    //
    // connect to remote bluetooth device
    //
    public void connect(RemoteDevice device) {

        // received a null device
        if(device == null || !BluetoothAdapter.checkBluetoothAddress(device.getAddress())) {
            // A null device or an empty or malformed address sends FAILED and returns without
            // touching the adapter.
            PrinterLibraryEvent event = new PrinterLibraryEvent( this, EventType.FAILED, LibraryActionType.CONNECT, "invalid device specified" );
            notifyListener( event );
            return;
        }

        // create our bluetooth device
        BluetoothDevice bluetoothDevice = this.adapter.getRemoteDevice(device.getAddress());
        
        // When the adapter returns no device, FAILED is reported with a result that carries the
        // requested name and address.
        if (bluetoothDevice != null) {
        
        	connect(bluetoothDevice);
        
        } else {
            BluetoothResult result = new BluetoothResult(adapter.getAddress(), adapter.getName());
        	result.setConnectedDevice(new RemoteDevice(device.getName(), device.getAddress()));
            PrinterLibraryEvent event = new PrinterLibraryEvent( this, EventType.FAILED, LibraryActionType.CONNECT, "bluetooth device not found", result );
            notifyListener( event );
        }

    }

    //
    // connect to remote bluetooth device via macaddress
    //
    public void connect(String macaddress) {
        // received a null device
        if(macaddress == null || !BluetoothAdapter.checkBluetoothAddress(macaddress)) {
            // Same check as the RemoteDevice overload: a null or malformed MAC address sends
            // FAILED and returns.
            PrinterLibraryEvent event = new PrinterLibraryEvent( this, EventType.FAILED, LibraryActionType.CONNECT, "invalid device specified" );
            notifyListener( event );
            return;
        }

        // create our bluetooth device
        BluetoothDevice device = this.adapter.getRemoteDevice(macaddress);
        
        // Unlike the RemoteDevice overload, a null device here sends no event.
        if (device != null)
        	connect(device);
            
        
    }
    
    //
    // connect to remote bluetooth device
    //
	public void connect(BluetoothDevice remoteDevice) {
    	
    	// A new daemon Timer is made on each call, so it does not keep the process alive. It first
    	// runs ConnectTimeoutTask after timeout ms and then every timeout ms, e.g. 18 s, 36 s and
    	// so on with the default.
    	connectTimerTask = new ConnectTimeoutTask(this);
		Timer connectTimer = new Timer(true);
        connectTimer.scheduleAtFixedRate(connectTimerTask, this.timeout, this.timeout);
    	
    	UUID uuid = UUID.randomUUID();
    	
    	try {
    		// notify that we are trying to connect to this device
    		Log.d("BluetoothConnector", "send connecting message");
            BluetoothResult result = new BluetoothResult(adapter.getAddress(), adapter.getName());
            
            result.setBondedDevices((ArrayList) this.getPairedPrinters());
            result.setBluetoothDevice(remoteDevice);
            
            // In single printer mode the reported result shows no connected device.
            if (this.singlePrinterMode == true)
            	result.setConnectedDevice(null);
            	
            // Up to 5 tries: each asks for SDP UUIDs, and then either takes the name or sleeps 200
            // ms. If the name stays null, about 1 s passes and no connecting device is set.
            for (int i = 0; i < 5; i++) {
            	// this will cause the filter for finding the UUID to be invoked
            	remoteDevice.fetchUuidsWithSdp();
            	
            	if (remoteDevice.getName() != null) {
            		result.setConnectingDevice( new RemoteBluetoothDevice(remoteDevice.getName(), remoteDevice.getAddress(), remoteDevice.getBluetoothClass(), remoteDevice.getType()));
            		break;
            	}
            	
            	Thread.sleep(200);
            	
            }
        	
            // This NOTIFY announces the connecting device before the UUID receiver exists.
            PrinterLibraryEvent event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.CONNECT, result);

            notifyListener( event );

            
            Log.d("BluetoothConnector", "register broadcastreceiver");
             
            // A new HandlerThread is made on each call, so uuidReceiver's onReceive runs on that
            // thread's looper rather than the main thread.
            HandlerThread myThread = new HandlerThread( "cidscanbroadcastrecv" );
        	// start must come before getLooper, which waits until the thread's looper is ready.
        	myThread.start();

        	// Get the looper that was created based on this myThread
        	Looper looper = myThread.getLooper();

        	// the uuid broadcast is handled on this thread
        	Handler handler = new Handler( looper );
            
            
	        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
				
        		this._activity.registerReceiver( this.uuidReceiver, new IntentFilter(BluetoothDevice.ACTION_UUID), null, handler, Context.RECEIVER_EXPORTED);
	        } else {
	        	((Context) this._activity).registerReceiver( this.uuidReceiver, new IntentFilter(BluetoothDevice.ACTION_UUID), null, handler);
	        }
	        
	        // The flag is cleared just before the final fetch, whose ACTION_UUID broadcast now
	        // reaches the registered uuidReceiver.
	        this.fetchingUuids = false;
            remoteDevice.fetchUuidsWithSdp();
        	
    	} catch (Exception e) {
    		// Any exception, such as an interrupted sleep, is only logged, and the connect timer
    		// scheduled above keeps running.
    		Log.d("BluetoothConnector", "fetchUuids error: " + e.getMessage());
    	}

    }
    
    //
    // disconnect
    //
    public void disconnect() {
    	
    	// Does nothing when no connect thread was set.
    	if (this.connectThread != null) {
    		// For a connected socket, success is reported only if ConnectThread.disconnect closed
    		// the streams and socket without an IOException.
    		if (this.connectThread.getSocket().isConnected()) {
    			
	            if ((this.connectThread.disconnect())) {
	            	
	            	Log.d("BluetoothConnector", "printer disconnected");
	            	
		            BluetoothResult result = new BluetoothResult(adapter.getAddress(), adapter.getName());

		            PrinterLibraryEvent event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.DISCONNECT, "printer disconnected", result );
		            notifyListener( event );
	            	
	            }
    			
	            
    		} else {
    			
    			// For a socket that is not connected, the disconnect result is ignored and success
    			// is reported anyway. connectThread is kept, so later state checks read the closed
    			// socket.
    			this.connectThread.disconnect();
    			
		        BluetoothResult result = new BluetoothResult(adapter.getAddress(), adapter.getName());
		
		        PrinterLibraryEvent event = new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.DISCONNECT, "printer disconnected", result );
		        notifyListener( event );
    		}
    	}
        
    }

    //
    // get the latest connect state
    //
    public PrinterLibraryEvent getLatestConnectState() {
    	PrinterStatus _status;
    	
    	
    	// CONNECTED only when a connect thread exists and its socket reports connected. The event
    	// is returned to the caller, not sent to the listener.
    	if (this.connectThread != null && this.connectThread.getSocket().isConnected())
    		_status = PrinterStatus.CONNECTED;
    	else
    		_status = PrinterStatus.NO_CONNECTION;
    	
    	Log.d("BluetoothConnector", "getLatestCennectState returns " + _status.name());
    	
	    return new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.STATUS, new PrinterResult(_status));
    	
    }
    
    //
    // finalize
    //
    @Override
    public void finalize() throws Throwable {
    	
        // Closes any open connection when the object is garbage collected.
        disconnect();
        super.finalize();
    }
	
    //
    // pause
    //
    public void onPause() {
        Log.d( "BluetoothConnector", "onPause" );

        // cancel discovery
        if( !this.showUi ) {
        	// Only the non-UI path registers discoveryReceiver here; in UI mode, discovery belongs
        	// to the activity.
        	this.adapter.cancelDiscovery();
	
        	try {
	        	((Context)this._activity).unregisterReceiver( this.discoveryReceiver );
        	} catch (IllegalArgumentException e) {
        		// no discovery without UI was started, or it has finished and unregistered
        	}
        }

    }

    //
    // resume
    //
    public void onResume() {
    	
    	Log.d( "BluetoothConnector", "onResume" );
    	
    }
    
	//
	// get required permissions for this type of connector
	//
	public static String [] getRequiredPermissions() {
		
		// The base class's result is not used.
		Connector.getRequiredPermissions();
		
		String []_perm;
		
		// Above 30 means API 31 (S) or later, which is when the newer Bluetooth permissions exist.
		if (android.os.Build.VERSION.SDK_INT > 30) {
			
			String []_add = new String[BluetoothConnector._Rpermissions.size()];
			
			_perm = BluetoothConnector._Rpermissions.toArray(_add);
		} else {
		
			String []_add = new String[BluetoothConnector._permissions.size()];
			
			_perm = BluetoothConnector._permissions.toArray(_add);
			
		}
		
		return _perm;
		
		
	}
    //
    // constructor
    //
    public BluetoothConnector(final Activity activity) {
        // create the base connector
    	super(activity);

        // get a handle to our default adapter
        this.adapter = BluetoothAdapter.getDefaultAdapter();

        // The adapter field is final, so it stays null for this instance, and
        // enableBluetoothAdapter then returns null.
        if( this.adapter == null ) {
            PrinterLibraryEvent event = new PrinterLibraryEvent( this, EventType.FAILED, LibraryActionType.BLUETOOTH_DISABLE, "Bluetooth not supported" );
            notifyListener( event );
            Log.d( "BluetoothConnector", "Bluetooth not supported" );
        }
        
    }

	//
	// get or create the shared connector instance
	// 
	public static BluetoothConnector sharedInstance(Activity activity) {
		
		// Created once, lazily. Later calls ignore their activity argument and return the instance
		// bound to the first activity.
		if (sharedConnector == null) {
			sharedConnector = new BluetoothConnector(activity);
		}
		
		return sharedConnector;
		
	}
    

    
    // static access methods
    public static Activity getActivity(BluetoothConnector connector){
        // Same result as getHostActivity.
        return connector._activity;
    }
    
    public static Activity getHostActivity(BluetoothConnector connector){
        return connector._activity;
    }
    /**
     * Sets the reconnect flag inherited from Connector; clearShouldReconnect resets it.
     */
    public static void setShouldReconnect(BluetoothConnector connector){
        connector._shouldreconnect = true;
    }
    
    public static void clearShouldReconnect(BluetoothConnector connector){
        connector._shouldreconnect = false;
    }
    
}
