package com.selsatec.usuario.selsatec;

import android.app.ListActivity;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import org.json.JSONArray;

/**
 * ListActivity holding an adapter and a server response pair; it declares no methods.
 */
public class ListadoBultosVanActivity extends ListActivity {

  private ListView lv;
  public BaseAdapter adaptador;
  Context context;
  private View listadoBultosView;

  private Pair<Respuesta, JSONArray> resultadoDetallesVan;
}
