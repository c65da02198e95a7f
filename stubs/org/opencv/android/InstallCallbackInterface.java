// Stand-in for the OpenCV Manager app's client library: the app only names this type.
package org.opencv.android;

/**
 * Empty here; OpenCV's interface declares methods such as install and cancel.
 */
public interface InstallCallbackInterface {
}
