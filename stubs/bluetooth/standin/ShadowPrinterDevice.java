package standin;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's Bluetooth stack on the device side (Robolectric has none): a device
 * registered as a StandInPrinter has that printer's name and class, its RFCOMM socket reaches the
 * printer, and a service discovery answers with ACTION_UUID as a phone's stack does. A printer out
 * of range sends no answer; one that refuses connections gives a socket that fails to connect.
 */
@Implements(BluetoothDevice.class)
public class ShadowPrinterDevice extends ShadowBluetoothDevice {

    @RealObject
    BluetoothDevice realDevice;

    @Implementation
    @Override
    protected String getName() {
        StandInPrinter printer = StandInPrinter.find(realDevice.getAddress());
        return printer != null ? printer.name : super.getName();
    }

    @Implementation
    @Override
    public BluetoothClass getBluetoothClass() {
        StandInPrinter printer = StandInPrinter.find(realDevice.getAddress());
        return printer != null ? printer.bluetoothClass : super.getBluetoothClass();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", realDevice);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        StandInPrinter printer = StandInPrinter.find(realDevice.getAddress());
        if (printer == null || printer.refusesConnection) {
            // a closed socket throws this exception when it is connected
            shadow.setConnectException(new IOException("read failed, socket might closed or timeout"));
            socket.close();
        } else {
            StandInPrinter.Replies replies = new StandInPrinter.Replies();
            ReflectionHelpers.setField(shadow, "inputStream", replies);
            printer.serve(shadow.getOutputStreamSink(), replies);
        }
        return socket;
    }

    @Implementation
    @Override
    protected boolean fetchUuidsWithSdp() {
        StandInPrinter printer = StandInPrinter.find(realDevice.getAddress());
        if (printer != null && !printer.outOfRange) {
            Intent intent = new Intent(BluetoothDevice.ACTION_UUID);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, realDevice);
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
        return true;
    }
}
