package com.aldavio.io;

import com.brirador.sahara.communicator.ZConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Gives a client the objects of the server's RegistrySource: a proxy of the interface whose
 * every call goes to the server as a RemoteCall through the client-side connection, and returns
 * what the method there returned, or throws what it threw.
 */
public final class RemoteObjectSource {

	private RemoteObjectSource() {
	}

	public static Object getRemoteObject(final String id, Class<?> remoteInterface) {
		return Proxy.newProxyInstance(remoteInterface.getClassLoader(), new Class<?>[] {remoteInterface}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					if (method.getName().equals("equals") && args != null && args.length == 1) {
						return proxy == args[0];
					}
					return method.invoke(this, args);
				}
				RemoteResult result = ZConnection.getInstance().getClientSideConnection().executeRemoteCall(
						new RemoteCall(id, method.getName(), method.getParameterTypes(), args));
				Throwable thrown = result.getThrowable();
				if (thrown instanceof InvocationTargetException) {
					thrown = thrown.getCause();
				}
				if (thrown != null) {
					throw thrown;
				}
				return result.getReturnValue();
			}
		});
	}
}
