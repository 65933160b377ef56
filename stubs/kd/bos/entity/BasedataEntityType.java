// Stand-in of the kd.bos platform API: every entity type of this stand-in is created as a BasedataEntityType.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

	public BasedataEntityType(String name, String displayName) {
		super(name, displayName);
	}
}
