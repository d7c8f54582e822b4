/*
 * Base plugin record with public, mutable fields. Its install check and uninstall both report
 * false unless a subclass overrides them.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.plugin;

import android.content.pm.PackageInfo;

public class Plugin
{
  public String pluginName = null;
  public String pluginDescription = null;
  public PackageInfo packageInfo = null;

  /**
   * 插件的具体存放位置
   */
  public String pluginPath = null;
  public String pluginUrl = null;
  /**
   * PluginManagerActivity sets this to 100 when a download completes and to -1 when it fails.
   */
  public int downloadProgress = 0;

  public String launcherActivityName = null;
  public String launcherServiceName = null;

  public boolean isPluginInstalled()
  {
    return false;
  }

  public boolean uninstall()
  {
    return false;
  }
}
