/*
 * Finds classes annotated with @Rpc in the configured packages and hands each one to a subclass,
 * which registers Spring bean definitions for it. Spring sets basePackage, url and the optional
 * extendProperties, and afterPropertiesSet checks that the first two are present.
 * postProcessBeanFactory then scans every package named in basePackage and calls registBean once
 * for each annotated class it finds. Subclasses supply registBean, and generateRpcUrl, which turns
 * the trimmed url and an interface into a service address.
 */
package ins.framework.rpc.scanner;

import ins.framework.lang.ClassFilter;
import ins.framework.lang.Classes;
import ins.framework.rpc.annotation.Rpc;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 注册RPC接口实现抽象类
 *
 *
 */
abstract class AbstractRpcScanner implements BeanFactoryPostProcessor,
		InitializingBean {
	/**
	 * Uses the runtime class, so log lines carry the concrete subclass's name rather than this
	 * abstract one.
	 */
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	private String basePackage;
	private String url;
	protected Map<String, Object> extendProperties;

	public String getBasePackage() {
		return basePackage;
	}

	/**
	 * 暴露RPC服务的接口实现的全局扫描包
	 * <p>支持逗号(,)、分号(;)、空格、TAB、换行符分隔符
	 * @param basePackage
	 */
	public void setBasePackage(String basePackage) {
		this.basePackage = basePackage;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * 暴露RPC服务的URL
	 *
	 * @param url
	 *            RPC服务的URL
	 */
	public void setUrl(String url) {
		// Trimmed so that whitespace around the configured value never reaches the generated
		// service addresses; null stays null and afterPropertiesSet rejects it.
		this.url = url == null ? null : url.trim();
	}

	public Map<String, Object> getExtendProperties() {
		return extendProperties;
	}

	/**
	 * 远程调用Exporter的扩展属性
	 * @param extendProperties
	 */
	public void setExtendProperties(Map<String, Object> extendProperties) {
		this.extendProperties = extendProperties;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(basePackage, "basePackage should not be null");
		Assert.notNull(url, "url should not be null");
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		// Splits on comma, semicolon, space, tab or newline, so "a.b, c.d" yields two packages
		// that are each scanned separately.
		String[] packageNames = StringUtils.tokenizeToStringArray(basePackage, ",; \t\n");
		for (String packageName : packageNames) {
			Set<Class<?>> classes = Classes.scanPackage(packageName, new ClassFilter() {
				@Override
				public boolean accept(Class<?> type) {
					if (type.getAnnotation(Rpc.class) != null) {
						return true;
					}
					return false;
				}
			});
			for (Class<?> type : classes) {
				Rpc rpc = type.getAnnotation(Rpc.class);
				try {
					this.registBean(beanFactory, rpc, type);
				} catch (Exception e) {
					// Any failure from the subclass, checked or unchecked, stops post-processing;
					// the message names the offending class and the original cause is kept.
					throw new IllegalStateException(String.format("注册RPC服务时发生异常：%s", type.getCanonicalName()), e);
				}
			}
		}
	}

	protected abstract String generateRpcUrl(Class<?> interfaceType);

	protected abstract void registBean(
			ConfigurableListableBeanFactory beanFactory, Rpc rpc, Class<?> type)
			throws Exception;
}
