package ins.framework.rpc.example;

import ins.framework.rpc.annotation.Rpc;

import java.util.Date;
import java.util.List;

/**
 * 示例RPC服务接口
 */
@Rpc
public interface GreetingService {

	/**
	 * 问候
	 * 
	 * @param name
	 *            名字，为空时抛出IllegalArgumentException
	 * @param count
	 *            第几次问候
	 * @param date
	 *            问候时间
	 * @param tags
	 *            标签
	 * @return 问候
	 */
	Greeting greet(String name, long count, Date date, List<String> tags);
}
