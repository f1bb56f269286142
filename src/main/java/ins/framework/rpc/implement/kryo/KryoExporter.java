/*
 * Base for the Kryo server side: after Spring sets the bean's properties, it builds the proxy
 * around the configured service for subclasses to invoke through getProxy.
 */
package ins.framework.rpc.implement.kryo;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.support.RemoteInvocationBasedExporter;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class KryoExporter extends RemoteInvocationBasedExporter implements InitializingBean {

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
		this.proxy = getProxyForService();
		// Fails startup at once if no proxy could be built.
		Assert.notNull(this.proxy, ClassUtils.getShortName(getClass()) + " has not been initialized");
	}

}
