/*
 * Finds the classes under a package and its subpackages, across every directory and jar on the
 * classpath, and keeps those a ClassFilter accepts. Each class name is read from the class file's
 * metadata, and the class is then loaded through the resolver's class loader and passed to the
 * filter. I/O and class-loading failures become an IllegalStateException that names the package.
 */
package ins.framework.lang;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;

/**
 * 类工具
 */
public class Classes {

	private Classes() {
	}

	/**
	 * 扫描类路径（目录与jar）中指定包及其子包下被过滤器接受的类
	 * 
	 * @param packageName
	 *            包名
	 * @param filter
	 *            类过滤器
	 * @return 被接受的类
	 */
	public static Set<Class<?>> scanPackage(String packageName, ClassFilter filter) {
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		MetadataReaderFactory readerFactory = new CachingMetadataReaderFactory(resolver);
		String pattern = PathMatchingResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX
				+ ClassUtils.convertClassNameToResourcePath(packageName) + "/**/*.class";
		// Keeps scan order and holds a class found under two roots only once.
		Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
		try {
			for (Resource resource : resolver.getResources(pattern)) {
				String className = readerFactory.getMetadataReader(resource).getClassMetadata().getClassName();
				Class<?> type = ClassUtils.forName(className, resolver.getClassLoader());
				if (filter.accept(type)) {
					classes.add(type);
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(String.format("扫描包时发生异常：%s", packageName), e);
		}
		return classes;
	}
}
