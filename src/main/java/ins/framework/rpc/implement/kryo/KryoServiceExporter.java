/*
 * Server side of the Kryo protocol: handleRequest reads the whole request body as Kryo bytes of a
 * RemoteInvocation. It runs the invocation against the proxy prepared by KryoExporter and writes
 * the result back as Kryo bytes. An exception raised while reading, decoding or invoking is sent
 * back in the same reply shape rather than leaving the handler. afterPropertiesSet must have run
 * first so that getProxy returns the service proxy.
 */
package ins.framework.rpc.implement.kryo;

import ins.framework.rpc.io.KryoSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;
import org.springframework.web.HttpRequestHandler;

/**
 * kryo服务交换器
 */
public class KryoServiceExporter extends KryoExporter implements HttpRequestHandler {

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletOutputStream outputStream = response.getOutputStream();
		try {
			InputStream is = request.getInputStream();
			try {
				byte[] requestData = IOUtils.toByteArray(is);
				if (requestData != null) {
					RemoteInvocation remoteInvocation = KryoSerializer.fromBytes(requestData, RemoteInvocation.class);
					// invokeAndCreateResult stores exceptions from the target method in the
					// result, so they reach the client without entering the catch block.
					RemoteInvocationResult remoteInvocationResult = invokeAndCreateResult(remoteInvocation, getProxy());
					writeInvocationResult(outputStream, remoteInvocationResult);
				} else {
					throw new RuntimeException(String.format("Could't receive avalible data from request:%s", request.getRequestURL().toString()));
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			// Failures in the handler itself, such as undecodable bytes, are reported like a
			// target exception.
			RemoteInvocationResult remoteInvocationResult = new RemoteInvocationResult();
			remoteInvocationResult.setException(e);
			writeInvocationResult(outputStream, remoteInvocationResult);
		} finally {
			// Closing the output stream ends the response after the body is written.
			outputStream.close();
		}

	}

	/**
	 * 写远程调用返回值
	 * 
	 * @param os
	 *            输出流
	 * @param remoteInvocationResult
	 *            远程方法调用结果
	 * @throws IOException
	 */
	private void writeInvocationResult(OutputStream os, RemoteInvocationResult remoteInvocationResult) throws IOException {
		KryoRemoteInvocationResult kryoRemoteInvocationResult = new KryoRemoteInvocationResult(remoteInvocationResult);
		// Kryo bytes are written as they are, with no charset step.
		byte[] responseData = KryoSerializer.toBytes(kryoRemoteInvocationResult);
		os.write(responseData);
	}
}
