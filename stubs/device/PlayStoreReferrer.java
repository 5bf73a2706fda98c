// Stand-in for the Play Store's install-referrer service, which can't be had here: the binder the
// install-referrer client talks to. It answers with the referrer its installer gives it, and with the
// asking app's install time and version from the package manager.
package device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class PlayStoreReferrer extends IGetInstallReferrerService.Stub {
  public static final String PACKAGE = "com.android.vending";
  public static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
  public static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
  /** The oldest Play Store version the client accepts. */
  public static final int VERSION_CODE = 80837300;

  private final Context mContext;
  private final String mReferrer;

  public PlayStoreReferrer(Context context, String referrer) {
    mContext = context;
    mReferrer = referrer;
  }

  @Override
  public Bundle c(Bundle request) throws RemoteException {
    PackageInfo app;
    try {
      app = mContext.getPackageManager().getPackageInfo(request.getString("package_name"), 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new RemoteException("Unknown package " + request.getString("package_name"));
    }
    long installSeconds = app.firstInstallTime / 1000;
    Bundle details = new Bundle();
    details.putString("install_referrer", mReferrer);
    details.putLong("referrer_click_timestamp_seconds", 0);
    details.putLong("install_begin_timestamp_seconds", installSeconds);
    details.putLong("referrer_click_timestamp_server_seconds", 0);
    details.putLong("install_begin_timestamp_server_seconds", installSeconds);
    details.putString("install_version", app.versionName);
    details.putBoolean("google_play_instant", false);
    return details;
  }
}
