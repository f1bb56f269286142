/*
 * Exposes a Kryo remote-service client to Spring as a bean of the service interface: after the
 * properties are set, a Spring AOP proxy of that interface is built with this interceptor as its
 * advice.
 */
package ins.framework.rpc.implement.kryo;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.FactoryBean;

/**
 * kryo远程服务代理的FactoryBean：以serviceInterface为接口、本拦截器为实现创建代理
 */
public class KryoProxyFactoryBean extends KryoClientInterceptor implements FactoryBean<Object> {

	private Object serviceProxy;

	@Override
	public void afterPropertiesSet() {
		// Runs the inherited setup before the proxy is built around this interceptor; getObject
		// returns null until this method has run.
		super.afterPropertiesSet();
		this.serviceProxy = new ProxyFactory(getServiceInterface(), this).getProxy(getBeanClassLoader());
	}

	@Override
	public Object getObject() {
		return this.serviceProxy;
	}

	@Override
	public Class<?> getObjectType() {
		return getServiceInterface();
	}
}
