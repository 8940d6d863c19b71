package app.captureid.cidprinterlibrary.connectors.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Blocking send and receive helpers over an already connected socket.
 */
public class DataThread extends Thread {

    public class ResponsePacket {
        public final byte[] data;
        public final int length;

        public ResponsePacket(byte[] data, int length) {
            this.length = length;
            this.data = data;
        }

        public int getLength() {
            return this.length;
        }

        public byte[] getData() {
            return this.data;
        }

    }

    // attributes
    public final BluetoothSocket socket;
    public final int responseTimeout;
    protected static boolean communicating = false;

    /**
     * Capacity of the single read in receiveData. A response longer than 2048 bytes is not
     * returned in one packet.
     */
    public static final int BUFFER_SIZE = 2048;

    // constructor
    public DataThread(BluetoothSocket socket) {
        // Milliseconds of polling with no data before receiveData gives up and returns null.
        this.responseTimeout = 2000;
        this.socket = socket;
    }

    /**
     * Sends data to the socket.
     * @param data The byte array of data to send to the socket.
     */
    public void sendData(byte [] data) throws IOException {
        // get our output stream to send our data
        OutputStream outputStream = this.socket.getOutputStream();

        // send the data
        outputStream.write(data);

        try {
		    // Each array send blocks the caller an extra 100 ms. An interrupt is printed and
		    // otherwise ignored.
		    Thread.sleep( 100 );
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public void sendData(int data) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(4);

        // Keeps only the low 8 bits, so exactly one byte goes out; sendData(0x141) sends 0x41.
        stream.write(data);

        OutputStream outputStream = this.socket.getOutputStream();

        outputStream.write(stream.toByteArray());

    }

    public DataThread.ResponsePacket receiveData() throws IOException {

        return this.receiveData(0);
    }

    /**
     * Receives data from the socket's input stream.
     * @return the received packet, or null if no data arrived within the response timeout
     */
    public ResponsePacket receiveData(int initialDelay) throws IOException {
        byte[] _data = new byte[BUFFER_SIZE];
        int totalReceived = 0;
        int totalNotAvailable = 0;
        int waitForMoreData = 50; // milliseconds to sleep between polls
        InputStream inputStream;


        if (initialDelay > 0){
            try {
                Thread.sleep(initialDelay);

            } catch (InterruptedException e) {
                // An interrupt returns null, just like a timeout, so callers cannot tell the two
                // apart.
                return null;
            }
        }

        // get the managers input stream, if receiving succeeds  our data will be subsequently set.
        // It is read directly, so bytes past this packet stay in the socket for the next call.
        inputStream = this.socket.getInputStream();

        /*
         * Poll the stream until data is available. The first read that delivers
         * data ends the loop. If no data arrives before the response timeout,
         * null is returned.
         */
        while(true) {
            try {
                if (inputStream.available() > 0) {
                    totalReceived += inputStream.read(_data);
                } else if (totalNotAvailable < this.responseTimeout) {
                    // we still have not found any data, wait for more data
                    try {
                        // 2000 / 50 = 40 polls, roughly 2 s plus any initial delay.
                        Thread.sleep(waitForMoreData);
                    } catch (InterruptedException e) {
                        return null;
                    }

                    // update the total sleep time
                    totalNotAvailable += waitForMoreData;
                } else
                    return null;
            } catch (IOException e) {
                // Read errors return null instead of propagating. Only getInputStream above can
                // still throw.
                return null;
            }

            if (totalReceived > 0)
                break;
        }

        // return only the received bytes
        return new ResponsePacket(Arrays.copyOf(_data, totalReceived), totalReceived);
        }


}
