/*
 * Reports printer capabilities together with the label size, as JSON under a "capabilities"
 * object. With no PrinterInformation the result is an empty JSON object.
 */
package app.captureid.cidprinterlibrary.notifications;

import app.captureid.cidprinterlibrary.printers.PrinterInformation;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationResult extends ResultClass {
    public final PrinterInformation printerInformation;
    public final int labelWidth;
    public final int labelHeight;

    public ConfigurationResult(PrinterInformation info, int width, int height)
    {
        printerInformation = info;
        labelWidth = width;
        labelHeight = height;
    }
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        if (printerInformation != null) {
            JSONObject o = new JSONObject();
            {
                o.put("dots", printerInformation.getPrintheadDots());
                o.put("dpi", printerInformation.getDPI());
                o.put("dpm",
                        printerInformation.getDotsPerMillimeter());
                // A zero size is written as 0 without dividing. A non-zero size is divided by the
                // dots-per-millimetre value, e.g. 800 / 8 gives 100.
                o.put("labelwidth", labelWidth == 0 ? 0
                        : labelWidth / printerInformation.getDotsPerMillimeter());
                o.put("labelheight", labelHeight == 0 ? 0
                        : labelHeight / printerInformation.getDotsPerMillimeter());
            }
            obj.put("capabilities", o);
        }
        return obj;
    }
}
