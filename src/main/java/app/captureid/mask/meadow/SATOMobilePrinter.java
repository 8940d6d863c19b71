/*
 * Shared print path for SATO mobile printers. sendData queries status, converts the label through
 * the subclass's ConvertLabelData, writes it on the Bluetooth writer thread, and scans reader
 * frames for an ACK or NAK byte. After an ACK it calls pollRemainingLabels to count down the
 * labels still to print. Every step and outcome is reported to listeners as a PrinterLibraryEvent
 * rather than returned. The inherited isPrinting flag marks a running job and is cleared in a
 * finally block that also interrupts both connection threads. toHex formats raw frames for those
 * event messages.
 */
package app.captureid.mask.meadow;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.captureid.cidprinterlibrary.CIDPrinter;
import app.captureid.cidprinterlibrary.notifications.PrinterLibraryEvent;
import app.captureid.cidprinterlibrary.notifications.PrinterResult;
import app.captureid.mask.delta.ResponsePacket;
import app.captureid.cidprinterlibrary.utils.PrinterUtils.PrinterStatus;

import java.io.IOException;

public abstract class SATOMobilePrinter extends SATOPrinter {
	public SATOMobilePrinter(BluetoothSocket s) {
		super(s);
	}

	/**
	 * Nothing is returned; callers learn the outcome only through events. quantity is used just in
	 * messages and as the starting count for the remaining-label poll.
	 */
	@Override public final synchronized void sendData(byte[] label, int quantity) {
		PrinterStatus status = PrinterStatus.STATUS_UNKNOWN;
		PrinterResult result = null;
		byte[] l_data = null;
		ResponsePacket response = null;
		Byte ack = null;
		int return_code = 0;
		int retry_count = 0;
		int max_retries = 20;

		Log.d("SATOMobilePrinter", "print data");
		notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "starting print job with quantity of " + quantity, null));

		//already printing then wait for result
		if (isPrinting) {
			Log.d("SATOMobilePrinter", "printing still in progress - waiting for threads to finish");
			notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "printing still in progress", null));
			// Joining waits until both connection threads end. An InterruptedException only ends
			// the wait, and if isPrinting is still set afterwards the job is skipped without a
			// failure event.
			try {
				bluetoothInterface().writer.join();
				bluetoothInterface().reader.join();
			} catch (InterruptedException e) {
				Log.d("SATOMobilePrinter", "printing has finished");
			}
		}

		if (!isPrinting) {
			Log.d("SATOMobilePrinter", "isprinting set to true");
			// The flag is set before any I/O so that the finally block below resets it on every
			// exit path, including the early returns.
			isPrinting = true;
			try {
				CIDPrinter.LOG ("get printer status");
				notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "calling getStatus", null));
				status = queryStatus();
				notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "printer status = " + status.name (), null));
				result = new PrinterResult(status);
				// only status ordinals 0 and 10 go on to printing
				switch (status.ordinal ()) {
					case 0:
					case 10:
						break;
					case 1:
					case 2:
					case 4:
					case 5:
					case 6:
					case 7:
					case 18: {
						notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "printer responded with code " + status, result));
						// Early returns still pass through the finally block, which clears the
						// flag and interrupts both connections threads.
						return;
					}
					// Any ordinal not listed, such as 3 or 8, ends the job with no status event;
					// listeners see only the leave-printing notice from finally.
					default:
						return;
				}
				// Loaded on demand because the battery check below reads printerInformation.battery.remaining.
				if (null == printerInformation) getPrinterInformation();
				// Printing is skipped only when the status is BATTERY_NOT_OK and fewer than 6
				// remain; the listener then receives the status in result with an empty message.
				if ((PrinterStatus.BATTERY_NOT_OK == status) && (printerInformation.battery.remaining < 6)) {
					notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "", result));
				} else {
					/* otherwise convert the label and send it */
					CIDPrinter.LOG ("process print data");
					notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "convert label and send to printer", null));
					final int lSize = label.length;
					l_data = ConvertLabelData(label);
					beacon(beacon, l_data);
					CIDPrinter.LOG ("send data to printer");
					bluetoothInterface().writer.write(l_data);
					/* wait for ACK (6) or NAK (21) from the printer */
					for (; ((retry_count < max_retries) && (null == ack));) {
						// At most 20 passes. Each pass that finds no ACK or NAK sleeps 200 ms, so
						// a silent printer costs at least 20 × 200 = 4000 ms of sleeping. An
						// interrupted sleep is logged and still counts as a retry.
						response = bluetoothInterface().reader.readResponse(0);
						if ((null != response) && (response.length > 0)) {
							ack = null;
							if (null != response.data) {
								// The scan is bounded by both the reported length and the array
								// size, and the first 6 or 21 wins. For data {0x02, 0x15, 0x06},
								// ack becomes 21.
								final int max = Math.min(response.length, response.data.length);
								for (int i = 0; i < max; i++) {
									if ((response.data[i] == 6) || (response.data[i] == 21)) {
										ack = response.data[i];
										break;
									}
								}
							}
							// A frame with neither byte is reported here and the loop then tries
							// again.
							if (null == ack) {
								notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "not expected but marked as ok - non-ACK/NAK response frame = " + toHex(response.data, response.length), null));
							}
						}
						if (null == ack) {
							notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "response is null try again in 200ms", null));
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								Log.e("SATOMobilePrinter", "get printer response thread interrupted");
							}
							retry_count++;
						}
					}
					CIDPrinter.LOG ("get response from printer");
					if (null != ack) {
						// response is the last frame read, the one in which the ACK or NAK was
						// found.
						notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "response from printer with length of " + response.length, null));

						if ((ack == 6)) {
							notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.SUCCESS, PrinterLibraryEvent.LibraryActionType.PRINT, "print success", result));
							// This call blocks until polling finishes, so the finally block runs
							// only after the label countdown ends.
							int remaining = pollRemainingLabels (quantity);
							notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "remaining labels: " + remaining, null));
						} else if (ack == 21) {
							{
								// return_code is always 21 on this branch.
								return_code = ack & 0xFF;
								notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "printer response = " + return_code, result));
							}
						} else {
							notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "not expected but marked as ok - printer response = " + toHex(response.data, response.length), null));
						}
					} else {
						// response is null only when the last read returned null. A non-null frame
						// here either had length 0 or contained no ACK or NAK byte.
						if (null == response) {
							notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "no response from printer", result));
						} else {
							{
								notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "invalid response from printer - size=" + response.length, result));
							}
						}
					}
					if (PrinterStatus.BATTERY_NOT_OK == status) {
						notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "battery not ok", null));
						// Refreshes printerInformation after a print attempt made while the
						// battery was reported as not OK.
						getPrinterInformation();
					}
				}
			} catch (IOException e) {
				// Covers IOExceptions from the status query, the write and the reads alike, all
				// reported as STATUS_UNKNOWN.
				notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, e.getMessage(), new PrinterResult(PrinterStatus.STATUS_UNKNOWN)));
			} finally {
				isPrinting = false;
				notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.NOTIFY, PrinterLibraryEvent.LibraryActionType.PRINT, "leave printing", null));
				Log.d("SATOMobilePrinter", "isprinting set to false");
				bluetoothInterface().writer.interrupt();
				bluetoothInterface().reader.interrupt();
			}
		}
	}

	/**
	 * Polls until the printer reports no labels left, at most 120 times with pollInterval between polls.
	 * An IOException stops polling and returns the last known count.
	 */
	public final int pollRemainingLabels (int quantity) {

		// If quantity is 0 or negative, the loop never runs and the clamp below returns 0.
		int really_remaining = quantity;

		int poll_attempts = 0;
		int max_poll_attempts = 120;    // limit polling to avoid infinite loops

		while ((poll_attempts < max_poll_attempts) && (really_remaining > 0)) {

			ResponsePacket response = null;
			try {
				// Each poll writes the SATOPrinter.kernel bytes and reads one reply with
				// CIDPrinter.RECV_STATUS.
				bluetoothInterface().writer.write(SATOPrinter.kernel);
				response = bluetoothInterface().reader.readResponse(CIDPrinter.RECV_STATUS);
			} catch (IOException e) {
				notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.FAILED, PrinterLibraryEvent.LibraryActionType.PRINT, "polling failed: " + e.getMessage(), null));
				break;
			}

			if (null != response && response.length > 0) {
				// last run of digits in the frame that does not exceed the quantity
				Integer remaining_by_parse = null;
				if (null != response.data && quantity >= 0) {
					final int max = Math.min(response.length, response.data.length);
					int value = -1;
					// For the frame "ab12x3" with quantity 5, the run 12 is dropped because it
					// exceeds 5, and the final run 3 becomes the parsed count.
					for (int i = 0; i < max; i++) {
						final int c = response.data[i] & 0xFF;
						if (c >= '0' && c <= '9') {
							if (value < 0) value = 0;
							value = value * 10 + (c - '0');
						} else if (value >= 0) {
							if (value <= quantity) remaining_by_parse = value;
							value = -1;
						}
					}
					if (value >= 0 && value <= quantity) remaining_by_parse = value;
				}
				if (null != remaining_by_parse) {
					really_remaining = (int) remaining_by_parse;
				} else {
					// Without a parsed count, the previous count is kept only when the frame has
					// at least four bytes and the fourth is 0x53 or 0x47; any other frame ends
					// polling with 0.
					if (!(null != response.data && response.length > 3 && Math.min(response.length, response.data.length) > 3 && (response.data[3] == 0x53 || response.data[3] == 0x47))) { // not 'S' or 'G'
						really_remaining = 0;
					}
				}
				notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.UPDATE, PrinterLibraryEvent.LibraryActionType.PRINT, "remaining labels: " + really_remaining, new PrinterResult(PrinterStatus.OK, really_remaining)));
			} else {
				// A null or empty reply leaves the count unchanged and polling continues.
				notifyListeners(new PrinterLibraryEvent(this, PrinterLibraryEvent.EventType.UPDATE, PrinterLibraryEvent.LibraryActionType.PRINT, "remaining labels: " + really_remaining, new PrinterResult(PrinterStatus.OK, really_remaining)));
			}

			if (really_remaining <= 0) {
				break;
			}

			try {
				// poll_attempts rises only after a full sleep. With a pollInterval of 500 ms, the
				// 120 attempts would add up to 60 s of waiting.
				Thread.sleep(pollInterval);
				poll_attempts++;
			} catch (InterruptedException ie) {
				// Restores the interrupt flag so the caller can still see that the thread was
				// interrupted.
				Thread.currentThread ().interrupt ();
				break;
			}
		}

		// Only a negative starting quantity can reach here below 0, because parsed counts are
		// never negative.
		if (really_remaining < 0) {
			really_remaining = 0;
		}
		return really_remaining;
	}

	/**
	 * Formats at most len bytes as space-separated 0xNN values, capped at the array length; for
	 * {6, 21} it gives "0x06 0x15". A null buffer or a len of 0 or less gives an empty string.
	 */
	public static String toHex (byte[] buf, int len) {
		if (null == buf || len <= 0) return "";
		final int max = Math.min(len, buf.length);
		// Each byte needs four characters plus one separator, hence five per byte.
		final StringBuilder sb = new StringBuilder (max * 5);
		for (int i = 0; i < max; i++) {
			if (i > 0) sb.append (' ');
			sb.append (String.format ("0x%02X", buf[i] & 0xFF));
		}
		return sb.toString ();
	}
}
