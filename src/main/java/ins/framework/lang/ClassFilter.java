package ins.framework.lang;

/**
 * 类过滤器：扫描包时决定是否接受一个类
 */
public interface ClassFilter {

	/**
	 * 是否接受该类
	 * 
	 * @param type
	 *            扫描到的类
	 * @return 接受时返回true
	 */
	boolean accept(Class<?> type);
}
