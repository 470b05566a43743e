/*
 * Pairs a byte type code with an arbitrary object value.
 */
package unnamed;

public final class TaggedValue {
	public byte type;
	public Object value;

	public TaggedValue(byte type, Object value) {
		this.type = type;
		this.value = value;
	}
}
