package app.captureid.cidprinterlibrary.connectors.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

//
// connect thread
//
public class ConnectThread extends Thread {
    //
    // attributes
    //
    
    public BluetoothSocket socket;
    
    
    //
    // constructor
    //
    public ConnectThread(BluetoothDevice device, UUID uuidService) {
    	// Only creates the socket and does not connect. If creation fails, socket stays null and
    	// getSocket() returns null.
    	Log.d("ConnectThread", "starting connection thread");
        this.socket = null;
        
        try {
        	this.socket = device.createInsecureRfcommSocketToServiceRecord(uuidService);
        } catch (IOException e) {
            Log.d("ConnectThread", "error starting connection");
        }
    }
    
    /**
     * @return the bluetooth socket
     */
    public BluetoothSocket getSocket() {
    	
    	return this.socket;
    	
    }
    
    //
    // connect
    //
    public boolean connect() {
    	Log.d("ConnectThread", "--> socket connect");
		
    	// A failed connect closes the socket and returns false.
    	try {
    		// connect the device through the socket
        	this.socket.connect();
        
        } catch (IOException e) {
            // failed due to an error in creating a socket
        	Log.d("ConnectThread","error connecting: " + e.toString());

            // close the socket
            try {

            	this.socket.close();


            } catch (IOException e1) {
                // catch any errors here ... we have a terminating error
            	// this is an bad state
            	Log.d("ConnectThread","failed to close connection:" + e1.toString());
            }
            return false;
        }

        Log.d("ConnectThread", "<-- socket connect");
        
        return true;
    }

    //
    // disconnect
    //
    public boolean disconnect() {

    	// Closes in order: output, input, then socket. The first IOException stops the sequence
    	// and returns false, leaving later parts unclosed.
    	try {
     
			this.socket.getOutputStream().close();
            this.socket.getInputStream().close();
        	this.socket.close();
        
        
        } catch (IOException e) {
            Log.d("ConnectThread", e.getMessage());
            // not sure what the result of a failed close is.
            return false;
        }
    	
        return true;
    }
	
}
