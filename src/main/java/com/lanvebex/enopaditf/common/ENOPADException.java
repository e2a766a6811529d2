package com.lanvebex.enopaditf.common;

import jakarta.json.JsonObject;

/**
 * Error raised by the ENOPAD services. A plain message is a refused request; a typed one
 * carries the HTTP error kind and, where the source gave it, its JSON content.
 */
public class ENOPADException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum ExceptionType {
		HTTP_BAD_REQUEST,
		HTTP_INTERNAL_ERROR
	}

	private final ExceptionType _type;
	private final JsonObject _content;

	public ENOPADException(String message) {
		this(message, ExceptionType.HTTP_BAD_REQUEST, null);
	}

	public ENOPADException(String message, ExceptionType type, JsonObject content) {
		super(message);
		_type = type;
		_content = content;
	}

	public ExceptionType getType() {
		return _type;
	}

	public JsonObject getContent() {
		return _content;
	}
}
