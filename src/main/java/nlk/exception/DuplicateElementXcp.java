/*
 * A checked exception for an element added twice, carrying only a message.
 */
package nlk.exception;

public class DuplicateElementXcp extends Exception {
	public DuplicateElementXcp(String message) {
		super(message);
	}
}
