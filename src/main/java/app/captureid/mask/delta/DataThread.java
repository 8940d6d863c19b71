package app.captureid.mask.delta;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import lombok.SneakyThrows;

/**
 * Reads and writes one socket. All stream access synchronizes on the lock passed in, so threads
 * sharing that lock are serialized.
 */
public final class DataThread extends Thread {

    public final BluetoothSocket socket;

    public OutputStream output;
    public DataInputStream input;

    public final Object lock;

    /**
     * Maximum wait, in ms, for the first byte in readResponse; separate from its timeout
     * parameter.
     */
    public final int timeout = 2000; // Timeout in Millisekunden (z. B. 2 Sekunden)

    public DataThread(BluetoothSocket socket, Object lock) {
        this.socket = socket;
        this.lock = lock;
    }

    /*
    Sends the raw buffer to the socket.
 */
    @SneakyThrows
    public final void write(byte[] buffer) {
        synchronized (lock) {
            if (output == null) {
                output = socket.getOutputStream();
            }

            output.write(buffer);
            output.flush();
        }

        // The 100 ms pause runs outside the lock, so other threads can use the socket meanwhile.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /*
    Sends a status request byte (0x05) to the device.
 */
    @SneakyThrows
    public final void sendCommand() {
        // Unlike write, no pause follows.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4);
        outputStream.write(0x05); // request status

        synchronized (lock) {
            if (output == null) {
                output = socket.getOutputStream();
            }

            output.write(outputStream.toByteArray());
            output.flush();
        }
    }

    /**
     * Sleeps timeout ms first, then polls every 50 ms. It returns null with no byte within 2000
     * ms, on interruption, or on IOException. Once data arrives, reading ends after 120 ms of
     * silence or at 2048 bytes. With timeout=500 and no answer, null comes after about 2500 ms.
     */
    public final ResponsePacket readResponse(int timeout) {
        int pollInterval = 50;    // Intervall für erneutes Lesen (50 ms)
        int maxEmptyTime = 120;  // Maximale Zeit ohne neue Daten nach dem ersten Byte (120 ms)

        int totalBytesRead = 0;   // Gesamte Anzahl gelesener Bytes
        int emptyReadTime = 0;    // Zeit ohne neue Daten

        byte[] buffer = new byte[2048];

        if (timeout > 0) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null; // Interrupted during wait
            }
        }

        // The lock is held for the whole poll, so writers wait up to about 2 s.
        synchronized (lock) {
            try {
                if (input == null) {
                    input = new DataInputStream(this.socket.getInputStream());
                }

                int elapsedTime = 0;

                while (true) {
                    // Prüfe, ob Daten verfügbar sind
                    if (input.available() > 0) {
                        // Überprüfen, ob der Puffer voll ist
                        if (totalBytesRead >= buffer.length) {
                            break;
                        }

                        int bytesRead = input.read(buffer, totalBytesRead, buffer.length - totalBytesRead);

                        if (bytesRead > 0) {
                            totalBytesRead += bytesRead;
                            emptyReadTime = 0; // Reset für leere Zeit
                        }
                    } else {
                        // Falls schon Daten empfangen wurden, aber keine weiteren Daten mehr kommen
                        if (totalBytesRead > 0) {
                            try {
                                Thread.sleep(pollInterval);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                return null; // Interrupted during wait
                            }
                            emptyReadTime += pollInterval;

                            // Wenn nach 120 ms keine neuen Daten kommen, Schleife beenden
                            if (emptyReadTime >= maxEmptyTime) {
                                break;
                            }
                        } else {
                            // Kein Byte empfangen bis jetzt -> erhöhe die Gesamtzeit
                            if (elapsedTime >= this.timeout) {
                                return null; // Timeout ohne Antwort
                            }
                            try {
                                Thread.sleep(pollInterval);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                return null; // Interrupted during wait
                            }
                            elapsedTime += pollInterval;
                        }
                    }
                }
            } catch (IOException e) {

                return null;
            }

        }

        // Gelesene Bytes zurückgeben
        return new ResponsePacket(Arrays.copyOf(buffer, totalBytesRead), totalBytesRead);
    }

}
