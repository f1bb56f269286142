package ins.framework.rpc.scanner.lone;

import ins.framework.rpc.annotation.Rpc;
import ins.framework.rpc.scanner.sample.Samples;

/**
 * 扫描器测试用：其RPC接口在sample包中
 */
@Rpc
public class LoneEchoService extends Samples.EchoServiceImpl implements Samples.EchoService {
}
