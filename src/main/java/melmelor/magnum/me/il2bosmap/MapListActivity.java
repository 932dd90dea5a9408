/*
 * Shows the server's map catalogue in a list and lets the user download, update, cancel or delete
 * each map. The list starts from MapManager's cached catalogue and is then refreshed through a
 * Retrofit call. Each row's state comes from comparing the installed version in MapManager with
 * the catalogue version. Running downloads are kept in the downloads map, keyed by map id, as
 * MapDownloadControllers. Each controller owns a MapDownloadTask and points at whichever row
 * holder currently shows its map. Binding a row re-points the controller, and the download
 * callbacks remove the entry and redraw the row. Installs, updates and deletions are announced by
 * broadcast intents that carry the map id.
 */
package melmelor.magnum.me.il2bosmap;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import melmelor.magnum.me.il2bosmap.bosservice.MapListResponse;
import melmelor.magnum.me.il2bosmap.entities.Map;
import melmelor.magnum.me.il2bosmap.entities.MapInfo;
import melmelor.magnum.me.il2bosmap.utils.FileUtils;
import melmelor.magnum.me.il2bosmap.utils.MapDownloadTask;
import melmelor.magnum.me.il2bosmap.utils.MapManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.network.ApiProvider;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class MapListActivity extends AppCompatActivity {
  /**
   * Holds the active downloads, keyed by map id. An entry exists from the moment a download starts
   * until a callback or a cancel removes it. Its presence decides both the row's Cancel state and
   * whether a manual refresh is allowed.
   */
  private HashMap<String, MapDownloadController> downloads;
  private MapAdapter adapter;
  /**
   * The same list instance is handed to the adapter, so it is cleared and refilled in place rather
   * than replaced. indexOf on it turns a Map back into its adapter position.
   */
  private ArrayList<Map> mapList;
  /**
   * Kept so that onDestroy can cancel the enqueued catalogue request.
   */
  private Call<MapListResponse> mapListCall;
  private ImageLoader imageLoader;
  private DisplayImageOptions imageOptions;

  /**
   * Ties one map's MapDownloadTask to the row holder that shows that map. bind() may swap both map
   * and holder while the download runs, so the callbacks read these fields rather than values
   * captured at start.
   */
  private class MapDownloadController {
    private MapDownloadTask downloader;
    private Map map;
    private MapAdapter.MapViewHolder holder;

    public MapDownloadController(Map map, MapAdapter.MapViewHolder holder) {
      this.map = map;
      this.holder = holder;
    }

    /**
     * Only valid after start(), because downloader is created there.
     */
    public void cancel() {
      downloader.cancelDownload();
    }

    /**
     * Switches the row to its downloading look first, then creates and starts the task. The caller
     * records this controller in downloads after start() returns.
     */
    public void start() {
      holder.showDownloading();
      downloader = new MapDownloadTask(MapListActivity.this, map.getId(), new MapDownloadTask.DownloadCallback() {
        // Drops the download entry and redraws the row, so bind() shows the installed or
        // not-installed state again. indexOf uses the current map field, which bind() may have
        // replaced with an object from a refilled list.
        private void removeDownload(String mapId) {
          downloads.remove(mapId);
          adapter.notifyItemChanged(mapList.indexOf(map));
        }

        @Override
        public void onDownloadStarted(String mapId, Response response) {
        }

        @Override
        public void onProgress(String mapId, int progress, boolean indeterminate) {
          // A holder that has moved on to another map's row is left alone.
          if (!map.getId().equals(holder.itemView.getTag())) {
            return;
          }
          // Converts bytes to MiB for the size label. For example, 5242880 bytes of a
          // 20971520-byte map gives 5.0 of 20.0. The bar itself works in raw bytes, because bind()
          // set its max to the map size.
          float progressMB = progress / 1024f / 1024f;
          float totalMB = map.getSize() / 1024f / 1024f;
          holder.progressBar.setProgress(progress);
          // Indeterminate progress turns the bar into a spinner and shows the finishing text
          // instead of sizes.
          if (indeterminate) {
            holder.progressBar.setIndeterminate(true);
            holder.sizeText.setText(R.string.map_download_finishing);
          } else {
            holder.sizeText.setText(getString(
                    R.string.map_download_progress_size,
                    progressMB,
                    totalMB));
          }
        }

        @Override
        public void onServerError(String mapId, Response response) {
          // The error body is read as text for the toast. If reading it throws for any reason, a
          // plain Error toast is shown instead.
          try {
            ResponseBody errorResponse = (ResponseBody) response.errorBody();
            Toast.makeText(MapListActivity.this, "Error: " + errorResponse.string(), Toast.LENGTH_SHORT).show();
          } catch (Exception e) {
            Toast.makeText(MapListActivity.this, "Error", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
          }
          // Whatever the error, the entry is removed so the row returns to its idle state.
          removeDownload(mapId);
        }

        @Override
        public void onRequestFailed(String mapId) {
          Toast.makeText(MapListActivity.this, "Error requesting download", Toast.LENGTH_SHORT).show();
          removeDownload(mapId);
        }

        @Override
        public void onDownloadFinished(String mapId, boolean completed) {
          // The previous installed version is read before addMapFromDisk records the new copy. A
          // previous version above 0 marks the download as an update; 0 marks it as a first
          // install.
          if (completed) {
            MapInfo previousInfo = MapManager.getInstance().getMapById(mapId);
            int previousVersion = 0;
            if (previousInfo != null) {
              previousVersion = previousInfo.getVersion();
            }
            MapManager.getInstance().addMapFromDisk(mapId);

            if (previousVersion > 0) {
              Intent notifyIntent = new Intent("melmelor.magnum.me.il2bosmap.MAP_UPDATED");
              notifyIntent.putExtra("map_id", mapId);
              sendBroadcast(notifyIntent);
            } else {
              Intent installIntent = new Intent("melmelor.magnum.me.il2bosmap.MAP_INSTALLED");
              installIntent.putExtra("map_id", mapId);
              sendBroadcast(installIntent);
            }
          }
          // Runs for completed and incomplete downloads alike, so the row is reset in both cases.
          removeDownload(mapId);
        }
      });
      downloader.startDownload();
    }
  }

  /**
   * Raw-typed adapter over the shared mapList. onBindViewHolder can cast to MapViewHolder because
   * onCreateViewHolder only creates that type.
   */
  private class MapAdapter extends RecyclerView.Adapter {
    private List<Map> maps;

    public MapAdapter(List<Map> maps) {
      this.maps = maps;
    }

    public class MapViewHolder extends RecyclerView.ViewHolder {
      public TextView nameText;
      public TextView statusText;
      public Button actionButton;
      public Button deleteButton;
      public TextView sizeText;
      public RelativeLayout progressLayout;
      public ProgressBar progressBar;
      public ImageView thumbnail;
      public MapViewHolder(View itemView) {
        super(itemView);
        nameText = itemView.findViewById(R.id.mapNameText);
        statusText = itemView.findViewById(R.id.mapStatusText);
        deleteButton = itemView.findViewById(R.id.deleteMapButton);
        actionButton = itemView.findViewById(R.id.mapActionButton);
        progressLayout = itemView.findViewById(R.id.progressLayout);
        progressBar = itemView.findViewById(R.id.downloadProgress);
        sizeText = itemView.findViewById(R.id.mapSizeText);
        thumbnail = itemView.findViewById(R.id.mapThumbnail);
      }

      /** Shows the row as downloading: Cancel, no Delete, the progress bar. */
      private void showDownloading() {
        actionButton.setText(R.string.map_action_cancel_download);
        deleteButton.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        statusText.setText(R.string.map_status_downloading);
      }

      /**
       * Builds the thumbnail URL from the maps.url system property, or a built-in base when it is
       * unset, plus the map's thumbnail name. The shared image loader then fetches it using
       * imageOptions.
       */
      private void loadThumbnail(Map map) {
        String thumbnailUrl = System.getProperty("maps.url", "https://maps.example/") + "maps/thumbnail/" + map.getThumbnail();
        imageLoader.displayImage(thumbnailUrl, thumbnail, imageOptions);
      }

      /**
       * Resets every view that a recycled holder may have changed, then picks one of three states
       * from the installed version. Not installed shows Download. Installed but older than the
       * catalogue shows Update plus Delete; for example, installed 2 against catalogue 3. Current
       * shows no action, only Delete.
       */
      public void bind(Map map) {
        // Version of the locally installed copy, 0 when not installed
        MapInfo mapInfo = MapManager.getInstance().getMapById(map.getId());
        int installedVersion = 0;
        if (mapInfo != null) {
          installedVersion = mapInfo.getVersion();
        }
        progressLayout.setVisibility(View.GONE);
        nameText.setText(map.getName());
        progressBar.setIndeterminate(false);
        progressBar.setMax(map.getSize());
        progressBar.setProgress(0);
        // Sets the starting label of 0 MiB out of the total. map.getSize()/1024 is integer
        // division before the float divide, so 1572864 bytes gives 1536/1024f = 1.5.
        sizeText.setText(getString(
                R.string.map_download_progress_size,
                0f,
                map.getSize()/1024/1024f));
        // Listeners are set again on each bind so they capture this bind's map, not the map a
        // recycled row showed before.
        actionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            toggleDownload(MapViewHolder.this, map);
          }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            deleteMap(map);
          }
        });
        loadThumbnail(map);
        if (installedVersion > 0) {
          deleteButton.setVisibility(View.VISIBLE);
          if (installedVersion < map.getVersion()) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.map_action_update);
            statusText.setText(R.string.map_status_update);
          } else {
            actionButton.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.map_status_downloaded);

          }
        } else {
          actionButton.setVisibility(View.VISIBLE);
          actionButton.setText(R.string.map_action_download);
          deleteButton.setVisibility(View.INVISIBLE);
          statusText.setText(R.string.map_status_not_downloaded);
        }
        // A running download follows its map to whichever holder shows it now, also after the
        // list is refilled with new objects.
        itemView.setTag(map.getId());
        // A running download overrides the state chosen above. The controller is re-pointed at
        // this holder and map, and the action button is forced visible so Cancel can be pressed
        // even when the installed copy is current.
        MapDownloadController download = downloads.get(map.getId());
        if (download != null) {
          download.map = map;
          download.holder = this;
          actionButton.setVisibility(View.VISIBLE);
          showDownloading();
        }
      }
    }

    public void bindItem(MapViewHolder holder, int position) {
      final Map map = maps.get(position);
      holder.bind(map);
    }

    @Override
    public MapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View view = inflater.inflate(R.layout.layout_map_item, parent, false);
      return new MapViewHolder(view);
    }

    @Override
    public int getItemCount() {
      return maps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindItem((MapViewHolder) holder, position);
    }
  }

  /**
   * Removes the record from MapManager first, so the redraw shows the row as not installed. Then
   * it deletes the map's il2maps/<map id> folder under the app's external files directory in the
   * background and broadcasts MAP_DELETED with the map id.
   */
  public void deleteMap(Map map) {
    MapManager.getInstance().removeMap(map.getId());
    adapter.notifyItemChanged(mapList.indexOf(map));
    String mapDirectory = getExternalFilesDir(null) + "/il2maps/" + map.getId();
    FileUtils.deleteDirectoryAsync(mapDirectory);
    Intent notifyIntent = new Intent("melmelor.magnum.me.il2bosmap.MAP_DELETED");
    notifyIntent.putExtra("map_id", map.getId());
    sendBroadcast(notifyIntent);
  }

  /**
   * Backs the row's action button. If a download for this map is running, it is removed, cancelled
   * and the row is redrawn as idle. Otherwise Download and Update both start a new controller and
   * record it.
   */
  public void toggleDownload(MapAdapter.MapViewHolder holder, Map map) {
    if (downloads.containsKey(map.getId())) {
      downloads.remove(map.getId()).cancel();
      adapter.notifyItemChanged(mapList.indexOf(map));
    } else {
      MapDownloadController downloader = new MapDownloadController(map, holder);
      downloader.start();
      downloads.put(map.getId(), downloader);
    }
  }

  /**
   * Fetches the catalogue asynchronously. showErrors is false for the silent load on creation and
   * true for a manual refresh.
   */
  private void loadMapList(final boolean showErrors) {
    mapListCall = ApiProvider.getApi().listMaps();
    mapListCall.enqueue(new Callback<MapListResponse>() {
      @Override
      public void onResponse(Call<MapListResponse> call, Response<MapListResponse> response) {
        MapListResponse mapListResponse = response.body();
        // A missing body, as with a non-2xx reply, is routed into onFailure wrapped in an
        // HttpException, so both paths share one error toast.
        if (mapListResponse == null) {
          onFailure(call, new HttpException(response));
          return;
        }
        if (mapListResponse.isSuccess()) {
          // Refills the shared list in place so the adapter sees the new objects, then hands the
          // whole response to MapManager.
          mapList.clear();
          mapList.addAll(mapListResponse.getMaps());
          adapter.notifyDataSetChanged();
          MapManager.getInstance().setMapList(mapListResponse);
        } else {
          if (showErrors) {
            Toast.makeText(MapListActivity.this, "Error: " + mapListResponse.getResponse(), Toast.LENGTH_SHORT).show();
          }
        }
      }

      @Override
      public void onFailure(Call<MapListResponse> call, Throwable t) {
        if (showErrors) {
          Toast.makeText(MapListActivity.this, "Error updating map list", Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.map_list_layout);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    downloads = new HashMap<>();
    // ImageLoader is a singleton, so it is configured only the first time and reused afterwards.
    // Thumbnails go into an unlimited disk cache in the app cache directory, with hashed file
    // names.
    imageLoader = ImageLoader.getInstance();
    if (!imageLoader.isInited()) {
      File cacheDir = StorageUtils.getCacheDirectory(this);
      ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
              .denyCacheImageMultipleSizesInMemory()
              .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDir))
              .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
              .build();
      imageLoader.init(config);
    }
    // Display options for thumbnails: no memory cache, disk cache only.
    imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .build();
    // Starts from a copy of MapManager's cached catalogue so the screen has content before the
    // network reply arrives.
    mapList = new ArrayList<>(MapManager.getInstance().getMapList().getMaps());
    adapter = new MapAdapter(mapList);
    RecyclerView recyclerView = findViewById(R.id.mapRecyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(adapter);
    // The load on creation shows no toast on failure.
    loadMapList(false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_map_list, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // Stops the catalogue request when the screen is destroyed.
    if (mapListCall != null && mapListCall.isExecuted())
      mapListCall.cancel();
    // Every running download is cancelled when the screen goes away.
    Iterator<String> iterator = downloads.keySet().iterator();
    while (iterator.hasNext()) {
      String id = iterator.next();
      downloads.get(id).cancel();
    }
    imageLoader.stop();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;
      case R.id.menu_refresh:
        // A manual refresh, with error toasts, is only allowed when no download is running.
        // Otherwise a long toast explains why.
        if (downloads.isEmpty()) {
          loadMapList(true);
        } else {
          Toast.makeText(this, R.string.map_cannot_refresh_downloading, Toast.LENGTH_LONG).show();
        }
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }
}
