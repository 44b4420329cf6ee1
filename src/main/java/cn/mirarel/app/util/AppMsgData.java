package cn.mirarel.app.util;

/**
 * What a worker thread hands its handler: a tag telling the request apart, and its outcome (the
 * answer text, an Exception, or a KeyValuePair).
 */
public class AppMsgData {

	private String tag;
	private Object data;

	public AppMsgData(String tag, Object data) {
		this.tag = tag;
		this.data = data;
	}

	public String getTag() {
		return tag;
	}

	public Object getData() {
		return data;
	}
}
