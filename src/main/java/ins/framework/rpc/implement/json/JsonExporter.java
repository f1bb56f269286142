/*
 * Base for the JSON server side: once Spring has set the bean's properties, it builds the proxy
 * around the configured service, which subclasses reach through getProxy.
 */
package ins.framework.rpc.implement.json;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.support.RemoteInvocationBasedExporter;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class JsonExporter extends RemoteInvocationBasedExporter implements InitializingBean {

	private Object proxy;

	/**
	 * 返回代理对象
	 * 
	 * @return 代理对象
	 */
	protected final Object getProxy() {
		return proxy;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		proxy = getProxyForService();
		// Fails startup at once if no proxy could be built.
		Assert.notNull(proxy, ClassUtils.getShortName(getClass()) + " has not been initialized");
	}

}
