/*
 * Checks how the client scanner registers proxies: the factory bean's name, service URL, interface
 * and extended properties. It also checks that a proxyFactoryBeanClass that is not a FactoryBean
 * stops the context refresh.
 */
package ins.framework.rpc.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ins.framework.rpc.example.GreetingService;
import ins.framework.rpc.example.RpcExample;
import ins.framework.rpc.implement.kryo.KryoClientInterceptor;
import ins.framework.rpc.implement.kryo.KryoProxyFactoryBean;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

class RpcClientScannerTest {

	@Test
	void registersProxyFactoryBeanNamedAfterInterface() {
		Map<String, Object> extendProperties = new HashMap<String, Object>();
		extendProperties.put("username", "ann");
		extendProperties.put("readTimeout", 5000);
		// The base URL ends in "//"; as the expected service URL shows, the trailing slashes are
		// dropped before the interface path is appended.
		try (ConfigurableApplicationContext context = RpcExample.createClient("kryo", "http://localhost:8080/app//", extendProperties)) {
			// The "&" prefix returns the factory bean itself rather than its proxy; the bean name
			// is the interface's simple name with a lowercase first letter.
			KryoProxyFactoryBean factoryBean = context.getBean("&greetingService", KryoProxyFactoryBean.class);
			assertEquals("http://localhost:8080/app/ins/framework/rpc/example/GreetingService", factoryBean.getServiceUrl());
			assertEquals(GreetingService.class, factoryBean.getServiceInterface());
			// username and readTimeout come from extendProperties and are set on the factory bean
			// as bean properties.
			assertEquals("ann", factoryBean.getUsername());
			assertEquals(5000, factoryBean.getReadTimeout());
			assertTrue(context.getBean("greetingService") instanceof GreetingService);
		}
	}

	@Test
	void refusesProxyFactoryBeanClassThatIsNoFactoryBean() {
		try (GenericApplicationContext context = new GenericApplicationContext()) {
			// KryoClientInterceptor is the parent of KryoProxyFactoryBean but is not a
			// FactoryBean, so the refresh must fail.
			context.registerBean(RpcClientScanner.class, definition -> definition.getPropertyValues()
					.add("basePackage", "ins.framework.rpc.example").add("url", "http://localhost:8080/app")
					.add("proxyFactoryBeanClass", KryoClientInterceptor.class));
			assertThrows(BeanCreationException.class, context::refresh);
		}
	}
}
