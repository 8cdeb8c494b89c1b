/*
 * Executes WireMethod requests by reflection. ConfigUtil lazily fills two method tables and lazily
 * gets the default ConfigUtil. It then picks a target by the request's case-insensitive name:
 * "ConfigUtil" invokes on that configuration object and "DBTrading" invokes on
 * ServerSideProcessor.dconn. Any failure is unwrapped, logged unless it reports no configuration,
 * and rethrown as PreferencesNotFoundException. invokeServerSideProxy resolves the method on
 * IServerSideProxy and invokes it on a shared ServerSideProxy.
 */
package com.brirador.basketserver;

import com.brirador.utils.IDBServerAdapter;
import com.brirador.utils.Log;
import com.brirador.utils.WireMethod;
import com.brirador.utils.properties.ConfigUtil;
import com.brirador.utils.properties.IConfigUtil;
import com.aldavio.exception.PreferencesNotFoundError;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * This class defines a common mechanism of invoking configuration method
 *
 */
public class ServerSideUtil {

  /**
   * These three statics start null and are filled on the first ConfigUtil call, then reused.
   */
  static ConfigUtil configUtil = null;
  static Hashtable configMap = null;
  static Hashtable dconnMap = null;

  /**
   * Single proxy instance, created when the class loads, that every invokeServerSideProxy call
   * uses.
   */
  private static IServerSideProxy serverSideProxy = new ServerSideProxy();
  /**
   * @param obj the object to be invoked (Typically must contain the information about the method/parameters to invoked)
   * @return the return value from the executed method
   * @throws PreferencesNotFoundException
   */
  public static Object ConfigUtil(Object obj){

    Method method = null;
    Class[] types = null;

    WireMethod wMethod = null;
    Object result = null;
    String key = null;
    int count = 0;

    if (configMap == null) {
      configMap = new Hashtable();
      // Keyed by method name alone, so overloads with the same name overwrite each other and the
      // last one returned by getMethods wins.
      Method[] methods = IConfigUtil.class.getMethods();
      for (int i = 0; i < methods.length; i++) {
        method = methods[i];
        configMap.put(method.getName(), method);
      }
    }

    if (dconnMap == null) {
      dconnMap = new Hashtable();
      Method[] methods = IDBServerAdapter.class.getMethods();
      for (int i = 0; i < methods.length; i++) {
        method = methods[i];
        types = method.getParameterTypes();
        count = types.length;
        // Key is name, parameter count, then each parameter type name, each ending in a colon; for
        // example foo(String,int) gives "foo:2:java.lang.String:int:", so overloads stay distinct.
        key = method.getName() + ":" + count + ":";
        for (int j = 0; j < count; j++) {
          key += types[j].getName() + ":";
        }
        dconnMap.put(key, method);
      }
    }


    try {
    if(configUtil == null){
      configUtil = ConfigUtil.getDefaultInstance();
    }

    if (obj instanceof WireMethod) {
      wMethod = (WireMethod) obj;
      if (wMethod.name.equalsIgnoreCase("ConfigUtil")) {
        // Looking the method up on the interface first throws NoSuchMethodException unless it is
        // declared there, so only IConfigUtil methods can run on the concrete object.
        IConfigUtil.class.getMethod(wMethod.method, wMethod.parmType);
        method = configUtil.getClass().getMethod(wMethod.method,
                                               wMethod.parmType);
        if (method == null) {
          throw new RuntimeException("no such method=" + wMethod.name + " " +
                                     wMethod.method);
        }

        result = method.invoke(configUtil, wMethod.args);
      }
      // This check is independent of the one above. A name matching neither leaves result null,
      // and a non-WireMethod argument also returns null.
      if (wMethod.name.equalsIgnoreCase("DBTrading")) {
        // Same guard as for ConfigUtil: the method must exist on IDBServerAdapter before it is
        // invoked on dconn.
        IDBServerAdapter.class.getMethod(wMethod.method, wMethod.parmType);
        method = ServerSideProcessor.dconn.getClass().
            getMethod(wMethod.method,
                      wMethod.parmType);
        if (method == null) {
          throw new RuntimeException("no such method=" + wMethod.name + " " +
                                     wMethod.method);
        }
        result = method.invoke(ServerSideProcessor.dconn, wMethod.args);
      }

    }
    }catch (Throwable ex) {
      // Unwraps to the real error: the target of an InvocationTargetException cause, else the
      // target of ex itself if ex is one, else ex unchanged.
      Throwable ex1 = ex.getCause();
      if (ex1 instanceof InvocationTargetException) {
        ex1 = ( (InvocationTargetException) ex1).
            getTargetException();
      }else if(ex instanceof InvocationTargetException) {
        ex1 = ((InvocationTargetException) ex).
            getTargetException();
      }else{
        ex1 = ex;
      }
      // A "No configuration found" message skips logging but is still rethrown below; a null
      // message is logged, because equals on the literal handles null.
      if(!"No configuration found".equals(ex1.getLocalizedMessage())) {
          Log.error(
                    "ServerSideProcessor:configUtil:" + (wMethod == null ? null : wMethod.name),
                    wMethod == null ? null : wMethod.method,
                    " class=" + ex1.getClass().getName() + " cause=" + ex1.getCause() +
                    " msg=" + ex1.getLocalizedMessage());

      }
      // The method declares no throws clause, so this exception type must be unchecked.
      throw new PreferencesNotFoundException(PreferencesNotFoundError.configutil_error, ex1, new Object[0]);
    }

    return result;
  }

/**
 * Resolves the method on IServerSideProxy, so a name or parameter list not on the interface throws
 * NoSuchMethodException. Errors raised inside the proxy come back wrapped in
 * InvocationTargetException, and a non-WireMethod argument returns null.
 */
public static Object invokeServerSideProxy(Object obj) throws Exception{

  if (obj instanceof WireMethod) {
    WireMethod wMethod = (WireMethod) obj;
    Method method = IServerSideProxy.class.getMethod(wMethod.method,
        wMethod.parmType);
    return method.invoke(serverSideProxy, wMethod.args);
  }
  return null;
}
}
