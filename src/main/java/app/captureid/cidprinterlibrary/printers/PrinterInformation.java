/*
 * Holds what a printer driver has read from the device: plain public fields with setters, plus
 * three nested holders for firmware, label size and battery. The nested holders and the head
 * counter array are created with the object and are final, so getters hand out the same instances
 * and callers fill them in place instead of replacing them. Nothing validates or converts values;
 * each setter stores exactly what it is given.
 */
package app.captureid.cidprinterlibrary.printers;

/**
 * Details a printer reports about itself. The drivers fill it from the printer's replies; fields
 * the printer did not report keep their defaults (0, false or null).
 */
public class PrinterInformation {

    public String modelName;
    public int modelType;
    public String kernelVersion;
    public int dpi;
    public int dotsPerMillimeter;
    public int printheadDots;
    public String wlanAddress;
    public String lanAddress;
    public String bluetoothAddress;
    // Three head counters, as the printer reports them
    public final String[] headCount = new String[3];
    public int lifeCount;
    public int dispenseCount;
    public int headTemperature;
    public int motorTemperature;
    public int boardTemperature;
    public boolean thermoTransfer;
    /**
     * Two separate Firmware instances; writing one never changes the other.
     */
    public final Firmware firmware = new Firmware();
    public final Firmware mainFirmware = new Firmware();
    public final MediaInformation mediaInformation = new MediaInformation();
    public final Battery battery = new Battery();

    public static class Firmware {
        /**
         * Both stay as the raw strings given, with no parsing.
         */
        public String version;
        public String date;

        public void setVersion(String value) { version = value; }
        public void setDate(String value) { date = value; }
    }

    /**
     * Label size in dots.
     */
    public static class MediaInformation {
        public int labelWidth;
        public int labelHeight;

        public int getLabelWidth() { return labelWidth; }
        public void setLabelWidth(int value) { labelWidth = value; }
        public int getLabelHeight() { return labelHeight; }
        public void setLabelHeight(int value) { labelHeight = value; }
    }

    public static class Battery {
        // Remaining charge; 0 until the printer reports it
        public int remaining;
        public int cycleCount;
        public int health;
        public int chargeStat;

        public int getRemaining() { return remaining; }
        /**
         * No range check; the value is stored as reported.
         */
        public void setRemaining(int value) { remaining = value; }
        public void setCycleCount(int value) { cycleCount = value; }
        public void setHealth(int value) { health = value; }
        public void setChargeStat(int value) { chargeStat = value; }
    }

    /**
     * These return the live nested objects, so a change made through a returned reference is seen
     * by every later reader of this PrinterInformation.
     */
    public Firmware getFirmware() { return firmware; }
    public Firmware getMainFirmware() { return mainFirmware; }
    public MediaInformation getMediaInformation() { return mediaInformation; }
    public Battery getBattery() { return battery; }

    public String getModelName() { return modelName; }
    public void setModelName(String value) { modelName = value; }
    public void setModelType(int value) { modelType = value; }
    public void setKernelVersion(String value) { kernelVersion = value; }
    public int getDPI() { return dpi; }
    /**
     * dpi and dotsPerMillimeter are stored independently; setting one does not update the other,
     * so each keeps whatever the driver last set.
     */
    public void setDPI(int value) { dpi = value; }
    public int getDotsPerMillimeter() { return dotsPerMillimeter; }
    public void setDotsPerMillimeter(int value) { dotsPerMillimeter = value; }
    public int getPrintheadDots() { return printheadDots; }
    /**
     * Writes printheadDots, the field getPrintheadDots reads.
     */
    public void setDots(int value) { printheadDots = value; }
    public String getWLANAddress() { return wlanAddress; }
    public void setWLANAddress(String value) { wlanAddress = value; }
    public void setLANAddress(String value) { lanAddress = value; }
    public void setBluetoothAddress(String value) { bluetoothAddress = value; }
    /**
     * index must be 0, 1 or 2, or the array access throws ArrayIndexOutOfBoundsException; slots
     * never set stay null.
     */
    public void setHeadCount(int index, String value) { headCount[index] = value; }
    public void setLifeCount(int value) { lifeCount = value; }
    public void setDispenseCount(int value) { dispenseCount = value; }
    public void setHeadTemperature(int value) { headTemperature = value; }
    public void setMotorTemperature(int value) { motorTemperature = value; }
    public void setBoardTemperature(int value) { boardTemperature = value; }
    public void setThermoTransfer(boolean value) { thermoTransfer = value; }
}
