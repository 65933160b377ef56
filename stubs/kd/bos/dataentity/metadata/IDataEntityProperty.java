// Stand-in of the kd.bos platform API: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

	String getName();

	/** The physical column name, e.g. {@code fnumber}, {@code fmodelid}. */
	String getAlias();

	String getTableGroup();

	/** The type that owns the property (main type, entry-row type or multi-reference item type). */
	DynamicObjectType getParent();

	LocaleString getDisplayName();
}
