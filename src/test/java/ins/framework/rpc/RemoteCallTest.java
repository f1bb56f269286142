/*
 * Runs the example server in embedded Jetty and calls it through a client proxy. The tests check
 * that arguments come back with their values and types, that a service exception reaches the
 * caller with its message, that Basic credentials are sent, and that a wrong URL fails with the
 * HTTP status in the message. Servers are stopped in finally, and client contexts are closed by
 * try-with-resources.
 */
package ins.framework.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ins.framework.rpc.example.Greeting;
import ins.framework.rpc.example.GreetingService;
import ins.framework.rpc.example.RpcExample;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 远程调用：服务端与客户端如示例那样由扫描器连接，经HTTP调用
 */
class RemoteCallTest {

	@ParameterizedTest
	@ValueSource(strings = { "json", "kryo" })
	void callKeepsTypesAndServiceExceptionReachesCaller(String transport) throws Exception {
		// createServer returns the server unstarted, and serverUrl needs it started to read the
		// bound port.
		Server server = RpcExample.createServer(transport);
		server.start();
		try (ConfigurableApplicationContext client = RpcExample.createClient(transport, RpcExample.serverUrl(server), null)) {
			GreetingService greetingService = client.getBean(GreetingService.class);
			// A fixed instant makes the round-trip date exactly equal, whatever the current time
			// is.
			Date date = new Date(1500000000000L);
			List<String> tags = new ArrayList<String>(Arrays.asList("a", "b"));

			Greeting greeting = greetingService.greet("Ann", 3L, date, tags);
			assertEquals("Hello Ann", greeting.getMessage());
			assertEquals(3L, greeting.getCount());
			assertEquals(date, greeting.getDate());
			assertEquals(tags, greeting.getTags());

			// An empty name makes the implementation throw on the server; the client has to
			// rethrow it as the same type with the same message, not wrapped.
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> greetingService.greet("", 1L, date, tags));
			assertEquals("name should not be empty", e.getMessage());
		} finally {
			server.stop();
		}
	}

	@Test
	void sendsBasicCredentialsAndFailsOnWrongUrl() throws Exception {
		String authorization = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes(StandardCharsets.UTF_8));
		// Lets a request through only when its Authorization header is exactly "Basic " plus the
		// Base64 of "ann:secret"; any other request gets a 401.
		Filter basicAuthorization = (request, response, chain) -> {
			if (authorization.equals(((HttpServletRequest) request).getHeader("Authorization"))) {
				chain.doFilter(request, response);
			} else {
				((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
		};
		Server server = RpcExample.createServer("json");
		((ServletContextHandler) server.getHandler()).addFilter(new FilterHolder(basicAuthorization), "/*", EnumSet.of(DispatcherType.REQUEST));
		server.start();
		// Passed as extendProperties, which become username and password on the proxy factory
		// bean.
		Map<String, Object> credentials = new HashMap<String, Object>();
		credentials.put("username", "ann");
		credentials.put("password", "secret");
		try (ConfigurableApplicationContext client = RpcExample.createClient("json", RpcExample.serverUrl(server), credentials);
				ConfigurableApplicationContext lost = RpcExample.createClient("json", RpcExample.serverUrl(server) + "/missing", credentials)) {
			assertEquals("Hello Ann", client.getBean(GreetingService.class).greet("Ann", 1L, new Date(), new ArrayList<String>()).getMessage());

			RuntimeException e = assertThrows(RuntimeException.class,
					() -> lost.getBean(GreetingService.class).greet("Ann", 1L, new Date(), new ArrayList<String>()));
			// Checks the prefix and that the message ends with the status, so a 401 from the
			// filter would also fail here.
			assertTrue(e.getMessage().startsWith("Can't access remote server") && e.getMessage().endsWith("code is 404"), e.getMessage());
		} finally {
			server.stop();
		}
	}
}
