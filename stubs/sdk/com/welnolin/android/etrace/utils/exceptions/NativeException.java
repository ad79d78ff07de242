// Stand-in for the capture core's NativeException (the native core can't be had): raised by the
// stand-in pipes and sync API when they are used in a state the core would refuse.
package com.welnolin.android.etrace.utils.exceptions;

public class NativeException extends Exception {
    public NativeException(String message) {
        super(message);
    }
}
