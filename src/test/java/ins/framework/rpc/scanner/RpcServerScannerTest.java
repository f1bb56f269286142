/*
 * Checks the server scanner against small sample packages. It exports one bean per RPC interface,
 * named after the url and the interface path, and copies scanner settings and extendProperties
 * onto each exporter. The implementation is looked up lazily, RMI services are named after their
 * path, and the scanner refuses an interface with two implementations or an implementation whose
 * interface lies outside the scanned packages. serverContext builds each context, and every test
 * adjusts it and then refreshes it.
 */
package ins.framework.rpc.scanner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ins.framework.rpc.implement.json.JsonServiceExporter;
import ins.framework.rpc.scanner.sample.Samples.EchoService;
import ins.framework.rpc.scanner.sample.Samples.EchoServiceImpl;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.junit.jupiter.api.Test;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.remoting.rmi.RmiServiceExporter;
import org.springframework.remoting.support.DefaultRemoteInvocationExecutor;
import org.springframework.remoting.support.RemoteExporter;

class RpcServerScannerTest {

	private static final String SAMPLE = "ins.framework.rpc.scanner.sample";
	private static final String LONE = "ins.framework.rpc.scanner.lone";
	/**
	 * The interface's path: the package as directories, then the outer class and the nested
	 * interface separated by "/".
	 */
	private static final String ECHO_PATH = "rpc/ins/framework/rpc/scanner/sample/Samples/EchoService";

	private static GenericApplicationContext serverContext(String basePackage, Class<? extends RemoteExporter> exporterClass,
			Map<String, Object> extendProperties) {
		GenericApplicationContext context = new GenericApplicationContext();
		// Lazy, so the test can show the implementation is created only on the exporter's first
		// call, not during refresh.
		context.registerBean("echoServiceImpl", EchoServiceImpl.class, definition -> definition.setLazyInit(true));
		context.registerBean(RpcServerScanner.class, definition -> definition.getPropertyValues().add("basePackage", basePackage)
				.add("url", "/rpc/").add("serviceExporterClass", exporterClass).add("extendProperties", extendProperties));
		return context;
	}

	@Test
	void exportsOneBeanPerInterfaceAndResolvesImplementationOnFirstCall() {
		Map<String, Object> extendProperties = new HashMap<String, Object>();
		extendProperties.put("remoteInvocationExecutor", new DefaultRemoteInvocationExecutor());
		Object[] interceptors = { (MethodInterceptor) MethodInvocation::proceed };
		try (GenericApplicationContext context = serverContext(SAMPLE, JsonServiceExporter.class, extendProperties)) {
			// Edits the scanner's definition before refresh; registerBean named it after the
			// class, so it is found by that name.
			context.getBeanDefinition(RpcServerScanner.class.getName()).getPropertyValues().add("interceptors", interceptors)
					.add("registerTraceInterceptor", false);
			context.refresh();

			// 跳过了Profile未激活、@Controller与抽象的RPC类，否则EchoService会有多个实现
			assertArrayEquals(new String[] { "/" + ECHO_PATH }, context.getBeanNamesForType(JsonServiceExporter.class));
			MutablePropertyValues values = context.getBeanDefinition("/" + ECHO_PATH).getPropertyValues();
			// assertSame shows that the scanner's own array reaches the exporter definition.
			assertSame(interceptors, values.get("interceptors"));
			assertEquals(false, values.get("registerTraceInterceptor"));
			JsonServiceExporter exporter = context.getBean("/" + ECHO_PATH, JsonServiceExporter.class);
			// Entries in extendProperties are applied to the exporter instance.
			assertSame(extendProperties.get("remoteInvocationExecutor"), exporter.getRemoteInvocationExecutor());
			assertEquals(EchoService.class, exporter.getServiceInterface());

			// Before the first call the lazy implementation bean does not exist yet, so getService
			// returns an object that looks it up on demand.
			assertFalse(context.getBeanFactory().containsSingleton("echoServiceImpl"));
			// This first call creates the implementation bean, as the next assertion confirms.
			assertEquals("echo:hi", ((EchoService) exporter.getService()).echo("hi"));
			assertTrue(context.getBeanFactory().containsSingleton("echoServiceImpl"));
			// 服务抛出的异常原样抛给导出器与它的拦截器
			assertThrows(IllegalArgumentException.class, () -> ((EchoService) exporter.getService()).echo(""));
		}
	}

	@Test
	void namesRmiServiceAfterItsPath() throws Exception {
		int port;
		// Opens and closes a socket on port 0 to learn a free port for the RMI registry.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Map<String, Object> extendProperties = new HashMap<String, Object>();
		extendProperties.put("registryPort", port);
		// Makes the exporter create a registry on that port rather than look one up.
		extendProperties.put("alwaysCreateRegistry", true);
		try (GenericApplicationContext context = serverContext(SAMPLE, RmiServiceExporter.class, extendProperties)) {
			context.refresh();
			// The RMI name is the path without the leading slash that the HTTP exporter's bean
			// name has.
			assertArrayEquals(new String[] { ECHO_PATH }, LocateRegistry.getRegistry(port).list());
		}
	}

	@Test
	void refusesTwoImplementationsAndImplementationWithoutInterfaceInBasePackage() {
		// The packages go in as one comma-separated string; the lone package adds a second
		// implementation of EchoService.
		assertRefused(SAMPLE + ", " + LONE, "has multiple RPC implementations");
		// Scanned alone, the lone package holds an implementation whose interface is in the
		// unscanned sample package.
		assertRefused(LONE, "There are none rpc interface");
	}

	private static void assertRefused(String basePackage, String message) {
		try (GenericApplicationContext context = serverContext(basePackage, JsonServiceExporter.class, null)) {
			IllegalStateException e = assertThrows(IllegalStateException.class, context::refresh);
			// refresh wraps the scanner's error, so the message is checked on the cause.
			assertTrue(e.getCause().getMessage().contains(message), e.getCause().getMessage());
		}
	}
}
