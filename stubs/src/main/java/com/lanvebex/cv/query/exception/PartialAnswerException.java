/*
 * Stand-in for the platform: the CloudView index, which answers from the same in-memory data
 * as the 3DSpace database, in the shape the database services answer.
 */
package com.lanvebex.cv.query.exception;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;

/** Raised when the index knows only part of what was asked; it carries the answer for that part. */
public class PartialAnswerException extends FederatedSearchException {

	private static final long serialVersionUID = 1L;

	private final String _partialAnswer;

	public PartialAnswerException(String message, String partialAnswer) {
		super(message);
		_partialAnswer = partialAnswer;
	}

	public String getPartialAnswer() {
		return _partialAnswer;
	}
}
