/*
 * Fetches the packages of the albarán named in the launching intent once, in the background, and
 * shows the returned array in the activity's built-in list. The task's result replaces the list
 * adapter when it arrives.
 */
package com.selsatec.usuario.selsatec;

import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import org.json.JSONArray;

/**
 * The packages of one albarán (extra "idAlbaran"), each a [bulto, tipoCarga] pair shown with
 * AdaptadorListadoBultoVan.
 */
public class ListadoBultosVanActivity extends ListActivity {

  private ListView lv;
  public BaseAdapter adaptador;
  Context context;
  private View listadoBultosView;

  private Pair<Respuesta, JSONArray> resultadoDetallesVan;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    lv = getListView();
    // The fetch runs only in onCreate, so the list is not refreshed when the activity resumes.
    new CargarBultosVanTask(getIntent().getStringExtra("idAlbaran")).execute();
  }

  public class CargarBultosVanTask extends AsyncTask<Void, Void, Pair<Respuesta, JSONArray>> {

    private final String mIdAlbaran;

    CargarBultosVanTask(String idAlbaran) {
      mIdAlbaran = idAlbaran;
    }

    @Override
    protected Pair<Respuesta, JSONArray> doInBackground(Void... params) {
      return Peticiones.PeticionGET("/app/bultos-van-albaran-app/" + mIdAlbaran, getApplicationContext());
    }

    @Override
    protected void onPostExecute(Pair<Respuesta, JSONArray> respuesta) {
      // The whole response is kept; only its array part feeds the adapter.
      resultadoDetallesVan = respuesta;
      adaptador = new AdaptadorListadoBultoVan(context, resultadoDetallesVan.second);
      lv.setAdapter(adaptador);
    }
  }
}
