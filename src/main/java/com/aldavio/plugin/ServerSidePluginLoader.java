/*
 * Builds class loaders for server-side plugins from jar directories under the root directory's
 * `lib/plugin.war` folder, one subdirectory per plugin. A full load, or a reload with
 * `isReloadAll` set, creates a loader over the URLs returned by `getURLsFromDirectory` for that
 * plugin's directory. A partial reload updates the inherited file-name-to-path mapping with the
 * event's removed and new jars. It then builds a new `PluginJarLoader` over every mapped path, so
 * each reload yields a new loader.
 */
package com.aldavio.plugin;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ServerSidePluginLoader extends AbstractPluginLoader{

    private static final String rootDir=PropertyFile.getInstance().getRootDir();
    private static final String pluginWarDirectory=rootDir+File.separator+"lib"+File.separator+"plugin.war";

    @Override
    public ClassLoader loadPlugin(Plugin plugin) throws Exception 
    {
        ClassLoader parentLoader=getClass().getClassLoader();
        String pluginPath=pluginWarDirectory+File.separator+plugin.getDirectory();
        Log.info(getClass().getName(), "loadPlugin() ", " Loading plugins from the plugin Directory "+pluginPath);
        URL[] urls=getURLsFromDirectory(pluginPath);

        return new PluginJarLoader(urls, parentLoader);
    }

    @Override
    public ClassLoader reloadPlugin(Plugin plugin,PluginReloadEvent event) throws Exception
    {
        if(event.isReloadAll())
        {
            return loadPlugin(plugin);
        }

        Set<String> newJars=event.getNewJars();
        Set<String> removableJarsSet=event.getRemovedJars();
        String pluginDirectoryPath=pluginWarDirectory+File.separator+plugin.getDirectory();
        URLClassLoader classLoader=(URLClassLoader)plugin.getClassLoader();

        // Removals are applied before additions, so a jar listed in both sets ends up mapped to
        // its path in the plugin directory.
        if(removableJarsSet!=null)
        {
            for(String removableJar:removableJarsSet)
            {
                removeFileNameMapping(removableJar);
            }
        }
        
        if(newJars!=null)
        {
            for(String newJar:newJars)
            {
                addFileNameToFilePath(newJar, pluginDirectoryPath+File.separator+newJar);
            }
        }

        List<URL> newUrls=new ArrayList<URL>();

        for(String filePath:getFilePaths())
        {
            File file=new File(filePath);
            newUrls.add(file.toURI().toURL());
        }
        StringBuilder newPluginURLs = new StringBuilder();
        
        for(URL url : newUrls) {
            newPluginURLs.append("\n" + url.getPath());
        }
        
        Log.info(getClass().getName(), "reloadPlugin() ", " ReLoaded ClassLoaders for the Plugin " + plugin + " are : " + newPluginURLs.toString());
        // The new loader takes the old loader's parent as its own parent instead of delegating to
        // the old loader, so classes from the previous jars are not visible through it. The cast
        // assumes the plugin's current loader is a `URLClassLoader`; any other type throws
        // `ClassCastException`.
        return new PluginJarLoader(newUrls.toArray(new URL[newUrls.size()]), classLoader.getParent());
    }
}
