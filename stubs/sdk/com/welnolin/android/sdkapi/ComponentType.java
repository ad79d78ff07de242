// Stand-in for the capture core's component kinds (the native core can't be had).
package com.welnolin.android.sdkapi;

public enum ComponentType { DEVICE, UI, CAMERA, SENSOR, NETWORK, NFC }
