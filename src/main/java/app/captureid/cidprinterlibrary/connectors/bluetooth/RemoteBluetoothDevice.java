/*
 * Holds what the printer library knows about a Bluetooth printer: its name and address (in
 * RemoteDevice), Bluetooth class, device type, an optional BluetoothDevice and socket, and a
 * vendor and model. The vendor is guessed once, in the constructor, by matching the name against
 * fixed patterns. toJSONObject adds these fields to the base JSON.
 */
package app.captureid.cidprinterlibrary.connectors.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.captureid.cidprinterlibrary.connectors.RemoteDevice;
import app.captureid.cidprinterlibrary.utils.PrinterUtils.PrinterVendor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

//
// bluetooth device information
//
public class RemoteBluetoothDevice extends RemoteDevice {
    //
    // attributes
    //
    
    public BluetoothDevice device;
    /**
     * Set only by the two-argument constructor; it stays null otherwise, and there is no setter.
     */
    public BluetoothSocket socket;
    public final BluetoothClass bluetoothClass;
    
    //
    // printer details
    public PrinterVendor vendor;
    /**
     * Stays 0 until setModel is called.
     */
    public int model;
    
    //
    // constructor
    //
    public RemoteBluetoothDevice(BluetoothDevice device, BluetoothSocket sock ) {
        
    	// The device must be non-null. The delegated constructor runs detectVendor before device
    	// and socket are assigned.
    	this(device.getName(), device.getAddress(), device.getBluetoothClass(), device.getType());

    	this.device = device;
    	this.socket = sock;

    }
    
    //
    // constructor which takes device type
    //
    public RemoteBluetoothDevice(String name, String ipaddress, BluetoothClass btclass, int type) {
        
    	// BluetoothConnector passes the device's MAC address as this argument.
    	super(name, ipaddress);
    	
    	this.bluetoothClass = btclass;
    	// Inherited field holding the value of BluetoothDevice.getType.
    	this._type = type;
    	this.device = null;
        this.socket = null;
        
    	this.model = 0;
        // Set before detectVendor runs, so a name that matches no pattern leaves UNKNOWN.
        this.vendor = PrinterVendor.UNKNOWN;
        
        
        this.detectVendor();
        
    }
    
    
    /**
     * @return the bluetoothClass
     */
    public BluetoothClass getBluetoothClass() {
    		return this.bluetoothClass;
    }
    
    //
    // get bluetooth device
    //
    public BluetoothDevice getBluetoothDevice() {
    	
    	return this.device;
    	
    }
    
    //
    // set bluetooth device
    //
    public void setBluetoothDevice(BluetoothDevice value) {
    	
    	this.device = value;
    	
    }
    
    //
    // get bluetooth socket if connected
    //
    public BluetoothSocket getBluetoothSocket() {
    	
    	return this.socket;
    	
    }
    
    //
    // setters / getters used for json
    //
    
    public void setModel(int model) {
    	
    	this.model = model;
    	
    }
    
    public int getModel() {
    	
    	return this.model;
    	
    }
    
    public void setVendor(PrinterVendor vendor) {
    	
    	this.vendor = vendor;
    	
    }
    
    public PrinterVendor getVendor() {
    	
    	return this.vendor;
    	
    }
    
    //
    // override to json
    //
    @Override
    public JSONObject toJSONObject() throws JSONException {
    	
    	JSONObject remote = super.toJSONObject();
    	
    	try {
	    	BluetoothClass _btclass = this.bluetoothClass;
	    	
	    	// The bluetoothclass key is left out when the class is null.
	    	if (_btclass != null)
	    		remote.put("bluetoothclass", _btclass.getDeviceClass());

	    	// type, model and vendor are always added.
	    	remote.put("type", this._type);
	    	remote.put("model", this.model);
	    	remote.put("vendor", this.vendor);
	    	
    	} catch (NullPointerException e) {
    		// Logs and returns whatever keys were added before the exception.
    		Log.d("RemoteBluetoothDevice", "toJSONObject: " + e.getMessage());
    	}
    	
    	return remote;
    	
    }
    
    
    // 
    // detect vendor from the device name
    //
    public final void detectVendor() {
    		
    	// Patterns are tried in order, and the first full match sets vendor and returns. A null
    	// _name makes each matcher call throw NullPointerException, which is caught, so vendor
    	// stays as it was.
    	try {
        
    		// Example: "AB12-CD_EF" matches as two word characters AB, digits 12, a hyphen, CD, an
    		// underscore and EF.
    		Pattern pattern = Pattern.compile("^(\\w{2}\\d+)-(\\w+)_(\\w+)$");
        
    		Matcher matcher = pattern.matcher(_name);
        
    		if (matcher.matches()) {
    			this.vendor = PrinterVendor.BIXOLON;
    			return;
    		}
        
    	} catch (NullPointerException e) {
    		
    	}
    	
    	try {
            
    		// Matches a fixed uppercase prefix, then two word characters and digits, e.g. the
    		// prefix followed by "AB123". Lowercase prefixes do not match.
    		Pattern pattern = Pattern.compile("^(ZEBRA)(\\w{2})(\\d+)$");
            
    		Matcher matcher = pattern.matcher(_name);
            
    		if (matcher.matches()) {
    			this.vendor = PrinterVendor.ZEBRA;
    			return;
    		}
            	
    	} catch (NullPointerException e) {
        		
    	}
    	
    	try {

    		// Matches a fixed word, a single space, a word, an underscore and a hex suffix, e.g.
    		// "X1_0A3F" after the word and space.
    		Pattern pattern = Pattern.compile("^(SATO) (\\w+)_([a-fA-F0-9]+)$");
            
    		Matcher matcher = pattern.matcher(_name);
            
    		if (matcher.matches()) {
    			this.vendor = PrinterVendor.SATO;
    			return;
    		}
    	} catch (NullPointerException e) {
            		
    	}

    	try {
        
            // PC23D-30007008
    		Pattern pattern = Pattern.compile("^(PC23\\w?)-([a-fA-F0-9]+)$");
            
    		// The letter after 23 is optional, so "PC23-1A" also matches, while a hyphen alone
    		// with no hex digits after it does not.
    		Matcher matcher = pattern.matcher(_name);
            
    		if (matcher.matches()) {
    			this.vendor = PrinterVendor.HONEYWELL;
    			return;
    		}
    	} catch (NullPointerException e) {
            		
    	}
    
    }


}
