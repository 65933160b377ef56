/*
 * Saves epbs_datasource records against an OLAP server whose url, user and password come from
 * system properties, with defaults. A source that connects is stored with its password
 * AES-encrypted behind the prefix OlapPwd_, and with the current account id. A wrong password or a
 * repeated number is refused.
 */
package kd.fi.bcm.opplugin.datasource;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DataSourceSaveOpTest {

	private static OperationResult save(String number, String password) {
		DynamicObject source = BusinessDataServiceHelper.newDynamicObject("epbs_datasource");
		source.set("number", number);
		source.set("name", number);
		source.set("serveraddress", "localhost");
		source.set("dataconnect", System.getProperty("bcm.olap.url", "localhost:8090"));
		source.set("username", System.getProperty("bcm.olap.user", "olap"));
		source.set("password", password);
		return OperationHost.execute("epbs_datasource", "save", new DynamicObject[] { source }, Map.of());
	}

	@Test
	void storesReachableSourceWithEncryptedPasswordAndRefusesOthers() {
		String password = System.getProperty("bcm.olap.password", "olap");
		// Only the first success id is read, so this save has to succeed.
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(save("DS01", password).getSuccessPkIds().get(0), "epbs_datasource");
		assertEquals("OlapPwd_" + EncrypterFactory.getAesEncrypter().encrypt(password), saved.getString("password"));
		assertEquals(RequestContext.get().getAccountId(), saved.getString("accountid"));
		// Appending x makes the password wrong, so the connection test fails.
		assertEquals("连接失败。", save("DS02", password + "x").getAllErrorInfo().get(0).getMessage());
		// DS01 was stored above, so the same number is refused even with a good password.
		assertEquals("编码重复。", save("DS01", password).getAllErrorInfo().get(0).getMessage());
	}
}
