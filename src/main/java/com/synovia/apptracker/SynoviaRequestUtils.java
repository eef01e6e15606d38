/*
 * Turns a list of SynoviaEvent objects into a JSON array string for sending. toJsonString goes
 * through every EventFields value in each event's content values and skips fields that are null or
 * blank. For each remaining field it writes a plain string, a nested JSON object or nothing,
 * depending on the field and the caller's privacy flags. Meta data goes through validateMetaData,
 * which drops underscore-prefixed keys that SynoviaAppTrackerTracker.mMetaSet does not list.
 * Install events can also carry the fingerprint and TDL strings the caller passes in.
 */
package com.synovia.apptracker;

import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynoviaRequestUtils {
    /**
     * The tag is the simple name of the SynoviaTracker interface, not of this class.
     */
    private static final String TAG = SynoviaTracker.class.getSimpleName();

    /**
     * Returns null when the field name is empty or the event is null; otherwise it returns the
     * field's value from the event's content values as a string.
     */
    public static String parseEventForString(SynoviaEvent event, String field){
        String returnValue = null;
        if(!TextUtils.isEmpty(field) && event != null)
            returnValue = event.toContentValues().getAsString(field);
        return returnValue;
    }

    /**
     * Returns -1 when the field name is null or empty or the event is null; otherwise it returns
     * the integer stored under that field.
     */
    private static int parseEventForInt(String field, SynoviaEvent event){
        int returnValue = -1;
        if(field == null || field.length() == 0 || event == null)
            return returnValue;

        returnValue = event.toContentValues().getAsInteger(field);

        return returnValue;
    }

    /**
     * Returns null for empty input or JSON that cannot be parsed, and toJsonString then leaves the
     * meta field out entirely. When no key is removed, the original string comes back unchanged;
     * otherwise the pruned object is serialized again.
     */
    private static String validateMetaData(String meta){
        String returnValue = null;
        boolean bRefactored = false;
        if(!TextUtils.isEmpty(meta)){
            try{
                JSONObject metaJO = new JSONObject(meta);
                Iterator<?> metaITR = metaJO.keys();

                while(metaITR.hasNext()){
                    String metaKey = (String)metaITR.next();
                    // A key such as "_foo" is dropped unless mMetaSet lists it, while a key such
                    // as "foo" is always kept.
                    if(metaKey.charAt(0) =='_' && !SynoviaAppTrackerTracker.mMetaSet.contains(metaKey)){
                        Log.e(TAG, "Meta data value removed from log "+metaKey+" cannot be prefixed with an underscore");
                        bRefactored = true;
                        metaITR.remove();
                    }
                }

                if(!bRefactored)
                    returnValue = meta;
                else{
                    returnValue = metaJO.toString();
                }
            }catch(JSONException jse){
                Log.e(TAG, "Data validation failure");
            }
        }
        return returnValue;
    }

    /**
     * returns a json string which builds a list of {@link SynoviaEvent} objects
     *
     * @param events - a list of {@link SynoviaEvent} objects
     * @param send_device_id - boolean to flag whether or not to send the device id which the sdk is running on
     * @param send_android_id - boolean to flag whether or not to send the android id which the sdk is running on
     * @param send_advertising_id - boolean to flag whether or not to send the advertising id which the sdk is running on
     * @param send_location - boolean to flag whether or not to send the location values which the sdk is running on
     * @return the json array string, or null when there are no events
     */
    public static String toJsonString(List<SynoviaEvent> events,
                                      boolean send_device_id,
                                      boolean send_android_id,
                                      boolean send_advertising_id,
                                      boolean send_location,
                                      String adtruthFingerprint,
                                      String adtruthTDL) throws JSONException{
        String returnValue = null;

        JSONArray jsonArray = new JSONArray();

        if(events != null && events.size() != 0) {
            for(SynoviaEvent e : events){
                JSONObject jsonObject = new JSONObject();
                //get all the content values of the event
                boolean sendAdtruthTag = false;
                // Every field is checked for every event, and a field whose value is null or only
                // whitespace is left out of the object.
                for(SynoviaEvent.EventFields field : SynoviaEvent.EventFields.values()){
                    String fieldName = field.field();
                    String fieldValue = e.toContentValues().getAsString(fieldName);
                    if(fieldValue != null && !"".equalsIgnoreCase(fieldValue.trim())){
                        switch(field){
                            case META:
                                int eventType = parseEventForInt(SynoviaEvent.EventFields.EVENT_TYPE.field(), e);

                                // Threshold events keep their meta as given; every other type is
                                // validated, and a null result leaves META out of the object.
                                if(eventType != SynoviaAppTrackerTracker.EVENT_THRESHOLD)
                                    fieldValue = validateMetaData(fieldValue);
                                // The adtruth values are added only when this flag is set, so an
                                // install event with blank meta never gets them.
                                if(eventType == SynoviaAppTrackerTracker.EVENT_INSTALL)
                                    sendAdtruthTag = true;
                                if(fieldValue != null)
                                    jsonObject.put(fieldName, new JSONObject(fieldValue));
                                break;
                            case REVENUE:
                                // Revenue, magnetic field and battery info strings must hold JSON
                                // objects. A malformed one throws JSONException out of
                                // toJsonString, and then no string is returned for any event.
                                jsonObject.put(fieldName, new JSONObject(fieldValue));
                                break;
                            case DEVICE_ID:
                                if(send_device_id)
                                    jsonObject.put(fieldName, fieldValue);
                                break;
                            case ANDROID_ID:
                                if(send_android_id)
                                    jsonObject.put(fieldName, fieldValue);
                                break;
                            case LOCATION:
                                if(send_location)
                                    jsonObject.put(fieldName, fieldValue);
                                break;
                            case ADVERTIZINGID:
                            case ADVERTIZINGLIMITED:
                                // ADVERTIZINGID is written whenever send_advertising_id is true.
                                // The limited flag is written only when the event also holds a
                                // non-null advertising id string.
                                if(e.toContentValues().getAsString(SynoviaEvent.EventFields.ADVERTIZINGID.field()) != null || field == SynoviaEvent.EventFields.ADVERTIZINGID){
                                    if(send_advertising_id && fieldValue != null)
                                        jsonObject.put(fieldName, fieldValue);
                                    break;
                                }
                                break;
                            case MAGNETIC_FIELD:
                                jsonObject.put(fieldName, new JSONObject(fieldValue));
                                break;
                            case BATTERY_INFO:
                                jsonObject.put(fieldName, new JSONObject(fieldValue));
                                break;
                            default:
                                jsonObject.put(fieldName, fieldValue);
                                break;
                        }
                    }
                }

                // Both conditions must hold: the flag set in the META branch, and an event type
                // string equal to the decimal form of EVENT_INSTALL. A null TDL makes
                // JSONObject.put remove that key, so only the fingerprint is sent.
                if(sendAdtruthTag && adtruthFingerprint != null
                        && e.toContentValues().getAsString(SynoviaEvent.EventFields.EVENT_TYPE.field()).equals(Integer.toString(SynoviaAppTrackerTracker.EVENT_INSTALL))){
                    jsonObject.put(SynoviaEvent.EventFields.FINGERPRINT.field(), adtruthFingerprint);
                    jsonObject.put(SynoviaEvent.EventFields.TDL.field(), adtruthTDL);
                }

                //add the constructed event object to the JSONArray
                jsonArray.put(jsonObject);
            }
            //build up the returnValue
            returnValue = jsonArray.toString();

        }
        return returnValue;
    }
}
