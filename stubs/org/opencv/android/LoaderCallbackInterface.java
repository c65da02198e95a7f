// Stand-in for the OpenCV Manager app's client library: the statuses and the callback that
// OpenCVLoader.initAsync reports to.
package org.opencv.android;

public interface LoaderCallbackInterface {

    int SUCCESS = 0;
    /**
     * OpenCV defines INIT_FAILED as 0xFF, not 1.
     */
    int INIT_FAILED = 1;

    void onManagerConnected(int status);

    void onPackageInstall(int operation, InstallCallbackInterface callback);
}
