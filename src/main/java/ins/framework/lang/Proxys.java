/*
 * Builds a JDK dynamic proxy, in the given type's class loader, that routes each call to the
 * supplied InvocationHandler.
 */
package ins.framework.lang;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.springframework.util.ClassUtils;

/**
 * 动态代理工具
 */
public class Proxys {

	private Proxys() {
	}

	/**
	 * 创建JDK动态代理
	 * 
	 * @param handler
	 *            调用处理器
	 * @param type
	 *            接口时代理该接口，否则代理该类实现的全部接口
	 * @return 代理对象
	 */
	public static Object newProxyInstance(InvocationHandler handler, Class<?> type) {
		// An interface is proxied on its own; for a class, the proxy takes every interface the
		// class and its superclasses implement.
		Class<?>[] interfaces = type.isInterface() ? new Class<?>[] { type } : ClassUtils.getAllInterfacesForClass(type);
		return Proxy.newProxyInstance(type.getClassLoader(), interfaces, handler);
	}
}
