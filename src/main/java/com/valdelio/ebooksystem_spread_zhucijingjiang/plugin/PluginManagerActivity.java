/*
 * Lists MuPDF library builds. Tapping a row downloads that build through AndroidDownloadManager,
 * and swiping an installed row offers a delete. Progress arrives as EventBus events while the
 * activity is resumed; it is stored on each Plugin and redrawn by the adapter. When the activity
 * is opened with a URL in the TO_DOWNLOAD_PLUGIN_URL extra, the matching plugin starts downloading
 * at once and the activity closes when that download completes.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.plugin;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.AppDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.AndroidDownloadManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.Conf;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.Event.DownloadStateChangeEvent;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.ScreenDensityUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.widget.swipemenulistview.SwipeMenu;
import com.valdelio.ebooksystem_spread_zhucijingjiang.widget.swipemenulistview.SwipeMenuCreator;
import com.valdelio.ebooksystem_spread_zhucijingjiang.widget.swipemenulistview.SwipeMenuItem;
import com.valdelio.ebooksystem_spread_zhucijingjiang.widget.swipemenulistview.SwipeMenuListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class PluginManagerActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SwipeMenuListView.OnMenuItemClickListener
{
    /**
     * Key of the intent extra that onCreate reads.
     */
    public static String TO_DOWNLOAD_PLUGIN_URL;
    /**
     * Holds the URL requested through the extra, or null when the intent had none.
     */
    private String toDownloadPluginUrl = "";

    /**
     * Built once by initPlugins; the adapter, the click handlers and the event handler all index
     * into it by list position.
     */
    private ArrayList<Plugin> pluginArrayList;
    SwipeMenuListView pluginListView;
    private BaseAdapter pluginListViewAdapter;

  /**
   * EventBus calls this on the main thread because of its onEventMainThread name, so the list can
   * be changed directly. Every plugin with the event's URL is updated, not only the first one, and
   * the list is redrawn after each match.
   */
  public void onEventMainThread(DownloadStateChangeEvent downloadStateChangeEvent) {
    for (final Plugin plugin : pluginArrayList) {
      if (downloadStateChangeEvent.getUrl().equals(plugin.pluginUrl)) {
        switch (downloadStateChangeEvent.getState()) {
          case Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_COMPLETE:
            // download finished
            plugin.downloadProgress = 100;

            // Finishes only for the download this activity was opened for; completing any other
            // plugin only updates its row.
            if (toDownloadPluginUrl != null && toDownloadPluginUrl.equals(plugin.pluginUrl)) {
              finish();
            }
            break;
          case Conf.MSG_DOWNLOAD_STATE_CHANGED_TO_FAIL:
            // download failed
            plugin.downloadProgress = -1;
            break;
          case Conf.MSG_DOWNLOAD_PROGRESS_CHANGED:
            // download in progress
            plugin.downloadProgress = downloadStateChangeEvent.getProgress();
            break;
          default:
            break;
        }
        pluginListViewAdapter.notifyDataSetChanged();
      }
    }
  }
    /**
     * View type 1 marks an installed plugin. The swipe menu creator relies on it to give a delete
     * item only to installed rows, and getViewTypeCount must stay 2 so both types are covered.
     */
    private class PluginListAdapter extends BaseAdapter {
        @Override
        public int getItemViewType(int position) {
            if (pluginArrayList.get(position).isPluginInstalled()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return pluginArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the Plugin; the handlers here read pluginArrayList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            // Reuses a recycled row. Both branches below overwrite the progress text, so a reused
            // row never keeps another plugin's status.
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.plugin_list_item, null);
            } else {
                view = convertView;
            }

            final Plugin plugin = pluginArrayList.get(position);
            final TextView pluginNameTextView = (TextView) view.findViewById(R.id.pluginName);
            pluginNameTextView.setText(plugin.pluginName);

            if (plugin.isPluginInstalled()) {
                final TextView pluginProgressTextView = (TextView) view.findViewById(R.id.pluginProgress);
                pluginProgressTextView.setText("已安装");
            } else {
                final TextView pluginProgressTextView = (TextView) view.findViewById(R.id.pluginProgress);
                // Shows the raw downloadProgress, for example 0 before any download, 45 partway
                // through and -1 after a failure.
                pluginProgressTextView.setText(plugin.downloadProgress + "");
            }
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_manager);

        pluginListView = (SwipeMenuListView) findViewById(R.id.pluginListView);

        // The list must exist before downloadspecifiedPlugin searches it and before the adapter
        // reads it.
        initPlugins();

        this.toDownloadPluginUrl = this.getIntent().getStringExtra(TO_DOWNLOAD_PLUGIN_URL);
        if(toDownloadPluginUrl != null && !toDownloadPluginUrl.isEmpty()) {
            downloadspecifiedPlugin(toDownloadPluginUrl);
        }

        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Only installed rows, view type 1, get the delete item; other rows get no menu
                // items.
                if (menu.getViewType() == 1) {
                    // create "delete" item
                    SwipeMenuItem deleteItem = new SwipeMenuItem(
                            getApplicationContext());
                    // set item background
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                            0x3F, 0x25)));
                    // set item width
                    deleteItem.setWidth(ScreenDensityUtil.dip2px(getApplicationContext(), 90f));
                    // set item title
                    deleteItem.setTitleColor(Color.WHITE);
                    deleteItem.setTitle("删除");
                    // set item title fontsize
                    deleteItem.setTitleSize(18);
                    // add to menu
                    menu.addMenuItem(deleteItem);
                }
            }
        };
        // set creator
        pluginListView.setMenuCreator(creator);

        pluginListViewAdapter = new PluginListAdapter();
        pluginListView.setAdapter(pluginListViewAdapter);

        pluginListView.setOnItemClickListener(this);
        pluginListView.setOnItemLongClickListener(this);

        pluginListView.setOnMenuItemClickListener(this);
    }

    /**
     * Adds four entries. The first uses the path and URL detected from the CPU. Each of the other
     * three overwrites the name and URL and appends a digit to the path the constructor already
     * resolved, so it checks and downloads its own file, separate from the first entry's.
     */
    public void initPlugins() {
        pluginArrayList = new ArrayList<>();

        MuPDFPlugin muPDFPlugin = new MuPDFPlugin();
        pluginArrayList.add(muPDFPlugin);

        MuPDFPlugin armeabiPlugin = new MuPDFPlugin();
        armeabiPlugin.pluginName = "armeabi";
        armeabiPlugin.pluginUrl = "http://192.168.1.134:8000/armeabi/libmupdf.so";
        armeabiPlugin.pluginPath = armeabiPlugin.getLibPath() + "1";
        pluginArrayList.add(armeabiPlugin);

        MuPDFPlugin mipsPlugin = new MuPDFPlugin();
        mipsPlugin.pluginName = "mips";
        mipsPlugin.pluginUrl = "http://192.168.1.134:8000/mips/libmupdf.so";
        mipsPlugin.pluginPath = mipsPlugin.getLibPath() + "2";
        pluginArrayList.add(mipsPlugin);

        MuPDFPlugin x86Plugin = new MuPDFPlugin();
        x86Plugin.pluginName = "x86";
        x86Plugin.pluginUrl = "http://192.168.1.134:8000/x86/libmupdf.so";
        x86Plugin.pluginPath = x86Plugin.getLibPath() + "3";
        pluginArrayList.add(x86Plugin);
    }

    /**
     * Picks the first plugin whose URL equals the argument exactly; a null or empty argument, or
     * no match, changes nothing.
     */
    public void downloadspecifiedPlugin(String pluginUrl) {
        if (pluginUrl == null || pluginUrl.isEmpty()) {
            return;
        }

        Plugin specifiedPlugin = null;
        for (final Plugin plugin : pluginArrayList) {
            if (pluginUrl.equals(plugin.pluginUrl)) {
                specifiedPlugin = plugin;
                break;
            }
        }

        if (specifiedPlugin != null) {
            downloadPlugin(specifiedPlugin);
        }
    }

  @Override
  protected void onResume() {
    super.onResume();

    // Registration lasts only while the activity is resumed. Events sent while it is paused are
    // not delivered, so a row can show an old value until the next event arrives.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onPause() {
    // Pairs with the register call in onResume, so each resume and pause cycle registers exactly
    // once.
    EventBus.getDefault().unregister(this);

    super.onPause();
  }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every row tap tries a download; downloadPlugin skips plugins that are already installed.
        final Plugin plugin = pluginArrayList.get(position);
        downloadPlugin(plugin);
    }

    public void downloadPlugin(final Plugin plugin) {
        // The path stays null when the CPU type is not supported
        if (!plugin.isPluginInstalled() && plugin.pluginPath != null) {
            AndroidDownloadManager androidDownloadManager = AndroidDownloadManager.getInstance(this, null);
            // The destination is passed relative to the plugins directory, so a file at that
            // directory plus /x86/libmupdf.so is passed as /x86/libmupdf.so.
            androidDownloadManager.startDownload(plugin.pluginName, plugin.pluginUrl, plugin.pluginPath.replace(AppDef.appExternalDirForPlugins(), ""));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the row's swipe menu. Returning true consumes the long press, so the row's click,
        // and with it a download, does not also fire.
        pluginListView.smoothOpenMenu(position);
        return true;
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        // The delete item is the only menu entry and appears only on installed rows, so index is
        // not checked.
        final Plugin plugin = pluginArrayList.get(position);
        plugin.uninstall();
        // After a delete the row's view type falls back to 0, so the redraw shows the progress
        // number and the row loses its delete item.
        pluginListViewAdapter.notifyDataSetChanged();
        return false;
    }
}
