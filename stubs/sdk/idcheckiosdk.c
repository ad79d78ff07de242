/* Stand-in for the capture core's native library (libidcheckiosdk.so), which can't be had.
 * It is empty: the build compiles it with gcc so that System.loadLibrary("idcheckiosdk") finds
 * a library; the core itself is replaced by the Java stand-ins in com/welnolin/android/. */
