// Stand-in of the kd.bos platform API: keeps operation logs in memory, where the runner prints them and tests read them.
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogServiceImpl implements ILogService {

	public static final LogServiceImpl INSTANCE = new LogServiceImpl();

	private final List<AppLogInfo> logs = Collections.synchronizedList(new ArrayList<>());

	@Override
	public void addLog(AppLogInfo logInfo) {
		logs.add(logInfo);
	}

	@Override
	public void addBatchLog(List<AppLogInfo> logInfos) {
		logs.addAll(logInfos);
	}

	/** Every log written since the start, oldest first. */
	public List<AppLogInfo> getLogs() {
		synchronized (logs) {
			return new ArrayList<>(logs);
		}
	}
}
