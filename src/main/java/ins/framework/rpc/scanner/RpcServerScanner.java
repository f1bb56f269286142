/*
 * Exposes Spring-managed implementations of @Rpc interfaces as remote services by registering one
 * exporter bean definition for each qualifying interface. The annotated class must be concrete,
 * must not be a controller, and any @Profile on it must be active. Each interface it implements
 * directly that carries @Rpc and lies under a base package then gets an exporter of
 * serviceExporterClass, with a bean name built by generateRpcUrl. rpcTypeMap lasts across
 * registBean calls, so one interface is bound to a single implementation for the whole scan. The
 * exported service is a proxy that fetches the real bean lazily.
 */
package ins.framework.rpc.scanner;

import ins.framework.lang.Proxys;
import ins.framework.rpc.annotation.Rpc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.remoting.rmi.JndiRmiServiceExporter;
import org.springframework.remoting.rmi.RmiServiceExporter;
import org.springframework.remoting.support.RemoteExporter;
import org.springframework.stereotype.Controller;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * RPC服务Server端的Spring Bean扫描注册器
 *
 */
public class RpcServerScanner extends AbstractRpcScanner {
	private static final Logger LOGGER = LoggerFactory.getLogger(RpcServerScanner.class);
	private static final AntPathMatcher ANT_PATH_MATCHER = new AntPathMatcher();
	/**
	 * Maps each exported interface to the implementation class that first claimed it; a second
	 * class for the same interface triggers an IllegalStateException.
	 */
	private Map<Class<?>, Class<?>> rpcTypeMap = new HashMap<Class<?>, Class<?>>();
	private Class<? extends RemoteExporter> serviceExporterClass;
	private Object[] interceptors;
	private Boolean registerTraceInterceptor;

	public Class<? extends RemoteExporter> getServiceExporterClass() {
		return serviceExporterClass;
	}

	/**
	 * RPC服务Server端的远程Exporter类
	 * <p>该类必须继承{@link RemoteExporter}
	 *
	 * @param serviceExporterClass
	 */
	public void setServiceExporterClass(
			Class<? extends RemoteExporter> serviceExporterClass) {
		this.serviceExporterClass = serviceExporterClass;
	}

	public Object[] getInterceptors() {
		return interceptors;
	}

	/**
	 * Service端RPC服务实现所集成的拦截器
	 *
	 * @param interceptors
	 */
	public void setInterceptors(Object[] interceptors) {
		this.interceptors = interceptors;
	}

	public Boolean getRegisterTraceInterceptor() {
		return registerTraceInterceptor;
	}

	/**
	 * 是否注册请求跟踪管理拦截器
	 *
	 * @param registerTraceInterceptor
	 */
	public void setRegisterTraceInterceptor(Boolean registerTraceInterceptor) {
		this.registerTraceInterceptor = registerTraceInterceptor;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(serviceExporterClass,
				"serviceExporterClass should not be null");

		// Erasure lets a raw configuration pass in any class, so the RemoteExporter type is
		// checked at runtime before the base checks run.
		Assert.isTrue(
				RemoteExporter.class.isAssignableFrom(serviceExporterClass),
				"serviceExporterClass should be sub class for "
						.concat(RemoteExporter.class.getCanonicalName()));
		super.afterPropertiesSet();
	}

	@Override
	protected void registBean(final ConfigurableListableBeanFactory beanFactory, Rpc rpc, Class<?> type) throws Exception {
		// do not support interface
		if (type.isInterface()) {
			return;
		}
		// skip abstract class
		if (Modifier.isAbstract(type.getModifiers())) {
			return;
		}

		// skip if current class is a controller
		Controller controller = type.getAnnotation(Controller.class);
		if (controller != null) {
			return;
		}

		// If the class has @Profile annotation, and the current profile is not allowed, don't register class as a rpc interface.
		Environment environment = beanFactory.getBean(Environment.class);
		Profile profile = type.getAnnotation(Profile.class);
		if (profile != null && !environment.acceptsProfiles(profile.value())) {
			return;
		}

		try {
			int rpcCount = 0;
			// Only interfaces declared directly on this class are examined, not those inherited
			// through superclasses or superinterfaces.
			for (Class<?> interfaceType : type.getInterfaces()) {
				if (interfaceType.getAnnotation(Rpc.class) == null) {
					continue;

				}
				// the base package may list several packages; the interface must lie in one of them
				boolean inBasePackage = false;
				for (String packageName : StringUtils.tokenizeToStringArray(getBasePackage(), ",; \t\n")) {
					if (ANT_PATH_MATCHER.match(packageName.replace('.', '/') + "/**", interfaceType.getPackage().getName().replace('.', '/'))) {
						inBasePackage = true;
						break;
					}
				}
				if (!inBasePackage) {
					continue;
				}

				Class<?> otherImplemention = rpcTypeMap.get(interfaceType);
				if (otherImplemention != null) {
					// To avoid a interface has multiple RPC implementations, we maintain rpcTypeMap to check them,
					throw new IllegalStateException(String.format("Interface %s has multiple RPC implementations:%s and %s",
							interfaceType.getCanonicalName(), otherImplemention, type));
				}
				// Recorded before the definition is built, so a later class claiming the same
				// interface fails at the check above.
				rpcTypeMap.put(interfaceType, type);
				// we have to delay the resolution of bean until the serviceExporter gets a first access.
				BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder
						.genericBeanDefinition(this.serviceExporterClass)
						.addPropertyValue("service",
								Proxys.newProxyInstance(new InvocationHandler() {
									// Looked up by the implementation class on the first call
									// through the proxy, then reused for every later call.
									Object bean;

									@Override
									public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
										if (bean == null) {
											bean = beanFactory.getBean(type);
										}
										try {
											return method.invoke(bean, args);
										} catch (InvocationTargetException e) {
											// Rethrows the implementation's own exception, so
											// callers see it rather than the reflection wrapper.
											throw e.getTargetException();
										}
									}
								}, type))
						.addPropertyValue("serviceInterface", interfaceType);

				// Interceptors, the trace flag and the extra properties are passed only when set;
				// left unset, they keep the exporter's own defaults.
				if (interceptors != null) {
					beanDefinitionBuilder.addPropertyValue("interceptors",
							interceptors);
				}

				if (registerTraceInterceptor != null) {
					beanDefinitionBuilder.addPropertyValue("registerTraceInterceptor",
							registerTraceInterceptor);
				}

				if (extendProperties != null) {
					for (Object key : extendProperties.keySet()) {
						beanDefinitionBuilder.addPropertyValue(key.toString(),
								this.extendProperties.get(key));
					}
				}
				// The URL path also serves as the bean name.
				String name = generateRpcUrl(interfaceType);

				if (RmiServiceExporter.class
						.isAssignableFrom(this.serviceExporterClass)) {
					// RMI exporters also take a service or JNDI name; the leading slash is
					// dropped, so /rpc/com/x/Foo becomes rpc/com/x/Foo.
					beanDefinitionBuilder.addPropertyValue("serviceName",
							name.substring(1));
				} else if (JndiRmiServiceExporter.class
						.isAssignableFrom(this.serviceExporterClass)) {
					beanDefinitionBuilder.addPropertyValue("jndiName",
							name.substring(1));
				}
				((BeanDefinitionRegistry) beanFactory).registerBeanDefinition(
						name, beanDefinitionBuilder.getBeanDefinition());

				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String
							.format("RPC service(url:%s,implementation type:%s) has been registered for the interface %s",
									name, type.getCanonicalName(),
									interfaceType.getCanonicalName()));
				}
				rpcCount++;
			}
			// The class reached this point only because it carries @Rpc, so it fails when none of
			// its interfaces qualified for export.
			if (rpcCount == 0) {
				throw new IllegalStateException(String.format(
						"There are none rpc interface in package pattern %s of the type:%s",
						getBasePackage(), type.getCanonicalName()));
			}
		} catch (NoSuchBeanDefinitionException e) {
			// The cause is logged only at debug level; the rethrown exception names the type but
			// does not chain the cause.
			LOGGER.debug("{}", e);
			throw new IllegalStateException(String.format(
					"There are none spring bean of the type:%s",
					type.getCanonicalName()));
		}
	}

	@Override
	protected String generateRpcUrl(Class<?> interfaceType) {
		String url = this.getUrl();
		// Wraps the url in slashes and then collapses runs of slashes: url "rpc/" with interface
		// com.x.Foo gives "/rpc//com/x/Foo", then "/rpc/com/x/Foo". The result always starts with
		// a single slash.
		url = "/".concat(url).concat("/");
		return url.concat(interfaceType.getCanonicalName().replace('.', '/'))
				.replaceAll("/+", "/");
	}

}
