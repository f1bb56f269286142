/*
 * Serializable value returned by the example service. Its no-argument constructor and setters let
 * JSON and Kryo rebuild it field by field.
 */
package ins.framework.rpc.example;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 示例RPC服务的返回值
 */
public class Greeting implements Serializable {
	private static final long serialVersionUID = 1L;

	private String message;
	private long count;
	private Date date;
	private List<String> tags;

	public Greeting() {
		// for Json and Kryo serialize
	}

	public Greeting(String message, long count, Date date, List<String> tags) {
		this.message = message;
		this.count = count;
		this.date = date;
		this.tags = tags;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	@Override
	public String toString() {
		// %<tT reuses the previous argument, so the one Date prints as date then time, e.g. "Hello
		// Ann (#3, <date> <time>, [a, b])".
		return String.format("%s (#%d, %tF %<tT, %s)", message, count, date, tags);
	}
}
