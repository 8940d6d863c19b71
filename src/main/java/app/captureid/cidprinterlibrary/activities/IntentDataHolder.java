package app.captureid.cidprinterlibrary.activities;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Process-wide store for handing objects to activities by key. Values are held weakly, so get
 * returns null once the object is collected, and throws for a key never put.
 */
public class IntentDataHolder
{
    public static IntentDataHolder sharedInstance = null;
    public final HashMap<String, WeakReference<Object>> objects;

    public static IntentDataHolder getSharedObject(){
        if(sharedInstance == null){
            sharedInstance = new IntentDataHolder();
        }

        return sharedInstance;
    }

    public void put(String key, Object object){
        objects.put(key, new WeakReference<>(object));
    }

    public Object get(String key){
        return objects.get(key).get();
    }

    public IntentDataHolder()
    {
        objects = new HashMap<>();
    }
}
