/*
 * A package-private Runnable whose run method does nothing.
 */
package com.ralvevan.coresdk.utils;

class SdkRunnable implements Runnable {

    @Override
    public void run() {

    }
}
