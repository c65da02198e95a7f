/*
 * Drives a camera screen that reads a scanned answer sheet with OpenCV, then lets the user save it
 * as a new solution, update a stored one, or grade it against a given solution. onStart checks
 * that the OpenCV Manager package is installed and that camera permission is granted, and
 * cargarOpenCV starts the asynchronous load whose success callback enables the camera view. Each
 * preview frame goes to onCameraFrame, and the estado field chooses what that frame does; estado
 * is written both from the camera frame thread and from UI callbacks. Results are offered through
 * snackbars shown on the UI thread, and the displayed image can be written to the public Pictures
 * folder.
 */
package com.rennobex.tester;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.InstallCallbackInterface;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class CamaraActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener2, LoaderCallbackInterface {

    static final	String	TAG	=	"CamaraActivity";
    /**
     * Request code sent with the store intent; onActivityResult matches on it to check the install
     * again.
     */
    private static final int SOLICITUD_INSTALACION_OPENCV_MANAGER = 0;
    /**
     * Request codes for the camera and storage permission requests, matched in
     * onRequestPermissionsResult.
     */
    private static final int SOLICITUD_PERMISO_CAMARA = 1;
    private static final int SOLICITUD_PERMISO_ALMACENAMIENTO = 3;
    /**
     * Not a request code: an action selector read by comprobarPermisos.
     */
    private static final int ACCION_CARGAR_OPENCV = 4;

    private CameraBridgeViewBase cameraView;

    private Mat entrada;
    private Mat salida;
    private Mat entrada_gris;
    /**
     * Copy of the colour frame taken when a stable read was found, before any boxes are drawn on
     * it; later states either redraw on copies of it or draw straight into it.
     */
    private Mat ultimaSalidaEstable;

    private View vista;

    /**
     * Created in onCameraViewStarted, so it only exists once the camera view has started.
     */
    Procesador procesador;

    // 0: procesando, 1: visualizando, 3: corrigiendo, 4: finalizado
    int estado;

    /**
     * Replaced by a fresh object on every scanning frame, so the reference kept in
     * ultimoTestValido is not changed by later frames.
     */
    Test test;
    Test ultimoTestValido;
    boolean lecturaEstable;

    /**
     * Filled from the launching intent's extras: titulo and solucion only for accion "corregir",
     * key only for "actualizar".
     */
    String titulo;
    String solucion;
    String key;
    String accion;
    /**
     * Maximum score passed to getPuntuacion and mostrarPuntuacion; set to 10 in onCreate.
     */
    double puntuacionMaxima;
    Snackbar snackbarGuardar;
    Snackbar snackbarCorregir;
    Snackbar snackbarActualizar;
    Snackbar snackbarGuardarImagen;
    FloatingActionButton fabRefrescar;
    FloatingActionButton fabCancelar;
    FloatingActionButton fabGuardarImagen;
    /**
     * Path of the last image takePhoto tried to write; the Ver action of snackbarGuardarImagen
     * opens it.
     */
    String photoPathOut;

    Scalar colorSuspenso;
    Scalar colorAprobado;


    //Android methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both window calls come before setContentView, since requestWindowFeature has to run
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camara);

        // An empty builder sets a VM policy with no detections, so the file URI handed to the
        // image viewer below is not flagged by StrictMode.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        cameraView = (CameraBridgeViewBase) findViewById(R.id.vista_camara);
        // Frames reach onCameraFrame through this listener.
        cameraView.setCvCameraViewListener(this);
        cameraView.disableFpsMeter();

        vista = findViewById(R.id.content_main);

        test = new Test();
        puntuacionMaxima = 10;

        colorSuspenso = new Scalar(204,0,0);
        colorAprobado = new Scalar(102,153,0);

        //fab
        fabCancelar = (FloatingActionButton) findViewById(R.id.fabCancelar);
        fabCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });
        fabRefrescar = (FloatingActionButton) findViewById(R.id.fabRefrescar);
        fabRefrescar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses whichever result snackbar is showing, hides the result buttons and
                // returns to state 0, so that once the view is enabled again each new frame is
                // scanned.
                snackbarGuardar.dismiss();
                snackbarCorregir.dismiss();
                snackbarActualizar.dismiss();
                snackbarGuardarImagen.dismiss();

                fabRefrescar.setVisibility(View.INVISIBLE);
                fabGuardarImagen.setVisibility(View.INVISIBLE);

                estado = 0;
                cameraView.enableView();
            }
        });
        fabGuardarImagen = (FloatingActionButton) findViewById(R.id.fabGuardarImagen);
        fabGuardarImagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saving waits on the storage permission; guardarImagen runs either from there
                // directly or from onRequestPermissionsResult.
                pedirPermisosAlmacenamiento();
            }
        });

        // Three snackbars share the same text and colours and differ only in their action;
        // lanzarMensaje picks one by accion. LENGTH_INDEFINITE keeps each on screen until
        // fabRefrescar or onPause dismisses it.
        snackbarGuardar = Snackbar
                .make(fabRefrescar, "Test escaneado", Snackbar.LENGTH_INDEFINITE)
                .setAction("Guardar", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        guardarSolucion();
                    }
                })
                .setActionTextColor(getResources().getColor(R.color.colorAccent));
        View snackbarView = snackbarGuardar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        snackbarCorregir = Snackbar
                .make(fabRefrescar, "Test escaneado", Snackbar.LENGTH_INDEFINITE)
                .setAction("Corregir", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        corregir();
                    }
                })
                .setActionTextColor(getResources().getColor(R.color.colorAccent));
        snackbarView = snackbarCorregir.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        snackbarActualizar = Snackbar
                .make(fabRefrescar, "Test escaneado", Snackbar.LENGTH_INDEFINITE)
                .setAction("Actualizar", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        actualizar();
                    }
                })
                .setActionTextColor(getResources().getColor(R.color.colorAccent));
        snackbarView = snackbarActualizar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        snackbarGuardarImagen = Snackbar
                .make(fabRefrescar, "Imagen guardada", Snackbar.LENGTH_INDEFINITE)
                .setAction("Ver", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the last saved PNG through a file URI, granting the receiving
                        // viewer read access.
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(photoPathOut)), "image/png");
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }
                })
                .setActionTextColor(getResources().getColor(R.color.colorAccent));
        snackbarView = snackbarGuardarImagen.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        // Reads the launching intent's accion and loads the extras that action needs.
        gestionarAccion();
    }

    private void gestionarAccion() {

        // "crear" has no case here because it needs no extra data; accion is also switched on
        // later in lanzarMensaje.
        accion = getIntent().getExtras().getString("accion");

        switch (accion){

            case "corregir":
                accionCorregir();
                break;
            case "actualizar":
                accionActualizar();
                break;
        }
    }

    private void accionCorregir() {

        titulo = getIntent().getExtras().getString("titulo");

        //quito los tildes
        titulo = Normalizer.normalize(titulo, Normalizer.Form.NFD);
        // NFD splits an accented letter into its base letter plus a combining mark, and this regex
        // removes the marks, so "Álgebra" becomes "Algebra"; titulo is later drawn on the image by
        // mostrarTitulo.
        titulo = titulo.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

        solucion = getIntent().getExtras().getString("solucion");
    }

    private void accionActualizar() {

        key = getIntent().getExtras().getString("key");
    }

    /**
     * Returns true only when the package has a launch intent and at least one activity resolves it
     * with MATCH_DEFAULT_ONLY; if either is missing the result is false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY );
        if( list.isEmpty() ) return false;
        return true;
    }

    /**
     * Tries the store app's market: scheme first and falls back to the web page when no activity
     * handles it; both use the same request code, so onActivityResult checks the package again on
     * return.
     */
    public void instalarApp(String appPackageName) {

        try {
            startActivityForResult(new Intent(
                            android.content.Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)),
                    SOLICITUD_INSTALACION_OPENCV_MANAGER);
        } catch (ActivityNotFoundException anfe) {
            startActivityForResult(new Intent(
                            android.content.Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)),
                    SOLICITUD_INSTALACION_OPENCV_MANAGER);
        }
    }

    /**
     * Records the result on Aplicacion in both cases. When the package is missing, the dialog's
     * accept button starts the install and cancel closes the activity.
     */
    public void comprobarOpenCVManagerInstalado(){

        if (isPackageInstalled(this, "org.opencv.engine")){
            ((Aplicacion)this.getApplication()).setOpencvManagerInstalado(true);
            cargarOpenCV();
        }
        else{
            ((Aplicacion)this.getApplication()).setOpencvManagerInstalado(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Se necesita instalar la aplicación OpenCV Manager.")
                    .setPositiveButton("De acuerdo", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            instalarApp("org.opencv.engine");
                        }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result code is ignored: the package is checked again, and if it is still missing the
        // activity closes.
        switch (requestCode) {
            case SOLICITUD_INSTALACION_OPENCV_MANAGER:
            {

                if (isPackageInstalled(this, "org.opencv.engine")){
                    ((Aplicacion)this.getApplication()).setOpencvManagerInstalado(true);
                    cargarOpenCV();
                }
                else {
                    ((Aplicacion)this.getApplication()).setOpencvManagerInstalado(false);
                    finish();
                }

                break;
            }
        } //switch
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Result buttons are hidden each time the activity becomes visible.
        fabRefrescar.setVisibility(View.INVISIBLE);
        fabGuardarImagen.setVisibility(View.INVISIBLE);

        comprobarPermisos(ACCION_CARGAR_OPENCV);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    void comprobarPermisos(int accion){

        // The two checks run one after the other and each can reach cargarOpenCV, so the load may
        // be requested twice when both pass.
        switch (accion) {
            case ACCION_CARGAR_OPENCV: {
                comprobarOpenCVManagerInstalado();
                pedirPermisosCamara();
            }
        }
    }

    void cargarOpenCV(){
        // Each caller records its flag on Aplicacion before this call, and sePuedeCargarOpenCV
        // decides whether the asynchronous load starts; the outcome arrives in onManagerConnected.
        if (((Aplicacion)this.getApplication()).sePuedeCargarOpenCV()) {
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, this);
        }
    }

    @Override
    public void onPause()
    {
        // Stops frame delivery while the activity is not in the foreground.
        if (cameraView != null) {
            cameraView.disableView();
        }

        if (getIntent().hasExtra("solucion")) {
            getIntent().getExtras().remove("solucion");
        }

        // Indefinite snackbars would otherwise stay on screen.
        snackbarGuardar.dismiss();
        snackbarCorregir.dismiss();
        snackbarActualizar.dismiss();
        snackbarGuardarImagen.dismiss();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraView != null) {
            cameraView.disableView();
        }
    }

    /**
     * Records the permission state on Aplicacion. When a rationale is due, the request is sent
     * only after the user taps OK; otherwise it is sent at once. A grant leads to cargarOpenCV,
     * either here or in onRequestPermissionsResult.
     */
    public void pedirPermisosCamara(){

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ((Aplicacion)this.getApplication()).setPermisoCamara(false);

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

                Snackbar snackbar = Snackbar.make(vista, "Se necesita permiso para usar la cámara.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Se vuelve a intentar solicitar permiso.
                                ActivityCompat.requestPermissions(CamaraActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        SOLICITUD_PERMISO_CAMARA);
                            }
                        });

                snackbar.show();
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        SOLICITUD_PERMISO_CAMARA);
            }
        }
        else{
            ((Aplicacion)this.getApplication()).setPermisoCamara(true);
            cargarOpenCV();
        }
    }

    @Override
    public void onManagerConnected(int status) {

        // On success the state is reset so scanning starts in state 0, and entrada_gris and
        // ultimaSalidaEstable are allocated; salida and procesador wait for onCameraViewStarted.
        // Any other status shows a message and closes the activity.
        switch (status) {

            case LoaderCallbackInterface.SUCCESS: {

                estado = 0;
                lecturaEstable = false;

                cameraView.enableView();

                entrada_gris = new Mat();
                ultimaSalidaEstable = new Mat();

                break;
            }

            default: {

                Toast.makeText(this, "OpenCV no se cargó correctamente. En algunos casos, esta incidencia " +
                        "se ha resuelto desinstalando la aplicación OpenCV Manager y volviéndola a instalar " +
                        "desde el Play Store", Toast.LENGTH_LONG).show();
                finish();
                break;
            }
        }
    }

    @Override
    public void onPackageInstall(final int operation, final InstallCallbackInterface callback) {
    }

    //CvCameraViewListener2 methods

    @Override
    public void onCameraViewStarted(int anchura, int altura) {

        //inicializaciones
        salida = new Mat();
        // Called when the camera starts after enableView, so salida and the Procesador are created
        // afresh for each run.
        procesador = new Procesador();
    }

    @Override
    public void onCameraViewStopped() {
        // No es necesario
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {

        // Runs on the camera thread, and the returned salida is what the view draws. State 0
        // scans, 1 replays the stored result, 3 draws the grading once, and 4 shows the graded
        // image and stops the camera.
        switch (estado) {

            case 0: {

                entrada = inputFrame.rgba();
                entrada_gris = inputFrame.gray();

                // A new Test per frame keeps ultimoTestValido from being overwritten by the next
                // read.
                test = new Test();

                //se procesa la entrada
                lecturaEstable = procesador.procesa(entrada_gris, salida, test);

                //salida = entrada_color
                entrada.copyTo(salida);

                //si el resultado es estable
                if (lecturaEstable == true) {

                    //salida se copia a ultimaSalidaEstable
                    salida.copyTo(ultimaSalidaEstable);
                    // The snapshot holds the plain colour frame; state 1 copies it and redraws the
                    // boxes on every frame, so drawings never pile up.
                    ultimoTestValido = test;

                    //se dibujan las casillas sobre salida
                    procesador.dibujarCasillas(salida, test);

                    //estado pasa a visualizando
                    estado = 1;
                    // estado becomes 1 before the message is posted, so frames that arrive in
                    // between already replay the stored result; for "corregir" a structure
                    // mismatch sets it back to 0.
                    lanzarMensaje();
                }

                break;
            }

            case 1: {

                //se copia ultimaSalidaEstable
                ultimaSalidaEstable.copyTo(salida);

                //se dibujan las casillas
                procesador.dibujarCasillas(salida, ultimoTestValido);

                break;
            }

            case 3: {

                // Unlike state 1, the correction, title and score are drawn straight into
                // ultimaSalidaEstable, and moving to state 4 keeps this from repeating. On a
                // mismatch salida keeps its previous contents and the state stays 3.
                if (ultimoTestValido.mismaEstructura(solucion)) {

                    String correccion = ultimoTestValido.getCorreccion(solucion);

                    procesador.dibujarCorreccion(ultimaSalidaEstable, ultimoTestValido, correccion);
                    ultimaSalidaEstable.copyTo(salida);

                    double puntuacion = ultimoTestValido.getPuntuacion(puntuacionMaxima, correccion, false);
                    String username = ((Aplicacion)this.getApplication()).getUsername();
                    // The title drawn on the image combines titulo, the Aplicacion username and
                    // the current time formatted by getDate.
                    String fecha = getDate(System.currentTimeMillis());


                    procesador.mostrarTitulo(ultimaSalidaEstable, titulo, username, fecha);
                    procesador.mostrarPuntuacion(ultimaSalidaEstable, puntuacion, puntuacionMaxima);

                    ultimaSalidaEstable.copyTo(salida);

                    estado = 4;
                }
                break;
            }

            case 4: {

                // Any further frames in state 4 that arrive before the posted disable runs just
                // redraw the same image.
                ultimaSalidaEstable.copyTo(salida);
                desactivarCameraView();
                break;
            }
        }

        return salida;
    }

    void desactivarCameraView(){

        // disableView is posted to the UI thread because this is called from the camera thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                cameraView.disableView();
            }
        });
    }

    /**
     * Writes output as a PNG in an album named after the app inside the public Pictures folder,
     * and returns whether the write succeeded. A time of 1000 ms gives a file named Out_1000.png.
     * photoPathOut is set before writing, even when the write later fails.
     */
    private boolean takePhoto(Mat output)
    {
        // Determine the path and metadata for the photo.
        long currentTimeMillis = System.currentTimeMillis();
        String appName = getString(R.string.app_name);
        String galleryPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
        String albumPath = galleryPath + "/" + appName;
        photoPathOut = albumPath + "/Out_" + currentTimeMillis + ".png";

        boolean fotoGuardada = true;

        File album = new File(albumPath);
        // An existing directory is used as it is; otherwise mkdirs has to succeed.
        if (!album.isDirectory() && !album.mkdirs())
        {
            Log.e(TAG, "Error al crear el directorio " + albumPath);
            fotoGuardada = false;
        }
        else
        {
            Mat mBgr = new Mat();

            // imwrite expects BGR order, so a grey image is expanded to three channels, and
            // anything else is treated as RGBA and loses its alpha.
            if (output.channels() == 1){
                Imgproc.cvtColor(output, mBgr, Imgproc.COLOR_GRAY2BGR, 3);
            }
            else{
                Imgproc.cvtColor(output, mBgr, Imgproc.COLOR_RGBA2BGR, 3);
            }

            if (!Imgcodecs.imwrite(photoPathOut, mBgr))
            {
                Log.e(TAG, "Fallo al guardar " + photoPathOut);
                fotoGuardada = false;
            }

            // Frees the native buffer of the temporary Mat.
            mBgr.release();
        }

        return fotoGuardada;
    }

    public void pedirPermisosAlmacenamiento() {

        vista = findViewById(R.id.content_main);

        // Same flow as the camera request: a rationale snackbar with OK, a direct request, or
        // saving at once when permission is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Snackbar.make(vista, "Se necesita permiso para usar el almacenamiento.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Se vuelve a intentar solicitar permiso.
                                ActivityCompat.requestPermissions(CamaraActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        SOLICITUD_PERMISO_ALMACENAMIENTO);
                            }
                        }).show();
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        SOLICITUD_PERMISO_ALMACENAMIENTO);
            }
        }
        else {

            guardarImagen();
        }
    }

    void guardarImagen(){

        // Saves whatever salida currently holds, which after grading is the graded image; the
        // snackbar appears only if the write succeeded.
        if(takePhoto(salida)) {
            snackbarGuardarImagen.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case SOLICITUD_PERMISO_CAMARA: {
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permiso concedido.
                    ((Aplicacion)this.getApplication()).setPermisoCamara(true);
                    cargarOpenCV();
                } else {
                    // Permiso denegado.
                    Snackbar snackbar = Snackbar.make(vista,
                            "Al no tener permiso para usar la cámara queda deshabilitada esta funcionalidad",
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Without the camera permission the screen cannot work, so OK
                                    // closes the activity.
                                    finish();
                                }
                            })
                            .setActionTextColor(getResources().getColor(R.color.colorAccent));
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    snackbar.show();
                }
                break;
            }
            case SOLICITUD_PERMISO_ALMACENAMIENTO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permiso concedido.

                    guardarImagen();

                } else {
                    // Permiso denegado.
                    Snackbar snackbar = Snackbar.make(vista,
                            "Al no tener permiso de almacenamiento no se puede guardar la imagen.",
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction("OK", new View.OnClickListener() {
                                // The OK action only dismisses the snackbar; the activity stays
                                // open.
                                @Override
                                public void onClick(View view) {

                                }
                            })
                            .setActionTextColor(getResources().getColor(R.color.colorAccent));
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    snackbar.show();
                }
                break;
            }
        }
    }

    /**
     * Opens FichaTestActivity in "guardar" mode with the encoded answers, the question count and
     * the current time as creation date.
     */
    public void guardarSolucion(){

        Intent intent = new Intent(this, FichaTestActivity.class);

        intent.putExtra("accion", "guardar");
        intent.putExtra("solucion", ultimoTestValido.getCodificacion());
        intent.putExtra("numeroPreguntas", ultimoTestValido.getNumeroPreguntas());
        intent.putExtra("fechaCreacion", System.currentTimeMillis());

        startActivity(intent);
    }

    /**
     * Grading happens on the next frame in state 3, and frames only arrive while the view is
     * enabled, so it is enabled again here.
     */
    public void corregir(){

        estado = 3;
        cameraView.enableView();
        fabGuardarImagen.setVisibility(View.VISIBLE);
    }

    /**
     * Like guardarSolucion but in "actualizar" mode, carrying the stored entry's key and no
     * creation time.
     */
    public void actualizar(){

        Intent intent = new Intent(this, FichaTestActivity.class);

        intent.putExtra("accion", "actualizar");
        intent.putExtra("key", key);
        intent.putExtra("solucion", ultimoTestValido.getCodificacion());
        intent.putExtra("numeroPreguntas", ultimoTestValido.getNumeroPreguntas());

        startActivity(intent);
    }

    /**
     * Called from the camera thread, so views and snackbars are only touched inside runOnUiThread.
     * For "corregir" the snackbar appears only when the scanned sheet has the same structure as
     * solucion; otherwise estado returns to 0 and scanning continues. Any other accion leaves the
     * state at 1.
     */
    public void lanzarMensaje(){

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (accion) {
                    case "crear":
                        cameraView.disableView();

                        fabRefrescar.setVisibility(View.VISIBLE);
                        snackbarGuardar.show();
                        break;
                    case "corregir":
                        if (ultimoTestValido.mismaEstructura(solucion)) {

                            cameraView.disableView();

                            fabRefrescar.setVisibility(View.VISIBLE);
                            snackbarCorregir.show();
                        } else {
                            estado = 0;
                        }
                        break;
                    case "actualizar":
                        cameraView.disableView();

                        fabRefrescar.setVisibility(View.VISIBLE);
                        snackbarActualizar.show();
                        break;
                }
            }
        });
    }

    private String getDate(long time) {
        // Formats the time as day-month-year with a 24-hour clock, in the device's default time
        // zone.
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        String date = DateFormat.format("dd-MM-yyyy, HH:mm:ss", cal).toString();
        return date;
    }
}
