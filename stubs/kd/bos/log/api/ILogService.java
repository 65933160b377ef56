// Stand-in of the kd.bos platform API: the operation log service.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {

	void addLog(AppLogInfo logInfo);

	void addBatchLog(List<AppLogInfo> logInfos);
}
