/*
 * Main menu screen: reads the user's role from the "Usuario" preferences, fills a RecyclerView
 * with one row per option and opens the matching activity when a row is tapped. The role decides
 * both the list contents and the position-to-screen mapping, so initializeData and the click
 * switch must stay in the same order. On creation it requests fine-location permission and then
 * either asks ComunesTracking to get GPS turned on or starts the tracking alarm. onResume starts
 * the alarm again whenever GPS is on and creates an app id on first run. Leaving through the exit
 * dialog or destruction clears the tracking flag, cancels the alarm and ends the process.
 */
package com.selsatec.usuario.selsatec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PrincipalUsuarioActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private List<OpcionesPrincipalUsuario> listaopciones;
    private AdaptadorPrincipalUsuario adaptadorMenu;
    /**
     * Request code sent with the fine-location permission request, so a result callback can tell
     * this request apart from others.
     */
    private static final int REQUEST_LOCATION = 101;

    /**
     * Preferences file shared by the first-run flag and appID written in onResume and the
     * currentlyTracking flag cleared by stopTracking.
     */
    public static final String PREFS_NAME = "preferencias_gps";


    private Intent gpsTrackerIntent;
    /**
     * Set to the activity whose onCreate ran last and handed out by getInstace; it is null before
     * the first onCreate and nothing in this class clears it.
     */
    private static PrincipalUsuarioActivity instancia;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private Context context;
    /**
     * Opened in onCreate from the "Usuario" file; its "Rol" value picks the menu, and a missing
     * role reads as "NO_EXISTE", which counts as a full-menu user.
     */
    SharedPreferences shared;
    public AlertDialog myAlertDialog;

    LocationManager locationManager;



    public static PrincipalUsuarioActivity getInstace() {
        return instancia;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set first, so getInstace already returns this activity while the rest of onCreate runs.
        instancia = this;
        context = this;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_principal_usuario);



        //Obtenemos el shared preferences del usuario, de donde se lee su rol.
        shared = getSharedPreferences("Usuario", MODE_PRIVATE);



        //Iniciacion de listaOpciones y adaptador de lista que la rellena, el cual se setea en el recycler view
        //En método initialize data añadimos los objetos al list de opcioens
            recyclerView = (RecyclerView) findViewById(R.id.rv_menu_principal);
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            listaopciones = new ArrayList<OpcionesPrincipalUsuario>();


            LinearLayoutManager llm = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(llm);
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            // This adapter wraps the list while it is still empty; initializeAdapter below swaps
            // in a new adapter once initializeData has filled the list.
            adaptadorMenu = new AdaptadorPrincipalUsuario((listaopciones));
            recyclerView.setAdapter(adaptadorMenu);

            initializeData();

            initializeAdapter();


            recyclerView.addOnItemTouchListener(
                    new RecyclerTouchListener(this,
                            recyclerView, new RecyclerTouchListener.ClickListener() {
                        @Override
                        public void onClick(View view, final int position) {
                            if (!shared.getString("Rol", "NO_EXISTE").equals("ROLE_USUARIO_CMR_GRATIS")) {
                                switch (position) {
                                    case 0:
                                        Intent buscar = new Intent(PrincipalUsuarioActivity.this, BusquedasActivity.class);
                                        startActivity(buscar);
                                        break;
                                    case 1:
                                        Intent intentOfertas = new Intent(PrincipalUsuarioActivity.this, ListaOrdenesCargaActivity.class);
                                        startActivity(intentOfertas);
                                        break;
                                    case 2:
                                        Intent intentAlbaranes = new Intent(PrincipalUsuarioActivity.this, ListaAlbaranesActivity.class);
                                        startActivity(intentAlbaranes);
                                        break;
                                    case 3:
                                        Intent menuCmr = new Intent(PrincipalUsuarioActivity.this, ListaCmrActivity.class);
                                        menuCmr.putExtra("idOrdenCarga", "todo");
                                        menuCmr.putExtra("mostrarBarra", "si");
                                        startActivity(menuCmr);
                                        break;
                                    case 4:
                                        Intent menuFacturas = new Intent(PrincipalUsuarioActivity.this, FacturacionMenuActivity.class);
                                        startActivity(menuFacturas);
                                        break;
                                    case 5:
                                        Intent menuCmrGratuito = new Intent(PrincipalUsuarioActivity.this, ListaCmrGratisActivity.class);
                                        startActivity(menuCmrGratuito);

                                }
                            }else{
                                switch (position) {
                                    case  0:
                                        Intent menuCmrGratuito = new Intent(PrincipalUsuarioActivity.this, ListaCmrGratisActivity.class);
                                        startActivity(menuCmrGratuito);

                                        break;
                                }
                            }



                        }

                        @Override
                        public void onLongClick(View view, int position) {

                        }
                    })
            );

        //comprobacionGps
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // requestPermissions returns at once and the user's answer arrives later, so the GPS check
        // below runs whether or not the permission has been granted yet.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_LOCATION);
        }
        // isProviderEnabled only reports whether the GPS provider is switched on in settings,
        // independent of the permission asked for above.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            //si gps no esta activado
            Toast.makeText(getBaseContext(),getResources().getString(R.string.por_favor_active_gps),Toast.LENGTH_LONG).show();
            ComunesTracking.activarGpsComun(this,context);
        }else{
            // With GPS on, tracking starts here, and onResume, which runs right after onCreate,
            // calls startAlarmManager a second time.
            ComunesTracking.startAlarmManager(context);

        }
    }

        @Override
        protected void onResume() {
            super.onResume();
            // Runs on every return to the screen, so tracking starts as soon as the GPS provider
            // is on, even if it was off when onCreate ran.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                //si gps esta activado
                ComunesTracking.startAlarmManager(context);
            }

            final SharedPreferences wmbPreference = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // Defaults to true while the key has never been written, so an id is created only on
            // the first resume after the app's data is empty.
            final boolean isFirstStart = wmbPreference.getBoolean("firstTimeLoadindApp", true);

            if (isFirstStart)
            {
                //Primera ejecución: se genera el identificador de la aplicación
                SharedPreferences.Editor e = wmbPreference.edit();

                e.putBoolean("firstTimeLoadindApp", false);


                // Random UUID string saved as appID; later resumes read the flag as false and keep
                // the same id.
                String idApp = UUID.randomUUID().toString();
                e.putString("appID", idApp);


                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                e.apply();

            }

        }

        /**
         * Rows are appended in the order the click switch expects. The free e-CMR row is added for
         * every role: it lands at position 5 after the five full-menu rows, or at position 0 on
         * its own.
         */
        private void initializeData() {
            if (!shared.getString("Rol", "NO_EXISTE").equals("ROLE_USUARIO_CMR_GRATIS")) {
                listaopciones.add(new OpcionesPrincipalUsuario(getResources().getString(R.string.buscar_carga), getResources().getString(R.string.descripcion_busqueda), R.drawable.icon_buscar_oferta_nuevo));
                listaopciones.add(new OpcionesPrincipalUsuario(getResources().getString(R.string.orden_carga), getResources().getString(R.string.texto_orden_carga), R.drawable.icon_orden_carga_nuevo));
                listaopciones.add(new OpcionesPrincipalUsuario(getResources().getString(R.string.albaranes), getResources().getString(R.string.texto_albaranes), R.drawable.icon_albaran_nuevo));
                listaopciones.add(new OpcionesPrincipalUsuario("e-CMR", getResources().getString(R.string.texto_cmr), R.drawable.icon_cmr_nuevo));
                listaopciones.add(new OpcionesPrincipalUsuario(getResources().getString(R.string.facturacion), getResources().getString(R.string.consulta_facturas), R.drawable.icon_facturacion_nuevo));
            }

                listaopciones.add(new OpcionesPrincipalUsuario(getResources().getString(R.string.ecmr_gratis), getResources().getString(R.string.ecmr_gratis_descripcion), R.drawable.ecmr));


        }

        private void initializeAdapter() {
            // A new adapter over the now-filled list; setAdapter makes the RecyclerView drop the
            // one set earlier in onCreate.
            AdaptadorPrincipalUsuario adaptador = new AdaptadorPrincipalUsuario(listaopciones);
            recyclerView.setAdapter(adaptador);

        }

        /**
         * Clears the currentlyTracking flag before cancelling the alarm; running it twice repeats
         * the same write and cancel.
         */
        private void stopTracking(){
            SharedPreferences preferenciasGPS = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = preferenciasGPS.edit();
            editor.putBoolean("currentlyTracking",false);
            editor.apply();
            cancelAlarmManager();
        }

        private void cancelAlarmManager(){
            Context context = getBaseContext();
            Intent gpsTrackerIntent = new Intent(context, GpsTrackerAlarmReceiver.class);
            // cancel only removes alarms whose PendingIntent equals this one: a broadcast to
            // GpsTrackerAlarmReceiver with request code 0, compared by action, data, type,
            // component and categories but not by extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, gpsTrackerIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

        }




    protected void comprobarTracking() {
        // Hands GPS activation to ComunesTracking with this activity and the stored context, the
        // same call onCreate makes when GPS is off.
        ComunesTracking.activarGpsComun(this,context);
    }

    /**
     * Time in milliseconds when the exit dialog was last opened, set in mostrarConfirmacionSalida.
     */
    long ultimoCambiarImagen = 0;

    /**
     * Back never closes the screen directly; it only opens the exit confirmation.
     */
    @Override
    public void onBackPressed() {
        mostrarConfirmacionSalida();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        stopTracking();
        // killProcess on the app's own pid ends everything running in this process right after
        // tracking is stopped, not just this activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Cancelling or dismissing the dialog leaves the activity and tracking as they are; only the
     * exit button stops tracking and finishes.
     */
    public void mostrarConfirmacionSalida(){
        ultimoCambiarImagen = System.currentTimeMillis();
        AlertDialog.Builder builder = new AlertDialog.Builder(PrincipalUsuarioActivity.this);
        builder.setTitle(getResources().getString(R.string.titulo_confirmacion_salida));
        builder.setMessage(getResources().getString(R.string.confirmacion_salida));

        String positiveText = getResources().getString(R.string.salir);

        builder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        stopTracking();

                        // finish() leaves the stack; onDestroy then stops tracking once more and
                        // kills the process.
                        finish();
                    }
                });

        String negativeText = "Cancelar";
        // An empty listener is enough here, because pressing either button dismisses the dialog.
        builder.setNegativeButton(negativeText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        myAlertDialog = builder.create();
        builder.show();
    }



        /**
         * Inner class holding one menu row, its title, description and drawable resource id, as
         * passed to AdaptadorPrincipalUsuario.
         */
        class OpcionesPrincipalUsuario {

        String name;
        String descripcion;
        int photoId;

            OpcionesPrincipalUsuario(String name, String descripcion, int photoId) {
            this.name = name;
            this.descripcion = descripcion;
            this.photoId = photoId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }





    }
