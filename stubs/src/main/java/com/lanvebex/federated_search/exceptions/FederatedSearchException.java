/*
 * Stand-in for the platform: the CloudView index, which answers from the same in-memory data
 * as the 3DSpace database, in the shape the database services answer.
 */
package com.lanvebex.federated_search.exceptions;

public class FederatedSearchException extends Exception {

	private static final long serialVersionUID = 1L;

	public FederatedSearchException(String message) {
		super(message);
	}
}
