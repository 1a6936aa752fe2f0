/*
 * Wraps the Amplitude SDK in one shared instance that sends analytics events either at once or
 * through "sessions". A session is a JSONObject of properties kept in sessionMap under its event
 * type. startRecordSession opens a session, and the add and init methods change it.
 * closeSessionAndSendEvent sends it and abortSessionAndDiscardEvent drops it. The add and init
 * methods do nothing for an event type with no open session, so startRecordSession must run first,
 * and init should run before any event is logged.
 */
package com.norlador.uhandy.ampltitude;

import android.app.Activity;
import android.app.Application;

import com.amplitude.api.Amplitude;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AmplitudeEventSender {

    private AmplitudeEventSender(){}

    /**
     * Holder idiom: INSTANCE is built when SingletonHolder is first loaded, on the first call
     * here, and the JVM runs that class initialization once.
     */
    public static final AmplitudeEventSender getInstance(){
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final AmplitudeEventSender INSTANCE = new AmplitudeEventSender();
    }

    /**
     * Guards init so only the first call initializes the SDK; later calls are ignored whatever
     * activity they pass.
     */
    boolean hasInit = false;
    public void init(Activity activity, Application application) {
        if(!hasInit) {
            hasInit = true;
            Amplitude.getInstance().initialize(activity, AmplitudeUtils.APP_ID_RELEASE).enableForegroundTracking(application);
        }
    }

    public void sendEventOnly(String eventType){
        Amplitude.getInstance().logEvent(eventType);
    }

    public void sendEventWithProperty(String eventType, JSONObject properties){
        Amplitude.getInstance().logEvent(eventType, properties);
    }

    /**
     * Holds one open session per event type; calling startRecordSession again replaces the object
     * with an empty one and loses what was recorded.
     */
    HashMap<String, JSONObject> sessionMap = new HashMap<>();
    public void startRecordSession(String eventType){
        JSONObject properties = new JSONObject();
        sessionMap.put(eventType, properties);
    }

    /**
     * Increments a counter, starting a missing property from 0: the first call stores 1 and a
     * stored 2 becomes 3. The stored value is cast to int, so it must be an Integer, as written
     * here or by initSessionEventPropertiesWithZero.
     */
    public void addSessionEventPropertyCount(String eventType, String propertyName){
        if(sessionMap.containsKey(eventType)) {
            JSONObject properties = sessionMap.get(eventType);
            try {
                if (properties != null) {
                    int count = properties.has(propertyName) ? (int)properties.get(propertyName) : 0;
                    properties.put(propertyName, count + 1);
                    sessionMap.put(eventType, properties);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the key to the given value, overwriting anything there, counters included.
     */
    public void addSessionEventProperty(String eventType, String propertyName, Object value){
        if(sessionMap.containsKey(eventType)) {
            JSONObject properties = sessionMap.get(eventType);
            try {
                if (properties != null) {
                    properties.put(propertyName, value);
                    sessionMap.put(eventType, properties);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes 0 for each name, resetting existing counts, so every listed counter appears in the
     * sent event even if it is never incremented.
     */
    public void initSessionEventPropertiesWithZero(String eventType, String[] propertyNames){
        if(sessionMap.containsKey(eventType)) {
            JSONObject properties = sessionMap.get(eventType);
            try {
                if (properties != null) {
                    for(String name: propertyNames) {
                        properties.put(name, 0);
                    }
                    sessionMap.put(eventType, properties);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void abortSessionAndDiscardEvent(String eventType){
        if(sessionMap.containsKey(eventType)) {
            sessionMap.remove(eventType);
        }
    }

    /**
     * Sends the properties before removing the entry, since the lookup needs it; a second close of
     * the same type sends nothing until a new session starts.
     */
    public void closeSessionAndSendEvent(String eventType){
        if(sessionMap.containsKey(eventType)) {
            sendEventWithProperty(eventType, sessionMap.get(eventType));
            sessionMap.remove(eventType);
        }
    }

    /**
     * Sends the current camera-complete session if one is open, then opens a fresh one with its
     * five counters at 0, so a camera-complete session is open after every call.
     */
    public void amplitudeCloseSessionAndResetCameraComplete(){
        getInstance().closeSessionAndSendEvent(AmplitudeUtils.Camera.Complete.EVENT);


        String[] keys = new String[]{
                AmplitudeUtils.Camera.Complete.Property.ZOOM,
                AmplitudeUtils.Camera.Complete.Property.FOCUS,
                AmplitudeUtils.Camera.Complete.Property.SEPARATE_FOCUS_AND_EXPOSE,
                AmplitudeUtils.Camera.Complete.Property.MOVE_SCALE,
                AmplitudeUtils.Camera.Complete.Property.MANUAL_FOCUS
        };
        getInstance()
                .startRecordSession(AmplitudeUtils.Camera.Complete.EVENT);
        getInstance().initSessionEventPropertiesWithZero(AmplitudeUtils.Camera.Complete.EVENT, keys);

    }


}
