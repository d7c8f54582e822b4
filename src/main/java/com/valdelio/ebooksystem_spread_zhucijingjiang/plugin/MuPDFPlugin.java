/*
 * Describes the MuPDF native library as a plugin whose local file and download URL depend on the
 * device CPU. initLibPathAndUrl fills both lazily on first access. The plugin counts as installed
 * when the resolved file exists on disk.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.plugin;

import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.AppDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.pdf.CPU;

import java.io.File;

public class MuPDFPlugin extends Plugin
{
  public MuPDFPlugin() {
        // The first getter call runs initLibPathAndUrl, which sets both fields, so getLibUrl
        // returns without detecting again. On an unsupported CPU both fields stay null, so
        // detection runs a second time and logs twice.
        pluginPath = getLibPath();
        pluginUrl = getLibUrl();
        pluginName = "PDF支持";
  }

  @Override
  public boolean isPluginInstalled() {
    // pluginPath stays null when the CPU type is not supported
    return pluginPath != null && new File(pluginPath).exists();
  }

  public String getLibPath()
    {
        if (pluginPath == null) {
            initLibPathAndUrl();
        }
        return pluginPath;
    }


    public String getLibUrl()
    {
        if (pluginUrl == null) {
            initLibPathAndUrl();
        }
        return pluginUrl;
    }

    public String getLibPathShort()
    {
        if (pluginPath == null) {
            initLibPathAndUrl();
        }
        // Strips the plugins directory prefix, so a file under that directory becomes a relative
        // path such as /x86/libmupdf.so.
        return pluginPath != null ? pluginPath.replace(AppDef.appExternalDirForPlugins(), "") : null;
    }

    public void initLibPathAndUrl() {
        String cpuFeature = CPU.getFeatureString();
        // The checks run in the order V7A, X86, MIPS and the first match wins; no match leaves
        // both fields as they were.
        if(cpuFeature.contains("V7A")) {
            pluginPath = AppDef.appExternalDirForPlugins() + File.separator + "armeabi-v7a" + File.separator + "libmupdf.so";
            pluginUrl = "http://192.168.1.134:8000/armeabi-v7a/libmupdf.so";
        } else if (cpuFeature.contains("X86")) {
            pluginPath = AppDef.appExternalDirForPlugins() + File.separator + "x86" + File.separator + "libmupdf.so";
            pluginUrl = "http://192.168.1.134:8000/x86/libmupdf.so";
        } else if (cpuFeature.contains("MIPS")) {
            pluginPath = AppDef.appExternalDirForPlugins() + File.separator + "mips" + File.separator + "libmupdf.so";
            pluginUrl = "http://192.168.1.134:8000/mips/libmupdf.so";
        } else {
            Log.e("MuPDFCore:CPU类型不支持: ", cpuFeature);
        }
    }

    @Override
    public boolean uninstall() {
        // Returns false without touching the disk when the path is unresolved or the file is
        // absent; otherwise returns the result of the delete.
        if (!isPluginInstalled()) {
            return false;
        }
        File file = new File(getLibPath());
        return file.delete();
    }
}
