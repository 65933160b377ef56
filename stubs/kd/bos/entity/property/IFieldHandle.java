// Stand-in of the kd.bos platform API: marker of a property stored in a column of its type's table.
package kd.bos.entity.property;

public interface IFieldHandle {
}
