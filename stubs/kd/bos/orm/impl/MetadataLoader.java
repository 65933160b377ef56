// Stand-in of the kd.bos platform: reads the entity files metadata/entity/<key>.txt from the classpath.
package kd.bos.orm.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntityProp;
import kd.bos.entity.property.EntityProp.Kind;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.ParentBasedataProp;

/**
 * File format (one file per entity): first line may be {@code # <display name>}; then lines
 * {@code <field> <type> [<refEntity>] [# <field display name>]}; types text, combo (a text that is null while nothing
 * is chosen), mltext, long, int, bool, date, decimal,
 * {@code ref <entity> [<field of that entity's rows it is stored in>]}, {@code parent}, {@code mulref <entity>},
 * {@code entry [<entity> <its reference to the owner> <its seq field>]} (without an entity its rows go to table
 * t_&lt;entity&gt;_&lt;entry&gt;, with one they are that entity's rows; its sub-fields follow, indented by two
 * spaces; they may include a mulref, whose items go to table t_&lt;entity&gt;_&lt;entry&gt;_&lt;field&gt; keyed by the entry
 * row id, and one more entry, whose sub-fields are indented by four spaces and whose rows go to table
 * t_&lt;entity&gt;_&lt;entry&gt;_&lt;field&gt; keyed by the entry row id). A line {@code bill} makes the entity a bill, not a
 * basedata: its deletes do not check references.
 */
public final class MetadataLoader {

	public static final String DIR = "metadata/entity/";

	private MetadataLoader() {
	}

	private static ClassLoader loader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : MetadataLoader.class.getClassLoader();
	}

	public static MainEntityType load(String entityKey) {
		String resource = DIR + entityKey + ".txt";
		InputStream in = loader().getResourceAsStream(resource);
		if (in == null) {
			throw new IllegalArgumentException("Unknown entity " + entityKey + ": no resource " + resource);
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			List<String> lines = new ArrayList<>();
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			return parse(entityKey, lines);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + resource, e);
		}
	}

	static MainEntityType parse(String entityKey, List<String> lines) {
		String display = null;
		if (!lines.isEmpty() && lines.get(0).trim().startsWith("#")) {
			display = lines.get(0).trim().substring(1).trim();
		}
		boolean bill = lines.stream().anyMatch(l -> "bill".equals(l.trim()));
		String name = display == null || display.isEmpty() ? null : display;
		MainEntityType main = bill ? new MainEntityType(entityKey, name) : new BasedataEntityType(entityKey, name);
		main.addProperty(new PKFieldProp("id", "fid"));
		DynamicObjectType entry = null;
		DynamicObjectType subEntry = null;
		int lineNo = 0;
		for (String raw : lines) {
			lineNo++;
			String text = raw.replace("\t", "  ");
			if (text.trim().isEmpty() || text.trim().startsWith("#") || "bill".equals(text.trim())) {
				continue;
			}
			String fieldDisplay = null;
			int hash = text.indexOf('#');
			if (hash >= 0) {
				fieldDisplay = text.substring(hash + 1).trim();
				text = text.substring(0, hash);
			}
			boolean indented = text.startsWith(" ");
			boolean nested = text.startsWith("    ");
			String[] tokens = text.trim().split("\\s+");
			String where = entityKey + ".txt line " + lineNo;
			if (tokens.length < 2) {
				throw new IllegalArgumentException(where + ": expected <field> <type> [<entity>]");
			}
			String field = tokens[0].toLowerCase(Locale.ROOT);
			String type = tokens[1].toLowerCase(Locale.ROOT);
			String ref = tokens.length > 2 ? tokens[2] : null;
			if ("id".equals(field) || indented && "seq".equals(field)) {
				continue;
			}
			if (!indented) {
				entry = null;
			}
			if (!nested) {
				subEntry = null;
			}
			if (indented && entry == null || nested && subEntry == null) {
				throw new IllegalArgumentException(where + ": indented field without an entry above it");
			}
			DynamicObjectType owner = nested ? subEntry : indented ? entry : main;
			String table = owner.getAlias();
			if ("entry".equals(type)) {
				if (nested) {
					throw new IllegalArgumentException(where + ": an entry inside an entry cannot nest another entry");
				}
				boolean rows = ref != null && tokens.length == 5;
				if (ref != null && !rows) {
					throw new IllegalArgumentException(where + ": expected <field> entry [<entity> <owner field> <seq field>]");
				}
				DynamicObjectType item = new DynamicObjectType(field, rows ? "t_" + ref : table + "_" + field,
						DynamicObjectType.Kind.ENTRY);
				item.addProperty(new PKFieldProp("id", rows ? "fid" : "fentryid"));
				if (rows) {
					item.setOwnerColumn("f" + tokens[3].toLowerCase(Locale.ROOT) + "id");
					item.addProperty(new FieldProp("seq", "f" + tokens[4].toLowerCase(Locale.ROOT), Kind.SEQ, "seq"));
				}
				owner.addProperty(new EntryProp(field, item, fieldDisplay));
				if (indented) {
					subEntry = item;
				} else {
					entry = item;
				}
				continue;
			}
			if ("mulref".equals(type)) {
				if (ref == null) {
					throw new IllegalArgumentException(where + ": mulref needs an entity");
				}
				DynamicObjectType item = new DynamicObjectType(field, table + "_" + field, DynamicObjectType.Kind.MULREF);
				item.addProperty(new PKFieldProp("pkid", "fpkid"));
				item.addProperty(new BasedataProp("fbasedataid", "fbasedataid", ref, fieldDisplay));
				addCompanions(item);
				owner.addProperty(new MulBasedataProp(field, ref, item, fieldDisplay));
				continue;
			}
			EntityProp prop;
			switch (type) {
			case "text":
			case "mltext":
			case "long":
			case "int":
			case "bool":
			case "date":
			case "decimal":
				prop = new FieldProp(field, "f" + field, Kind.valueOf(type.toUpperCase(Locale.ROOT)), fieldDisplay);
				break;
			case "combo":
				prop = new ComboProp(field, "f" + field, fieldDisplay);
				break;
			case "ref":
				if (ref == null) {
					throw new IllegalArgumentException(where + ": ref needs an entity");
				}
				prop = new BasedataProp(field, "f" + (tokens.length > 3 ? tokens[3].toLowerCase(Locale.ROOT) : field) + "id",
						ref, fieldDisplay);
				break;
			case "parent":
				prop = new ParentBasedataProp(field, "fparentid", entityKey, fieldDisplay);
				break;
			default:
				throw new IllegalArgumentException(where + ": unknown type " + type);
			}
			owner.addProperty(prop);
		}
		finishEntries(main);
		addCompanions(main);
		checkColumns(main, Set.of("fid"));
		return main;
	}

	/** Gives each entry of the type (and each entry inside it) its seq and reference companions. */
	private static void finishEntries(DynamicObjectType type) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (((EntityProp) p).getKind() == Kind.ENTRY) {
				DynamicObjectType item = ((EntityProp) p).getItemType();
				if (item.prop("seq") == null) {
					item.addProperty(new FieldProp("seq", "fseq", Kind.SEQ, "seq"));
				}
				addCompanions(item);
				finishEntries(item);
			}
		}
	}

	/** Adds a "<ref>_id" property after the others for each reference of the type. */
	private static void addCompanions(DynamicObjectType type) {
		List<EntityProp> refs = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			if (((EntityProp) p).isReference()) {
				refs.add((EntityProp) p);
			}
		}
		for (EntityProp ref : refs) {
			if (type.prop(ref.getName() + "_id") == null) {
				type.addProperty(new FieldProp(ref.getName() + "_id", ref.getAlias(), Kind.REFID, ref.getName() + "_id", ref));
			}
		}
	}

	private static void checkColumns(DynamicObjectType type, Set<String> reserved) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (((EntityProp) p).getKind() == Kind.ENTRY) {
				checkColumns(((EntityProp) p).getItemType(), Set.of("fid", "fentryid", "fseq"));
			}
		}
		Set<String> seen = new HashSet<>();
		for (IDataEntityProperty p : type.getProperties()) {
			EntityProp prop = (EntityProp) p;
			Kind k = prop.getKind();
			if (k == Kind.PK || k == Kind.SEQ || k == Kind.REFID || prop.isCollection()) {
				continue;
			}
			String col = prop.getAlias().toLowerCase(Locale.ROOT);
			if (!seen.add(col) || reserved.contains(col)) {
				throw new IllegalArgumentException("Entity " + type.getName() + ": field " + prop.getName()
						+ " maps to column " + col + " that another field or a key column already uses");
			}
		}
	}

	/** The keys of every entity file on the classpath (directories and jars). */
	public static Set<String> listEntityKeys() {
		Set<String> keys = new TreeSet<>();
		try {
			Enumeration<URL> urls = loader().getResources(DIR.substring(0, DIR.length() - 1));
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					File[] files = new File(url.toURI()).listFiles();
					if (files != null) {
						for (File f : files) {
							addKey(keys, f.getName());
						}
					}
				} else if ("jar".equals(url.getProtocol())) {
					URLConnection conn = url.openConnection();
					conn.setUseCaches(false);
					try (JarFile jar = ((JarURLConnection) conn).getJarFile()) {
						Enumeration<JarEntry> entries = jar.entries();
						while (entries.hasMoreElements()) {
							String name = entries.nextElement().getName();
							if (name.startsWith(DIR) && name.indexOf('/', DIR.length()) < 0) {
								addKey(keys, name.substring(DIR.length()));
							}
						}
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot list " + DIR, e);
		} catch (URISyntaxException e) {
			throw new IllegalStateException("Cannot list " + DIR, e);
		}
		return keys;
	}

	private static void addKey(Set<String> keys, String fileName) {
		if (fileName.endsWith(".txt")) {
			keys.add(fileName.substring(0, fileName.length() - 4));
		}
	}
}
