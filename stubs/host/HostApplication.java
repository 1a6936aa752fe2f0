/*
 * Stand-in: the host's side of the app's start under Robolectric, not app code. Robolectric gives
 * no native-library folder, so SoLoader (which Fresco.initialize calls) is put in test mode before
 * the app's own onCreate runs. The Amplitude SDK is pointed at the local analytics receiver, so no
 * run sends anything off this machine. The media store is the stand-in of host.media.
 */
package host;

import android.content.pm.ProviderInfo;

import com.amplitude.api.Amplitude;
import com.facebook.soloader.SoLoader;
import com.norlador.uhandy.uHandyApplication;

import org.robolectric.shadows.ShadowContentResolver;

import host.analytics.AnalyticsReceiver;
import host.media.StandInMediaProvider;

public class HostApplication extends uHandyApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        Amplitude.getInstance().setServerUrl(AnalyticsReceiver.url());
        AnalyticsReceiver.reset();
        StandInMediaProvider media = new StandInMediaProvider();
        media.attachInfo(this, new ProviderInfo());
        ShadowContentResolver.registerProviderInternal("media", media);
        super.onCreate();
    }
}
