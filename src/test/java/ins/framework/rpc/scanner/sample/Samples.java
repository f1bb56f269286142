/*
 * Sample RPC types for the server scanner test: one interface and four @Rpc classes. Only
 * EchoServiceImpl should be exported; the others are skipped because their profile is inactive,
 * because they are controllers, or because they are abstract.
 */
package ins.framework.rpc.scanner.sample;

import ins.framework.rpc.annotation.Rpc;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;

/**
 * 扫描器测试用的RPC服务：只有EchoServiceImpl应暴露为EchoService，其余都应跳过
 * <p>扫描器只看类直接实现的接口，所以子类也写上implements EchoService
 */
public class Samples {

	@Rpc
	public interface EchoService {
		String echo(String text);
	}

	@Rpc
	public static class EchoServiceImpl implements EchoService {
		@Override
		public String echo(String text) {
			// An empty text throws IllegalArgumentException, which the test expects to reach the
			// caller unchanged; a null text fails in isEmpty with a NullPointerException.
			if (text.isEmpty()) {
				throw new IllegalArgumentException("text should not be empty");
			}
			return "echo:" + text;
		}
	}

	@Rpc
	@Profile("other")
	public static class OtherProfileEchoService extends EchoServiceImpl implements EchoService {
	}

	@Rpc
	@Controller
	public static class EchoController extends EchoServiceImpl implements EchoService {
	}

	@Rpc
	public abstract static class AbstractEchoService implements EchoService {
	}
}
