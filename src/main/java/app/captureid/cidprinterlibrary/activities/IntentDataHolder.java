package app.captureid.cidprinterlibrary.activities;

import java.util.HashMap;

/**
 * Process-wide store for handing objects to activities by key. Values are held until replaced,
 * so a value put only here is still there when the activity reads it. get returns null for a key
 * never put.
 */
public class IntentDataHolder
{
    public static IntentDataHolder sharedInstance = null;
    public final HashMap<String, Object> objects;

    public static IntentDataHolder getSharedObject(){
        if(sharedInstance == null){
            sharedInstance = new IntentDataHolder();
        }

        return sharedInstance;
    }

    public void put(String key, Object object){
        objects.put(key, object);
    }

    public Object get(String key){
        return objects.get(key);
    }

    public IntentDataHolder()
    {
        objects = new HashMap<>();
    }
}
