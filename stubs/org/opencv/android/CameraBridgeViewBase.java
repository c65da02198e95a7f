// Stand-in for OpenCV's camera view: a plain View that plays the camera. While enabled, it hands
// the listener a frame every 100 ms on the main looper, from the image file named by the system
// property "camara.imagen" (read when the view is enabled), or a plain grey frame when it is unset.
package org.opencv.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class CameraBridgeViewBase extends View {

    private static final int MILISEGUNDOS_ENTRE_FRAMES = 100;

    private CvCameraViewListener2 listener;
    private boolean activa = false;
    private Mat frame;
    private Mat rgba;
    private Mat gris;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable entregarFrame = new Runnable() {
        @Override
        public void run() {
            // As a camera does, each frame is written afresh into the same two Mats
            Imgproc.cvtColor(frame, rgba, Imgproc.COLOR_BGR2RGBA);
            Imgproc.cvtColor(frame, gris, Imgproc.COLOR_BGR2GRAY);
            // The Mat the listener returns is dropped here; in OpenCV the returned frame is what
            // the view draws.
            listener.onCameraFrame(new CvCameraViewFrame() {
                @Override
                public Mat rgba() {
                    return rgba;
                }

                @Override
                public Mat gray() {
                    return gris;
                }
            });
            if (activa) {
                // Frames arrive on the main looper here, while OpenCV's camera views deliver them
                // from a worker thread.
                handler.postDelayed(this, MILISEGUNDOS_ENTRE_FRAMES);
            }
        }
    };

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Mat leerFrame() {
        String imagen = System.getProperty("camara.imagen");
        if (imagen == null) {
            return new Mat(480, 640, CvType.CV_8UC3, new Scalar(128, 128, 128));
        }
        return Imgcodecs.imread(imagen);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        this.listener = listener;
    }

    public void disableFpsMeter() {
    }

    public void enableView() {
        if (!activa) {
            activa = true;
            frame = leerFrame();
            rgba = new Mat();
            gris = new Mat();
            listener.onCameraViewStarted(frame.cols(), frame.rows());
            handler.postDelayed(entregarFrame, MILISEGUNDOS_ENTRE_FRAMES);
        }
    }

    public void disableView() {
        if (activa) {
            activa = false;
            handler.removeCallbacks(entregarFrame);
            listener.onCameraViewStopped();
        }
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }
}
