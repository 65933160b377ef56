// Stand-in of the kd.bos platform: the runner, which does the host's part for one operation from the command line.
package kd.bos.host;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Database;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntityProp;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.olap.OlapServer;
import kd.bos.orm.impl.Values;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * {@code <entity> <opKey> [--data existing.sql] [--input entities.json] [--var key=value]... [--cache key=value]...}
 * <p>
 * Runs the SQL file (the existing data), builds the form's data entities from the JSON file (an array of objects; an
 * object whose id is already stored is loaded and overlaid, any other is new; references by id; entries as arrays of
 * objects, multi-references as arrays of ids), puts the --cache values in the ThreadCache ("true"/"false" as
 * Boolean), runs the operation with the --var values as its variables, and prints the OperationResult and the
 * operation logs written meanwhile.
 */
public class OperationRunner {

	private static final String USAGE = "usage: <entity> <opKey> [--data existing.sql] [--input entities.json]"
			+ " [--var key=value]... [--cache key=value]...";

	public static void main(String[] args) {
		if (args.length < 2) {
			throw new IllegalArgumentException(USAGE);
		}
		String entity = args[0];
		String opKey = args[1];
		String data = null;
		String input = null;
		Map<String, String> variables = new LinkedHashMap<>();
		for (int i = 2; i < args.length; i++) {
			if (i + 1 == args.length) {
				throw new IllegalArgumentException(args[i] + " needs a value; " + USAGE);
			}
			String option = args[i];
			String value = args[++i];
			if ("--data".equals(option)) {
				data = value;
			} else if ("--input".equals(option)) {
				input = value;
			} else if ("--var".equals(option)) {
				variables.put(key(value), value.substring(value.indexOf('=') + 1));
			} else if ("--cache".equals(option)) {
				String text = value.substring(value.indexOf('=') + 1);
				ThreadCache.put(key(value), "true".equals(text) || "false".equals(text) ? Boolean.valueOf(text) : text);
			} else {
				throw new IllegalArgumentException("Unknown option " + option + "; " + USAGE);
			}
		}
		if (data != null) {
			OlapServer.createTables();
			Database.runScript(data);
		}
		DynamicObject[] dataEntities = input == null ? new DynamicObject[0] : readEntities(entity, input);
		int logsBefore = LogServiceImpl.INSTANCE.getLogs().size();
		OperationResult result = OperationHost.execute(entity, opKey, dataEntities, variables);
		print(result, LogServiceImpl.INSTANCE.getLogs().subList(logsBefore, LogServiceImpl.INSTANCE.getLogs().size()));
	}

	private static String key(String keyValue) {
		int eq = keyValue.indexOf('=');
		if (eq <= 0) {
			throw new IllegalArgumentException("Expected key=value, got " + keyValue);
		}
		return keyValue.substring(0, eq);
	}

	static void print(OperationResult result, List<AppLogInfo> logs) {
		System.out.println("success: " + result.isSuccess());
		System.out.println("success pk ids: " + result.getSuccessPkIds());
		for (OperateErrorInfo error : result.getAllErrorInfo()) {
			System.out.println("error: pk=" + error.getPkValue() + " " + error.getMessage());
		}
		if (result.getMessage() != null) {
			System.out.println("message: " + result.getMessage());
		}
		for (AppLogInfo log : logs) {
			System.out.println("log: " + log);
		}
	}

	/** The data entities described by the JSON file: an array of objects, or a single object. */
	static DynamicObject[] readEntities(String entity, String file) {
		JsonElement json;
		try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
			json = JsonParser.parseReader(reader);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + file, e);
		}
		JsonArray array = json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
		if (json.isJsonObject()) {
			array.add(json);
		}
		List<DynamicObject> entities = new ArrayList<>();
		for (JsonElement element : array) {
			JsonObject object = element.getAsJsonObject();
			Object id = object.has("id") ? value(object.get("id")) : null;
			DynamicObject loaded = id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
			DynamicObject dataEntity = loaded != null ? loaded : BusinessDataServiceHelper.newDynamicObject(entity);
			overlay(dataEntity, object);
			entities.add(dataEntity);
		}
		return entities.toArray(new DynamicObject[0]);
	}

	/** Sets every member of the JSON object on the data entity (or entry row). */
	private static void overlay(DynamicObject target, JsonObject object) {
		for (Map.Entry<String, JsonElement> member : object.entrySet()) {
			String name = member.getKey();
			EntityProp prop = target.getDataEntityType().prop(name);
			if (prop == null) {
				throw new IllegalArgumentException(target.getDataEntityType().getName() + " has no field " + name);
			}
			if (prop.getKind() == EntityProp.Kind.ENTRY) {
				overlayEntry(target.getDynamicObjectCollection(name), member.getValue().getAsJsonArray());
			} else if (prop.getKind() == EntityProp.Kind.MULREF) {
				DynamicObjectCollection items = target.getDynamicObjectCollection(name);
				items.clear();
				for (JsonElement id : member.getValue().getAsJsonArray()) {
					items.addNew().set("fbasedataid", value(id));
				}
			} else {
				target.set(name, value(member.getValue()));
			}
		}
	}

	/** The JSON rows become the entry: a row whose id is already in the entry is overlaid, any other is added. */
	private static void overlayEntry(DynamicObjectCollection rows, JsonArray json) {
		Map<Long, DynamicObject> existing = new LinkedHashMap<>();
		for (DynamicObject row : rows) {
			existing.put(Values.toLong(row.getPkValue()), row);
		}
		Set<DynamicObject> kept = new HashSet<>();
		List<JsonObject> added = new ArrayList<>();
		for (JsonElement element : json) {
			JsonObject object = element.getAsJsonObject();
			DynamicObject row = object.has("id") ? existing.get(Values.toLong(value(object.get("id")))) : null;
			if (row == null) {
				added.add(object);
			} else {
				overlay(row, object);
				kept.add(row);
			}
		}
		rows.removeIf(row -> !kept.contains(row));
		for (JsonObject object : added) {
			overlay(rows.addNew(), object);
		}
	}

	/** A JSON value as Java: null, Boolean, Long (whole numbers), BigDecimal or String. */
	private static Object value(JsonElement element) {
		if (element.isJsonNull()) {
			return null;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isNumber()) {
			BigDecimal number = primitive.getAsBigDecimal();
			return number.stripTrailingZeros().scale() <= 0 ? (Object) number.longValueExact() : number;
		}
		return primitive.getAsString();
	}
}
