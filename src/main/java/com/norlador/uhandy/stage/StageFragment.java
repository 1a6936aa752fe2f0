/*
 * Hosts a stage list screen and loads the stage, tag and item data it shows from a JSON data pack
 * on a background thread. The loader clears old external files, picks a language file, parses it
 * with Gson and stores the results in this fragment's fields. It then posts a completion message
 * to a main-looper handler, which passes it to the list fragment if that fragment is in the
 * container. Child screens read the data through the getters, which expect loading to have
 * finished.
 */
package com.norlador.uhandy.stage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlador.uhandy.OnBackPressedListener;
import com.norlador.uhandy.R;
import com.norlador.uhandy.models.Item;
import com.norlador.uhandy.models.Stage;
import com.norlador.uhandy.models.StageTag;
import com.norlador.uhandy.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class StageFragment extends Fragment implements OnBackPressedListener {

    public static final String TAG = "StageFragment";

    private static final String DEFAULT_LOCALE = "en";

    /**
     * Created in onCreate on the main looper and passed to the loader, so messages sent from the
     * worker thread are handled on the UI thread.
     */
    private Handler mHandler;
    /**
     * The most recent load thread; onResume checks it so that a second load is not started while
     * one is still running.
     */
    private Thread mLoader;

    /**
     * Null until loadStage assigns it; together with mItems it decides isStageDataReady.
     */
    public Stage[] mStages;
    private Map<String, Item> mItems;
    private Map<String, StageTag> mStageTags;

    /**
     * Progress messages carry the finished count in arg1 and the total in arg2.
     */
    private static final int MSG_LOAD_PROGRESS = 1;
    private static final int MSG_LOAD_COMPLETE = 2;

    public static StageFragment newInstance() {
        return new StageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restored child screens (map, item) read the data as they are created, so it is loaded
        // first; its progress messages go nowhere, since no list is shown yet.
        if (savedInstanceState != null) {
            // Calls run() directly instead of starting a thread, so the fields are set before
            // super.onCreate restores the child fragments.
            new StageLoader(getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE), new Handler()).run();
        }
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOAD_PROGRESS:
                        // Passed on as a fraction, for example 3 of 12 gives 0.25; a total of 0
                        // gives NaN or Infinity in float division, not an exception.
                        notifyDataSetProcessing(msg.arg1, msg.arg2);
                        break;
                    case MSG_LOAD_COMPLETE:
                        notifyDataSetChanged();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    private void notifyDataSetProcessing(int val, int total) {
        // Only the fragment currently in the container is told; if a map or item screen has
        // replaced the list, the update is dropped.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.stage_container);
        if (fragment instanceof StageListFragment) {
            ((StageListFragment)fragment).notifyDataSetProcessing((float)val / (float)total);
        }
    }

    private void notifyDataSetChanged() {
        // The load may end after the user has left this screen; the list reads the data on return.
        if (!isAdded()) return;
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.stage_container);
        if (fragment instanceof StageListFragment) {
            ((StageListFragment)fragment).notifyDataSetChanged();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stage, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the container already holds the restored child, and adding another list
        // would stack a second one on top of it.
        if (getChildFragmentManager().findFragmentById(R.id.stage_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.stage_container, StageListFragment.newInstance(), "StageListFragment")
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading starts again on every resume until both mStages and mItems are set, unless a
        // load is still running.
        if (!isStageDataReady() && (mLoader == null || !mLoader.isAlive())) {
            SharedPreferences settings = getActivity().getSharedPreferences(
                    "Settings", Context.MODE_PRIVATE);
            mLoader = new Thread(new StageLoader(settings, mHandler));
            mLoader.start();
        }
    }

    @Override
    public boolean onBackPressed() {
        FragmentManager fm = getChildFragmentManager();
        // Pops the child back stack first, for example from an item screen back to the list;
        // returning false when the list is on top lets the host handle back.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
            return true;
        }
        return false;
    }


    private class StageLoader implements Runnable {

        private Handler mHandler;
        private SharedPreferences mSettings;
        // Taken on the UI thread: the fragment may be detached before the load ends.
        private final Context mContext = getContext().getApplicationContext();

        StageLoader(SharedPreferences settings, Handler handler) {
            mHandler = handler;
            mSettings = settings;
        }

        @Override
        public void run() {

            // Runs first: if the old document.json exists, the whole external files directory is
            // wiped, so the check below then finds nothing and skips.
            deleteDeprecatedResourceOnExist();
            if (isResourcesExist()) {
                // Deletes the directory and everything in it, then stores the current version
                // code.
                deletePreResources(mContext.getExternalFilesDir(null));
                updateVersion();
            }
            // Gives only the language code, for example "fr" for a French-Canadian locale, so the
            // file looked up is "fr.json".
            String locale = Locale.getDefault().getLanguage();
            JsonElement jsonElement = getLanguageJsonElement(locale);
            if (jsonElement != null) loadStage(jsonElement);
            // Sent even when nothing was parsed, so the list still refreshes; isStageDataReady
            // then stays false and the next onResume tries again.
            mHandler.obtainMessage(MSG_LOAD_COMPLETE).sendToTarget();
        }

        private void deleteDeprecatedResourceOnExist() {
            File deprecatedJSON = new File(mContext.getExternalFilesDir(null), "document.json");
            if (deprecatedJSON.exists()) {
                Utils.deleteRecursive(mContext.getExternalFilesDir(null));
            }
        }

        private boolean isResourcesExist() {
            File externalDir = mContext.getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is not available, so null
            // counts as no resources.
            return externalDir != null && externalDir.exists() && externalDir.list().length > 0;
        }

        private void deletePreResources(@NonNull File resource) {
            if(resource.isDirectory()) {
                // Children go first because File.delete fails on a directory that is not empty.
                for(File f : resource.listFiles())
                    deletePreResources(f);
            }
            resource.delete();
        }

        private void updateVersion() {
            try {
                PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                // apply() writes in the background; on NameNotFoundException the stored version is
                // left as it was.
                mSettings.edit().putInt("version", info.versionCode).apply();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Nullable
        private JsonElement getLanguageJsonElement(@NonNull String locale) {

            // Falls back to the "en" file only when the language file is absent; a stream that
            // fails to parse leaves the result null, and nothing is loaded.
            InputStream is = Utils.getInputStreamFromDataPack(mContext, locale + ".json");
            if (is == null) {
                // If no localized json file
                is = Utils.getInputStreamFromDataPack(mContext, DEFAULT_LOCALE + ".json");
            }

            JsonElement jsonElement = null;
            try (InputStreamReader reader = new InputStreamReader(is, "UTF-8")) {
                jsonElement = new JsonParser().parse(reader);
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
            }
            return jsonElement;
        }

        private void loadStage(JsonElement jsonElement) {

            Gson gson = new Gson();
            // Each section is read from the top-level object; a missing key gives a null element,
            // which Gson turns into a null field, and a root that is not an object throws.
            mStageTags = gson.fromJson(jsonElement.getAsJsonObject().get("stageTags"),
                    new TypeToken<HashMap<String, StageTag>>(){}.getType());
            mStages = gson.fromJson(jsonElement.getAsJsonObject().get("stages"),
                    new TypeToken<Stage[]>(){}.getType());
            mItems  = gson.fromJson(jsonElement.getAsJsonObject().get("items"),
                    new TypeToken<HashMap<String, Item>>(){}.getType());
        }

    }

    /**
     * mStageTags is not checked here, so getStageTag can still fail when this returns true.
     */
    public boolean isStageDataReady() {
        return mStages != null && mItems != null;
    }

    /**
     * Keeps the order and length of the input, and an unknown id leaves a null slot: tags {1, 99}
     * with only "1" loaded gives [tag 1, null].
     */
    public StageTag[] getStageTag(int[] tags) {
        ArrayList<StageTag> stageTags = new ArrayList<>();
        for (int tag : tags) {
            // Map keys are the JSON object's string keys, so ids are turned into strings before
            // lookup.
            stageTags.add(mStageTags.get(String.valueOf(tag)));
        }
        StageTag[] ret = new StageTag[stageTags.size()];
        stageTags.toArray(ret);
        return ret;
    }

    public Item getItem(int itemId) {
        // Returns null for an id that is not in the data pack.
        return mItems.get(String.valueOf(itemId));
    }

    public Set<String> getItems() {
        // Returns the HashMap's live key view, so later changes to mItems show through it.
        return mItems.keySet();
    }
}
