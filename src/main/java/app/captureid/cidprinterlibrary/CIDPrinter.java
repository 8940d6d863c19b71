/*
 * Serves as the main entry point an Android app uses to drive label printers. A shared instance,
 * made from an Activity through getSharedLibrary, holds the Bluetooth and network connectors, a
 * map of Printer objects keyed by device address, and the device that is currently connected. Most
 * print and setting calls look up the Printer for connectedDevice's address and delegate to it, so
 * they do nothing useful until a connection has recorded a device and a matching Printer.
 * activateLicense must return a fully valid license before connecting and the parameterised print
 * methods do anything, because they return early while licensed is false. The host activity
 * forwards onResume, onPause, onDestroy and handleOnActivityResult, and dispatchEvent passes each
 * event to the registered PrinterLibraryListener objects.
 */
package app.captureid.cidprinterlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import androidx.annotation.RequiresApi;

import app.captureid.cidprinterlibrary.connectors.BluetoothReceiver;
import app.captureid.cidprinterlibrary.connectors.RemoteDevice;
import app.captureid.cidprinterlibrary.connectors.bluetooth.BluetoothConnector;
import app.captureid.cidprinterlibrary.connectors.bluetooth.RemoteBluetoothDevice;
import app.captureid.cidprinterlibrary.connectors.network.NetworkConnector;
import app.captureid.cidprinterlibrary.converters.CPL2SBPL;
import app.captureid.cidprinterlibrary.labels.AssetLabelFile;
import app.captureid.cidprinterlibrary.labels.ReferenceLabel;
import app.captureid.cidprinterlibrary.notifications.BluetoothResult;
import app.captureid.cidprinterlibrary.notifications.InitResult;
import app.captureid.cidprinterlibrary.notifications.LicenseResult;
import app.captureid.cidprinterlibrary.notifications.LicenseResult.LicenseStatus;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent.LibraryActionType;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryListener;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.cidprinterlibrary.preferences.PrinterPreferences;
import app.captureid.cidprinterlibrary.printers.Printer;
import app.captureid.cidprinterlibrary.printers.PrinterInformation;
import app.captureid.cidprinterlibrary.utils.PrinterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.captureid.support_v1.KeySupport;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its state in public fields; the static sharedLibrary holds the instance that
 * getSharedLibrary hands out.
 */
public class CIDPrinter
{
	public final Activity activity;
	public final HashMap printerCache = new HashMap();

	/**
	 * Raw list of PrinterLibraryListener objects; addListener keeps duplicates out, and
	 * dispatchEvent casts the list back to that type when it iterates.
	 */
	public final ArrayList listeners = new ArrayList();
	/**
	 * Printer objects keyed by device address string; connectedDevice.getAddress() is the key that
	 * nearly every per-printer method looks up, so a missing entry turns those calls into no-ops
	 * or caught exceptions.
	 */
	public final HashMap printers = new HashMap();
	/**
	 * Device of the current connection; disconnectPrinter sets it to null, and onPause restores it
	 * afterwards so that onResume can reconnect to the same device.
	 */
	public RemoteDevice connectedDevice;

	/**
	 * Set to true only when activateLicense gets LICENSE_VALID; an evaluation license leaves it
	 * false, which blocks connecting and the licensed print paths.
	 */
	public boolean licensed = false;
	/**
	 * Always true, so connectToPreferredPrinter disconnects every printer before a new connect,
	 * even when the license check then returns early.
	 */
	public final boolean disconnectBeforeConnect = true;

	/**
	 * Copied onto the Printer by print(String, JSONObject, int) before each such print.
	 */
	public boolean debugToFile = false;

	/**
	 * Storage permissions that getRequiredPermissions appends after the Bluetooth connector's
	 * permissions.
	 */
	protected static ArrayList<String> _permissions = new ArrayList<String>(Arrays.asList(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}));

	/**
	 * Request code that requestPermission passes to requestPermissions.
	 */
	public final static int REQUEST_PERMISSION = 1299;
	public final static int REQUEST_ENABLE_BT = 9201;

	/**
	 * Bluetooth stuff
	 */

	public BluetoothConnector bluetoothConnector;
	public BluetoothReceiver bluetoothReceiver;
	public static final int BLUETOOTH_PRINTER = 1664;

	/**
	 * Communication timeouts
	 */

	public static int RECV_PRINTERINFORMATION = 1000;

	/**
	 * These receive timeouts are static and shared by every instance; setTimeouts overwrites all
	 * of them in one call.
	 */
	public static int RECV_FORMFEED = 200;
	public static int RECV_DETECTOLD = 400;
	public static int RECV_STATUS = 500;

	//how long to wait between sending and receiving
	public static int SEND_RECV_GAP = 0;

	//how long to wait before the connect times out
	public static int CONNECTION_TIMEOUT = 18000;

	/**
	 * Network stuff
	 */

	public NetworkConnector networkConnector;

	/**
	 * Singleton slot, filled on the first getSharedLibrary(Activity) call and never replaced, even
	 * when a later call passes a different Activity.
	 */
	public static CIDPrinter sharedLibrary = null;
	/**
	 * Static, so calling setDebug on any instance switches LOG output for the whole process.
	 */
	public static boolean _isDebug = false;

	public static String getVersion()
	{
		return "1.0.8";
	}

	public static String[] getRequiredPermissions()
	{
		String[] bluetoothPermissions = BluetoothConnector.getRequiredPermissions();
		// Builds a new array with the Bluetooth permissions first and the storage ones after them.
		// Example: with two Bluetooth entries the result has four, and the storage permissions sit
		// at indices 2 and 3.
		String[] permissions = Arrays.copyOf(bluetoothPermissions, bluetoothPermissions.length + _permissions.toArray().length);
		System.arraycopy(_permissions.toArray(), 0, permissions, bluetoothPermissions.length, _permissions.toArray().length);
		return permissions;
	}

	public static Activity getActivity()
	{
		// Returns null until a shared instance exists; instances built with the public constructor
		// are not seen here.
		if (sharedLibrary != null)
			return sharedLibrary.activity;

		return null;
	}

	public CIDPrinter(Activity activity)
	{
		this.activity = activity;
	}

	public void setDebug(boolean debug)
	{
		_isDebug = debug;
	}

	public static void LOG(String str)
	{
		if (_isDebug)
			Log.i("CIDPrinter", str);
	}

	/**
	 * Notifies all registered listeners
	 *
	 * @param event
	 */
	public final void dispatchEvent(PrinterLibraryEvent event)
	{
		if (listeners != null)
		{
			// Listeners are called one after another in the order they were registered, on the
			// thread that dispatches the event.
			for (PrinterLibraryListener listener : (ArrayList<PrinterLibraryListener>) listeners)
				listener.onPrinterLibraryEvent(event);
		}
	}

	public void enableDebugToFile(boolean isDebugToFile)
	{
		debugToFile = isDebugToFile;
	}

	/**
	 * Sets timeouts you can change
	 *
	 * @param gap
	 * @param timeout
	 * @param recvstatus
	 * @param recvprinterinformation
	 * @param recvformfeed
	 * @param recvdetectold
	 */
	public void setTimeouts(int gap, int timeout, int recvstatus, int recvprinterinformation, int recvformfeed, int recvdetectold)
	{
		// The arguments come in the order gap, timeout, then the four receive values. They are
		// stored in static fields, so the change applies to every instance and to later connects.
		RECV_STATUS = recvstatus;
		RECV_PRINTERINFORMATION = recvprinterinformation;
		RECV_FORMFEED = recvformfeed;
		RECV_DETECTOLD = recvdetectold;
		SEND_RECV_GAP = gap;
		CONNECTION_TIMEOUT = timeout;
	}

	public void setLTSSensitivity(int sensitivity)
	{
		try
		{
			// Only Bluetooth connections are handled, and for any other device type nothing
			// happens. A missing map entry throws when printer.setLTSSensitivity is called, and
			// the exception is only logged.
			if (connectedDevice instanceof RemoteBluetoothDevice)
			{
				if (printers != null)
				{
					Printer printer = (Printer) printers.get(this.connectedDevice.getAddress());
					printer.setLTSSensitivity(sensitivity);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("CIDPrinter", "error: " + ex.getMessage());
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.FROYO)
	public static CIDPrinter getSharedLibrary(Activity activity)
	{
		// Created lazily without synchronisation; the first Activity passed is the one the
		// instance keeps.
		if (CIDPrinter.sharedLibrary == null)
			CIDPrinter.sharedLibrary = new CIDPrinter(activity);

		return CIDPrinter.sharedLibrary;
	}

	public static CIDPrinter getSharedLibrary()
	{
		// Unlike the other overload, it never creates an instance. It returns null before the
		// first getSharedLibrary(Activity) call, or when that call was given a null Activity.
		if (CIDPrinter.sharedLibrary == null || CIDPrinter.sharedLibrary.activity == null)
			return null;

		return CIDPrinter.sharedLibrary;
	}

	/**
	 * Adds an event listener to the collection
	 *
	 * @param listener
	 */
	public void addListener(PrinterLibraryListener listener)
	{
		// Duplicates are ignored, so registering the same listener twice still gives one callback
		// per event.
		if (listeners != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(PrinterLibraryListener listener)
	{
		if (listeners != null && listeners.contains(listener))
			listeners.remove(listener);
	}

	public boolean requestPermission(String permission)
	{
		// Asks only when the permission is not yet granted, and always returns true. The grant
		// arrives later through the activity's permission callback with REQUEST_PERMISSION, so the
		// return value says nothing about the outcome.
		if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			activity.requestPermissions(new String[]{permission}, REQUEST_PERMISSION);

		return true;
	}

	public PrinterLibraryEvent enableBluetoothAdapter(boolean enabled)
	{
		return bluetoothConnector.enableBluetoothAdapter(enabled);
	}

	public void enableBluetoothPrinting(boolean enable)
	{
		Log.d("CIDPrinter", "enableBluetoothPrinting");
		if (enable)
		{
			// Receiver and connector are process-wide shared instances. Both get connectorListener
			// as their library listener, and the receiver also gets receiverListener.
			bluetoothReceiver = BluetoothReceiver.sharedInstance(activity);
			bluetoothReceiver.addListener(receiverListener);
			bluetoothReceiver.setLibraryListener(connectorListener);

			bluetoothConnector = BluetoothConnector.sharedInstance(activity);
			bluetoothConnector.setLibraryListener(connectorListener);

			// When the adapter is off, only the enable request is issued here. When it is already
			// on, a SUCCESS BLUETOOTH_ENABLE event with the adapter's address and name is
			// dispatched straight away.
			if (!bluetoothConnector.getBluetoothAdapter().isEnabled())
				bluetoothConnector.enableBluetoothAdapter(true);
			else
			{
				BluetoothResult res = new BluetoothResult(bluetoothConnector.getBluetoothAdapter().getAddress(), bluetoothConnector.getBluetoothAdapter().getName());
				dispatchEvent(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, LibraryActionType.BLUETOOTH_ENABLE, "bluetooth already enabled", res));
			}
		}
		else
		{
			// Disabling detaches listeners before it unregisters and closes, but it keeps the
			// field references.
			if (bluetoothReceiver != null)
			{
				bluetoothReceiver.removeAllListeners();
				bluetoothReceiver.unregister();
			}

			if (bluetoothConnector != null)
			{
				bluetoothConnector.setLibraryListener(null);
				bluetoothConnector.closeSharedInstance();
			}
		}
		// Fires whenever either field is still null after the branch above, including a disable
		// call made before any enable.
		if ((bluetoothReceiver == null || bluetoothConnector == null))
			Log.e("CIDPrinter", "enableBluetoothPrinting failed");
	}

	public void enableNetworkPrinting(boolean enable)
	{
		Log.d("CIDPrinter", "enableNetworkPrinting");
		if (enable)
		{
			// The network connector is created once and reused; disabling keeps the object and
			// only calls enableNetwork(false).
			if (networkConnector == null)
			{
				networkConnector = new NetworkConnector(activity);
				networkConnector.setLibraryListener(connectorListener);
			}
		}
		if (networkConnector != null)
			networkConnector.enableNetwork(enable);
	}

	public void enableDispensingMode(boolean dispensing_mode)
	{
		// Delegates to setDispenserMode, which needs connectedDevice to be set whenever printers
		// is non-empty.
		setDispenserMode(dispensing_mode);
	}

	/**
	 * Shows or hides the UI of the bluetooth connector
	 *
	 * @param show
	 */
	public void showUI(boolean show)
	{
		// Requires enableBluetoothPrinting(true) first, because bluetoothConnector is null until
		// then.
		bluetoothConnector.showUI(show);
	}

	public List<RemoteDevice> getPairedDevices()
	{
		if (bluetoothConnector != null)
			return bluetoothConnector.getPairedPrinters();

		// Returns null rather than an empty list when Bluetooth printing was never enabled.
		return null;
	}

	/**
	 * Returns the latest connection state of the bluetooth connector
	 *
	 * @return
	 */
	public PrinterLibraryEvent getLatestConnectState()
	{
		if (bluetoothConnector != null)
			return bluetoothConnector.getLatestConnectState();

		// Without a Bluetooth connector, a FAILED STATUS event is returned to the caller and not
		// dispatched to listeners.
		return new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, LibraryActionType.STATUS, "failed to get lastest printer connection state");
	}

	/**
	 * Returns an event holding the permissions the library requires
	 *
	 * @return
	 */
	public PrinterLibraryEvent initialize()
	{
		// Checks nothing itself; it only wraps getRequiredPermissions in an InitResult inside a
		// SUCCESS event.
		return new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, LibraryActionType.INITIALIZE, "Permissions granted", new InitResult(CIDPrinter.getRequiredPermissions()));
	}

	/**
	 * Does not call KeySupport and does not set licensed; it returns the LICENSE_VALID value
	 * whatever arguments it gets.
	 */
	public int activatePluginLicense(String activationcode, String agentcode)
	{
		Log.d("CIDPrinter", "activatePluginLicense started");
		return LicenseStatus.LICENSE_VALID.getValue();
	}

	public PrinterLibraryEvent activateLicense(String activationcode, String agentcode)
	{
		Log.d("CIDPrinter", "activateLicense started");

		KeySupport key = KeySupport.getSharedLibrary(this.activity);

		KeySupport.LICENSE_RESULT status = key.activateLicense(activationcode, agentcode, "universal");

		// These defaults cover any KeySupport result without a case below: status LICENSE_INVALID
		// and event type FAILED.
		LicenseStatus ls = LicenseStatus.LICENSE_INVALID;
		PrinterLibraryEvent.EventType res = PrinterLibraryEvent.EventType.FAILED;

		Log.d("CIDPrinter", "activateLicense returns status: " + status);

		switch (status)
		{
			// Evaluation licenses count as SUCCESS but do not set licensed, so connect and the
			// licensed print calls still return early.
			case LICENSE_EVAL_VALID:
			{
				ls = LicenseStatus.LICENSE_EVAL_VALID;
				res = PrinterLibraryEvent.EventType.SUCCESS;
				break;
			}
			case LICENSE_VALID:
			{
				ls = LicenseStatus.LICENSE_VALID;
				res = PrinterLibraryEvent.EventType.SUCCESS;
				licensed = true;
				break;
			}
			case LICENSE_EVAL_INVALID:
			{
				ls = LicenseStatus.LICENSE_EVAL_INVALID;
				break;
			}
			case LICENSE_EXPIRED:
			{
				ls = LicenseStatus.LICENSE_EXPIRED;
				break;
			}
		}
		PrinterLibraryEvent event = new PrinterLibraryEvent(this, res, LibraryActionType.LICENSE_ACTIVATION, new LicenseResult(ls));

		// Listeners receive the event before the cleanup below, so they learn of a failed
		// activation before they are removed.
		dispatchEvent(event);

		//when inactive, clean up all listeners
		if (!licensed)
		{
			// Also applies to evaluation licenses, since they leave licensed false. An earlier
			// LICENSE_VALID result keeps licensed true, so a later failed attempt does not clear
			// listeners.
			if (listeners != null)
				listeners.clear();
		}

		return event;
	}

	/**
	 * A non-empty mac takes priority over the last connected device stored in PrinterPreferences.
	 */
	public void connectToPreferredPrinter(String mac, boolean autoReconnect, int timeout)
	{
		if (disconnectBeforeConnect)
			disconnectPrinter();

		if (!licensed)
			return;

		// Overwrites the static CONNECTION_TIMEOUT, so the value stays for later connects and for
		// every instance.
		CONNECTION_TIMEOUT = timeout;
		try
		{
			setAutoReconnect(autoReconnect);
			bluetoothConnector.setTimeout(CONNECTION_TIMEOUT);
			if (mac != null && !mac.isEmpty())
			{
				// Builds a RemoteDevice from the address alone, with an empty name.
				RemoteDevice device = new RemoteDevice("", mac);
				bluetoothConnector.connect(device);
			}
			else
				bluetoothConnector.connect(PrinterPreferences.getLastConnectedDevice(activity));
		}
		catch (Exception ex)
		{
			// Any exception becomes a FAILED CONNECT event. This includes a null
			// bluetoothConnector when Bluetooth printing was not enabled, because setAutoReconnect
			// skips null connectors but setTimeout does not.
			Log.d("CIDPrinter", "connectToPreferredPrinter: " + ex.getMessage());
			dispatchEvent(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, LibraryActionType.CONNECT, "connect failed: " + ex.getMessage()));
		}
	}

	public void disconnectBluetoothPrinter(String mac)
	{

	}

	public void disconnectNetworkPrinter(String address)
	{

	}

	public void connectBluetoothPrinter(String mac)
	{

	}

	public void connectNetworkPrinter(String ip)
	{

	}

	public void connectToPrinter(String mac, boolean autoReconnect, int timeout)
	{
		// Same as connectToPreferredPrinter, including the disconnect that happens before the
		// license check.
		connectToPreferredPrinter(mac, autoReconnect, timeout);
	}

	public void connectToPrinter(Printer printer)
	{
		// The printer argument is not used. The method reconnects the BluetoothDevice behind the
		// current connectedDevice, and does nothing when no Bluetooth device is recorded.
		if (!this.licensed)
			return;

		if (this.connectedDevice != null && this.connectedDevice instanceof RemoteBluetoothDevice)
			this.bluetoothConnector.connect(((RemoteBluetoothDevice) this.connectedDevice).getBluetoothDevice());
	}

	public void connectToPrinter(String host, int port)
	{

	}

	/**
	 * Disconnects all connected printers from the library, not the library itself
	 */
	public void disconnectPrinter()
	{
		Log.d("CIDPrinter", "disconnect all connected printers");
		try
		{
			// Unchecked cast of the raw map. Entries stay in the map after disconnect; only
			// connectedDevice is cleared.
			Map<String, Printer> printerMap = this.printers;

			for (Map.Entry<String, Printer> entry : printerMap.entrySet())
				entry.getValue().disconnect();
		}
		catch (NullPointerException ex)
		{
			Log.e("CIDPrinter", "disconnectPrinter: " + ex.getMessage());
			// Only a NullPointerException, such as one from a null map value, is caught and turned
			// into a FAILED EXCEPTION event; connectedDevice is cleared afterwards either way.
			dispatchEvent(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, LibraryActionType.EXCEPTION, ex.getMessage()));
		}
		this.connectedDevice = null;

	}

	/**
	 * Prints a reference label of the given type and size
	 *
	 * @param labeltype
	 * @param w
	 * @param h
	 */
	public void printReferenceLabel(ReferenceLabel.ReferenceLabelType labeltype, int w, int h)
	{
		ReferenceLabel label = new ReferenceLabel(labeltype);
		// The size is set on the label before its data is built; the bytes then go through
		// print(byte[], boolean) with _isnative false.
		label.setHeight(h);
		label.setWidth(w);
		print(label.getLabelData(), false);
	}

	/**
	 * Prints a reference label of the given type
	 *
	 * @param labeltype
	 */
	public void printReferenceLabel(ReferenceLabel.ReferenceLabelType labeltype)
	{
		ReferenceLabel label = new ReferenceLabel(labeltype);
		print(label.getLabelData(), false);
	}

	/**
	 * Converts a label file from the assets for debugging
	 *
	 * @param labelfile
	 */
	public void debugPrint(String labelfile)
	{
		// A read failure prints the stack trace and ends the method. It differs from convert only
		// in the last argument passed to Convert.
		AssetLabelFile lblFile = new AssetLabelFile(activity, labelfile);
		try
		{
			lblFile.readLabelFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}

		CPL2SBPL converter = new CPL2SBPL();
		converter.Convert(lblFile.getData(), lblFile.getData().length, 2, 1);
	}

	public void getStatus(String address)
	{
		// Looks the printer up by the given address, so it works without connectedDevice. The
		// status it returns is not used, unlike the no-argument overload, which dispatches it.
		if (!this.printers.isEmpty())
		{
			Printer printer = (Printer) this.printers.get(address);
			if (printer != null)
				printer.getStatus();
		}
	}

	/**
	 * Requests the status of the connected printer and dispatches it to the listeners
	 */
	public void getStatus()
	{
		if (!this.printers.isEmpty())
		{
			// Needs connectedDevice to be set whenever printers is non-empty, because its address
			// is the lookup key. The status is delivered as a NOTIFY STATUS event rather than
			// returned.
			Printer printer = (Printer) this.printers.get(this.connectedDevice.getAddress());
			if (printer != null)
			{
				PrinterUtils.PrinterStatus status = printer.getStatus();
				dispatchEvent(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, LibraryActionType.STATUS, new PrinterResult(status)));
			}
		}
	}

	public PrinterInformation getPrinterInformation()
	{
		try
		{
			// Returns null for connections that are not Bluetooth, and whenever the lookup or the
			// printer call throws.
			if (this.connectedDevice instanceof RemoteBluetoothDevice)
			{
				if (printers != null)
				{
					Printer printer = (Printer) printers.get(this.connectedDevice.getAddress());
					return printer.getPrinterInformation();
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("CIDPrinter", "error: " + ex.getMessage());
		}

		return null;
	}

	public void setDispenserMode(boolean dispensing)
	{
		if (!this.printers.isEmpty())
		{
			Printer printer = (Printer) this.printers.get(this.connectedDevice.getAddress());
			if (printer != null)
				printer.setDispenserMode(dispensing);
		}
	}

	public void setDispenserMode(String address, boolean dispensing)
	{
		if (!this.printers.isEmpty())
		{
			// This overload does not use connectedDevice, so it can target a printer that is not
			// the current one.
			Printer printer = (Printer) this.printers.get(address);
			if (printer != null)
				printer.setDispenserMode(dispensing);
		}
	}

	/**
	 * Sets the media size of the connected printer
	 *
	 * @param w
	 * @param h
	 */
	public void setupMediaSize(int w, int h)
	{
		try
		{
			if (!this.printers.isEmpty())
			{
				Printer printer = (Printer) this.printers.get(this.connectedDevice.getAddress());
				if (printer != null)
					printer.setupMediaSize(w, h);
			}
		}
		catch (NullPointerException ex)
		{
			// A null connectedDevice throws NullPointerException at the lookup above, and the
			// exception becomes a FAILED EXCEPTION event instead of escaping.
			dispatchEvent(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, LibraryActionType.EXCEPTION, ex.getMessage()));
		}
	}

	public void setupMediaSize(String address, int w, int h)
	{
		if (!this.printers.isEmpty())
		{
			Printer printer = (Printer) this.printers.get(address);
			if (printer != null)
				printer.setupMediaSize(w, h);
		}
	}

	public Size getMediaSize()
	{
		try
		{
			// Returns null for connections that are not Bluetooth and on any failure, so callers
			// must check the result before reading width and height.
			if (this.connectedDevice instanceof RemoteBluetoothDevice)
			{
				if (printers != null)
				{
					Printer printer = (Printer) printers.get(this.connectedDevice.getAddress());
					return printer.getMediaSize();
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("CIDPrinter", "error: " + ex.getMessage());
		}

		return null;
	}

	public void print(byte[] data, boolean _isnative)
	{
		// Byte sender used by the asset-label print paths in this class. It does nothing when no
		// printers are registered or none matches connectedDevice's address.
		if (!this.printers.isEmpty())
		{
			Printer printer = (Printer) this.printers.get(this.connectedDevice.getAddress());
			if (printer != null)
				printer.print(data, _isnative);
		}
	}

	public void uploadFile(String filename, PrinterUtils.PrinterFileType pt)
	{
		if (!this.printers.isEmpty())
		{
			Printer printer = (Printer) this.printers.get(this.connectedDevice.getAddress());
			if (printer != null)
			{
				switch (pt)
				{
					default:
						break;
				}
			}
		}
	}

	public void printReceipt(String lbl, JSONObject params)
	{
		// Reads the asset label, fills it from the JSON params through prepareLabelFileEx, then
		// sends the resulting bytes with _isnative false.
		if (!licensed)
			return;
		try
		{
			AssetLabelFile labelFile = new AssetLabelFile(activity, lbl);
			labelFile.readLabelFile();

			labelFile.prepareLabelFileEx(params);

			print(labelFile.getData(), false);

		}
		catch (IOException ex)
		{
			Log.e("CIDPrinter", "error: " + ex.getMessage());
		}
	}

	/**
	 * Prints a label file with parameters, reconnects the bluetooth printer if needed
	 *
	 * @param labelfilename
	 * @param params
	 * @param copies
	 */
	public void print(String labelfilename, JSONObject params, int copies)
	{
		if (!licensed)
			return;

		try
		{
			// Unlike the other label overloads, it hands the file name to Printer.print instead of
			// sending bytes. First it asks bluetoothConnector to connect when the device's socket
			// reports that it is not connected.
			if (this.connectedDevice instanceof RemoteBluetoothDevice)
			{
				if (printers == null || printers.isEmpty())
					return;

				if (!((RemoteBluetoothDevice) this.connectedDevice).getBluetoothSocket().isConnected())
					bluetoothConnector.connect(this.connectedDevice);

				Printer printer = (Printer) printers.get(this.connectedDevice.getAddress());
				printer.setDebugToFile(this.debugToFile);
				printer.print(labelfilename, params, copies);
			}
		}
		catch (Exception ex)
		{
			Log.e("CIDPrinter", "error: " + ex.getMessage());
		}
	}

	/**
	 * Prints a label file with string substitution
	 *
	 * @param lbl
	 * @param params
	 */
	public void print(String lbl, String[] params)
	{
		if (!licensed)
			return;

		try
		{
			AssetLabelFile labelFile = new AssetLabelFile(activity, lbl);
			labelFile.readLabelFile();

			// Same flow as printReceipt, but takes a String array of substitution values instead
			// of a JSON object.
			labelFile.prepareLabelFileEx(params);

			print(labelFile.getData(), false);

		}
		catch (IOException ex)
		{
			Log.e("CIDPrinter", "error: " + ex.getMessage());
		}
	}

	/**
	 * Simple print, the label file is sent as it is
	 *
	 * @param labelfile
	 */
	public void print(String labelfile)
	{
		// Skips the license check, unlike the overloads that take parameters.
		try
		{
			AssetLabelFile labelFile = new AssetLabelFile(activity, labelfile);
			labelFile.readLabelFile();

			print(labelFile.getData(), false);
		}
		catch (IOException ex)
		{
			Log.e("CIDPrinter", "error: " + ex.getMessage());
		}
	}

	public void setConfiguration(JSONObject config)
	{
		try
		{
			// Expects config holding connectonresume, disconnectonpause, lowbatterythreshold and
			// media.size with width and height. A missing key throws JSONException and skips the
			// remaining steps, while the settings applied before it stay in effect.
			JSONObject conf = config.getJSONObject("config");

			setAutoReconnect(conf.getBoolean("connectonresume"));
			boolean disconnectOnPause = conf.getBoolean("disconnectonpause");
			if (bluetoothConnector != null)
				bluetoothConnector.setDisconnectOnPause(disconnectOnPause);
			if (networkConnector != null)
				networkConnector.setDisconnectOnPause(disconnectOnPause);

			// The value is read but not stored; a missing key still throws and stops the remaining
			// steps.
			conf.getInt("lowbatterythreshold");

			JSONObject media = conf.getJSONObject("media");
			// The cast expects size to be an object; any other type throws ClassCastException,
			// which the JSONException handler does not catch.
			JSONObject mediaSize = (JSONObject) media.get("size");
			setupMediaSize(mediaSize.getInt("width"), mediaSize.getInt("height"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void setAutoReconnect(boolean reconnect)
	{
		// Applies only to the connectors that exist at the time of the call; a connector created
		// later does not get this setting from here.
		if (bluetoothConnector != null)
			bluetoothConnector.setAutoReconnect(reconnect);
		if (networkConnector != null)
			networkConnector.setAutoReconnect(reconnect);
	}

	/**
	 * Converts a label file from the assets with CPL2SBPL, for debugging
	 *
	 * @param labelfile
	 */
	public void convert(String labelfile)
	{
		AssetLabelFile lblFile = new AssetLabelFile(activity, labelfile);
		try
		{
			lblFile.readLabelFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}

		CPL2SBPL converter = new CPL2SBPL();
		// Same as debugPrint except for the last argument passed to Convert.
		converter.Convert(lblFile.getData(), lblFile.getData().length, 2, 3);
	}

	public void enableCalibration(boolean enable)
	{
		try
		{
			if (this.connectedDevice instanceof RemoteBluetoothDevice)
			{
				if (printers != null)
				{
					Printer printer = (Printer) printers.get(this.connectedDevice.getAddress());
					printer.enableCalibration(enable);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("CIDPrinter", "error: " + ex.getMessage());
		}
	}

	public void enableClipping(boolean enable)
	{
		try
		{
			if (this.connectedDevice instanceof RemoteBluetoothDevice)
			{
				if (printers != null)
				{
					Printer printer = (Printer) printers.get(this.connectedDevice.getAddress());
					printer.enableClipping(enable);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("CIDPrinter", "error: " + ex.getMessage());
		}
	}

	public boolean isBluetoothAdapterEnabled()
	{
		// Reports true when there is no connector or no adapter, so false means an adapter exists
		// and is turned off.
		if (bluetoothConnector != null && bluetoothConnector.getBluetoothAdapter() != null)
			return bluetoothConnector.getBluetoothAdapter().isEnabled();
		else
			return true;
	}

	public void onResume(boolean full)
	{
		// The receiver is registered on every resume; the adapter check and reconnect below run
		// only when full is true.
		Log.d("CIDPrinter", "onresume");
		//Register the broadcastreceiver to retrieve the bluetooth connection state changes
		if (bluetoothReceiver != null)
			bluetoothReceiver.register();

		if (!full)
			return;

		if (bluetoothConnector != null && bluetoothConnector.getBluetoothAdapter() != null)
		{
			if (bluetoothConnector.getBluetoothAdapter().isEnabled())
			{
				dispatchEvent(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, LibraryActionType.BLUETOOTH_TURNED_ON, "Bluetoothadapter is enabled"));

				//reconnect device only if there's a real device
				if (this.connectedDevice != null && bluetoothConnector != null && bluetoothConnector.getAutoReconnect() && bluetoothConnector.getShouldReconnect())
				{
					// Reconnecting needs a remembered device plus the connector's auto-reconnect
					// and should-reconnect flags to both be true.
					Log.d("CIDPrinter", "connect printer on resume");
					bluetoothConnector.connect(this.connectedDevice);
				}
			}
			else
				dispatchEvent(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, LibraryActionType.BLUETOOTH_TURNED_OFF, "Bluetoothadapter is disabled"));
		}
	}

	public void onPause()
	{
		Log.d("CIDPrinter", "onpause");
		//Unregister the broadcastreceiver while the app is paused
		if (bluetoothReceiver != null)
			bluetoothReceiver.unregister();

		if (bluetoothConnector != null && bluetoothConnector.getDisconnectOnPause())
		{
			Log.d("CIDPrinter", "disconnect printer on pause");

			// connectedDevice is saved and restored around disconnectPrinter, which sets it to
			// null, so onResume still knows which device to reconnect.
			RemoteDevice rm = this.connectedDevice;

			disconnectPrinter();

			this.connectedDevice = rm;
			bluetoothConnector.disconnect();
		}
	}

	public void onDestroy()
	{
		// Detaches the library from the connector and the receiver without unregistering them;
		// removeListener(connectorListener) only matters if that listener was added to listeners.
		if (bluetoothConnector != null)
			bluetoothConnector.setLibraryListener(null);

		if (bluetoothReceiver != null)
			bluetoothReceiver.removeAllListeners();

		removeListener(connectorListener);
	}

	public void sendFormFeed()
	{
		try
		{
			// Form feed is only sent for Bluetooth connections; a missing Printer entry throws,
			// and the exception is only logged.
			if (this.connectedDevice instanceof RemoteBluetoothDevice)
			{
				if (printers != null)
				{
					Printer printer = (Printer) printers.get(this.connectedDevice.getAddress());
					printer.sendFormFeed();
				}

			}

		}
		catch (Exception ex)
		{
			Log.e("CIDPrinter", "error: " + ex.getMessage());
		}
	}

	public void closeSharedlibrary()
	{
		// Only disconnects Bluetooth; the shared instance, the listeners and the network connector
		// stay as they are.
		if (bluetoothConnector != null)
			bluetoothConnector.disconnect();
	}

	/**
	 * Library listener set on the bluetooth receiver and the connectors.
	 */
	public final PrinterEventListener connectorListener = new PrinterEventListener(this);

	/**
	 * Listener added to the bluetooth receiver.
	 */
	public final BluetoothStateListener receiverListener = new BluetoothStateListener(this);

	public void handleOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every request code is forwarded to the connector, not only REQUEST_ENABLE_BT.
		if (bluetoothConnector != null)
			bluetoothConnector.handleOnActivityResult(requestCode, resultCode, data);
	}
}
