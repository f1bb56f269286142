/*
 * Implements the example service: a null or empty name throws IllegalArgumentException, and
 * otherwise count, date and tags are echoed back in a Greeting whose message is "Hello " plus the
 * name.
 */
package ins.framework.rpc.example;

import ins.framework.rpc.annotation.Rpc;

import java.util.Date;
import java.util.List;

/**
 * 示例RPC服务实现
 */
@Rpc
public class GreetingServiceImpl implements GreetingService {

	@Override
	public Greeting greet(String name, long count, Date date, List<String> tags) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("name should not be empty");
		}
		return new Greeting("Hello " + name, count, date, tags);
	}
}
