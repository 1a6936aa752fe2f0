/*
 * Stand-in: the host's side of the app's start under Robolectric, not app code. Robolectric gives
 * no native-library folder, so SoLoader (which Fresco.initialize calls) is put in test mode before
 * the app's own onCreate runs. The Amplitude SDK is pointed at the local analytics receiver, so no
 * run sends anything off this machine; an upload that a previous test's end cut short (the SDK
 * lives on across tests, Robolectric drops its threads' pending replies) no longer blocks the next.
 * The media store is the stand-in of host.media, and Pictures lies under external storage, as on a
 * phone (Robolectric gives them two separate folders).
 */
package host;

import android.content.pm.ProviderInfo;
import android.os.Environment;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.facebook.soloader.SoLoader;
import com.norlador.uhandy.uHandyApplication;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import host.analytics.AnalyticsReceiver;
import host.media.StandInMediaProvider;

public class HostApplication extends uHandyApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        Amplitude.getInstance().setServerUrl(AnalyticsReceiver.url());
        AnalyticsReceiver.reset();
        try {
            Field uploading = AmplitudeClient.class.getDeclaredField("uploadingCurrently");
            uploading.setAccessible(true);
            ((AtomicBoolean) uploading.get(Amplitude.getInstance())).set(false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        StandInMediaProvider media = new StandInMediaProvider();
        media.attachInfo(this, new ProviderInfo());
        ShadowContentResolver.registerProviderInternal("media", media);
        super.onCreate();
    }
}
