/*
 * Stand-in for the platform: an error of the database kernel.
 */
package matrix.util;

public class MatrixException extends Exception {

	private static final long serialVersionUID = 1L;

	public MatrixException(String message) {
		super(message);
	}
}
