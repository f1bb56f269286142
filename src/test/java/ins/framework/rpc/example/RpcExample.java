/*
 * Wires the example on both sides. createServer puts a DispatcherServlet into an unstarted Jetty
 * server on a free loopback port; the servlet's context holds the implementation and a server
 * scanner that exports it. createClient refreshes a plain context whose client scanner registers a
 * proxy for the service interface. serverUrl joins the two once the server runs, and main starts
 * both for one transport, greets each given name and stops the server.
 */
package ins.framework.rpc.example;

import ins.framework.rpc.implement.json.JsonProxyFactoryBean;
import ins.framework.rpc.implement.json.JsonServiceExporter;
import ins.framework.rpc.implement.kryo.KryoProxyFactoryBean;
import ins.framework.rpc.implement.kryo.KryoServiceExporter;
import ins.framework.rpc.scanner.RpcClientScanner;
import ins.framework.rpc.scanner.RpcServerScanner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * 示例：服务端是嵌入式Jetty（代替用户部署的Servlet容器）中的DispatcherServlet，其上下文声明RpcServerScanner；
 * 客户端上下文声明RpcClientScanner，用远程代理调用示例服务。
 * <p>参数：json或kryo，然后是要发送的名字，每个名字调用一次并打印应答。
 */
public class RpcExample {

	/**
	 * Both scanners search this package, so the interface and its implementation must be in it or
	 * below it.
	 */
	private static final String BASE_PACKAGE = "ins.framework.rpc.example";

	public static void main(String[] args) throws Exception {
		// Exits with status 2 unless the first argument is json or kryo; names are optional, and
		// with none the program just starts and stops.
		if (args.length == 0 || !("json".equals(args[0]) || "kryo".equals(args[0]))) {
			System.err.println("Usage: RpcExample json|kryo name...");
			System.exit(2);
		}
		String transport = args[0];
		Server server = createServer(transport);
		server.start();
		try (ConfigurableApplicationContext client = createClient(transport, serverUrl(server), null)) {
			GreetingService greetingService = client.getBean(GreetingService.class);
			// Each name is sent with its argument position as the count, so for "kryo Ann Bob" Ann
			// gets 1 and Bob gets 2; the tags hold the transport name.
			for (int i = 1; i < args.length; i++) {
				System.out.println(greetingService.greet(args[i], i, new Date(), new ArrayList<String>(Collections.singletonList(transport))));
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * 创建未启动的服务端：127.0.0.1的空闲端口，DispatcherServlet的上下文声明示例服务实现与RpcServerScanner
	 * 
	 * @param transport
	 *            json或kryo
	 * @return Jetty服务
	 */
	public static Server createServer(String transport) {
		GenericWebApplicationContext context = new GenericWebApplicationContext();
		context.registerBean(GreetingServiceImpl.class);
		// Any transport other than "kryo" gets the JSON exporter; the url "rpc" is the path
		// segment that the client URL from serverUrl ends with.
		context.registerBean(RpcServerScanner.class, definition -> definition.getPropertyValues().add("basePackage", BASE_PACKAGE)
				.add("url", "rpc").add("serviceExporterClass", "kryo".equals(transport) ? KryoServiceExporter.class : JsonServiceExporter.class));
		ServletContextHandler handler = new ServletContextHandler();
		// Mapped to "/" so that every request reaches the servlet, which dispatches to exporter
		// beans named after their paths.
		handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/");
		// Port 0 lets the operating system choose a free port at bind time; the actual port is
		// known only after start.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(handler);
		return server;
	}

	/**
	 * 返回已启动服务端的RPC服务URL
	 * 
	 * @param server
	 *            已启动的Jetty服务
	 * @return RPC服务URL
	 */
	public static String serverUrl(Server server) {
		// Reads the first connector, the only one this Server constructor makes, and appends
		// "/rpc" to match the server scanner's url.
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rpc";
	}

	/**
	 * 创建客户端上下文：声明RpcClientScanner，为示例服务接口注册远程代理
	 * 
	 * @param transport
	 *            json或kryo
	 * @param url
	 *            RPC服务URL
	 * @param extendProperties
	 *            代理的扩展属性，可为null
	 * @return 已刷新的客户端上下文
	 */
	public static ConfigurableApplicationContext createClient(String transport, String url, Map<String, Object> extendProperties) {
		GenericApplicationContext context = new GenericApplicationContext();
		// Non-"kryo" transports also fall back here, to the JSON proxy factory bean; a null
		// extendProperties is passed on as the property value.
		context.registerBean(RpcClientScanner.class, definition -> definition.getPropertyValues().add("basePackage", BASE_PACKAGE)
				.add("url", url).add("extendProperties", extendProperties)
				.add("proxyFactoryBeanClass", "kryo".equals(transport) ? KryoProxyFactoryBean.class : JsonProxyFactoryBean.class));
		// Refreshing runs the scanner, so the returned context already holds the service proxy;
		// the caller must close it.
		context.refresh();
		return context;
	}
}
