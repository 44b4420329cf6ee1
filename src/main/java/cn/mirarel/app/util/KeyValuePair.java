package cn.mirarel.app.util;

/**
 * Holds one untyped key and one untyped value, each settable separately and null until set.
 */
public class KeyValuePair {

	private Object key;
	private Object value;

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
