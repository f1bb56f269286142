/*
 * Registers a client-side proxy bean definition for each @Rpc interface found by the scan, built
 * from the configured FactoryBean class. Each proxy points at an address derived from the base url
 * and the interface's full name. Annotated classes that are not interfaces are ignored.
 */
package ins.framework.rpc.scanner;

import ins.framework.rpc.annotation.Rpc;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.remoting.support.UrlBasedRemoteAccessor;
import org.springframework.util.Assert;

/**
 * RPC服务Client端的Spring Bean扫描注册器
 *
 */
public class RpcClientScanner extends AbstractRpcScanner {
	private Class<? extends UrlBasedRemoteAccessor> proxyFactoryBeanClass;

	public Class<? extends UrlBasedRemoteAccessor> getProxyFactoryBeanClass() {
		return proxyFactoryBeanClass;
	}

	/**
	 * RPC服务Local代理Bean的FactoryBean的java类
	 * <p>该类必须实现{@code FactoryBean}接口并继承{@code UrlBasedRemoteAccessor}
	 * <p>该类用于隐藏当前实现的RPC服务的URL和当前RPC服务的接口信息。
	 *
	 * @param proxyFactoryBeanClass
	 */
	public void setProxyFactoryBeanClass(
			Class<? extends UrlBasedRemoteAccessor> proxyFactoryBeanClass) {
		this.proxyFactoryBeanClass = proxyFactoryBeanClass;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Generics are erased, so these runtime checks catch a configured class that is not a
		// UrlBasedRemoteAccessor, or one that is not a FactoryBean and so could not hand out the
		// proxy object; the base checks run last.
		Assert.notNull(proxyFactoryBeanClass,
				"proxyFactoryBeanClass should not be null");
		Assert.isTrue(
				UrlBasedRemoteAccessor.class
						.isAssignableFrom(proxyFactoryBeanClass),
				"proxyFactoryBeanClass should be sub class for "
						.concat(UrlBasedRemoteAccessor.class
								.getCanonicalName()));
		Assert.isTrue(
				FactoryBean.class.isAssignableFrom(proxyFactoryBeanClass),
				"proxyFactoryBeanClass should be sub class for "
						.concat(FactoryBean.class.getCanonicalName()));
		super.afterPropertiesSet();
	}

	@Override
	protected void registBean(ConfigurableListableBeanFactory beanFactory,
							  Rpc rpc, Class<?> type) throws Exception {
		// Only interfaces get a client proxy; annotated concrete classes in the same packages are
		// skipped here without error.
		if (!type.isInterface()) {
			return;
		}

		String serviceUrl = this.generateRpcUrl(type);
		BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder
				.genericBeanDefinition(this.proxyFactoryBeanClass)
				.addPropertyValue("serviceUrl", serviceUrl)
				.addPropertyValue("serviceInterface", type);
		// Each extra entry becomes a bean property named by its key's toString, alongside
		// serviceUrl and serviceInterface, so the proxy class needs a matching writable property
		// for every key.
		if (extendProperties != null) {
			for (Object key : extendProperties.keySet()) {
				beanDefinitionBuilder.addPropertyValue(key.toString(),
						this.extendProperties.get(key));
			}
		}
		// The bean name is the interface's simple name with a lower-case first letter, so
		// FooService becomes fooService and can be injected by that name.
		String name = StringUtils.uncapitalize(type.getSimpleName());
		if (log.isInfoEnabled()) {
			log.info(String
					.format("Regist Spring bean from RPC service(%s) which named %s and interface is %s",
							serviceUrl, name, type.getCanonicalName()));
		}

		((BeanDefinitionRegistry) beanFactory).registerBeanDefinition(name,
				beanDefinitionBuilder.getBeanDefinition());
	}

	@Override
	protected String generateRpcUrl(Class<?> interfaceType) {
		String url = this.getUrl();
		// Strips trailing slashes before adding exactly one, so base "svc//" with interface
		// com.x.Foo gives "svc/com/x/Foo".
		return url.replaceFirst("/+$", "").concat("/")
				.concat(interfaceType.getCanonicalName().replace('.', '/'));
	}

}
