/*
 * Groups the changes of one client-level operation. The one-argument constructor, used when only
 * the operation name arrives as text, leaves scope, source and destination null. toString gives
 * back just the operation, never the scope or the resources.
 */
package nlk.base;

import java.io.Serializable;

/**
 * What a change belongs to: an operation ("move", "copy", ...) and its scope ("local", ...),
 * with the resources it starts from and ends at. String form: the operation.
 **/
public class LogicalOperationInfo implements Serializable {
	private String _operation;
	private String _scope;
	private ResourceReference _source;
	private ResourceReference _destination;

	public LogicalOperationInfo(String operation, String scope, ResourceReference source, ResourceReference destination) {
		_operation = operation;
		_scope = scope;
		_source = source;
		_destination = destination;
	}

	public LogicalOperationInfo(String s) {
		this(s, null, null, null);
	}

	public String toString() {
		return _operation;
	}
}
