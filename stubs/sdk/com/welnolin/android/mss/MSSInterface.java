// Stand-in for the licence module's callback interface (the native licence module can't be had):
// what the SDK's SecurityService must answer when the licence module asks.
package com.welnolin.android.mss;

import java.util.HashMap;

public interface MSSInterface {
    String getPhoneModel();

    void storeValue(String key, String value);

    String sendToLicenseServer(String message);

    void log(String level, String message);

    String getPhoneUID();

    String getSDKname();

    HashMap<String, String> getExtraInformations();

    String getApplicationID();

    String getPhoneProcessorInfos();

    String getPhoneOSVersion();

    String getCertificateHash();

    String getBaseLicenceFile();

    String retrieveValue(String key);

    String getInstallationUID();

    String getBuildInformation();

    String getSDKversion();
}
