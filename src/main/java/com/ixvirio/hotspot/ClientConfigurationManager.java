package com.ixvirio.hotspot;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Provides access to client configuration for Hotspot functions.
 * 
 * Configuration parameters are looked up by name as resources of
 * the effective package (or the default package if none is set).
 * Supported resource types are Integer (integer), Boolean (bool),
 * and String (string).
 * 
 * Parameters can be overridden by a config.txt file in the
 * application's external files directory. Its format is Java's
 * *.properties. Integer values in config.txt are parsed as decimal.
 */
public class ClientConfigurationManager {

     /**
      * When set, every resource lookup uses this package instead of DEFAULT_PACKAGE_NAME. It is
      * static, so it affects all lookups made after it is set, whatever instance or context they
      * come through.
      */
     public static String effectivePackageName;

     private static final String TAG = "ClientConfigurationManager";

     private static final String DEFAULT_PACKAGE_NAME = "com.ixvirio.offloader";

     private static final String CONFIG_FILE_NAME = "config.txt";
     
     /**
      * This object's "singleton" instance. 
      */
     private static ClientConfigurationManager instance = null;

     /**
      * Table for configured parameters.
      * configTable doesn't have to be available (null is possible).
      * At the same time, configTable may not have any properties in it.
      */
     private Properties configTable;

     /**
      * Application context
      */
     private Context context;

     /**
      * Returns ClientConfigurationManager instance for given context
      * if that is possible and null otherwise (can't cast context to
      * Context)
      * 
      * @param context
      *            Context
      * @return ClientConfigurationManager
      */
     public static ClientConfigurationManager getInstance(Object context) {
          // A null argument casts without error. Only a non-Context object takes the catch branch
          // and yields null.
          ClientConfigurationManager instance;
          try {
               instance = getInstance((Context)context);
          } catch (ClassCastException e) {
               instance = null;
          }
          return instance;
     }

     /**
      * Returns ClientConfigurationManager instance for given
      * Context
      * 
      * @param context
      *            Context 
      * @return ClientConfigurationManager
      */
     public static ClientConfigurationManager getInstance(Context context) {
          // One shared instance. Each call replaces its context and rereads config.txt, so the
          // most recent caller's context serves every later resource lookup.
          if (instance == null) {
               instance = new ClientConfigurationManager();
          }
          instance.context = context;

          instance.loadInstance();

          return instance;
     }

     private ClientConfigurationManager() {
     }

     /**
      * Loads ClientConfigurationManager instance. Reads values from
      * file
      */
     private void loadInstance() {

          // getExternalFilesDir returns null when external storage is unavailable. In that case no
          // overrides are read and configTable keeps its current value.
          File f = context.getExternalFilesDir(null);

          // Bail if external storage is not available
          if (f == null){
              return;
          }

          f = new File (f, CONFIG_FILE_NAME);

          // If the file does not exist, configTable is left as it is.
          if (f.exists()){
              try (InputStream is = new FileInputStream(f)) {
                    configTable = new Properties();
                    configTable.load(is);
               } catch (IOException ioe) {
                    // A failed read discards any partly loaded properties, so all lookups fall
                    // back to resources.
                    configTable = null;
                    Hotspot.hotspotLog(TAG,
                         "Got IOException while reading config file: " + ioe.getMessage());
               }
          }

     }

     /**
      * Returns configured integer parameter. That method first tries
      * to locate that parameter in configTable in memory. If
      * that isn't possible, then looks for that parameter as
      * "resource"
      * 
      * @param parameterName
      *            name of configuration resource
      * @return int value of configuration resource
      */
     public int getConfiguredIntegerParameter(String parameterName) {

          int result;

          if (configTable == null) {
               result = getConfiguredIntegerParameterFromResources(parameterName);
          } else {
               String v = configTable.getProperty(parameterName);
               if (v == null) {
                    result = getConfiguredIntegerParameterFromResources(parameterName);
               } else {
                    try {
                         result = Integer.parseInt(v);
                    } catch (NumberFormatException nfe) {
                         Hotspot.hotspotLog(TAG,
                              "Got NumberFormatException while reading config file");
                         // A value that does not parse is ignored and the resource value is used
                         // instead.
                         result = getConfiguredIntegerParameterFromResources(parameterName);
                    }
               }
          }

          return result;
     }

     /**
      * Returns configured boolean parameter. That method first tries
      * to locate that parameter in property table in memory. If not
      * found, then looks for that parameter as "resource" in
      * library. If not found in there also, then returns false
      * 
      * @param parameterName
      *            name of configuration resource
      * @return boolean value of the configuration parameter
      */
     public boolean getConfiguredBooleanParameter(String parameterName) {

          boolean result;

          if (configTable == null) {
               result = getConfiguredBooleanParameterFromResources(parameterName);
          } else {
               String v = configTable.getProperty(parameterName);
               if (v == null) {
                    result = getConfiguredBooleanParameterFromResources(parameterName);
               } else {
                    // parseBoolean gives true only for "true" in any letter case. Text such as
                    // "yes" or "1" gives false and does not fall back to resources.
                    result = Boolean.parseBoolean(v);
               }
          }

          return result;
     }

     /**
      * Returns configured String parameter. That method first tries
      * to locate that parameter in property table in memory. If not
      * found, then looks for that parameter as "resource" in
      * library. If not found in there also, then returns null
      * 
      * @param parameterName
      *            name of configuration resource
      * @return String value of the configuration parameter
      */
     public String getConfiguredStringParameter(String parameterName) {

          String result;

          if (configTable == null) {
               result = getConfiguredStringParameterFromResources(parameterName);
          } else {
               String v = configTable.getProperty(parameterName);
               if (v == null) {
                    result = getConfiguredStringParameterFromResources(parameterName);
               } else {
                    // Any value present in config.txt overrides the resource and is returned as
                    // read by Properties.
                    result = v;
               }
          }

          return result;
     }

     /**
      * Private method for retrieving integer parameter from
      * resources (in case of error, returns -1).
      * This method is for internal use only!
      * 
      * @param parameterName
      *            name of the configuration parameter
      * @return int value of the configuration parameter
      */
     private int getConfiguredIntegerParameterFromResources(
          String parameterName) {
          /*
           * Very important. We check here if there is an effectivePackageName
           * and if exists use it instead of the current one.
           */
          int resId = context.getResources().getIdentifier(
               parameterName,
               "integer",
               ((effectivePackageName != null) ? effectivePackageName
                    : DEFAULT_PACKAGE_NAME));
          // getIdentifier returns 0 when no resource matches. getInteger then throws
          // NotFoundException, so a missing resource gives -1, and callers cannot tell it from a
          // configured -1.
          int r;
          try {
               r = context.getResources().getInteger(resId);
          } catch (Resources.NotFoundException nfe) {
               r = -1;
          }
          return r;
     }

     /**
      * Private method for retrieving boolean parameter from
      * resources (in case of error, returns false).
      * This method is for internal use only!
      * 
      * @param parameterName
      *            name of the configuration parameter
      * @return boolean value of the configuration parameter
      */
     private boolean getConfiguredBooleanParameterFromResources(
          String parameterName) {
          /*
           * Very important. We check here if there is an effectivePackageName
           * and if exists use it instead of the current one.
           */
          int resId = context.getResources().getIdentifier(
               parameterName,
               "bool",
               ((effectivePackageName != null) ? effectivePackageName
                    : DEFAULT_PACKAGE_NAME));
          // A missing bool resource gives false, which callers cannot tell from a configured
          // false.
          boolean r;
          try {
               r = context.getResources().getBoolean(resId);
          } catch (Resources.NotFoundException nfe) {
               r = false;
          }
          return r;
     }

     /**
      * Private method for retrieving String parameter from
      * resources (in case of error, returns null).
      * This method is for internal use only!
      * 
      * @param parameterName
      *            name of the configuration parameter
      * @return String value of the configuration parameter
      */
     private String getConfiguredStringParameterFromResources(
          String parameterName) {
          /*
           * Very important. We check here if there is an effectivePackageName
           * and if exists use it instead of the current one.
           */
          int resId = context.getResources().getIdentifier(
               parameterName,
               "string",
               ((effectivePackageName != null) ? effectivePackageName
                    : DEFAULT_PACKAGE_NAME));
          // A missing string resource gives null, which tells callers the parameter is not
          // configured anywhere.
          String r;
          try {
               r = context.getResources().getString(resId);
          } catch (Resources.NotFoundException nfe) {
               r = null;
          }
          return r;
     }
}
