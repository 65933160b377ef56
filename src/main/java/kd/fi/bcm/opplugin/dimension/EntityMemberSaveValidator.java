/*
 * Entity member save check, reusing every rule of DimensionMemberSaveValidator unchanged.
 */
package kd.fi.bcm.opplugin.dimension;

public class EntityMemberSaveValidator extends DimensionMemberSaveValidator {
}
